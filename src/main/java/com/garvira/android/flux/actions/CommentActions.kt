package com.garvira.android.flux.actions

import com.garvira.android.models.Comment
import tw.geothings.rekotlin.Action

/** Comments on feed items (FeedRequests). */
object CommentActions {
    data class SetComment(val comment: Comment) : Action
    data class SetComments(val comments: List<Comment>) : Action
    /** A page of the comments of [feedItemId] from [offset]. */
    data class SetFeedComments(val feedItemId: String, val comments: List<Comment>, val offset: Int, val count: Int?) : Action
    /** Comments count by feed item id. */
    data class SetBatchCommentsCount(val counts: Map<String, Int>) : Action
}
