/*
 * Shows the downloaded books screen and lets the user switch between browsing and selecting books
 * to delete. The fragment keeps its own mode and pushes each change to the controller. The
 * controller's selection callback keeps the delete menu item enabled only while something is
 * selected. The toolbar menu either enters edit mode or asks to confirm deletion, and confirming
 * dispatches one asset-deletion action per selected form and then returns to list mode. Download
 * states are refreshed through the store every time the fragment starts.
 */
package com.garvira.android.features.books.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.ui.base.EpoxyFragment
import app.resources.DrawableIds
import app.resources.PluralIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds

class DownloadedBooksFragment : EpoxyFragment() {

    /**
     * Created lazily so createController and the rest of the fragment share one instance. Its
     * selection callback drives the delete item's enabled state.
     */
    private val controller: DownloadedBooksEpoxyController by lazy {
        DownloadedBooksEpoxyController(this).apply {
            onSelectedFormIdsChange = {
                updateDeleteMenuState()
            }
        }
    }

    override fun createController(): DownloadedBooksEpoxyController = controller

    override val recyclerView: RecyclerView?
        get() = view?.findViewById(ViewIds.recyclerView)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(ResourceIds.fragmentDownloadedBooks, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Asks the store to refresh download states on each start, and those states feed what
        // Props.create reads.
        store.dispatch(FormsActions.RefreshDownloadStates())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(ViewIds.toolbar)
            .setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    ViewIds.menuEdit -> {
                        setMode(DisplayMode.EDIT)
                        true
                    }
                    ViewIds.menuDelete -> {
                        // Passes the selection as it is at this moment, and the dialog acts on
                        // exactly that set when confirmed.
                        showDeleteConfirmation(controller.selectedFormIds)
                        true
                    }
                    else -> false
                }
            }
        // Applies the toolbar for the current mode. That mode lives on the fragment and outlasts
        // the view, so an edit mode kept from before is shown again.
        updateToolbar()

        // Disable list item animations.
        view.findViewById<RecyclerView>(ViewIds.recyclerView)
            .itemAnimator = null
    }

    private fun setMode(mode: DisplayMode) {
        // The toolbar is updated before the controller. The controller's mode setter then clears
        // the selection, and the callback recomputes the delete item from the empty set.
        if (this.mode != mode) {
            this.mode = mode
            updateToolbar()
            controller.mode = mode
        }
    }

    private fun updateToolbar() {
        // Returns without effect when there is no view, such as before onCreateView or after
        // onDestroyView.
        val toolbar = view?.findViewById<Toolbar>(ViewIds.toolbar) ?: return
        when (mode) {
            DisplayMode.LIST -> {
                toolbar.setNavigationIcon(DrawableIds.icBack)
                // List mode restores back navigation. Edit mode below replaces the navigation
                // click with a return to list mode.
                toolbar.setToolbarBackNavigation(this)
                toolbar.menu.findItem(ViewIds.menuEdit)?.isVisible = true
                toolbar.menu.findItem(ViewIds.menuDelete)?.isVisible = false
            }
            DisplayMode.EDIT -> {
                toolbar.setNavigationIcon(DrawableIds.icClose)
                toolbar.setNavigationOnClickListener {
                    setMode(DisplayMode.LIST)
                }
                toolbar.menu.findItem(ViewIds.menuEdit)?.isVisible = false
                toolbar.menu.findItem(ViewIds.menuDelete)?.isVisible = true
                // Sets the enabled state now, because the callback fires only when the selection
                // changes.
                updateDeleteMenuState()
            }
        }
    }

    private fun updateDeleteMenuState() {
        val toolbar = view?.findViewById<Toolbar>(ViewIds.toolbar) ?: return
        toolbar.menu.findItem(ViewIds.menuDelete)?.isEnabled = controller.selectedFormIds.isNotEmpty()
    }

    private fun showDeleteConfirmation(selectedFormIds: Set<String>) {
        // Title and message choose their plural form from the selection count, so three selected
        // books picks the form for three.
        AlertDialog.Builder(requireContext())
            .setTitle(resources.getQuantityString(PluralIds.deleteBooksTitle, selectedFormIds.size))
            .setMessage(resources.getQuantityString(PluralIds.deleteBooksMessage, selectedFormIds.size))
            .setNegativeButton(StringIds.cancel, null)
            .setPositiveButton(StringIds.delete) { _, _ ->
                selectedFormIds.forEach { formId ->
                    store.dispatch(FormsActions.DeleteFormAssets(formId))
                }
                // Leaving edit mode after dispatching also clears the selection through the
                // controller's mode setter.
                setMode(DisplayMode.LIST)
            }
            .show()
    }

    /**
     * Fragment-side copy of the mode. setMode keeps it in step with the controller's mode, and
     * updateToolbar reads it.
     */
    private var mode: DisplayMode = DisplayMode.LIST

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
