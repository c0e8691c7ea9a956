/*
 * Shows a user's profile. StoreFragment maps the store state to Props holding the user with this
 * id, and render fills the header from it. onViewCreated attaches a TabRenderer fed by TabHost.
 * TabHost gives EmptyProps until the user is in the store, then TabProps, which creates one child
 * fragment per UserTab. The user is fetched again on every start. The nested tab fragments read
 * the user id from their own arguments.
 */
package com.garvira.android.features.user.fragments

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppDependencies
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.ReviewCell
import com.garvira.android.components.ReviewCellMode
import com.garvira.android.components.ReviewData
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.putUserId
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.extensions.userId
import com.garvira.android.extensions.userTab
import com.garvira.android.features.books.fragments.UserBooksFragment
import com.garvira.android.features.readingactivity.ReadingActivityFragment
import com.garvira.android.features.user.adapters.TabFriendsEpoxyController
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.User
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.EpoxyFragment
import com.garvira.android.ui.base.PagedListings
import com.garvira.android.ui.base.StoreFragment
import com.garvira.android.ui.base.TabRenderer
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import images.ImageUrls
import resources.R

/**
 * A user's profile, chosen by the userId argument: a header with the picture, name and username,
 * and one tab per part of the profile. The userTab argument picks the tab shown first.
 */
class UserFragment : StoreFragment<UserFragment.Props>(R.layout.fragment_user) {

    /**
     * The order of the entries is the order of the tabs, because TabProps takes values() as it is.
     */
    enum class UserTab(val titleResId: Int) : TabRenderer.TabType {
        BOOKS(R.string.userTabBooks),
        HIGHLIGHTS(R.string.userTabHighlights),
        REVIEWS(R.string.userTabReviews),
        COURSES(R.string.userTabCourses),
        GROUPS(R.string.userTabGroups),
        FRIENDS(R.string.userTabFriends)
    }

    data class Props(val user: User?)

    /**
     * Throws IllegalStateException when the arguments lack a user id.
     */
    private val userId: String get() = checkNotNull(arguments?.userId)

    /**
     * Set in onViewCreated and cleared in onDestroyView, so it exists only while there is a view.
     */
    private var tabRenderer: TabRenderer? = null

