/*
 * The dialog reads the store's state once, when it is created. It lists three fixed shelves first,
 * then the custom shelves. A tap's index picks either a fixed slug or a custom shelf id, and the
 * matching request is dispatched.
 */
package com.garvira.android.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.auth.AppComponent
import com.garvira.android.extensions.getFormId
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.models.Shelf
import resources.R

/**
 * Adds the book of the formId argument to one of the signed-in user's shelves: reading, wants to
 * read, read, or one of the custom shelves already loaded.
 */
class ShelfSelectorDialogFragment : DialogFragment(), AppComponent {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing formId argument throws here.
        val formId = checkNotNull(arguments?.getFormId())
        val state = store.state
        val userId = state.auth.id
        val slugs = listOf(Shelf.Slug.READING, Shelf.Slug.WANTS_TO_READ, Shelf.Slug.READ)
        // Ids whose shelf object is not loaded are dropped, so this list stays aligned with its
        // titles.
        val customShelves = state.shelves.customUserShelves[userId]?.items.orEmpty()
            .mapNotNull { state.shelves.objects[it] }
        val titles = slugs.map { getString(it.titleResId) } + customShelves.map { it.title }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.addToShelf)
            .setItems(titles.toTypedArray()) { _, which ->
                userId ?: return@setItems
                if (which < slugs.size) {
                    store.dispatch(ShelvesRequests.AddFormToUserShelf(userId, slugs[which], formId))
                } else {
                    // Custom shelves follow the three slugs: index 3 picks customShelves[0].
                    store.dispatch(ShelvesRequests.AddFormToShelf(customShelves[which - slugs.size].id, formId))
                }
                // The toast is shown right after dispatching, before any answer arrives.
                store.dispatch(FeedbackAction.ShowToast(textResId = R.string.addedToShelf))
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
