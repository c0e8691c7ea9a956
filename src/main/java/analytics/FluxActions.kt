package analytics

import app.analytics.Action
import app.analytics.readingContextMetadata
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext

/** Analytics events built from the store's state. */
object FluxActions {
    object MapAction {
        /** The event [eventName] with the metadata of [readingContext] (its group, course or school). */
        fun factory(eventName: String, readingContext: ReadingContext, state: AppState): Action =
            Action.MapAction(eventName, readingContextMetadata(readingContext, state))
    }
}