    /**
     * The user is null until the store holds one with this id.
     */
    override fun mapStateToProps(state: AppState) = Props(state.users.objects[userId])

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).setToolbarBackNavigation(this)
        // TabHost reads the view and the arguments through getters, so each value is looked up
        // when the renderer asks for it.
        tabRenderer = TabRenderer(viewLifecycleOwner, TabHost(this))
    }

    override fun onStart() {
        super.onStart()
        // Fetched on every start, so a return to the profile refreshes it.
        store.dispatch(UserRequests.Fetch(userId))
    }

    override fun onDestroyView() {
        // The renderer's store connection ends with the view's lifecycle; the tab fragments go
        // with the child fragment manager's views.
        tabRenderer = null
        super.onDestroyView()
    }

    override fun render(props: Props, oldProps: Props?) {
        // With no view or no user yet, the header keeps whatever it showed before.
        val view = view ?: return
        val user = props.user ?: return
        view.findViewById<Toolbar>(R.id.toolbar).title = user.username
        view.findViewById<TextView>(R.id.userName).text = user.name.toString()
        // The username is shown with a leading @.
        view.findViewById<TextView>(R.id.userUsername).text = "@${user.username}"
        // The picture is loaded again only when its URL changes.
        if (user.image != oldProps?.user?.image) {
            val avatar = view.findViewById<ImageView>(R.id.userAvatar)
            // Any request still pending for this view is cancelled before the new picture is set.
            AppDependencies.imageLoader().cancelRequest(avatar)
            if (user.image == null) {
                // A user without a picture gets the default icon.
                avatar.setImageResource(R.drawable.ic_user)
            } else {
                AppDependencies.imageLoader()
                    .load(ImageUrls.resize(user.image, resources.getDimensionPixelSize(R.dimen.userAvatarSize)))
                    .placeholder(R.drawable.ic_user)
                    .into(avatar)
            }
        }
    }

    private class TabHost(private val fragment: UserFragment) : TabRenderer.Provider {
        /**
         * Tabs live in the child fragment manager, so they belong to this fragment.
         */
        override val fragmentManager: FragmentManager get() = fragment.childFragmentManager
        override val tabLayout: TabLayout get() = fragment.requireView().findViewById(R.id.tabLayout)
        override val tabContainerId: Int get() = R.id.userTabContainer
        override val appBarLayout: AppBarLayout? get() = fragment.view?.findViewById(R.id.appBarLayout)
        /**
         * The userTab argument wins, and BOOKS is the fallback.
         */
        override val defaultTabType: TabRenderer.TabType get() = fragment.arguments?.userTab ?: UserTab.BOOKS

        override fun buildTabRendererProps(state: AppState): TabRenderer.Props =
            if (state.users.objects[fragment.userId] == null) TabRenderer.EmptyProps else TabProps(fragment.userId)
    }

    private data class TabProps(val userId: String) : TabRenderer.Props {
        override val tabTypes: List<TabRenderer.TabType> = UserTab.values().toList()

        /**
         * The tab types listed are UserTab values, so the cast holds for them.
         */
        override fun getTabTextResId(tabType: TabRenderer.TabType): Int = (tabType as UserTab).titleResId

        override fun createFragment(tabRenderer: TabRenderer, tabType: TabRenderer.TabType): Fragment =
            when (tabType as UserTab) {
                UserTab.BOOKS -> UserBooksFragment.newInstance(userId)
                UserTab.HIGHLIGHTS -> ReadingActivityFragment.create(ReadingActivitySource.User(userId))
                UserTab.REVIEWS -> TabReviewsFragment.newInstance(userId)
                UserTab.COURSES -> TabCoursesFragment.newInstance(userId)
                UserTab.GROUPS -> TabGroupsFragment.newInstance(userId)
                UserTab.FRIENDS -> TabFriendsFragment.newInstance(userId)
            }
    }

    /**
     * The friends tab: requests, friends, following and followers of the user.
     */
    class TabFriendsFragment : EpoxyFragment(R.layout.fragment_epoxy_recycler) {
        /**
         * Lazy, and it throws if the arguments hold no user id.
         */
        private val controller by lazy { TabFriendsEpoxyController(this, checkNotNull(arguments?.getUserId())) }

        override val recyclerView: RecyclerView? get() = view?.findViewById(R.id.recyclerView)

        override fun createController(): EpoxyController = controller

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // The layout manager is set on each new view.
            recyclerView?.layoutManager = UnpredictiveLinearLayoutManager(view.context)
        }

        override fun onStart() {
            super.onStart()
            val userId = checkNotNull(arguments?.getUserId())
            // The tab shows the first five of each list.
            store.dispatch(UserRequests.FetchFriends(userId, 0, 5))
            store.dispatch(UserRequests.FetchFollowing(userId, 0, 5))
            store.dispatch(UserRequests.FetchFollowers(userId, 0, 5))
            // Friend requests are fetched only when the profile belongs to the signed-in user.
            if (userId == store.state.auth.id) store.dispatch(UserRequests.FetchFriendsRequests(userId))
        }

        companion object {
            fun newInstance(userId: String) = TabFriendsFragment().apply {
                arguments = Bundle().apply { putUserId(userId) }
            }
        }
    }

    /**
     * The reviews tab: the user's book reviews, page by page.
     */
    class TabReviewsFragment : EpoxyFragment(R.layout.fragment_epoxy_recycler) {
        private val controller by lazy { Controller(this, checkNotNull(arguments?.getUserId())) }

        override val recyclerView: RecyclerView? get() = view?.findViewById(R.id.recyclerView)

        override fun createController(): EpoxyController = controller

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            recyclerView?.layoutManager = UnpredictiveLinearLayoutManager(view.context)
        }

        private class Controller(owner: TabReviewsFragment, private val userId: String) :
            BasePagedEpoxyController<String>(owner) {
            /**
             * Pages of review ids come from PagedListings for this user.
             */
            override fun buildDataSourceFactory() = PagedListings.userReviews(owner, userId)

            override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> =
                ReviewCell(owner, ReviewData(reviewId = checkNotNull(item), showSeparator = true, mode = ReviewCellMode.FORM_INFO))
        }

        companion object {
            /**
             * Stores the user id that the controller reads through getUserId.
             */
            fun newInstance(userId: String) = TabReviewsFragment().apply {
                arguments = Bundle().apply { putUserId(userId) }
            }
        }
    }
}
