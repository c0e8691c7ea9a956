/*
 * Builds the Epoxy list for one feed item's detail screen: a header section for the item, a paged
 * list of its comments, and a footer. Props comes from AppState through Props.fromState, and each
 * assignment triggers a new model build, so the header and footer read the latest feed item and
 * comment total. The header body depends on the item type, with separators between repeated
 * entries. Comment rows come from a paged source keyed by the same feed item id, and the reply
 * callback and optional user report are handed down to the comment cells.
 */
package com.garvira.android.features.feed

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.resources.ColorIds
import app.resources.StringIds
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CommentCell
import com.garvira.android.components.FeedCourseCells
import com.garvira.android.components.FeedItemContentCell
import com.garvira.android.components.FeedItemHeader
import com.garvira.android.components.FeedReactionsCell
import com.garvira.android.components.FeedReadAloudItemCell
import com.garvira.android.components.FeedReviewCell
import com.garvira.android.components.HighlightItemCells
import com.garvira.android.components.LabelData
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.ReadAloudData
import com.garvira.android.components.ReadingGroupHeaderModel
import com.garvira.android.components.SecondaryButtonCell
import com.garvira.android.components.SpacerCell
import com.garvira.android.components.UserItemCells
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.openQuote
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.FeedItem
import com.garvira.android.models.FeedItem.FeedItemType.*
import com.garvira.android.models.UserContent
import com.garvira.android.models.UserReport
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings

/**
 * feedItemId selects both the header content and the comment listing; userReport, when given, is
 * forwarded to content and comment cells.
 */
