/*
 * Shows the reactions on one ReactionTarget as a row of cells, laid out by a ConstraintLayout Flow
 * helper, followed by an add button. bind connects to the store with a selector that turns
 * AppState into Props. Each Props it emits makes bindReactions clear the old cells and build new
 * ones. Tapping a cell dispatches an add or remove action, or asks the user to log in, and a long
 * press opens the list of users who reacted. bind first calls unbind, so an earlier subscription
 * is terminated before a new one starts.
 */
package com.garvira.android.components

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import com.garvira.android.R
import com.garvira.android.extensions.openReactions
import com.garvira.android.extensions.setReactionTarget
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.reactions.ReadmojiLibrary
import com.garvira.android.features.reactions.activities.ReactionsUsersListActivity
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Reaction
import com.garvira.android.ui.ReactionView

class ReactionStrip(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), AppComponent {

    /**
     * Set in bind and terminated in unbind, so at most one store connection drives this strip.
     */
    private var subscription: StoreConnection? = null

    /**
     * Given to each new cell's ReactionView through observeLifecycle; after unbind it is null, and
     * cells are then built without observing.
     */
    private var owner: LifecycleOwner? = null

    data class StripData(
            val target: ReactionTarget,
            val showCounts: Boolean = true,
            val enableClickAndLongClick: Boolean = true)

    /**
     * Cells from the latest bindReactions, kept so clearReactionViews can call stopObserving on
     * each before they are removed.
     */
    private val reactionViews = mutableListOf<View>()
    /**
     * Memo of findViewById results by id; a missing view is not stored, so the lookup is retried
     * next time.
     */
    private val viewCache = mutableMapOf<Int, View>()

    fun findCachedView(id: Int) =
            viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

