/*
 * Shows one shelf's books from the store and lets the toolbar change the sort and the layout.
 * mapStateToProps pulls the shelf by id, the signed-in user's id and the account type. render
 * updates the toolbar title and builds the Epoxy controller the first time, then builds it again
 * only when whether the viewer owns the shelf changes. onDestroyView drops the controller, and the
 * menu actions reach it through the nullable field, so they do nothing while it is null. Removing
 * a book dispatches a request addressed the same way the shelf was chosen, by id or by user and
 * slug.
 */
package com.garvira.android.features.shelves

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.extensions.shelfId
import com.garvira.android.extensions.shelfSlug
import com.garvira.android.extensions.shelfTitle
import com.garvira.android.extensions.userId
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Form
import com.garvira.android.models.Shelf
import com.garvira.android.ui.base.StoreFragment
import resources.R

/**
 * The books of one shelf, chosen by the shelfId argument or by the userId and shelfSlug
 * arguments, in a grid or a list; the toolbar's items open the sort selector and switch between
 * grid and list. In the list, the owner of a shelf they fill themselves can take books off it.
 */
class ShelfFragment : StoreFragment<ShelfFragment.Props>(R.layout.fragment_shelf) {

    /**
     * shelf is looked up only by the shelfId argument; currentUserId and accountType are null when
     * the store has none.
     */
    data class Props(val shelf: Shelf?, val currentUserId: String?, val accountType: AccountType?)

    /**
     * Read from the arguments on each access; render needs either shelfId, or userId together with
     * slug.
     */
    private val shelfId: String? get() = arguments?.shelfId
    private val slug: Shelf.Slug? get() = arguments?.shelfSlug
    private val userId: String? get() = arguments?.userId

    private var controller: ShelfFormsEpoxyController? = null
    /**
     * Whether the current controller was built for the shelf's owner; render compares it with the
     * fresh answer to decide on a rebuild.
     */
    private var controllerIsCurrentUser = false

    override fun mapStateToProps(state: AppState) = Props(
        shelf = state.shelves.objects[shelfId],
        currentUserId = state.auth.id,
        accountType = state.currentUser?.accountType
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setToolbarBackNavigation(this)
        // Until the shelf loads, the title comes from the shelfTitle argument, else from the
        // slug's string resource; render replaces it with the shelf's own title once one is known.
        toolbar.title = arguments?.shelfTitle ?: slug?.let { getString(it.titleResId) }
        toolbar.inflateMenu(R.menu.shelf_menu)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // The selector gets the same arguments, so it addresses the same shelf; its
                // callback asks the current controller for a model rebuild.
                R.id.action_sort_shelf -> ShelfFilterSelectorFragment { controller?.requestModelBuild() }
                    .apply { arguments = this@ShelfFragment.arguments }
                    .show(childFragmentManager, null)
                R.id.action_toggle_shelf_mode -> controller?.let {
                    // Any mode other than Grid switches to Grid.
                    it.mode = if (it.mode == ShelfFormsEpoxyController.ViewMode.Grid) {
                        ShelfFormsEpoxyController.ViewMode.List
                    } else {
                        ShelfFormsEpoxyController.ViewMode.Grid
                    }
                }
            }
            // Every menu click is reported as handled, including item ids not matched above.
            true
        }
    }

    override fun onDestroyView() {
        // Drops the controller tied to the destroyed view, so the next view gets a new one on its
        // first render.
        controller = null
        super.onDestroyView()
    }

    override fun render(props: Props, oldProps: Props?) {
        // Props can arrive while no view exists, and nothing is drawn then.
        val view = view ?: return
        props.shelf?.title?.let { view.findViewById<Toolbar>(R.id.toolbar).title = it }
        // The controller is built on the first render, and built again whenever the signed-in user
        // and the shelf's owner, as the store holds them, change whether the shelf is the user's;
        // they decide whether the shelf can be changed.
        val source = shelfId?.let { ShelfFormsEpoxyController.ShelfSource.ShelfId(it) }
            ?: ShelfFormsEpoxyController.ShelfSource.Slug(checkNotNull(userId), checkNotNull(slug))
        // Prefers the owner of the loaded shelf and falls back to the userId argument; with
        // neither, the shelf is not the user's.
        val ownerId = props.shelf?.user?.id ?: userId
        // A null signed-in user id never matches, because ownerId must be non-null here.
        val isCurrentUser = ownerId != null && ownerId == props.currentUserId
        // For example, a controller built as not the user's, while the shelf is unknown and there
        // is no userId, is rebuilt once the shelf loads with the user as owner. Later renders with
        // the same answer return here.
        if (controller != null && controllerIsCurrentUser == isCurrentUser) return
        controllerIsCurrentUser = isCurrentUser
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        val spanCount = resources.getInteger(R.integer.shelfSpanCount)
        // Cells split the screen width evenly and are half again as tall: 1080 px over 3 columns
        // gives 360 px wide and 360 * 3 / 2 = 540 px tall.
        val itemWidth = resources.displayMetrics.widthPixels / spanCount
        // Shelves whose slug is in autoShelfSlugs cannot be edited, even by their owner.
        val canModify = isCurrentUser && slug !in Shelf.autoShelfSlugs
        // onRemoveFormClick is null unless canModify is true, so without edit rights no remove
        // action is handed to the controller.
        controller = ShelfFormsEpoxyController(
            owner = viewLifecycleOwner,
            context = context,
            source = source,
            canModify = canModify,
            itemWidth = itemWidth,
            itemHeight = itemWidth * 3 / 2,
            isCurrentUser = isCurrentUser,
            accountType = props.accountType,
            onRemoveFormClick = { form: Form -> removeForm(source, form.id) }.takeIf { canModify }
        ).also {
            // A new layout manager is made for each build and shares the new controller's span
            // lookup, so that controller decides each item's span.
            recyclerView.layoutManager = GridLayoutManager(view.context, spanCount).apply {
                spanSizeLookup = it.spanSizeLookup
            }
            // The controller gets the same span count as the layout manager.
            it.spanCount = spanCount
            // The new controller's adapter replaces the previous one on the RecyclerView.
            recyclerView.adapter = it.adapter
            it.requestModelBuild()
        }
    }

    private fun removeForm(source: ShelfFormsEpoxyController.ShelfSource, formId: String) {
        // Addresses the removal the same way the shelf was chosen: by shelf id, or by user id and
        // slug.
        when (source) {
            is ShelfFormsEpoxyController.ShelfSource.ShelfId ->
                store.dispatch(ShelvesRequests.RemoveFormFromShelf(source.shelfId, formId))
            is ShelfFormsEpoxyController.ShelfSource.Slug ->
                store.dispatch(ShelvesRequests.RemoveFormFromUserShelf(source.userId, source.slug, formId))
        }
    }
}
