package app.reducers

import com.garvira.android.flux.actions.AnnotationsActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.states.AnnotationsState
import com.garvira.android.flux.states.AppState
import tw.geothings.rekotlin.Action

/**
 * Annotations are kept by id, a later copy replacing an earlier one. An annotation's replies are
 * replaced whole when fetched; a single reply replaces the one with its id, or is added last. A
 * sign-out forgets all.
 */
fun annotationsReducer(action: Action, state: AppState): AnnotationsState {
    val annotations = state.annotations
    return when (action) {
        is AnnotationsActions.SetAnnotation ->
            annotations.copy(annotations = annotations.annotations + (action.annotation.id to action.annotation))
        is AnnotationsActions.SetBatch ->
            annotations.copy(annotations = annotations.annotations + action.annotations.associateBy { it.id })
        is AnnotationsActions.SetAnnotationReplies ->
            annotations.copy(replies = annotations.replies + (action.annotationId to action.annotationsReplies))
        is AnnotationsActions.SetReply -> {
            val held = annotations.replies[action.annotationId].orEmpty()
            val replies = if (held.any { it.id == action.reply.id }) held.map { if (it.id == action.reply.id) action.reply else it }
            else held + action.reply
            annotations.copy(replies = annotations.replies + (action.annotationId to replies))
        }
        is AnnotationsRequests.DeleteReply.Success -> {
            val held = annotations.replies[action.annotationId] ?: return annotations
            annotations.copy(replies = annotations.replies + (action.annotationId to held.filter { it.id != action.replyId }))
        }
        is AuthActions.Logout -> AnnotationsState()
        else -> annotations
    }
}
