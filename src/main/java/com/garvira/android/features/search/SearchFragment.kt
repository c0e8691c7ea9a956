/*
 * A search screen that keeps its query in the shared store, shows recent searches while the query
 * is blank, and hosts one result fragment per tab. Text changes in the SearchView reach
 * onQueryTextChange, which dispatches SetQuery and schedules a delayed analytics event.
 * mapStateToProps then reads the query back, and render shows or hides the recent-searches list.
 * Tabs are driven by the TabRenderer provider returned from lifecycleCallbacks. onStop reports any
 * event still pending, and onDestroy empties the stored query.
 */
package com.garvira.android.features.search

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater
import app.analytics.Action
import app.auth.AppConfig
import app.auth.PrivacyScope
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.getSearchManager
import com.garvira.android.extensions.getTabType
import com.garvira.android.extensions.showKeyboard
import com.garvira.android.extensions.watch
import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.StoreFragment
import com.garvira.android.ui.base.TabRenderer
import com.google.android.material.tabs.TabLayout

class SearchFragment : StoreFragment<SearchFragment.SearchProps>(ResourceIds.fragmentSearch) {

    /**
     * Props carry only the search query taken from the app state.
     */
    class SearchProps(
        val query: String
    ){
        companion object {
            fun fromState(appState: AppState): SearchProps {
                val query = appState.search.query
                return SearchProps(query)
            }
        }

        /**
         * Equality and hashCode both use only query, so props built from different states with the
         * same query compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SearchProps) return false

            if (query != other.query) return false

            return true
        }

        override fun hashCode(): Int {
            return query.hashCode()
        }

        override fun toString(): String {
            return "Props(query=$query)"
        }
    }

    enum class SearchTab: TabRenderer.TabType{
        ALL, BOOKS, USERS, AUTHORS, SENTENCES, GROUPS, SHELVES;

        /**
         * The English label is sent as the "context" value of the search analytics event, not
         * shown on the tab.
         */
        val title : String get() =
            when(this){
                ALL -> "All"
                BOOKS -> "Books"
                USERS -> "Users"
                AUTHORS -> "Authors"
                SENTENCES -> "Sentences"
                GROUPS -> "Reading Groups"
                SHELVES -> "Shelves"
            }

        /**
         * The string resource shown as the tab's label through getTabTextResId.
         */
        @get:StringRes
        val titleRes: Int get() = when(this){
            ALL -> StringIds.searchTabAll
            BOOKS -> StringIds.searchTabBooks
            USERS -> StringIds.searchTabUsers
            AUTHORS -> StringIds.searchTabAuthors
            SENTENCES -> StringIds.searchTabSentences
            GROUPS -> StringIds.searchTabGroups
            SHELVES -> StringIds.searchTabShelves
        }
    }

    /**
     * Holds the latest unreported search event; each query change replaces it, and reportRunnable
     * sends and clears it.
     */
    private var pendingEvent: Action? = null

    /**
     * The getter rebuilds the list on each access, and ALL comes first in both flavours, so it is
     * the fallback default tab.
     */
    private companion object{
        // Reading groups are not offered in the education flavour
        val tabs: List<SearchTab> get() = when(AppConfig.publisherType){
            PrivacyScope.EDUCATION -> listOf(SearchTab.ALL, SearchTab.BOOKS,  SearchTab.USERS, SearchTab.AUTHORS, SearchTab.SENTENCES, SearchTab.SHELVES)
            PrivacyScope.PUBLIC -> listOf(SearchTab.ALL, SearchTab.BOOKS,  SearchTab.USERS, SearchTab.AUTHORS, SearchTab.SENTENCES, SearchTab.GROUPS, SearchTab.SHELVES)
        }
    }

    /**
     * The tabLayout getter throws when the view is null, so the provider is only usable while the
     * fragment's view exists; tab fragments are children of this fragment.
     */
    private val tabsHost : TabRenderer.Provider by lazy { object : TabRenderer.Provider {
        override val fragmentManager: FragmentManager get() = childFragmentManager
        override val tabLayout: TabLayout get() = view?.findViewById<TabLayout>(ViewIds.tabLayout) ?: throw IllegalStateException()
        override val tabContainerId: Int = ViewIds.tabContainer

        override fun buildTabRendererProps(state: AppState): TabRenderer.Props {
            return object: TabRenderer.Props{
                override val tabTypes: List<TabRenderer.TabType> get() = tabs

                /**
                 * The cast holds because tabTypes comes only from the SearchTab list above.
                 */
                override fun getTabTextResId(tabType: TabRenderer.TabType): Int = (tabType as SearchTab).titleRes

                override fun createFragment(tabRenderer: TabRenderer, tabType: TabRenderer.TabType): Fragment =
                    when(tabType as SearchTab){
                        SearchTab.BOOKS -> SearchResultsFragment.Forms()
                        // The ALL tab can jump to another tab through the renderer's selectTab.
                        SearchTab.ALL -> AllSearchResultsFragment().apply { switchToTab = tabRenderer::selectTab }
                        SearchTab.AUTHORS -> SearchResultsFragment.Authors()
                        SearchTab.USERS -> SearchResultsFragment.Users()
                        SearchTab.SENTENCES -> SearchResultsFragment.Sentences()
                        SearchTab.GROUPS -> SearchResultsFragment.Groups()
                        SearchTab.SHELVES -> SearchResultsFragment.Shelves()
                    }

            }
        }

        /**
         * A tab type in the fragment arguments wins; otherwise the first tab in the list is used.
         */
        override val defaultTabType: TabRenderer.TabType get() = arguments?.getTabType() ?: tabs.first()
    } }