    init {
        // Inflating into this first means reactionFlow and reactionContainer exist before the
        // styled attributes below are applied.
        View.inflate(context, R.layout.reaction_strip, this)

        if (attrs != null) {
            // horizontalBias falls back to 0.0f when the attribute is not set in the layout XML.
            val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.ReactionStrip,
                    0, 0)
            try {
                (findCachedView(R.id.reactionFlow)!! as Flow).setHorizontalBias(
                        ta.getFloat(R.styleable.ReactionStrip_horizontalBias, 0.0f))
            } finally {
                // Runs in finally, so the TypedArray is recycled even if the Flow lookup or cast
                // throws.
                ta.recycle()
            }
        }
    }

    private fun clearReactionViews() {
        for (view in reactionViews) {
            view.findViewById<ReactionView>(R.id.reaction).stopObserving()
        }

        (findCachedView(R.id.reactionFlow)!! as Flow).referencedIds = intArrayOf()

        // Remove every child except the flow helper itself
        var i = 0
        // The index only moves past the Flow, because removeViewAt shifts the next child into slot
        // i. For children [flow, A, B]: i=0 is the flow, so i becomes 1; A is removed and B moves
        // to 1; B is removed; childCount is 1 and the loop ends.
        while (i < (findCachedView(R.id.reactionContainer)!! as ConstraintLayout).childCount) {
            if ((findCachedView(R.id.reactionContainer)!! as ConstraintLayout).getChildAt(i).id == R.id.reactionFlow) {
                i++
            } else {
                (findCachedView(R.id.reactionContainer)!! as ConstraintLayout).removeViewAt(i)
            }
        }
    }

    private fun toggleReaction(reaction: Reaction, stripData: StripData, currentUserId: String?) {
        // Without a signed-in user no reaction action or analytics event is sent; a login request
        // is dispatched instead.
        if (currentUserId == null) {
            store.dispatch(AuthActions.RequestLogin(null))
            return
        }

        // A Readmoji match sets the type to "Readmoji". The name comes from its English title,
        // else the emoji's English meta name, else "". The unicode field is the character, a
        // space, then that name.
        val r = ReadmojiLibrary.lookup.find(reaction.character)
        val e = EmojiLibrary.findByChar(reaction.character)

        if (reaction.isMine(currentUserId)) {
            eventReporter.trackNamedEvent("Remove Reaction", mapOf(
                    "target" to stripData.target.analyticsName,
                    "type" to if (r == null) "Emoji" else "Readmoji",
                    "unicode" to reaction.character + " " + (r?.titles?.get("en") ?: e?.meta?.get("en")?.name ?: "")))

            // When the target builds no remove action (null), nothing is dispatched.
            stripData.target.buildRemoveReactionAction(reaction.character)?.let { store.dispatch(it) }
        } else {
            eventReporter.trackNamedEvent("Add Reaction", mapOf(
                    "source" to "Strip",
                    "target" to stripData.target.analyticsName,
                    "type" to if (r == null) "Emoji" else "Readmoji",
                    "unicode" to reaction.character + " " + (r?.titles?.get("en") ?: e?.meta?.get("en")?.name ?: "")))

            // The add action is built from the current store state; when it is null, nothing is
            // dispatched.
            stripData.target.buildAddReactionAction(reaction.character, store.state)?.let { store.dispatch(it) }
        }
    }

    private fun openReactionUsers(stripData: StripData) {
        val activityContext = context
        val intent = Intent(context, ReactionsUsersListActivity::class.java)
        intent.setReactionTarget(stripData.target)
        activityContext.startActivity(intent)
    }

    /**
     * Rebuilds every cell from scratch on each Props emission instead of updating the old views.
     */
    private fun bindReactions(stripData: StripData, props: Props) {
        clearReactionViews()

        val viewIds = mutableListOf<Int>()

        // Cleared only after clearReactionViews has used it to stop observing the old cells.
        reactionViews.clear()

        // Null reactions count as an empty list; the add button is still added below.
        for (reaction in (props.reactions ?: emptyList())) {
            val reactionView =
                    LayoutInflater.from(context).inflate(R.layout.reaction_strip_cell, this, false)
            owner?.let {
                reactionView.findViewById<ReactionView>(R.id.reaction).observeLifecycle(it)
            }
            reactionViews.add(reactionView)

            reactionView.findViewById<ReactionView>(R.id.reaction).character = reaction.character
            reactionView.findViewById<ReactionView>(R.id.reaction).visibility = View.VISIBLE

            if (stripData.showCounts) {
                reactionView.findViewById<android.widget.TextView>(R.id.reactionCount).text =
                        reaction.users.count().toString()
                reactionView.findViewById<android.widget.TextView>(R.id.reactionCount).visibility =
                        View.VISIBLE
            } else {
                reactionView.findViewById<android.widget.TextView>(R.id.reactionCount).visibility =
                        View.GONE
            }

            // The activated state marks the reactions the current user has made.
            reactionView.isActivated = reaction.isMine(props.currentUserId)

            if (stripData.enableClickAndLongClick) {
                reactionView.setOnClickListener {
                    // The archived flag comes from the Props this cell was built with, so a later
                    // change takes effect only after the next rebuild.
                    if (props.isArchived) {
                        store.dispatch(FeedbackAction.ShowSnackbar(R.string.reactionsArchived))
                    } else {
                        toggleReaction(reaction, stripData, props.currentUserId)
                    }
                }

                reactionView.setOnLongClickListener {
                    openReactionUsers(stripData)
                    true
                }
            } else {
                reactionView.setOnLongClickListener(null)
                reactionView.setOnClickListener(null)
            }

            // Flow references children by id, so each cell needs a fresh id. viewIds keeps
            // insertion order, which is the display order, and the add button comes last.
            reactionView.id = View.generateViewId()
            reactionView.layoutParams =
                    ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT)
            viewIds.add(reactionView.id)

            (findCachedView(R.id.reactionContainer)!! as androidx.constraintlayout.widget.ConstraintLayout).addView(
                    reactionView)
        }

        var addButton: View? = null

        // ReactionList targets get no add button.
        if (stripData.target !is ReactionTarget.ReactionList) {
            addButton =
                    LayoutInflater.from(context).inflate(R.layout.reaction_strip_add_button, this,
                            false)

            addButton.findViewById<ImageButton>(R.id.addButton).setOnClickListener {
                // A missing login is checked before the archived state, so a logged-out user is
                // asked to sign in even on an archived course.
                if (props.currentUserId == null) {
                    store.dispatch(AuthActions.RequestLogin(null))
                } else if (props.isArchived) {
                    store.dispatch(FeedbackAction.ShowSnackbar(R.string.reactionsArchived))
                } else {
                    context.openReactions(stripData.target)
                }
            }

            addButton.id = View.generateViewId()
            viewIds.add(addButton.id)

            (findCachedView(R.id.reactionContainer)!! as androidx.constraintlayout.widget.ConstraintLayout).addView(
                    addButton)
        }

        val flow = findCachedView(R.id.reactionFlow)!! as Flow

        // Replacing the whole array makes the Flow lay out exactly the views added in this pass.
        flow.referencedIds = viewIds.toIntArray()
    }

    /**
     * Dispatches the target's fetch action, if any, after connecting; when buildFetchAction
     * returns null, no fetch is made.
     */
    fun bind(owner: LifecycleOwner, stripData: StripData) {
        unbind()

        this.owner = owner

        subscription = connect(store, owner, { Props.selector(it, stripData.target) }) { props, _ ->
            bindReactions(stripData, props)
        }

        stripData.target.buildFetchAction()?.let { store.dispatch(it) }
    }

    fun unbind() {
        subscription?.terminate()
        subscription = null
        owner = null
        clearReactionViews()
    }

    private data class Props(
            val reactions: List<Reaction>?, val currentUserId: String?, val isArchived: Boolean) {
        companion object {
            /**
             * Only Activity (from the feed item's acl) and Quote (from its reading context) can
             * yield a course id; every other target gives null.
             */
            fun selector(state: AppState, target: ReactionTarget): Props {
                val courseId =
                        when (target) {
                            is ReactionTarget.Author, is ReactionTarget.Book, is ReactionTarget.BookReview -> null
                            is ReactionTarget.Activity -> state.feeds.feedItems[target.activityId]?.acl?.courseId
                            is ReactionTarget.ReactionList -> null
                            is ReactionTarget.Quote -> target.readingContext?.courseId
                            is ReactionTarget.UserFavoriteReaction, is ReactionTarget.InputFieldReaction -> null
                            is ReactionTarget.ModelTarget -> null
                        }

                // isArchived is true only when a course is found for that id and it is marked
                // archived; otherwise reactions stay enabled.
                return Props(target.getReactions(state), state.auth.id,
                        state.courses.courses[courseId]?.archived == true)
            }
        }
    }
}
