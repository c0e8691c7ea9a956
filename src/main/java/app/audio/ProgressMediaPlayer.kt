/*
 * A MediaPlayer bound to one data source. After prepare or prepareAsync, it polls every 100 ms and
 * reports position and duration to its listener while playing. Release stops the polling and
 * notifies the listener before freeing the player.
 */
package app.audio

import android.media.MediaPlayer
import android.os.Handler

class ProgressMediaPlayer(dataSource: String) : MediaPlayer() {
    private val progressRunnable = object : Runnable {
        override fun run() {
            if (isPlaying) {
                listener?.onProgress(currentPosition, duration)
            }
            // Reposts even while paused, so the loop keeps running until release.
            handler.postDelayed(this, 100)
        }
    }
    private val handler = Handler()
    var listener: PlaybackListener? = null

    override fun release() {
        handler.removeCallbacks(progressRunnable)
        listener?.onReleased()

        super.release()
    }

    override fun prepare() =
            super.prepare().also {
                handler.post(progressRunnable)
            }

    override fun prepareAsync() =
            super.prepareAsync().also {
                handler.post(progressRunnable)
            }

    interface PlaybackListener {

        fun onReleased()

        fun onProgress(currentPosition: Int, duration: Int)
    }

    init {
        setDataSource(dataSource)
    }
}
