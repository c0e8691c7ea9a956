package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import app.audio.AudioPlaybackController
import app.audio.AudioRecorder
import app.audio.ProgressMediaPlayer
import app.audio.RecordingTimeListener
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.models.AudioContent
import com.garvira.android.models.UserContent

/**
 * Plays a recording (a user's audio content from its URL, or the user's own recording from its
 * file) with a play/pause button, a seek bar and the elapsed time; or, after [showRecordPrompt],
 * records one: the record button starts, the second tap stops and hands the file to the
 * [RecordListener], the cancel button drops it.
 */
class AudioView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** What a record prompt reports: the saved file, or that the user dropped the recording. */
    interface RecordListener {
        fun onRecordSaved(fileName: String)

        fun cancel()
    }

    private val playPauseButton = GarviraPlayPauseImageButton(context, null)
    private val loadingBar = ProgressBar(context)
    private val seekBar = SeekBar(context)
    private val progressText = TextView(context)
    private val recordButton = ImageButton(context).apply { setImageResource(android.R.drawable.ic_btn_speak_now) }
    private val cancelButton = ImageButton(context).apply { setImageResource(android.R.drawable.ic_menu_close_clear_cancel) }
    private val recordingTime = TextView(context)

    private var player: ProgressMediaPlayer? = null
    private var recorder: AudioRecorder? = null
    private var playedSource: String? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(playPauseButton)
        addView(loadingBar)
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(progressText)
        addView(recordButton)
        addView(recordingTime)
        addView(cancelButton)
        showControls(recording = false)
        loadingBar.visibility = View.GONE
    }

    /** Plays a user's audio content; null or content still processing shows nothing to play. */
    fun bindUserAudio(content: UserContent.Audio?) = play(content?.url?.takeUnless { content.isProcessing })

    /** Plays the user's own recording from its file. */
    fun bindContent(content: AudioContent?) = play(content?.filename)

    /** Shows the recording time of [recorder], which another part of the program drives. */
    fun setRecorder(recorder: AudioRecorder?) {
        recorder?.recorderListener?.tvRecording = recordingTime
    }

    /** Shows the record controls; the recording is for [type]. */
    fun showRecordPrompt(listener: RecordListener, @Suppress("UNUSED_PARAMETER") type: AudioRequests.Type?) {
        stopPlayer()
        showControls(recording = true)
        visibility = View.VISIBLE
        recordingTime.text = ""
        recordButton.setOnClickListener {
            val current = recorder
            if (current == null) {
                recorder = AudioRecorder(RecordingTimeListener(recordingTime)).apply {
                    prepare()
                    start()
                }
            } else {
                current.stop()
                val path = current.getOutputPath()
                current.release()
                recorder = null
                listener.onRecordSaved(path)
            }
        }
        cancelButton.setOnClickListener {
            releaseRecorder()
            recordingTime.text = ""
            listener.cancel()
        }
    }

    fun pause() {
        player?.takeIf { it.isPlaying }?.let {
            it.pause()
            playPauseButton.animateToPausePlay()
        }
    }

    /** Stops playing or recording and forgets what was shown. */
    fun reset() {
        stopPlayer()
        releaseRecorder()
        recordButton.setOnClickListener(null)
        cancelButton.setOnClickListener(null)
        recordingTime.text = ""
        showControls(recording = false)
    }

    private fun play(source: String?) {
        showControls(recording = false)
        if (source == playedSource && player != null) return
        stopPlayer()
        playedSource = source
        visibility = if (source == null) View.GONE else View.VISIBLE
        if (source == null) return
        // Prepared on the first tap of play, through the controller.
        player = ProgressMediaPlayer(source).also {
            AudioPlaybackController(playPauseButton, seekBar, progressText, loadingBar, it)
        }
    }

    private fun stopPlayer() {
        player?.release()
        player = null
        playedSource = null
        seekBar.progress = 0
        progressText.text = ""
    }

    private fun releaseRecorder() {
        recorder?.release()
        recorder = null
    }

    private fun showControls(recording: Boolean) {
        val player = if (recording) View.GONE else View.VISIBLE
        val record = if (recording) View.VISIBLE else View.GONE
        playPauseButton.visibility = player
        seekBar.visibility = player
        progressText.visibility = player
        recordButton.visibility = record
        recordingTime.visibility = record
        cancelButton.visibility = record
    }
}
