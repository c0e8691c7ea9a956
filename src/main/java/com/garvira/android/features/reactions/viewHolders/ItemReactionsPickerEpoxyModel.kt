/*
 * Shows one cell of the reactions picker, holding either a standard emoji or a readmoji, and
 * records a tap as a recent emoji through the store. Readmoji cells are fully set up in bind.
 * Standard emoji cells get their image and handlers in render, from props mapped from the app
 * state, so they follow the selected skin index. A tap dispatches an add-recent action and then
 * passes the chosen character to charChange, and a long press shows a tooltip. unbind cancels
 * loads and blanks both image views so a recycled cell starts empty.
 */
package com.garvira.android.features.reactions.viewHolders

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.features.reactions.ReadmojiLibrary
import com.garvira.android.flux.actions.ReactionsActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.StoreEpoxyModel
import tooltips.Tooltips

class ItemReactionsPickerEpoxyModel(
    owner: LifecycleOwner,
    private val data: ItemReactionsPickerEpoxyModel.Data
) : StoreEpoxyModel<ItemReactionsPickerEpoxyModel.Props>(
    owner,
    ResourceIds.itemReactionsPicker
) {
    init {
        // The id comes from the Data string, which covers emoji, readmoji and category index;
        // callbacks declared in the Data body are not part of a data class toString, so they never
        // change the id.
        id("ItemReactionsPickerEpoxyModel", data.toString())
    }

    override fun bind(view: View) {
        super.bind(view)
        // Reports this cell's category index on each bind when a callback is set.
        data.skinIndexChange?.invoke(data.categoryIndex)
        // When both are set, emoji takes precedence; this branch only shows the view, and its
        // image and handlers are set in render.
        if (data.emoji != null) {
            view.findViewById<ImageView>(ViewIds.emoji).visibility = View.VISIBLE
            // Cancelling a pending load into the other view stops an earlier bind's image from
            // landing on this reused cell.
            AppDependencies.requireUserSession().cancelRequest(view.findViewById<ImageView>(ViewIds.reaction))
            view.findViewById<ImageView>(ViewIds.reaction).visibility = View.GONE
        } else if (data.readmoji != null) {
            AppDependencies.requireUserSession()
                .load(data.readmoji.placeholderResId)
                .into(view.findViewById<ImageView>(ViewIds.reaction))
            view.findViewById<ImageView>(ViewIds.reaction).visibility = View.VISIBLE
            AppDependencies.requireUserSession().cancelRequest(view.findViewById<ImageView>(ViewIds.emoji))
            view.findViewById<ImageView>(ViewIds.emoji).visibility = View.GONE
            // The readmoji's own char is recorded as the selection.
            view.setOnClickListener { recordEmojiSelection(data.readmoji.char) }
            view.setOnLongClickListener {
                Tooltips.showReadmojiTooltip(data.readmoji, view)
                true
            }
        }
    }

    /**
     * For a standard emoji the chosen variant char is copied into the emoji; for a readmoji the
     * emoji part is null and the readmoji is passed as is.
     */
    private fun recordEmojiSelection(char: String) {
        store.dispatch(ReactionsActions.AddRecentEmoji(
            EmojiLibrary.ComplexEmoji(
                data.emoji?.copy(selectedVariantChar = char),
                data.readmoji
            )
        ))
        // Called after the dispatch; the default callback does nothing.
        data.charChange(char)
    }

    override fun unbind(view: View) {
        view.setOnLongClickListener(null)
        for (imageView in listOf(
            view.findViewById<ImageView>(ViewIds.emoji),
            view.findViewById<ImageView>(ViewIds.reaction)
        )) {
            AppDependencies.requireUserSession().cancelRequest(imageView)
            // Resource id 0 clears the drawable.
            imageView.setImageResource(0)
            imageView.visibility = View.GONE
        }
        super.unbind(view)
    }

    override fun mapStateToProps(state: AppState): Props {
        return Props.createProps(state)
    }

    override fun render(props: Props, previousProps: Props?, view: View) {
        // Example: with emojiSkinIndex 2 and three skins, skins[2] is drawn; with index 5, no
        // skins or no index, the base emoji is used.
        if (data.emoji != null) {
            // Use the skin matching the selected skin index when the emoji has one
            val emoji =
                if (props.emojiSkinIndex != null &&
                    data.emoji.skins != null &&
                    props.emojiSkinIndex < data.emoji.skins.size
                )
                    data.emoji.skins[props.emojiSkinIndex]
                else data.emoji
            AppDependencies.requireUserSession()
                .load(emoji.getDrawableResId(view.context))
                .into(view.findViewById<ImageView>(ViewIds.emoji))
            // Handlers are attached here so the recorded char and tooltip match the skin currently
            // drawn.
            view.setOnClickListener { recordEmojiSelection(emoji.char) }
            view.setOnLongClickListener {
                Tooltips.showEmojiTooltip(emoji, view)
                true
            }
        }
    }

    data class Data(
        val emoji: EmojiLibrary.Emoji?,
        val readmoji: ReadmojiLibrary.Readmoji?,
        val categoryIndex: Int
    ) {

        /**
         * Being in the body, these callbacks are left out of equals, hashCode and toString.
         */
        var skinIndexChange: ((Int) -> Unit)? = null
        var charChange: (String) -> Unit = {}
    }

    data class Props(val emojiSkinIndex: Int?) {
        companion object {
            /**
             * Only the skin index is read from the app state.
             */
            fun createProps(state: AppState): Props {
                return Props(
                    emojiSkinIndex = state.reactions.emojiSkinIndex
                )
            }
        }
    }
}
