/*
 * Shows the current recording or uploaded audio item from the app store and lets the user send,
 * retry or clear it. mapStateToProps pulls the audio content, the reader session id and the last
 * visible sentence id. render then picks a layout from the content's upload state. Click handlers
 * route through the companion functions into uploadContent or a store dispatch. A read-aloud item
 * first passes through a notes dialog, and its updated copy is written to the store before the
 * upload is dispatched; each upload then releases the shared recorder.
 */
package app.audio

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import app.resources.R
import com.garvira.android.components.FormField
import com.garvira.android.extensions.setTextResOrHide
import com.garvira.android.flux.actions.AudioActions.ClearAudioContent
import com.garvira.android.flux.actions.AudioActions.SetAudioContent
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.flux.requests.ReadAloudsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioContent
import com.garvira.android.models.AudioContent.Annotation
import com.garvira.android.models.AudioContent.FeedComment
import com.garvira.android.models.AudioContent.FeedPost
import com.garvira.android.models.AudioContent.ReadAloud
import com.garvira.android.models.AudioContent.ReadAloudReply
import com.garvira.android.models.AudioContent.State
import com.garvira.android.ui.AudioView
import com.garvira.android.ui.FormDialogFragment
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.base.StoreFragment
import com.google.android.material.button.MaterialButton

class AudioContentFragment : StoreFragment<AudioContentFragment.Props>(R.layout.audio_content_fragment) {
    /**
     * Assigned from outside this class; handed to the AudioView when a new filename appears and
     * released after every upload dispatch.
     */
    var recorder: AudioRecorder? = null

    companion object {

        /**
         * Runs the upload inside the given fragment, so outside callers and the dialog submit path
         * reach the private uploadContent.
         */
        fun upload(audioFragment: AudioContentFragment, audioContent: AudioContent?, sessionId: String?) = audioFragment.run {
            uploadContent(audioContent, sessionId)
        }

        /**
         * Masking strips the pointer index bits before the comparison. Returning true for a down
         * event makes this view take the whole gesture, so touches don't fall through to views
         * beneath it.
         */
        private fun isActionDown(view: View, event: MotionEvent): Boolean =
                event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_DOWN

        private fun onUploadClick(audioFragment: AudioContentFragment, props: Props, v: View) = audioFragment.run {
            uploadContent(props.audioContent, props.sessionId)
        }

        private fun onClearClick(audioFragment: AudioContentFragment, view: View) = audioFragment.run {
            store.dispatch(ClearAudioContent())
        }

        /**
         * Read-aloud items open the notes dialog before any upload; every other type, and null,
         * uploads at once.
         */
        private fun onPlayClick(props: Props, audioFragment: AudioContentFragment, view: View) = audioFragment.run {
            when (props.audioContent) {
                is ReadAloud -> {
                    audioFragment.showTextDialog(props.audioContent, props.sessionId, props.lastReaderSentenceId)
                }
                else -> upload(this, props.audioContent, props.sessionId)
            }
        }
    }

    /**
     * Read-aloud content goes through its own request, which takes no session id; everything else,
     * null included, becomes an UploadAudio request carrying it. Releasing the recorder also fires
     * its listener's onRecordingStopped.
     */
    private fun uploadContent(audioContent: AudioContent?, sessionId: String?) {
        store.dispatch(when (audioContent) {
            is ReadAloud -> ReadAloudsRequests.Upload(audioContent, AudioRequests.From.READER)
            else -> AudioRequests.UploadAudio(audioContent, AudioRequests.From.READER, sessionId)
        })
        recorder?.release()
    }

    /**
     * endSentenceId is the reader's last visible sentence. It is copied in only when known, so a
     * null never overwrites the item's own value.
     */
    private fun showTextDialog(readAloud: ReadAloud, sessionId: String?, endSentenceId: Int?) {
        val validator = FormDialogFragment.FormDialogBuilder()
        with(validator) {
            setLabelTextResId(R.string.your_notes)
            setType(FormField.InputType.TEXT)
            setHintTextResId(R.string.your_comments)
            setButtonTextResId(R.string.Save)
        }
        val dialog = validator.build()
        with(dialog) {
            // EmptyTextValidator marks blank or whitespace-only notes as an error.
            setValidator(EmptyTextValidator)

            setOnSubmit {
                // Example: notes "check this" with endSentenceId 42 give a copy carrying both,
                // while with null the copy keeps its old end sentence. The store gets this copy
                // first, then the same copy is uploaded rather than the props value.
                readAloud.copy(text = it).let { readAloudWithText ->
                    if (endSentenceId != null)
                        readAloudWithText.copy(endSentenceId = endSentenceId)
                    else readAloudWithText
                }.run {
                    store.dispatch(SetAudioContent(this))
                    upload(this@AudioContentFragment, this, sessionId)
                }
            }
        }
        dialog.show(childFragmentManager, null)
    }

