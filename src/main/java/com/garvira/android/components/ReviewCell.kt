/*
 * Renders one review as a list model that reads from the app store. mapStateToProps looks up the
 * review, its book and its author by the review id in cellData. render then fills the shared
 * title, body, rating and reactions, followed by either the author row or the book form row,
 * depending on the mode. onViewInflated sets the per-mode visibility once, and bind wires the
 * read-more toggle and a pre-draw overflow check. unbind clears everything through resetViews, so
 * a reused view starts blank with expanded back at false.
 */
package com.garvira.android.components

import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.linkifyContent
import com.garvira.android.extensions.openBookReview
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.BooksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Book
import com.garvira.android.models.Review
import com.garvira.android.models.User
import com.garvira.android.models.UserContent
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton
import de.hdodenhof.circleimageview.CircleImageView
import images.ImageUrls
import resources.R

class ReviewCell(
    owner: LifecycleOwner,
    private val cellData: ReviewData
) : StoreEpoxyModel<ReviewCell.Props>(
    owner, R.layout.uikit_cell_review
) {

    /**
     * True while the body shows every line. It is read and flipped only by toggleExpanded and
     * reset by resetViews, so it must stay in step with the body's maxLines.
     */
    private var expanded = false

    init {
        // The id comes from ReviewData's toString, so two cells are told apart only as far as that
        // string differs.
        id("ReviewCell", tag.toString())
    }

    override val tag: ReviewData
        get() { return cellData }


    // Features
    //-----------------------------------------------------------------------------------------

    private fun toggleExpanded(view: View, source: View) {
        // Collapsing restores the same five-line, end-ellipsis state that resetViews sets, so both
        // paths leave the body looking the same.
        if (expanded) {
            val reviewText = view.findViewById<GarviraTextView>(R.id.cellReviewBodyTextView)
            reviewText.maxLines = 5
            reviewText.ellipsize = TextUtils.TruncateAt.END
            val button = view.findViewById<MaterialButton>(R.id.cellReviewButton)
            button.text = view.context.getString(R.string.read_more)
        } else {
            val reviewText = view.findViewById<GarviraTextView>(R.id.cellReviewBodyTextView)
            // Removing the line cap and the ellipsis shows the whole text. The pre-draw check
            // keeps the button visible while the text runs past five lines.
            reviewText.maxLines = Integer.MAX_VALUE
            reviewText.ellipsize = null

            val button = view.findViewById<MaterialButton>(R.id.cellReviewButton)
            button.text = view.context.getString(R.string.tap_to_read_less)
        }

        expanded = !expanded
    }

    private fun updateReadMoreVisibility(view: View): Boolean {
        val button = view.findViewById<MaterialButton>(R.id.cellReviewButton)
        val reviewText = view.findViewById<GarviraTextView>(R.id.cellReviewBodyTextView)

        // lineCount is 0 before layout, which makes lastLine -1. The >= 0 test keeps
        // getEllipsisCount from being called with a negative index, and a null layout counts as no
        // ellipsis.
        val lastLine = reviewText.lineCount - 1
        val truncated = lastLine >= 0 && (reviewText.layout?.getEllipsisCount(lastLine) ?: 0) > 0
        // More than five lines covers the expanded state, where nothing is ellipsized but the
        // "read less" button must stay. For example, an expanded body of 8 lines gives 8 > 5, so
        // the button is visible. A short body with 3 lines and no ellipsis hides it.
        button.visibility = if (reviewText.lineCount > 5 || truncated) { View.VISIBLE } else { View.GONE }

        // Returning true lets the pending draw go ahead, as OnPreDrawListener expects.
        return true
    }

    private fun onFormMenuClick(review: Review, formId: String, props: Props, view: View) {
        showReviewMenu(view, review, formId, props.currentUserId)
    }

    private fun onUserMenuClick(review: Review, props: Props, view: View) {
        // The author-row menu has no form of its own, so it uses the book's first available form.
        // This is null until the book is loaded, and "view full review" then does nothing.
        val formId = props.book?.forms?.firstFormAvailable

        showReviewMenu(view, review, formId, props.currentUserId)
    }

    private fun showReviewMenu(view: View, review: Review, formId: String?, loggegInUserId: String?) {

        val menu = PopupMenu(view.context, view)
        // The review's author gets view and delete actions. Anyone else, including a signed-out
        // user with a null id, gets only report.
        if (review.userId == loggegInUserId) {
            menu.menu.add(getAppContext().getString(R.string.action_view_full_review))
            menu.menu.add(getAppContext().getString(R.string.action_delete_my_review))
        } else {
            menu.menu.add(getAppContext().getString(R.string.action_report))
        }

        menu.setOnMenuItemClickListener { item -> onMenuItemSelected(review, formId, view, item) }
        menu.show()
    }

    private fun onMenuItemSelected(review: Review, formId: String?, view: View, item: MenuItem): Boolean {
        val itemTitle = item.title

        // Items are matched by title text. The titles built in showReviewMenu and the strings
        // compared here both come from getAppContext, so each side resolves the resource the same
        // way.
        when (itemTitle) {
            getAppContext().getString(R.string.action_delete_my_review) -> {
                store.dispatch(FeedbackAction.ShowDeleteReviewConfirmationDialog(review.bookId, review.id, review.userId))
            }

            getAppContext().getString(R.string.action_view_full_review) -> {
                if (formId != null) {
                    view.context.openBookReview(review.bookId, formId)
                }
            }

            getAppContext().getString(R.string.action_report) -> {
                store.dispatch(FeedbackAction.ShowReportContentDialog(FeedbackAction.ShowReportContentDialog.Target.Review(review.id)))
            }
            else -> {
                // False tells PopupMenu the click was not handled.
                return false
            }
        }

        return true
    }

    // View
    //-----------------------------------------------------------------------------------------

    private fun resetViews(view: View) {
        // Resets the views that render and toggleExpanded change, so a recycled view shows none of
        // the previous review.
        view.findViewById<GarviraTextView>(R.id.cellReviewTitle).text = ""
        view.findViewById<GarviraTextView>(R.id.cellReviewBodyTextView).text = ""
        view.findViewById<GarviraTextView>(R.id.cellReviewBodyTextView).maxLines = 5
        view.findViewById<GarviraTextView>(R.id.cellReviewBodyTextView).ellipsize = TextUtils.TruncateAt.END
        view.findViewById<MaterialButton>(R.id.cellReviewButton).text = view.context.getString(R.string.read_more)
        expanded = false
        // Listeners are cleared so the reused view cannot call back into this model after unbind.
        // bind sets the button listener again.
        view.findViewById<MaterialButton>(R.id.cellReviewButton).setOnClickListener(null)

        view.findViewById<GarviraTextView>(R.id.cellReviewReactionEmojis).text = ""
        view.findViewById<RatingBar>(R.id.cellReviewRatings).rating = 0f

        view.findViewById<ImageButton>(R.id.cellUserOverflowButton).setOnClickListener(null)
        view.findViewById<ImageButton>(R.id.cellFormOverflowButton).setOnClickListener(null)
        view.findViewById<BookCell>(R.id.cellBookCell).unbind()

        // The pending image request is cancelled before the image is cleared, so a late load
        // cannot land in a view that now shows another review.
        AppDependencies.requireUserSession().cancelRequest(view.findViewById<CircleImageView>(R.id.cellUserImage))
        view.findViewById<CircleImageView>(R.id.cellUserImage).setImageResource(0)
    }

    override fun bind(view: View) {
        super.bind(view)

        // The listener captures the bound view, and toggleExpanded changes the body and button
        // inside it.
        view.findViewById<MaterialButton>(R.id.cellReviewButton).setOnClickListener { expandForm ->
            toggleExpanded(view, expandForm)
        }

        // Comparing with true means a null showSeparator hides the divider.
        view.findViewById<View>(R.id.cellReviewDivider).visibility = if (tag.showSeparator == true) {
            View.VISIBLE
        } else {
            View.GONE
        }

        val bodyText = view.findViewById<GarviraTextView>(R.id.cellReviewBodyTextView)
        // A view tag keyed by the body's own id marks that the pre-draw listener is already
        // attached. Without it, each bind of a recycled view would add another listener. The
        // listener rechecks overflow before every draw, using the view from the first bind.
        if (bodyText.getTag(R.id.cellReviewBodyTextView) == null) {
            bodyText.setTag(R.id.cellReviewBodyTextView, true)
            bodyText.viewTreeObserver.addOnPreDrawListener {
                updateReadMoreVisibility(view)
            }
        }
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)

        // Set up links
        view.findViewById<GarviraTextView>(R.id.cellReviewBodyTextView).movementMethod = LinkMovementMethod()


        // The privacy indicator is always hidden in this cell.
        view.findViewById<PrivacyIndicator>(R.id.cellPrivacyIndicator).visibility = View.GONE

        // The h3 font is applied to elapsedTimeTextView, which render fills with the author's
        // name.
        val uiFont = ResourcesCompat.getFont(view.context, R.font.h3)
        view.findViewById<TextView>(R.id.elapsedTimeTextView).typeface = uiFont

        // Mode comes from cellData, which is fixed for the model, so visibility is set once at
        // inflation rather than in every render. Other modes keep the layout's defaults.
        when (tag.mode) {
            ReviewCellMode.USER_INFO -> {
                view.findViewById<View>(R.id.cellUserInfoLayout).visibility = View.VISIBLE
                view.findViewById<BookCell>(R.id.cellBookCell).visibility = View.GONE

                view.findViewById<ImageButton>(R.id.cellUserOverflowButton).visibility = View.VISIBLE
                view.findViewById<ImageButton>(R.id.cellFormOverflowButton).visibility = View.GONE
            }
            ReviewCellMode.FORM_INFO -> {
                view.findViewById<BookCell>(R.id.cellBookCell).visibility = View.VISIBLE
                view.findViewById<View>(R.id.cellUserInfoLayout).visibility = View.GONE

                view.findViewById<ImageButton>(R.id.cellUserOverflowButton).visibility = View.GONE
                view.findViewById<ImageButton>(R.id.cellFormOverflowButton).visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    override fun unbind(view: View) {
        // Views are reset before the base unbind runs.
        resetViews(view)

        super.unbind(view)
    }

    // Flux
    //-----------------------------------------------------------------------------------------

    data class Props(
        val review: Review?,
        val book: Book?,
        val user: User?,
        val currentUserId: String?
    )

    /**
     * Book and user are keyed by the review's bookId and userId. While the review is absent, both
     * are looked up with null keys.
     */
    override fun mapStateToProps(state: AppState): Props {
        val review = state.books.reviews[tag.reviewId]
        val book = state.books.books[review?.bookId]
        val user = state.users.objects[review?.userId]

        return Props(review, book, user, state.auth.id)
    }

    override fun render(props: Props, oldProps: Props?, view: View) {
        // Without a review, the cell is blanked and nothing else is drawn.
        if (props.review == null) {
            resetViews(view)
            return
        }

        // A fetch is dispatched on every render while the book is absent, not only the first.
        if (props.book == null) {
            store.dispatch(BooksRequests.Fetch(props.review.bookId, true))
        }

        // On the first render oldProps is null, so this always runs. After that, the review views
        // are rewritten only when the review itself changes, not when only the book or user does.
        if (oldProps?.review != props.review) {
            // Shared for User and Form

            view.findViewById<GarviraTextView>(R.id.cellReviewTitle).visibility = if (props.review.title == null) {
                View.GONE
            } else {
                View.VISIBLE
            }

            view.findViewById<GarviraTextView>(R.id.cellReviewTitle).text = props.review.title

            view.findViewById<GarviraTextView>(R.id.cellReviewBodyTextView).visibility = if (props.review.content == null) {
                View.GONE
            } else {
                View.VISIBLE
            }

            val reviewContent = props.review.content
            // Only text content is shown. Audio or unknown content keeps the body visible but with
            // the empty text left by the reset.
            if (reviewContent is UserContent.Text) {
                view.findViewById<GarviraTextView>(R.id.cellReviewBodyTextView).text = reviewContent.value.linkifyContent(view.context)
            } else if (reviewContent is UserContent.Audio) {
                // not supported

            } else if (reviewContent is UserContent.Unknown) {
                // not supported
            } else if (reviewContent == null) {
                // A review with no content hides the read-more button here.
                view.findViewById<MaterialButton>(R.id.cellReviewButton).visibility = View.GONE
            }

            // ratings
            view.findViewById<RatingBar>(R.id.cellReviewRatings).rating = props.review.rating

            // reactions list
            view.findViewById<GarviraTextView>(R.id.cellReviewReactionEmojis).visibility = View.GONE
            // Reactions are hidden first and shown only when the list is non-empty, joined with no
            // separator.
            if (props.review.reactions?.any() == true) {
                view.findViewById<GarviraTextView>(R.id.cellReviewReactionEmojis).visibility = View.VISIBLE
                view.findViewById<GarviraTextView>(R.id.cellReviewReactionEmojis).text = props.review.reactions?.joinToString("")
            }
        }

        when (tag.mode) {
            ReviewCellMode.USER_INFO -> {
                // The author row is redrawn only when the user object changes. A missing user
                // returns from render here, after the shared review parts are done.
                if (oldProps?.user != props.user) {
                    // User Info

                    val user = props.user ?: return
                    // A user without a photo still gets the name, time and menu below.
                    user.image?.let { image ->
                        val photoSize = view.resources.getDimensionPixelSize(R.dimen.user_profile_photo_size)
                        // The image URL is resized to the profile photo dimension in pixels before
                        // loading.
                        val resizedImage = ImageUrls.resize(image, photoSize)
                        AppDependencies.requireUserSession()
                            .load(resizedImage)
                            .into(view.findViewById<CircleImageView>(R.id.cellUserImage))
                    }

                    // The name goes into the view with id elapsedTimeTextView, and the published
                    // time goes into cellUserTimeAgo.
                    view.findViewById<TextView>(R.id.elapsedTimeTextView).text = user.name.toString()
                    view.findViewById<TextView>(R.id.cellUserTimeAgo).text = props.review.published?.elapsedTimeString

                    view.findViewById<ImageButton>(R.id.cellUserOverflowButton).setOnClickListener {
                        onUserMenuClick(props.review, props, it)
                    }
                }
            }
            ReviewCellMode.FORM_INFO -> {
                // The form row is redrawn only when the book changes. A book with no available
                // form leaves the book cell as unbind left it.
                if (oldProps?.book != props.book) {
                    // Form Info

                    val book = props.book ?: return
                    val form = book.forms?.firstFormAvailable ?: return

                    view.findViewById<BookCell>(R.id.cellBookCell).bind(owner, BookCell.CellData.FormCellData(form))

                    // The form passes straight into the menu, so "view full review" can open it
                    // without looking it up again.
                    view.findViewById<ImageButton>(R.id.cellFormOverflowButton).setOnClickListener {
                        onFormMenuClick(props.review, form, props, it)
                    }
                }
            }
            else -> {}
        }
    }
}
