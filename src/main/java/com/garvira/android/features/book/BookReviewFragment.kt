/*
 * Screen where the signed-in user writes, edits or deletes their own review of a book. onStart
 * requests that review, and onViewCreated prepares the inputs, seeds the reaction draft with the
 * user's own reactions and connects to the store. From then on, mapState turns each AppState into
 * Props, which render draws. When a stored review shows up, render fills the fields and keeps its
 * id, which submitReview sends with the post after checking the rating and text.
 */
package com.garvira.android.features.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import com.garvira.android.R
import com.garvira.android.components.ReactionStrip
import com.garvira.android.components.TextInputSmall
import com.garvira.android.extensions.bookIdFrom
import com.garvira.android.extensions.formIdFrom
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.ReactionsActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.BooksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.Reaction
import com.garvira.android.models.Review
import com.garvira.android.models.UserContent
import com.garvira.android.ui.base.CoroutineFragment

class BookReviewFragment : CoroutineFragment() {
  /**
   * bookId and formId are read from the arguments on every access and throw IllegalStateException
   * if the arguments or either id are missing, so the fragment must be created with both.
   */
  private val bookId: String get() = arguments?.bookIdFrom() ?: throw IllegalStateException()
  private val formId: String get() = arguments?.formIdFrom() ?: throw IllegalStateException()
  /**
   * Stays null until render sees a stored review, then holds that review's id for the post
   * request.
   */
  private var reviewId: String? = null
  /**
   * The reaction strip and submitReview share this target, so the reactions picked on the strip
   * are the ones read back from the store at submit time.
   */
  private val reactionTarget = ReactionTarget.BookReview()
  /**
   * Opened in onViewCreated and terminated in onDestroyView, so render no longer runs against a
   * destroyed view.
   */
  private var subscription: StoreConnection? = null

