/*
 * Shows one add-to-shelf button for a form and, when tapped, opens a shelf picker, asks the user
 * to log in, or shows an offline message. Props.fromState reads the form, custom-shelf membership,
 * user id and offline flag from AppState. bind hands these props to the Handler object, which
 * hides all four buttons and then shows one of them. Clicks dispatch actions through the store
 * that Handler gets from AppComponent, or open ShelfSelectorDialogFragment with the form id and
 * the BOOK location.
 */
package com.garvira.android.components

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import app.analytics.ItemLocation
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.putFormId
import com.garvira.android.extensions.putItemLocation
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.ui.ShelfSelectorDialogFragment
import com.google.android.material.button.MaterialButton
import app.auth.AppComponent
import resources.R

/**
 * A clickable UI to allow users to add a book to their book shelf.
 */
class AddBookAffordance(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.add_book_affordance, this, true)
    }

    data class Props(
        val form: Form?,
        val isInCustomShelf: Boolean?,
        val currentUserId: String?,
        val isOffline: Boolean
    ) {
        @Suppress("UNUSED")
        companion object PropsFactory {
            /**
             * The form is null when formId is missing from state.forms.objects, and render then
             * shows a disabled button. isInCustomShelf is true when any entry in formIdsInShelf
             * lists the form; an entry with null items counts as not listing it, so this never
             * gives null.
             */
            fun fromState(state: AppState, formId: String): Props {
                val props = Props(
                    form = state.forms.objects[formId],
                    isInCustomShelf = state.shelves.formIdsInShelf.values.any { it.items?.contains(formId) ?: false },
                    currentUserId = state.auth.id,
                    isOffline = state.ui.isOffline
                )
                return props
            }
        }
    }

    /**
     * Render mode of the add book button.
     */
    enum class ButtonMode {
        /**
         * A circular icon button.
         */
        Icon,

        /**
         * A stretched text button.
         */
        Text
    }

    /**
     * Safe to call again on the same view, because each call rebuilds listeners and visibility
     * from scratch.
     */
    fun bind(props: Props?, mode: ButtonMode = ButtonMode.Text) {
        Handler.render(props, mode, this)
    }

    private object Handler : AppComponent {
        fun render(props: Props?, mode: ButtonMode, view: View) {
            val buttons = listOf(
                view.findViewById<MaterialButton>(R.id.button_icon_add_to_shelf),
                view.findViewById(R.id.button_icon_labeled_add_to_shelf),
                view.findViewById(R.id.button_text_labeled_add_to_shelf),
                view.findViewById(R.id.button_text_icon_labeled_add_to_shelf)
            )
            // Each render starts with all buttons hidden and without listeners, so a view reused
            // for another form or mode keeps nothing from the last bind.
            buttons.forEach { button ->
                button.setOnClickListener(null)
                button.visibility = View.GONE
            }
            // Each mode pairs a plain add button with a second button that shows the book's
            // current shelf state. Only one of the two is made visible.
            val (button, buttonIconOnly) = when (mode) {
                ButtonMode.Icon -> Pair(
                    view.findViewById<MaterialButton>(R.id.button_icon_add_to_shelf),
                    view.findViewById<MaterialButton>(R.id.button_icon_labeled_add_to_shelf)
                )
                ButtonMode.Text -> Pair(
                    view.findViewById<MaterialButton>(R.id.button_text_labeled_add_to_shelf),
                    view.findViewById<MaterialButton>(R.id.button_text_icon_labeled_add_to_shelf)
                )
            }

            val form = props?.form
            if (props == null || form == null) {
                // We have no info whether the current user has the book or not. Show the button
                // disabled.
                button.isEnabled = false
                button.setOnClickListener(null)
                button.visibility = View.VISIBLE
                return
            }
            val onClickListener = View.OnClickListener { v -> onAddClick(props, form, v) }
            val libraryItem = form.libraryItem
            val libraryItemStatus = libraryItem?.status
            // For example, if a user is signed in and the item has a status, the status button
            // shows that status's icon, and its short label only in Text mode. The plain add
            // button stays hidden.
            if (props.currentUserId != null && libraryItemStatus  != null) {
                if (mode == ButtonMode.Text) {
                    buttonIconOnly.setText(libraryItemStatus.shortLabelResId)
                }
                buttonIconOnly.setIconResource(libraryItemStatus.iconResId)
                buttonIconOnly.setOnClickListener(onClickListener)
                buttonIconOnly.visibility = View.VISIBLE
            } else if (props.isInCustomShelf == true) {
                if (mode == ButtonMode.Text) {
                    buttonIconOnly.setText(R.string.instant_match_label)
                }
                buttonIconOnly.setIconResource(R.drawable.ic_custom_shelf_24px)
                buttonIconOnly.setOnClickListener(onClickListener)
                buttonIconOnly.visibility = View.VISIBLE
            } else {
                // A previous render with null props may have disabled this same button, so it has
                // to be enabled again.
                button.isEnabled = true
                button.setOnClickListener(onClickListener)
                button.visibility = View.VISIBLE
            }
        }

        /**
         * Signed-out users are sent to log in before the offline check runs. The dialog opens only
         * when both checks pass.
         */
        private fun onAddClick(props: Props, form: Form, view: View) {
            if (props.currentUserId == null) {
                Handler.store.dispatch(AuthActions.RequestLogin(null))
                return
            }
            if (props.isOffline) {
                Handler.store.dispatch(FeedbackAction.ShowSnackbar(R.string.book_not_available_offline_msg))
                return
            }
            val activity = view.context.findAppCompatActivity()
            val fragmentManager = activity?.supportFragmentManager
            // If the context has no AppCompatActivity, the tap does nothing.
            fragmentManager?.let {
                val dialog = ShelfSelectorDialogFragment()
                val args = Bundle()
                args.putFormId(form.id)
                args.putItemLocation(ItemLocation.BOOK)
                dialog.arguments = args
                dialog.show(fragmentManager, null)
            }
        }
    }
}
