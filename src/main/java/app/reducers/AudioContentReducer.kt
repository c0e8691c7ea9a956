package app.reducers

import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AudioContentState
import com.garvira.android.models.AudioContent
import tw.geothings.rekotlin.Action

/**
 * The recording being made: set, cleared, or its state (and file) changed as recording and upload
 * go on. Without a recording, a change of its state changes nothing.
 */
fun audioContentReducer(action: Action, state: AppState): AudioContentState {
    val audio = state.audioContent
    return when (action) {
        is AudioActions.SetAudioContent -> audio.copy(audioContent = action.content)
        is AudioActions.ClearAudioContent -> AudioContentState()
        is AudioActions.SetAudioContentFilename ->
            audio.copy(audioContent = audio.audioContent?.with(action.audioContentState, action.filename))
        is AudioActions.SetAudioContentState ->
            audio.copy(audioContent = audio.audioContent?.with(action.audioContentState, audio.audioContent.filename))
        is AudioActions.SetQuoteIdToAudioAnnotationState -> audio.copy(quoteId = action.quoteId)
        else -> audio
    }
}

/** The same recording with another state and file. */
private fun AudioContent.with(state: AudioContent.State, filename: String?): AudioContent = when (this) {
    is AudioContent.Annotation -> copy(state = state, filename = filename)
    is AudioContent.ReadAloud -> copy(state = state, filename = filename)
    is AudioContent.FeedPost -> copy(state = state, filename = filename)
    is AudioContent.FeedComment -> copy(state = state, filename = filename)
    is AudioContent.ReadAloudReply -> copy(state = state, audioPath = filename)
}
