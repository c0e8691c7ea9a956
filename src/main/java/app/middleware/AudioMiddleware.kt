package app.middleware

import app.analytics.AnalyticsTracker
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioContent
import com.garvira.android.models.ReadingContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import tw.geothings.rekotlin.Action
import java.io.File

/**
 * Side effects run before the action is forwarded, and every action is always passed to next,
 * whichever branch matched.
 */
val audioMiddleware: ((Action) -> Unit, () -> AppState?) -> ((Action) -> Unit) -> (Action) -> Unit =
    { dispatch, getState ->
        { next ->
            { action ->

                when (action) {
                    is AudioActions.ClearAudioContent -> {
                        // The file is still needed while it is being uploaded
                        val audioContent = getState()?.audioContent?.audioContent
                        // With no audio content the check also passes, and deleteAudioFile then
                        // does nothing.
                        if (audioContent?.state != AudioContent.State.UPLOADING) {
                            deleteAudioFile(getState())
                        }
                    }
                    is FeedRequests.PostAudioComment.Success,
                        is FeedRequests.PostAudioToFeed.Success,
                        is AnnotationsRequests.PostAudio.Success ,
                        is AnnotationsRequests.PostAudioReply.Success -> {
                        // Once a post succeeds, the file is deleted whatever its state, and the
                        // recording is done.
                        deleteAudioFile(getState())
                        dispatch(AudioActions.ClearAudioContent())
                    }
                    is AudioRequests.UploadAudio.Success -> {
                        // An audio note recorded in the reader is posted on the quote of its
                        // sentence, in the reader's reading context; while that quote is still
                        // unknown, the note waits to be sent again.
                        val state = getState()
                        val quoteId = state?.audioContent?.quoteId
                        if (action.audioContent is AudioContent.Annotation && state?.audioContent?.audioContent is AudioContent.Annotation) {
                            val postingContext = (state.reader.readingContext ?: ReadingContext.DEFAULT).asHighlightPostingContext
                            dispatch(quoteId?.let { AnnotationsRequests.PostAudio(it, postingContext, action.uploadId) }
                                ?: AudioActions.SetAudioContentState(AudioContent.State.UPLOAD_ERROR))
                        }
                    }
                    is AudioRequests.UploadAudio -> {
                        // Dispatched before next, so the state reads UPLOADING by the time the
                        // upload request moves on.
                        dispatch(AudioActions.SetAudioContentState(AudioContent.State.UPLOADING))
                    }
                }

                next(action)
            }
        }
    }

fun deleteAudioFile(state: AppState?) {
    try {
        // A missing file makes delete return false without throwing, so only thrown errors are
        // logged.
        state?.audioContent?.audioContent?.filename?.let { File(it).delete() }
    } catch (error: Throwable) {
        // Resolve the tracker through Koin only when a failure has to be reported
        val tracker = object : KoinComponent {
            val tracker: AnalyticsTracker = get()
        }.tracker
        tracker.logWarning("audio file deletion error", error)
    }
}