  // Submit item of the toolbar menu, if the view is there.
  private val menuItem: MenuItem?
    get() = view?.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.submit)

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
    inflater.inflate(R.layout.fragment_book_review, container, false)

  override fun onDestroyView() {
    subscription?.terminate()
    subscription = null
    view?.findViewById<ReactionStrip>(R.id.meta_reactions_strip)?.unbind()

    super.onDestroyView()
  }

  /**
   * The fetch is dispatched on every start, so coming back to the screen requests the review
   * again.
   */
  override fun onStart() {
    super.onStart()

    // Fetch the user's own review of the book.
    store.dispatch(BooksRequests.FetchMineReview(bookId))
  }

  /**
   * The reaction draft gets the current user's reactions on this book, or null when the book has
   * none in the store. The draft is dispatched before connecting, so the first render already sees
   * it.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    view.findViewById<Toolbar>(R.id.toolbar).setToolbarBackNavigation(this)

    // Setup menu.
    view.findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(this::onMenuItemSelected)

    // Setup inputs.
    setupInputs()

    // Start review creation with the user's own reactions.
    store.dispatch(
      ReactionsActions.StartCreateReview(
        store.state.reactions.objects[bookId]?.filter { reaction -> reaction.isMine(store.state.auth.id) }
      )
    )

    // Connect.
    subscription = store.connect(
      owner = this,
      mapStateToProps = this::mapState,
      render = { props, _ -> render(props) }
    )
  }

  /**
   * Runs inside view?.apply, so it does nothing when there is no view.
   */
  @Suppress("ComplexCondition")
  private fun setupInputs() {
    view?.apply {
      findViewById<TextInputSmall>(R.id.meta_title)
        .setup(TextInputSmall.TextInputData(R.string.type_text_here))

      findViewById<TextInputSmall>(R.id.form_text_direct)
        .setup(TextInputSmall.TextInputData(R.string.expand, TextInputSmall.InputType.TEXT_MULTILINE_INFINITE))

      findViewById<ReactionStrip>(R.id.meta_reactions_strip)
        .bind(this@BookReviewFragment, ReactionStrip.StripData(reactionTarget, false))
    }
  }

  /**
   * Returns true only for the submit item, which tells the toolbar the click was handled.
   */
  private fun onMenuItemSelected(item: MenuItem): Boolean =
    if (item.itemId == R.id.submit) {
      submitReview()

      true
    } else {
      false
    }

  private fun submitReview() {
    // The star rating is truncated, so 3.5 becomes 3. A value of 0 means no star is set, and it
    // stops the submit with a dialog.
    val rating = view!!.findViewById<RatingBar>(R.id.rating).rating.toInt()
    if (rating == 0) {
      AlertDialog.Builder(requireContext())
        .setMessage(R.string.mine_review_rating_required)
        .setPositiveButton(android.R.string.ok, null)
        .show()

      return
    }

    val title = view?.findViewById<TextInputSmall>(R.id.meta_title)?.input.orEmpty()
    val content = view?.findViewById<TextInputSmall>(R.id.form_text_direct)?.input.orEmpty()
    // A title or a content is enough; only when both are blank, for example just spaces, does the
    // dialog show.
    if (title.isBlank() && content.isBlank()) {
      AlertDialog.Builder(requireContext())
        .setMessage(R.string.mine_review_title_required)
        .setPositiveButton(android.R.string.ok, null)
        .show()

      return
    }

    // Get reaction characters.
    val reactionCharacters = reactionTarget
      .getReactions(store.state)
      ?.map(Reaction::character)

    // Submit review.
    store.dispatch(BooksRequests.PostReview(
      bookId = bookId,
      rating = rating,
      title = title,
      content = content,
      reactions = reactionCharacters,
      reviewId = reviewId,
    ))
    // The screen navigates up right after dispatching, without waiting for the request's result.
    navigateUp()
  }

  /**
   * Each render with a review present overwrites the rating, title and text with the stored
   * values. Content that is not UserContent.Text sets the text input to null, and Text parts are
   * joined with no separator.
   */
  private fun render(props: Props) {
    view?.apply {
      // Form title.
      findViewById<Toolbar>(R.id.toolbar).title = props.form?.shortTitle?.let { title -> getString(R.string.mine_review_dropdown_title, title) }
        .orEmpty()

      // Submit item label.
      menuItem?.setTitle(getString(if (props.review == null) R.string.mine_review_submit else R.string.mine_review_delete))

      // Update review, then delete button.
      props.review?.also { review ->
        findViewById<Button>(R.id.delete).isVisible = true

        // Rating.
        findViewById<RatingBar>(R.id.rating).rating = review.rating.toFloat()

        // Title.
        findViewById<TextInputSmall>(R.id.meta_title).input = review.title

        // Text.
        findViewById<TextInputSmall>(R.id.form_text_direct).input =
          (review.content as? UserContent.Text)?.value?.joinToString("") { text -> text.text }

        // Update review id.
        reviewId = review.id
      }

      // Delete button tap.
      findViewById<Button>(R.id.delete).setOnClickListener {
        // Uses the props from the render that set this listener, and dispatches nothing if the
        // review id or the user id is null.
        props.review
          ?.id
          ?.also { id ->
            store.dispatch(FeedbackAction.ShowDeleteReviewConfirmationDialog(bookId, id, props.userId ?: return@setOnClickListener, isMine = true, goBack = true))
          }
      }
    }
  }

  /**
   * mineReviews maps a book id to a local review id, which then looks up the Review. If either
   * lookup is missing, review is null.
   */
  private fun mapState(state: AppState): Props {
    val ownerId = state.auth.id
    val form = state.forms.objects[formId]
    val review = state.books
      .mineReviews[bookId]
      ?.let { localId -> state.books.reviews[localId] }

    return Props(
      userId = ownerId,
      form = form,
      review = review,
    )
  }

  private data class Props(
    val userId: String?,
    val form: Form?,
    val review: Review?,
  )
}
