/*
 * Maps app state to one of three panel modes and lets a tap on the panel end a recording.
 * mapStateToProps picks Annotation, ReadAloud or Idle from the current audio content, filling
 * Annotation from reader state. render makes the panel transparent, and for any mode other than
 * Idle it gives the time counter view to the presenter's recorder listener and installs the click
 * handler. A click stops the recorder, fetches the selected quote for annotations, then dispatches
 * the recorded file path. presenter must be set before render for the timer and the click to have
 * any effect.
 */
package app.audio

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.garvira.android.R
import com.garvira.android.extensions.getAppContext
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioContent
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.base.StoreFragment

class AudioPanelFragment : StoreFragment<AudioPanelFragment.Props>(R.layout.fragment_audio_panel) {

    /**
     * When null, render attaches no time counter view and panel clicks do nothing.
     */
    var presenter: AudioRecorder? = null
    sealed class Props {
        data class Annotation(val audioContent: AudioContent.Annotation,
                              val readingContext: ReadingContext?,
                              val quoteRef: QuoteRef?,
                              val sessionId: String?) : Props()

        data class ReadAloud(val audioContent: AudioContent.ReadAloud) : Props()
        object Idle : Props()
    }

    override fun mapStateToProps(state: AppState): Props {
        val audioContent = state.audioContent.audioContent
        // Only Annotation goes on to read reader state; anything else becomes ReadAloud or Idle.
        if (audioContent !is AudioContent.Annotation) {
            return when (audioContent) {
                is AudioContent.ReadAloud -> {
                    Props.ReadAloud(audioContent)

                }
                else ->
                    Props.Idle
            }
        }

        // we have audioContent of type Annotation
        return Props.Annotation(audioContent,
                // The reader reads without a context of its own in the default one.
                state.reader.readingContext ?: ReadingContext.DEFAULT,
                audioContent.selectedQuoteRef(formId = state.reader.formId, segmentationId = state.reader.segmentationId),
                state.reader.sessionIdentifier)
    }

    override fun render(props: Props, previousProps: Props?) {
        // The background is reset on every render, before the mode is checked.
        view?.findViewById<ConstraintLayout>(R.id.panel_cl)?.let {
            it.setBackgroundColor(ContextCompat.getColor(getAppContext(), android.R.color.transparent))
        }
        when (props) {
            // Idle keeps the transparent background, sets no time view and clears the click listener.
            Props.Idle -> {
                view?.findViewById<ConstraintLayout>(R.id.panel_cl)?.setOnClickListener(null)
                return
            }
            else -> Unit
        }
        // Reached for Annotation and ReadAloud; the listener is re-created with the latest props,
        // so a click always uses current state.
        val recorderListener = presenter?.recorderListener
        recorderListener?.tvRecording = requireView().findViewById<GarviraTextView>(R.id.time_counter)
        requireView().findViewById<ConstraintLayout>(R.id.panel_cl).setOnClickListener {
            onPanelClick(props, it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ConstraintLayout>(R.id.panel_cl)?.setBackgroundColor(ContextCompat.getColor(getAppContext(), android.R.color.transparent))
    }

    private fun onPanelClick(props: Props, view: View) {
        presenter?.let { recorder ->
            recorder.stopRecording()

            if (props is Props.Annotation) {
                // These returns leave onPanelClick entirely, so a missing quote ref also skips the
                // filename dispatch; from mapStateToProps readingContext is never null.
                val quoteRef = props.quoteRef ?: return
                val readingContext = props.readingContext ?: return
                store.dispatch(QuotesRequests.FetchByRef(quoteRef = quoteRef,
                        readingContext = readingContext,
                        sessionId = props.sessionId))
            }

            // Runs for ReadAloud, and for Annotation once the quote fetch has been dispatched.
            store.dispatch(AudioActions.SetAudioContentFilename(AudioContent.State.RECORDED, recorder.getOutputPath()))
        }
    }

}
