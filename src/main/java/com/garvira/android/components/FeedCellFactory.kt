/*
 * Builds the ordered models for one feed entry. A header always comes first and a divider footer
 * always comes last. When the item is present, these are followed by a type-specific payload cell,
 * a spacer, an optional see-more button, and either reactions with comments or a contribute
 * button. Each branch sets openAllText only when the item holds more entries than the single one
 * it shows. That value later decides both the see-more button and whether highlights get a
 * contribute button. For a null feedItem, only the header and footer are produced.
 */
package com.garvira.android.components

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.resources.ColorIds
import app.resources.StringIds
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.openFeedItem
import com.garvira.android.extensions.openQuote
import com.garvira.android.components.FeedCourseCells.FeedCourseItemCell
import com.garvira.android.components.FeedItemHeader.FeedItemHeaderView
import com.garvira.android.components.FeedItemHeader.HeaderData
import com.garvira.android.components.HighlightItemCells.HighlightItemCell
import com.garvira.android.components.HighlightItemCells.HighlightItemData
import com.garvira.android.components.ReadingGroupHeaderModel.ReadingGroupHeaderBuilder
import com.garvira.android.components.UserItemCells.UserItemCell
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.models.FeedItem
import com.garvira.android.models.FeedItem.FeedItemType
import com.garvira.android.models.FeedType
import com.garvira.android.models.UserContent

object FeedCellFactory {
  fun createItems(
    owner: LifecycleOwner,
    feedType: FeedType,
    feedItemId: String,
    feedItem: FeedItem?,
  ): List<EpoxyModel<*>> = buildList {
    // The header depends only on the id and feed type, so it is added even when feedItem is null.
    add(FeedItemHeaderView(owner, HeaderData(feedItemId, feedType)))
    // One value in dp serves as the payload spacer height and as the footer's height and bottom
    // margin.
    val spacerHeight = 8f

    if (feedItem != null) {
      // Stays null unless a branch finds more than one entry; it is then the label for the
      // see-more button.
      var openAllText: String? = null
      when (feedItem.itemType) {
        FeedItemType.HIGHLIGHTS -> {
          val highlights = feedItem.highlights
          if (highlights != null && highlights.any()) {
            // With 3 highlights the label is built from moreCount with "2", while only the first
            // highlight gets a cell.
            if (highlights.size > 1) openAllText =
              getAppContext().getString(StringIds.moreCount, (highlights.size - 1).toString())
            add(
              HighlightItemCell(
                owner,
                HighlightItemData(
                  highlights.first(),
                  feedItem.readingContext
                ),
              )
            )
          }
        }

        FeedItemType.FRIENDS -> {
          val friendIds = feedItem.friendIds
          if (friendIds != null && friendIds.any()) {
            if (friendIds.size > 1) openAllText =
              getAppContext().getString(StringIds.moreCount, (friendIds.size - 1).toString())
            // Only the first friend gets a cell; the rest are counted in the see-more label.
            add(UserItemCell(owner, friendIds.first()))
          }
        }

        FeedItemType.GROUPS, FeedItemType.GROUP_CREATION -> {
          val readingGroupFeedItemCondition = feedItem.readingGroupId
          if (readingGroupFeedItemCondition != null) {
            add(ReadingGroupHeaderBuilder(owner, readingGroupFeedItemCondition))
          }
        }

        FeedItemType.POST_READING_GROUP, FeedItemType.POST_USER, FeedItemType.POST_COURSE, FeedItemType.POST_SCHOOL -> {
          val postContentCondition = feedItem.content
          // Only text or audio content gets a content cell; other post content leaves just the
          // spacer below the header.
          if (postContentCondition is UserContent.Text || postContentCondition is UserContent.Audio) {
            add(FeedItemContentCell("FreeForm$feedItemId", owner, feedItemId))
          }
        }

        FeedItemType.COURSE_CREATION -> {
          val feedItemCourseIdCondition = feedItem.courseId
          if (feedItemCourseIdCondition != null) add(
            FeedCourseItemCell(
              owner,
              feedItemCourseIdCondition
            )
          )
        }

        // Review items always add a cell, with no check on the item's fields.
        FeedItemType.REVIEW_CREATION -> add(FeedReviewCell(owner, feedItemId))
        FeedItemType.READ_ALOUDS -> {
          val readingContextCondition = feedItem.readingContext
          val audiosCondition = feedItem.readAloudIds
          // Needs both a non-empty audio list and a reading context; the last ReadAloudData
          // argument is true only when exactly one audio exists.
          if (audiosCondition != null && audiosCondition.any() && readingContextCondition != null) {
            if (audiosCondition.size > 1) openAllText =
              getAppContext().getString(StringIds.moreCount, (audiosCondition.size - 1).toString())
            add(
              FeedReadAloudItemCell.EpoxyModel(
                owner,
                ReadAloudData(
                  audiosCondition.first(),
                  readingContextCondition,
                  audiosCondition.size == 1,
                ),
              )
            )
          }
        }

        else -> {}
      }
      // The spacer is added for any non-null item, even when no payload cell was added above.
      add(
        SpacerCell(
          "PayloadSpacer",
          heightDp = spacerHeight
        )
      )
      // See-more opens the whole feed item by its id rather than the single entry shown.
      if (openAllText != null) {
        add(
          SecondaryButtonCell(
            "SeeMoreButton",
            LabelData(
              labelText = openAllText,
              onClick = { c: Context ->
                c.openFeedItem(feedItem.id)
              },
            ),
          )
        )
      }
      // Types that allow reactions get reactions and comments. Highlights otherwise get a
      // contribute button only when openAllText is null, that is with zero or one highlight; with
      // one, the first highlight's quote id is passed, and with none it is null.
      if (feedItem.itemType.canReactAndComment) {
        add(FeedReactionsCell(owner, feedItem.id))
        add(FeedItemCommentsCell(owner, feedItem.id))
      } else if (feedItem.itemType == FeedItemType.HIGHLIGHTS && openAllText == null) {
        add(
          SecondaryButtonCell(
            "Contribute",
            LabelData(
              labelText = getAppContext().getString(StringIds.contribute),
              onClick = { c: Context ->
                c.openQuote(
                  QuoteFragment.Origin.Feed,
                  quoteId = feedItem.highlights?.firstOrNull()?.quoteId,
                  readingContext = feedItem.readingContext,
                )
              },
            ),
          )
        )
      }
    }

    // The footer divider closes every entry, including one whose item is null.
    add(
      SpacerCell(
        "FooterSeparator",
        heightDp = spacerHeight,
        backgroundResId = ColorIds.divider,
        marginBottomDp = spacerHeight,
      )
    )
  }
}
