/*
 * Shows a reading group's people in three tabs, each backed by its own paged Epoxy controller.
 * Tabs are added in enum order, and the one named by the arguments is selected as it is added.
 * That selection fires the listener, which builds the first controller. Every selection builds a
 * fresh controller and swaps the RecyclerView's adapter, so each visit to a tab loads its listing
 * again. Members use MembersController, while requests and invitations share RequestsController
 * and differ only in cell mode and in the listing factory passed in.
 */
package com.garvira.android.features.group.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.UserCell
import com.garvira.android.extensions.groupIdArgument
import com.garvira.android.extensions.groupMembersArgs
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.models.Request
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.CoroutineFragment
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings
import com.google.android.material.tabs.TabLayout
import java.io.Serializable

/**
 * The people of a reading group, in tabs: its members, the requests to join it and the pending
 * invitations. Those who can edit the group can remove a member and answer a request.
 */
class GroupMembersFragment : CoroutineFragment(R.layout.fragment_group_members) {

    enum class Tab(val titleResId: Int) {
        MEMBERS(R.string.group_members_tab),
        REQUESTS(R.string.group_requests_tab),
        INVITATIONS(R.string.group_invitations_tab)
    }

    /** The tab to open on. */
    data class Args(val tab: Tab = Tab.MEMBERS) : Serializable

    /**
     * Read from the arguments on each access; a fragment without a group id throws on first use.
     */
    private val groupId: String
        get() = arguments?.groupIdArgument ?: throw IllegalStateException()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).setToolbarBackNavigation(this)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        val tabs = view.findViewById<TabLayout>(R.id.tabs)
        // The listener must be registered before the tabs are added below, because selecting the
        // initial tab as it is added is what creates the first controller.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The tag set when the tab was created carries its Tab value.
                recyclerView.adapter = createController(tab.tag as Tab).adapter
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            // Reselecting keeps the current controller and only scrolls back to the top.
            override fun onTabReselected(tab: TabLayout.Tab) {
                recyclerView.scrollToPosition(0)
            }
        })
        // With no arguments, or no group members args in them, the fragment opens on MEMBERS.
        val initialTab = arguments?.groupMembersArgs?.tab ?: Tab.MEMBERS
        Tab.values().forEach { tab ->
            tabs.addTab(tabs.newTab().setText(tab.titleResId).setTag(tab), tab == initialTab)
        }
    }

    private fun createController(tab: Tab): BasePagedEpoxyController<*> {
        // Edit rights are read from the stored group each time a tab is selected; if the group is
        // not in the store or the flag is not true, cells are built without editing.
        val canEdit = store.state.groups.readingGroups[groupId]?.can?.edit == true
        return when (tab) {
            Tab.MEMBERS -> MembersController(viewLifecycleOwner, groupId, canEdit)
            // The factory takes the owner as its parameter, so RequestsController calls it with
            // its own owner when it builds the listing.
            Tab.REQUESTS -> RequestsController(viewLifecycleOwner, groupId, UserCell.UserCellMode.GROUP_REQUEST) {
                PagedListings.groupJoinRequests(it, groupId)
            }
            Tab.INVITATIONS -> RequestsController(viewLifecycleOwner, groupId, UserCell.UserCellMode.READING_GROUP_INVITATION) {
                PagedListings.groupInvitations(it, groupId)
            }
        }
    }

    private class MembersController(owner: LifecycleOwner, private val groupId: String, private val canEdit: Boolean) :
        BasePagedEpoxyController<String>(owner) {

        override fun buildDataSourceFactory(): PagedDataSourceFactory<String> = PagedListings.groupMembers(owner, groupId)

        /**
         * Null or empty ids are shown as loading cells keyed by position.
         */
        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> =
            if (item.isNullOrEmpty()) LoadingCell("Loading$currentPosition")
            else UserCell.UserCellItem(
                owner,
                UserCell.UserCellData(
                    userId = item,
                    mode = if (canEdit) UserCell.UserCellMode.REMOVE else UserCell.UserCellMode.INFO,
                    groupId = groupId
                )
            )
    }

    private class RequestsController(
        owner: LifecycleOwner,
        private val groupId: String,
        private val mode: UserCell.UserCellMode,
        private val factory: (LifecycleOwner) -> PagedDataSourceFactory<Request>
    ) : BasePagedEpoxyController<Request>(owner) {

        override fun buildDataSourceFactory(): PagedDataSourceFactory<Request> = factory(owner)

        /**
         * A request with an empty token is shown as a loading cell, just as a null item is.
         */
        override fun buildItemModel(currentPosition: Int, item: Request?): EpoxyModel<*> =
            if (item == null || item.token.isEmpty()) LoadingCell("Loading$currentPosition")
            else UserCell.UserCellItem(
                owner,
                UserCell.UserCellData(
                    userId = item.requester?.id,
                    user = item.requester,
                    mode = mode,
                    groupId = groupId,
                    request = item
                )
            )
    }
}
