package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import com.garvira.android.R
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Book
import kotlinx.android.synthetic.main.cell_book_stats.view.*

/**
 * View which renders statistics about a [Book].
 */
class BookStats @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs), AppComponent {

    /**
     * Props passed down from the state.
     * @param reactions Up to three reaction characters.
     * @param totalReactionCount The total number of reactions the book has.
     * @param averageRating Average book rating.
     */
    private data class Props(
        val reactions: List<String>?,
        val totalReactionCount: Int?,
        val averageRating: Float?,
    ) {
        companion object {
            fun create(state: AppState, bookId: String): Props {
                // Capped at three to match the three reaction views, while the count covers every
                // reaction; five reactions show three icons and "5".
                val reactions = state.reactions.objects[bookId]?.take(3)?.map { it.character }
                val count = state.reactions.objects[bookId]?.count()
                return Props(
                    reactions = reactions,
                    totalReactionCount = count,
                    averageRating = state.books.books[bookId]?.averageRating,
                )
            }
        }
    }

    private var subscription: StoreConnection? = null

    /**
     * Click handler for the rating view. Setting it re-renders the bound subscription.
     */
    var onRatingClicked: (() -> Unit)? = null
        set(value) {
            field = value
            // Re-renders so renderStats attaches or removes the rating click listener for the new
            // handler.
            subscription?.invalidate()
        }

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.cell_book_stats, this, true)
        // Hidden until the first render decides what there is to show.
        statsContainer.visibility = View.GONE
    }

    /**
     * @param props Props specific to the component.
     */
    private fun renderStats(props: Props) {

        // REACTIONS

        if (props.reactions == null || !props.reactions.any()) {
            reactionFirst.visibility = View.GONE
            reactionSecond.visibility = View.GONE
            reactionThird.visibility = View.GONE
            reactionCountText.visibility = View.GONE
        } else {
            arrayOf(reactionFirst, reactionSecond, reactionThird).forEachIndexed { index, reactionView ->
                val reaction = props.reactions.drop(index).firstOrNull()
                if (reaction != null) {
                    reactionView.character = reaction
                    reactionView.visibility = View.VISIBLE
                } else {
                    reactionView.visibility = View.GONE
                }
            }

            reactionCountText.text = props.totalReactionCount?.toString() ?: "0"
            reactionCountText.visibility = View.VISIBLE
        }

        // RATING

        if (
            props.averageRating == null ||
            !(props.averageRating > 0)
        ) {
            // Reached for a null, zero, negative or NaN average, since every comparison with NaN
            // is false.
            ratingContainer.visibility = View.GONE
            ratingContainer.setOnClickListener(null)
        } else {
            // One decimal in the default locale, so 3.87 shows as "3.9".
            ratingText.text = "%.1f".format(props.averageRating)
            onRatingClicked?.let {
                // Reads the property at click time, so a handler set later is used without waiting
                // for another render.
                ratingContainer.setOnClickListener { onRatingClicked?.invoke() }
            } ?: ratingContainer.setOnClickListener(null)
            ratingContainer.visibility = View.VISIBLE
        }

        // CONTAINER

        if (reactionCountText.visibility != View.VISIBLE && ratingContainer.visibility != View.VISIBLE) {
            // Hides the whole block when neither the reaction count nor the rating is visible.
            statsContainer.visibility = View.GONE
        } else {
            statsContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Attaches the component to the store and
     * binds the views to the owner's lifecycle.
     *
     * @param owner The owner to subscribe the component's state subscription to.
     * @param bookId The book ID to pass to state.
     */
    fun bind(owner: LifecycleOwner, bookId: String) {
        // Clears the previous connection and lifecycle observers before binding again.
        unbind()

        // Paired with stopObserving in unbind.
        arrayOf(reactionFirst, reactionSecond, reactionThird).forEach { it.observeLifecycle(owner) }

        val connection = connect(store, owner, { Props.create(it, bookId) }) { props, _ ->
            renderStats(props)
        }

        subscription = connection
    }

    /**
     * If bound, unsubscribes from state changes.
     */
    fun unbind() {
        arrayOf(reactionFirst, reactionSecond, reactionThird).forEach { it.stopObserving() }

        subscription?.terminate()
        subscription = null

        // Keeps the stats hidden until a later bind renders them again.
        statsContainer.visibility = View.GONE
        ratingContainer.setOnClickListener(null)
    }
}
