/*
 * Shows one review-creation feed entry (book cover, star rating, reactions, title and text) by
 * selecting props from the app state and redrawing the view from them. mapStateToProps finds the
 * feed item by its id and, only for review-creation items, pulls the review and the book's first
 * available form; every other case yields empty props. render compares against the previous props
 * so the cover is reloaded and the texts rebuilt only when they change, while the rating and the
 * click handler are set on every render.
 */
package com.garvira.android.components

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.RatingBar
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.linkifyContent
import com.garvira.android.extensions.loadUrlWithOffset
import com.garvira.android.extensions.openBook
import com.garvira.android.features.book.BookFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.FeedItem
import com.garvira.android.models.UserContent
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.base.StoreEpoxyModel
import resources.R
import app.auth.AppDependencies.requireUserSession

class FeedReviewCell(
  owner: LifecycleOwner,
  private val feedItemId: String
) : StoreEpoxyModel<FeedReviewProps>(owner, R.layout.cell_feed_review) {

  init {
    id("FeedReviewItemCell", feedItemId)
  }

  override fun mapStateToProps(state: AppState): FeedReviewProps {
    return buildProps(state)
  }

  private fun buildProps(state: AppState): FeedReviewProps {
    // A missing feed item and any other item type both fall through to FeedReviewProps() with a
    // null form and a null review.
    return state.feeds.feedItems[feedItemId]?.let { feedItem ->
      if (feedItem.itemType == FeedItem.FeedItemType.REVIEW_CREATION) {
        val book = state.books.books[feedItem.bookId]
        FeedReviewProps(
          form = state.forms.objects[book?.forms?.firstFormAvailable],
          review = state.books.reviews[feedItem.reviewId]
        )
      } else null
    } ?: FeedReviewProps()
  }

  override fun render(props: FeedReviewProps, previousProps: FeedReviewProps?, view: View) {
    // Book Cover Image
    val imageUrl = props.form?.imageUrlOrDefault
    // previousProps is null on the first render, so the cover is always set then; later it is
    // touched only when the cover URL differs.
    if (previousProps == null || imageUrl != previousProps.form?.imageUrlOrDefault) {
      if (imageUrl == null) {
        // With no URL the pending load is cancelled before clearing, so a late result cannot
        // refill the recycled image view.
        requireUserSession().cancelRequest(view.findViewById<View>(R.id.included).findViewById<ImageView>(R.id.imageView))
        view.findViewById<View>(R.id.included).findViewById<ImageView>(R.id.imageView).setImageResource(0)
      } else {
        requireUserSession().loadUrlWithOffset(imageUrl).into(
          view.findViewById<View>(R.id.included).findViewById<ImageView>(R.id.imageView)
        )
      }
    }

    // Rating
    view.findViewById<RatingBar>(R.id.ratingBar).rating = props.review?.rating ?: 0f

    // The review is compared as a whole, so any changed field rebuilds all three text views, and a
    // null review hides all of them.
    if (previousProps == null || props.review != previousProps.review) {
      if (props.review == null) {
        view.findViewById<GarviraTextView>(R.id.reactionsTextView).visibility = GONE
        view.findViewById<GarviraTextView>(R.id.titleTextView).visibility = GONE
        view.findViewById<GarviraTextView>(R.id.contentTextView).visibility = GONE
      } else {
        // Reactions
        if (props.review.reactions?.any() == true) {
          // Reactions are joined with a thin space, so two reactions become one string with a
          // narrow gap between them.
          view.findViewById<GarviraTextView>(R.id.reactionsTextView).text = props.review.reactions?.joinToString("\u2009")
          view.findViewById<GarviraTextView>(R.id.reactionsTextView).visibility = VISIBLE
        } else {
          view.findViewById<GarviraTextView>(R.id.reactionsTextView).visibility = GONE
        }
        // Title
        if (!props.review.title.isNullOrBlank()) {
          view.findViewById<GarviraTextView>(R.id.titleTextView).text = props.review.title
          view.findViewById<GarviraTextView>(R.id.titleTextView).visibility = VISIBLE
        } else {
          view.findViewById<GarviraTextView>(R.id.titleTextView).visibility = GONE
        }
        // Content
        val content = props.review.content
        // Only the Text variant with at least one character is shown, linkified; any other content
        // type hides the view.
        if (content is UserContent.Text && content.value.any()) {
          view.findViewById<GarviraTextView>(R.id.contentTextView).text = content.value.linkifyContent(view.context)
          view.findViewById<GarviraTextView>(R.id.contentTextView).visibility = VISIBLE
        } else {
          view.findViewById<GarviraTextView>(R.id.contentTextView).visibility = GONE
        }
      }
    }

    // Events
    props.form?.id?.let { formId ->
      view.setOnClickListener { view.context.openBook(formId, BookFragment.Tab.REVIEWS) }
    } ?: view.setOnClickListener(null)
  }
}
