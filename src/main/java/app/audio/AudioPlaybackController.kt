/*
 * Drives one clip's playback UI: the play/pause button, the seek bar, the elapsed-time text and
 * the loading spinner. Preparation is lazy: the first press shows the spinner and calls
 * prepareAsync, and onPrepared sizes the seek bar, hides the spinner and starts playback. Later
 * presses toggle start and pause. ProgressMediaPlayer feeds onProgress, and its release calls
 * onReleased, which drops the player and clears the prepared flag.
 */
package app.audio

import android.media.MediaPlayer
import android.text.format.DateUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import app.auth.AppComponent
import com.garvira.android.ui.GarviraPlayPauseImageButton

class AudioPlaybackController(
        private val playPauseButton: GarviraPlayPauseImageButton,
        private val seekBar: SeekBar,
        private val progressTextView: TextView,
        private val loadingProgressBar: ProgressBar,
        private var mediaPlayer: ProgressMediaPlayer?,
) : ProgressMediaPlayer.PlaybackListener, AppComponent {
    companion object {

        private fun onProgressTextClick(view: View) {
        }

        private fun onSeekBarClick(view: View) {
        }

        /**
         * Until the player is prepared, a press only starts preparation and returns before the
         * drawable animation runs; the event is tracked here and again on each later resume.
         */
        private fun onPlayPauseClick(audioPlaybackController: AudioPlaybackController, view: View) =
                audioPlaybackController.run {
                    if (!isPrepared) {
                        loadingProgressBar.visibility = View.VISIBLE
                        playPauseButton.visibility = View.INVISIBLE
                        mediaPlayer?.prepareAsync()
                        eventReporter.trackNamedEvent("Play Audio Content")
                        return@run
                    }
                    when {
                        // A null player doesn't compare equal to false, so it takes the pause
                        // branch, where only the icon changes.
                        mediaPlayer?.isPlaying == false -> {
                            mediaPlayer?.start()
                            playPauseButton.animateToPausePlay()
                            eventReporter.trackNamedEvent("Play Audio Content")
                        }
                        else -> {
                            mediaPlayer?.pause()
                            playPauseButton.animateToPlayPause()
                        }
                    }
                    (playPauseButton.drawable as? Animatable2Compat)?.start()
                }

        /**
         * Returns the button to the same icon it was given at construction.
         */
        private fun onCompletion(audioPlaybackController: AudioPlaybackController, mp: MediaPlayer) =
                audioPlaybackController.run {
                    playPauseButton.animateToPausePlay()
                }

        /**
         * Example: a 95000 ms clip sets the seek bar max to 95000 and shows 00:00/01:35, so the
         * seek bar works in milliseconds.
         */
        private fun onPrepared(audioPlaybackController: AudioPlaybackController, mp: MediaPlayer) =
                audioPlaybackController.run {
                    isPrepared = true
                    with(seekBar) {
                        max = mp.duration
                    }
                    loadingProgressBar.visibility = View.GONE
                    playPauseButton.visibility = View.VISIBLE
                    playPauseButton.animateToPlayPause()
                    progressTextView.text = "${DateUtils.formatElapsedTime(0)}/${DateUtils.formatElapsedTime((mp.duration / 1000L))}"
                    mp.start()
                }
    }

    /**
     * Gates both the press handler and user seeks; set only in onPrepared and cleared in reset.
     */
    private var isPrepared = false
    private val preparedListener: MediaPlayer.OnPreparedListener
    private val completionListener: MediaPlayer.OnCompletionListener

    override fun onReleased() {
        reset()
    }

    /**
     * Example: 61500 ms becomes 61 seconds after integer division and shows as 01:01.
     */
    override fun onProgress(currentPosition: Int, duration: Int) {
        seekBar.progress = currentPosition
        progressTextView.text = "${DateUtils.formatElapsedTime((currentPosition / 1000L))} / ${DateUtils.formatElapsedTime((duration / 1000L))}"
    }


    /**
     * After this, every mediaPlayer?. call is skipped, including prepareAsync on a later press.
     */
    private fun reset() {
        mediaPlayer = null
        isPrepared = false
    }

    /**
     * Player listeners are attached only when a player is passed at construction.
     */
    init {
        preparedListener = MediaPlayer.OnPreparedListener { onPrepared(this, it) }
        completionListener = MediaPlayer.OnCompletionListener { onCompletion(this, it) }
        with(progressTextView) {
            setOnClickListener { onProgressTextClick(it) }
        }
        with(seekBar) {
            setOnClickListener { onSeekBarClick(it) }
            progress = 0
        }
        mediaPlayer?.listener = this
        playPauseButton.apply {
            animateToPausePlay()
            setOnClickListener { onPlayPauseClick(this@AudioPlaybackController, it) }
        }
        mediaPlayer?.apply {
            mediaPlayer?.setOnPreparedListener(preparedListener)
            mediaPlayer?.setOnCompletionListener(completionListener)
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, progressValue: Int, fromUser: Boolean) {

                // Progress set by onProgress arrives with fromUser false, so it never loops back
                // into seekTo.
                if (fromUser && isPrepared) {
                    mediaPlayer?.seekTo(progressValue)
                }
            }
            override fun onStartTrackingTouch(p0: SeekBar?) {
            }
            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })
    }
}