class FeedDetailEpoxyController(
    owner: LifecycleOwner,
    private val feedItemId: String,
    private val userReport: UserReport? = null
) : BasePagedEpoxyController<String>(owner) {

    /**
     * Set by the host; only non-placeholder comment cells receive it, as their user click
     * listener.
     */
    var onReplyButtonPressed: ((String?) -> Unit)? = null

    data class Props(
        val feedItem: FeedItem? = null,
        val totalCommentCount: Int? = null
    ) {
        companion object {
            /**
             * Both fields are looked up by feedItemId, so an id missing from either map yields
             * null for that field.
             */
            fun fromState(state: AppState, feedItemId: String) =
                Props(
                    state.feeds.feedItems[feedItemId],
                    state.feeds.totalCommentsCountForFeedItem[feedItemId]
                )
        }
    }

    var props: Props = Props()
        set(value) {
            field = value
            // Every assignment, even of an equal value, asks for a forced rebuild so the header
            // and footer models reflect the new props.
            requestForcedModelBuild()
        }

    /**
     * Keys carry itemIndex so separators in one list get distinct Epoxy ids; three entries, for
     * example, get separators with indices 0 and 1.
     */
    private fun addPayloadSeparator(itemIndex: Int) {
        val height = 16f
        SpacerCell("PayloadSeparatorHeader$itemIndex", height).addTo(this)
        SpacerCell("PayloadSeparatorFill$itemIndex", 1f, backgroundResId = ColorIds.divider, marginStartDp = 16f, marginEndDp = 16f).addTo(this)
        SpacerCell("PayloadSeparatorFooter$itemIndex", height).addTo(this)
    }

    override fun addFooterModels(position: Int) {
        // The spinner is shown while the known total is above position, or whenever the total is
        // still unknown; with a total of 20 and position 20 it is left out.
        props.totalCommentCount?.let { total ->
            if (position < total) {
                SpacerCell("LoadSpacer", 8f).addTo(this)
                LoadingCell("LoadIndicator").addTo(this)
            }
        } ?: run {
            SpacerCell("LoadSpacer", 8f).addTo(this)
            LoadingCell("LoadIndicator").addTo(this)
        }
        // Added in every case, so the list always ends with bottom padding.
        SpacerCell("FooterSpacer", 16f).addTo(this)
        super.addFooterModels(position)
    }

    override fun addHeaderModels(position: Int) {
        super.addHeaderModels(position)

        // With no feed item loaded yet, only the base header models are added.
        val feedItem = props.feedItem ?: return
        FeedItemHeader.FeedItemHeaderView(
            owner,
            FeedItemHeader.HeaderData(feedItem.id)
        ).addTo(this)

        when (feedItem.itemType) {
            POST_READING_GROUP, POST_USER, POST_COURSE, POST_SCHOOL -> {
                val userContent = feedItem.content
                if (userContent is UserContent.Text) {
                    FeedItemContentCell(
                        "FreeForm$feedItemId",
                        owner,
                        feedItemId,
                        if (feedItem.id == userReport?.contentId) userReport else null
                    ).addTo(this)
                } else if (userContent is UserContent.Audio) {
                    // Audio content gets the same cell without a report; other content kinds add
                    // nothing in this branch.
                    FeedItemContentCell(
                        "FreeForm$feedItemId",
                        owner,
                        feedItemId
                    ).addTo(this)
                }
            }
            HIGHLIGHTS -> {
                feedItem.highlights?.let { highlights ->
                    highlights.forEachIndexed { itemIndex, highlight ->
                        HighlightItemCells.HighlightItemCell(
                            owner,
                            HighlightItemCells.HighlightItemData(highlight, feedItem.readingContext)
                        ).addTo(this)
                        // Keyed by the highlight's string form; the label is read when models
                        // build, while the click opens the quote with the context supplied at
                        // click time.
                        SecondaryButtonCell(
                            highlight.toString(),
                            LabelData(
                                getAppContext().getString(StringIds.quoteButtonLabel),
                                onClick = { context: Context ->
                                    context.openQuote(
                                        QuoteFragment.Origin.Feed,
                                        highlight.quoteId,
                                        readingContext = feedItem.readingContext
                                    )
                                }
                            )
                        ).addTo(this)
                        // Separators go only between entries, never after the last one.
                        if (itemIndex + 1 < highlights.size) {
                            addPayloadSeparator(itemIndex)
                        }
                    }
                }
            }
            COURSE_CREATION -> {
                feedItem.courseId?.let {
                    FeedCourseCells.FeedCourseItemCell(owner, it).addTo(this)
                }
            }
            GROUP_CREATION, GROUPS -> {
                feedItem.readingGroupId?.let {
                    ReadingGroupHeaderModel.ReadingGroupHeaderBuilder(owner, it).addTo(this)
                }
            }
            FRIENDS -> {
                feedItem.friendIds?.forEach { friendId ->
                    UserItemCells.UserItemCell(owner, friendId).addTo(this)
                }
            }
            REVIEW_CREATION ->
                FeedReviewCell(owner, feedItemId).addTo(this)
            // Read-aloud entries need a reading context; if it or the id list is null, nothing is
            // added for this type.
            READ_ALOUDS ->
                feedItem.readingContext?.let { context ->
                    feedItem.readAloudIds?.let { readAloudIds ->
                        readAloudIds.forEachIndexed { itemIndex, id ->
                            FeedReadAloudItemCell.EpoxyModel(
                                owner,
                                ReadAloudData(id, context)
                            ).addTo(this)
                            if (itemIndex + 1 < readAloudIds.size) {
                                addPayloadSeparator(itemIndex)
                            }
                        }
                    }
                }
            else -> Unit
        }

        // Reactions and the spacing before comments appear only for item types that allow reacting
        // and commenting.
        if (feedItem.itemType.canReactAndComment) {
            SpacerCell("ReactionsSpacer", 12f).addTo(this)
            FeedReactionsCell(owner, feedItem.id).addTo(this)
            SpacerCell("CommentsSpacer", 12f).addTo(this)
        }
    }

    override fun buildDataSourceFactory(): PagedDataSourceFactory<String> {
        // The comment source is built from this controller's feedItemId, so the pages hold only
        // this item's comments.
        return PagedListings.feedItemComments(owner, feedItemId)
    }

    override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
        // A null item is not accepted and stops the build with an exception.
        return if (item == null) throw IllegalStateException()
        else {
            // An empty id stands for a comment row that is still loading.
            if (item == "") {
                CommentCell(owner, feedItemId, item, userReport).apply {
                    // Placeholder ids include the row position so that several loading rows keep
                    // distinct Epoxy ids.
                    id("Placeholder", currentPosition.toLong())
                }
            } else {
                CommentCell(owner, feedItemId, item, userReport).apply {
                    this.setOnUserClickListener(onReplyButtonPressed)
                }
            }
        }
    }
}
