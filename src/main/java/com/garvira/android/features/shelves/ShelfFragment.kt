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
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Shelf
import com.garvira.android.ui.base.StoreFragment
import resources.R

/**
 * The books of one shelf, chosen by the shelfId argument or by the userId and shelfSlug
 * arguments, in a grid; the toolbar's sort item opens the sort selector.
 */
class ShelfFragment : StoreFragment<ShelfFragment.Props>(R.layout.fragment_shelf) {

    data class Props(val shelf: Shelf?, val currentUserId: String?, val accountType: AccountType?)

    private val shelfId: String? get() = arguments?.shelfId
    private val slug: Shelf.Slug? get() = arguments?.shelfSlug
    private val userId: String? get() = arguments?.userId

    private var controller: ShelfFormsEpoxyController? = null

    override fun mapStateToProps(state: AppState) = Props(
        shelf = state.shelves.objects[shelfId],
        currentUserId = state.auth.id,
        accountType = state.currentUser?.accountType
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setToolbarBackNavigation(this)
        toolbar.title = arguments?.shelfTitle ?: slug?.let { getString(it.titleResId) }
        toolbar.inflateMenu(R.menu.shelf_menu)
        toolbar.setOnMenuItemClickListener {
            ShelfFilterSelectorFragment { controller?.requestModelBuild() }
                .apply { arguments = this@ShelfFragment.arguments }
                .show(childFragmentManager, null)
            true
        }
    }

    override fun onDestroyView() {
        controller = null
        super.onDestroyView()
    }

    override fun render(props: Props, oldProps: Props?) {
        val view = view ?: return
        props.shelf?.title?.let { view.findViewById<Toolbar>(R.id.toolbar).title = it }
        // The controller is built once the signed-in user is known, which decides what the
        // empty shelf says.
        if (controller != null) return
        val source = shelfId?.let { ShelfFormsEpoxyController.ShelfSource.ShelfId(it) }
            ?: ShelfFormsEpoxyController.ShelfSource.Slug(checkNotNull(userId), checkNotNull(slug))
        val ownerId = props.shelf?.user?.id ?: userId
        val isCurrentUser = ownerId != null && ownerId == props.currentUserId
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        val spanCount = resources.getInteger(R.integer.shelfSpanCount)
        val itemWidth = resources.displayMetrics.widthPixels / spanCount
        controller = ShelfFormsEpoxyController(
            owner = viewLifecycleOwner,
            context = context,
            source = source,
            canModify = isCurrentUser && slug !in Shelf.autoShelfSlugs,
            itemWidth = itemWidth,
            itemHeight = itemWidth * 3 / 2,
            isCurrentUser = isCurrentUser,
            accountType = props.accountType,
            onRemoveFormClick = null
        ).also {
            recyclerView.layoutManager = GridLayoutManager(view.context, spanCount).apply {
                spanSizeLookup = it.spanSizeLookup
            }
            it.spanCount = spanCount
            recyclerView.adapter = it.adapter
            it.requestModelBuild()
        }
    }
}