    /**
     * Reset runs before super, while requireView can still return the view holding the AudioView.
     */
    override fun onDestroyView() {
        requireView().findViewById<AudioView>(R.id.audioView).reset()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) =
            super.onViewCreated(view, savedInstanceState).also {
                view.setOnTouchListener { v, event -> isActionDown(v, event) }
            }

    /**
     * render receives these three values along with the previous Props, which are null on the
     * first pass.
     */
    override fun mapStateToProps(state: AppState): Props = Props(
            state.audioContent.audioContent,
            state.reader.sessionIdentifier,
            state.reader.currentPageInfo?.lastVisibleSentenceId
    )

    override fun render(props: Props, prevProps: Props?) {
        val view = requireView()
        with(view.findViewById<AudioView>(R.id.audioView)) {
            bindContent(props.audioContent)
        }
        // Annotations and read-alouds get a title resource; all other types, and no content, pass
        // 0.
        view.findViewById<GarviraTextView>(R.id.title).setTextResOrHide(
                when (props.audioContent) {
                    is Annotation -> R.string.your_commentary
                    is ReadAloud -> R.string.your_read_aloud_commentary
                    else -> 0
                }
        )
        // A null content or null state falls to the else branch, the same path used for recording
        // and ready states.
        when (props.audioContent?.state) {
            // While uploading, only the spinner and the uploading title stay visible.
            State.UPLOADING -> with(view) {
                findViewById<ImageView>(R.id.playPauseImageButton).visibility = View.INVISIBLE
                findViewById<ProgressBar>(R.id.loadingBar).visibility = View.VISIBLE
                findViewById<GarviraTextView>(R.id.title).text = getString(R.string.your_audio_is_uploading)
                findViewById<AudioView>(R.id.audioView).visibility = View.GONE
                findViewById<MaterialButton>(R.id.uploadAudioButton).visibility = View.GONE
                findViewById<MaterialButton>(R.id.clearAudioButton).visibility = View.GONE
            }
            State.UPLOAD_ERROR -> with(view) {
                findViewById<GarviraTextView>(R.id.title).text = getString(
                        when (props.audioContent) {
                            is Annotation -> R.string.your_audio_upload_failed
                            is ReadAloud -> R.string.your_read_to_me_upload_failed
                            // Only annotations and read-alouds have a failure message; every other
                            // type, and null, throws here, which also keeps the when exhaustive.
                            null, is FeedPost, is FeedComment, is ReadAloudReply -> throw IllegalStateException()
                        }
                )
                findViewById<ProgressBar>(R.id.loadingBar).visibility = View.INVISIBLE
                findViewById<MaterialButton>(R.id.uploadAudioButton).visibility = View.VISIBLE
                findViewById<MaterialButton>(R.id.clearAudioButton).visibility = View.VISIBLE
                // Retry captures this render's props, so it uploads the content and session id
                // seen at this moment.
                findViewById<MaterialButton>(R.id.uploadAudioButton).setOnClickListener { onUploadClick(this@AudioContentFragment, props, it) }
                findViewById<MaterialButton>(R.id.clearAudioButton).setOnClickListener { onClearClick(this@AudioContentFragment, it) }
            }
            else -> with(view) {
                findViewById<MaterialButton>(R.id.clearAudioButton).visibility = View.GONE
                // The send setup runs on every render that has a filename. The recorder is bound
                // only when a filename first appears or changes. Without a filename this branch
                // shows the record icon with no click handler.
                if (props.audioContent?.filename != null) {
                    findViewById<AudioView>(R.id.audioView).visibility = View.VISIBLE
                    findViewById<MaterialButton>(R.id.uploadAudioButton).visibility = View.GONE
                    findViewById<ImageView>(R.id.playPauseImageButton).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.loadingBar).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.playPauseImageButton).setImageResource(R.drawable.ic_audio_send)
                    // prevProps is null on the first render, so the recorder is bound then as
                    // well.
                    if (props.audioContent.filename != prevProps?.audioContent?.filename) findViewById<AudioView>(R.id.audioView)?.setRecorder(recorder)
                    // Replaced on each render so the handler sees the latest props.
                    findViewById<ImageView>(R.id.playPauseImageButton).setOnClickListener { onPlayClick(props, this@AudioContentFragment, it) }
                } else {
                    findViewById<ImageView>(R.id.playPauseImageButton).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.loadingBar).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.playPauseImageButton).setImageResource(R.drawable.ic_audio_record)
                    findViewById<ImageView>(R.id.playPauseImageButton).setOnClickListener(null)
                }
            }
        }
    }

    data class Props(
            val audioContent: AudioContent?,
            val sessionId: String?,
            val lastReaderSentenceId: Int?,
    )
}
