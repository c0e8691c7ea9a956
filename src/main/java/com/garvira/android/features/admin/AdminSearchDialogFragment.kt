/*
 * Shows a full-height bottom sheet for searching users and switching to one of them. The mode
 * comes from the arguments bundle that create builds. onViewCreated feeds debounced search text
 * into the controller's query, which rebuilds the paged results. Tapping a result opens a popup
 * whose "Switch user" entry dispatches SuActions.SwitchUser and closes the sheet. Binding and
 * controller exist only between onViewCreated and onDestroyView, so every use of them is
 * null-checked.
 */
package com.garvira.android.features.admin

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CellView
import com.garvira.android.extensions.addDebouncedWatcher
import com.garvira.android.extensions.forEachDescendant
import com.garvira.android.extensions.requestFocusAndShowKeyboard
import com.garvira.android.extensions.stripApiFormatting
import com.garvira.android.flux.actions.SuActions
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.UserSearchResult
import com.garvira.android.ui.BaseBottomSheetFragment
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.PagedListings
import com.garvira.android.ui.createPopupWindow
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import databinding.AdminSearchDialogBinding
import app.auth.AppComponent
import app.resources.ViewIds

class AdminSearchDialogFragment : BaseBottomSheetFragment(), AppComponent {

    enum class Mode { User }

    companion object {
        /**
         * Returns the bundle to pass as this fragment's arguments; the mode getter reads the same
         * "mode" key back.
         */
        fun create(mode: Mode) = bundleOf("mode" to mode)
    }

    abstract class BaseEpoxyController<Item : Any>(owner: LifecycleOwner) : BasePagedEpoxyController<Item>(owner) {

        /**
         * Assigning the current value again does nothing, so repeated watcher callbacks with
         * unchanged text trigger neither invalidate() nor a model build.
         */
        var query: String = ""
            set(value) {
                if (field != value) {
                    field = value
                    invalidate()
                    requestModelBuild()
                }
            }
    }

    class UserEpoxyController(owner: LifecycleOwner, private val onItemClick: (SearchResultItem<UserSearchResult>, CellView.CellData) -> Unit)
        : BaseEpoxyController<SearchResultItem<UserSearchResult>>(owner) {

        /**
         * Each new factory captures the query as it is at build time; an empty query is passed
         * through unchanged.
         */
        override fun buildDataSourceFactory() = PagedListings.userSearchPages(owner.lifecycleScope, query)

        override fun buildItemModel(currentPosition: Int, item: SearchResultItem<UserSearchResult>?): EpoxyModel<*> {
            // Items must be non-null; a null item throws IllegalStateException here.
            checkNotNull(item)
            // Missing fields fall back to "???", so a user with neither email nor product shows
            // "??? — ???".
            val data = CellView.CellData(title = "@" + item.result.username.stripApiFormatting(), bottomDescription = "${item.result.email ?: "???"} — ${item.result.product ?: "???"}")
            // The lambda captures this exact data instance, which onUserItemClick later compares
            // against view tags to find the tapped cell.
            data.onClickAction = { onItemClick(item, data) }

            // The id combines the item's string form with its position, so equal items at
            // different positions still get distinct ids.
            return CellView.DefaultCell(data).apply { id(item.toString(), currentPosition.toLong()) }
        }
    }

    private var binding: AdminSearchDialogBinding? = null
    private var controller: BaseEpoxyController<*>? = null

    /**
     * Throws if the arguments or the "mode" entry are absent.
     */
    private val mode: Mode
        get() = checkNotNull(arguments?.getSerializable("mode")) as Mode

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The sheet is expanded on show, when the dialog's bottom sheet view can be looked up.
        dialog.setOnShowListener { expandBottomSheet(dialog, it) }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            AdminSearchDialogBinding.inflate(inflater, container, false)
                    .let { binding = it; it.root }

    override fun onDestroyView() {
        // The adapter is cleared before the binding is dropped so the RecyclerView stops holding
        // the controller's adapter.
        binding?.resultsRecyclerView?.adapter = null
        binding = null
        controller = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        binding?.run {
            val searchField = searchField

            when (mode) {
                Mode.User -> {
                    searchField.hint = "Find user"
                    searchField.addDebouncedWatcher(viewLifecycleOwner.lifecycleScope) {
                        // Uses a safe call because the controller is null before creation and
                        // after onDestroyView.
                        controller?.query = it.toString()
                    }
                    // Focus is requested once the view lifecycle is started, and post defers it
                    // until the view has been laid out.
                    viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                        searchField.post { searchField.requestFocusAndShowKeyboard() }
                    }
                }
            }

            closeButton.setOnClickListener { dismiss() }

            // The controller starts with an empty query; the first model build follows
            // immediately.
            controller = createController()
            resultsRecyclerView.adapter = controller?.adapter
            controller?.requestModelBuild()
        }
    }

    private fun createController() = when (mode) {
        Mode.User -> UserEpoxyController(this, ::onUserItemClick)
    }

    private fun expandBottomSheet(dialog: Dialog, di: DialogInterface) {
        // Returns without changes if the standard bottom-sheet container is not present.
        val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                ?: return

        bottomSheet.layoutParams = bottomSheet.layoutParams.apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // With skipCollapsed, dragging down hides the sheet instead of stopping at a collapsed
        // height.
        behavior.skipCollapsed = true
    }

    private fun onUserItemClick(item: SearchResultItem<UserSearchResult>, cellData: CellView.CellData) {
        // Ignores clicks that arrive after the view has been destroyed.
        val binding = binding ?: return

        // Anchor the popup on the clicked cell, falling back to the search field
        var popupAnchor: View = binding.searchField
        // The cell is found by comparing its ViewIds.dataTag tag with this click's data; if
        // several views match, the last one visited wins.
        binding.resultsRecyclerView.forEachDescendant { if (it.getTag(ViewIds.dataTag) == cellData) popupAnchor = it }

        val switchUser = CellView.CellData(title = "Switch user")
        switchUser.onClickAction = {
            store.dispatch(SuActions.SwitchUser(item.id))
            dismissAllowingStateLoss()
        }
        createPopupWindow(popupAnchor, listOf(switchUser)).show()
    }
}
