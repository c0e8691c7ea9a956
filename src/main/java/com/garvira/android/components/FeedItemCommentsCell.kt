/*
 * Shows a feed item's comment count on a button, read from the store by feed item id and redrawn
 * as it changes. Tapping either the comment button or the count opens the feed item.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.extensions.openFeedItem
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton

class FeedItemCommentsCell(owner: LifecycleOwner, private val feedItemId: String) : StoreEpoxyModel<CommentCountProps>(owner, R.layout.cell_feed_item_comments) {
    init {
        id("FeedItemCommentsCell", feedItemId)
    }

    override fun bind(view: View) {
        super.bind(view)
        val listener = View.OnClickListener { view.context.openFeedItem(feedItemId) }
        view.findViewById<MaterialButton>(R.id.comment_button).setOnClickListener(listener)
        view.findViewById<MaterialButton>(R.id.comments_count_button).setOnClickListener(listener)
    }

    override fun unbind(view: View) {
        view.findViewById<MaterialButton>(R.id.comment_button).setOnClickListener(null)
        // The text is reset so a recycled row never shows another item's count before its next
        // render.
        view.findViewById<MaterialButton>(R.id.comments_count_button).text = ""
        view.findViewById<MaterialButton>(R.id.comments_count_button).setOnClickListener(null)
        super.unbind(view)
    }

    override fun mapStateToProps(state: AppState) = CommentCountProps(state.feeds.totalCommentsCountForFeedItem[feedItemId])

    override fun render(props: CommentCountProps, previousProps: CommentCountProps?, view: View) {
        // A null or zero count shows the no-comments text; otherwise the plural form is picked by
        // count, so 5 picks the comments_count form for 5 with 5 filled in.
        view.findViewById<MaterialButton>(R.id.comments_count_button).text = props.commentCount?.takeIf { it != 0 }?.let {
            view.resources.getQuantityString(R.plurals.comments_count, it, it)
        } ?: view.context.getString(R.string.no_comments)
    }
}