    private fun onQueryTextChange(s: String): Unit {
        // Null when there is no lifecycle helper or the selected tab is not a SearchTab.
        val context = (lifecycleHelper?.selectedTabType as? SearchTab)?.title
        pendingEvent = Action.MapAction(
            "Perform Search",
            mapOf("context" to context, "query" to s)
        )
        // The search event is reported once the query has been stable for 3 seconds
        view?.handler?.run { removeCallbacks(reportRunnable); postDelayed(reportRunnable, 3000L) }

        // The query is dispatched even when no view handler exists; in that case the event stays
        // pending until onStop reports it.
        store.dispatch(SearchActions.SetQuery(s))
    }

    /**
     * Running it with nothing pending sends nothing, so the extra run in onStop is harmless.
     */
    private val reportRunnable = Runnable {
        pendingEvent?.let { eventReporter.trackEvent(it) }
        pendingEvent = null
    }

    /**
     * Only submitted queries are stored as recent queries, not every keystroke.
     */
    private fun onQueryTextSubmit(query: String): Boolean {
        store.dispatch(SearchActions.AddRecentQuery(query))
        return true
    }

    override fun mapStateToProps(state: AppState) = SearchProps.fromState(state)

    override val lifecycleCallbacks: TabRenderer.Provider get() = tabsHost

    override fun onDestroy() {
        // Empties the stored query so the next search screen starts blank with recent searches
        // visible.
        store.dispatch(SearchActions.SetQuery(""))
        super.onDestroy()
    }

    override fun onStop() {
        // Cancels the delayed report and runs it at once so a pending event is not lost. For
        // example, type "dune" and stop the screen one second later: the event is sent at stop,
        // not after three seconds.
        view?.run { handler?.removeCallbacks(reportRunnable) }
        reportRunnable.run()

        super.onStop()
    }

    override fun render(props: SearchProps, previousProps: SearchProps?) {
        val view = view ?: return
        // isBlank treats whitespace-only queries as empty, so "  " still shows recent searches.
        if(props.query.isBlank()) view.findViewById<RecyclerView>(ViewIds.recentSearches).visibility = View.VISIBLE
        else view.findViewById<RecyclerView>(ViewIds.recentSearches).visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(ViewIds.toolbar).setupWithNavController(findNavController())

        view.findViewById<androidx.appcompat.widget.SearchView>(ViewIds.searchView).run {
            val searchManager = view.context.getSearchManager()
            // If no AppCompatActivity is found, a null component name is passed to
            // getSearchableInfo.
            setSearchableInfo(searchManager.getSearchableInfo(view.context.findAppCompatActivity()?.componentName))
        }

        // The name "searchView" ties this view to the matching shared element for the move
        // transitions set below.
        ViewCompat.setTransitionName(view.findViewById<androidx.appcompat.widget.SearchView>(ViewIds.searchView), "searchView")
        sharedElementEnterTransition = TransitionInflater.from(requireContext()).inflateTransition(android.R.transition.move)
        sharedElementReturnTransition = TransitionInflater.from(requireContext()).inflateTransition(android.R.transition.move)

        val searchesController = RecentSearchesEpoxyController(this).apply {
            clearButtonPressed = { store.dispatch(SearchActions.ClearRecentQueries()) }
            // Passing false fills in the text without submitting it, so onQueryTextSubmit does not
            // run for the chosen recent query.
            onQuerySelected = { view.findViewById<androidx.appcompat.widget.SearchView>(ViewIds.searchView).setQuery(it, false) }
        }
        view.findViewById<RecyclerView>(ViewIds.recentSearches).adapter = searchesController.adapter

        // Focus, the keyboard and the query listeners are set up only once the view lifecycle has
        // started.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            view.findViewById<androidx.appcompat.widget.SearchView>(ViewIds.searchView).run {
                requestFocus()
                findFocus().showKeyboard()
                watch(lifecycleScope = viewLifecycleOwner.lifecycleScope, onQuerySubmit = this@SearchFragment::onQueryTextSubmit, onQueryChange = this@SearchFragment::onQueryTextChange)
            }
        }
    }
}
