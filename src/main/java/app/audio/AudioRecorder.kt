/*
 * A MediaRecorder that records microphone audio as AMR wide-band at 16 kHz into one fixed cache
 * file. It counts elapsed seconds for a RecordingTimeListener with a handler tick, started by
 * start or resume and cancelled by stop, pause or release.
 */
package app.audio

import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import app.auth.AppConfig
import java.io.File

@Suppress("DEPRECATION")
class AudioRecorder(val recorderListener: RecordingTimeListener) : MediaRecorder() {
    private var elapsedSeconds: Long = 0
    private val handler = Handler()
    private val timeRunnable = object : Runnable {
        override fun run() {
            elapsedSeconds++

            recorderListener.updateTime(elapsedSeconds)

            handler.postDelayed(this, 1000L)
        }
    }

    companion object {
    }

    /**
     * From API 24 the recording pauses so it can resume; older versions stop instead.
     */
    fun stopRecording() {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> pause()
            else -> stop()
        }
    }

    override fun start() {
        super.start()

        elapsedSeconds = 0

        handler.postDelayed(timeRunnable, 1000L)
    }

    override fun stop() {
        super.stop()

        handler.removeCallbacks(timeRunnable)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun pause() {
        super.pause()

        handler.removeCallbacks(timeRunnable)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun resume() {
        super.resume()

        // Posting without delay ticks at once, so a recording paused at 5 seconds shows 6 right
        // after resume.
        handler.post(timeRunnable)

        recorderListener.onRecordingResumed()
    }

    override fun release() {
        handler.removeCallbacks(timeRunnable)

        recorderListener.onRecordingStopped()

        super.release()
    }

    fun getOutputPath(): String = File(AppConfig.cacheDirectory, "audioFile.mp3").absolutePath

    /**
     * MediaRecorder needs the source before the format, and the format before the encoder and
     * output file.
     */
    init {
        setAudioSource(AudioSource.MIC)
        setOutputFormat(OutputFormat.AMR_WB)
        setAudioSamplingRate(16000)
        setAudioEncoder(AudioEncoder.AMR_WB)
        setOutputFile(getOutputPath())
    }
}
