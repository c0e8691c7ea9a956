/*
 * Connects a toolbar search action and a sliding results panel to the app store. Expanding or
 * collapsing the menu item dispatches open or close actions, and onStateChanged reacts to changes
 * in the resulting isOpened flag by animating the panel in or out. Typed text is debounced for 200
 * ms on the main thread before a search request is dispatched, while submitted text is searched at
 * once and saved as a recent query. searchJob holds the one pending debounce, and each new query
 * or onDestroy cancels it.
 */
package com.garvira.android.features.reader

import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.widget.SearchView
import app.auth.AppComponent
import app.resources.IntegerIds
import app.resources.StringIds
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.getSearchManager
import com.garvira.android.extensions.hideKeyboard
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.features.reader.views.ReaderSearchPanel
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.requests.ReaderRequests
import com.garvira.android.flux.states.AppState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReaderSearchHandler(private val searchMenuItem: MenuItem, private val searchPanel: ReaderSearchPanel) :
    ReaderActivity.ReaderActivityStateListener, AppComponent {
    /**
     * Re-read on every access, and the cast throws if the menu item's action view is not a
     * SearchView.
     */
    private val searchView get() = searchMenuItem.actionView as SearchView

    /**
     * Uses the panel's height at call time, so a panel 300 px tall gives -300 and sits just above
     * its own top edge.
     */
    private val hiddenTranslationY get() = -searchPanel.height.toFloat()

    /**
     * The pending debounced search, or null when nothing is waiting.
     */
    private var searchJob: Job? = null

    init {
        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                store.dispatch(ReaderActions.OpenSearchPanel())
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                store.dispatch(ReaderActions.CloseSearchPanel())
                return true
            }
        })

        // The searchable info and hint are set only when the context resolves to an
        // AppCompatActivity.
        val activity = searchPanel.context.findAppCompatActivity()
        if (activity != null) {
            val searchManager = activity.getSearchManager()
            val componentName = activity.componentName
            val searchableInfo = searchManager.getSearchableInfo(componentName)
            searchView.setSearchableInfo(searchableInfo)
            searchView.queryHint = activity.getString(StringIds.searchHint)
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText == null) {
                    return false
                }

                startSearch(newText.trim(), false)
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                if (query == null) {
                    return false
                }

                startSearch(query.trim(), true)
                return true
            }
        })

        searchPanel.listener = object : ReaderSearchPanel.SearchListener {
            override fun onQuerySelected(query: String) {
                // Passing submit=true goes through onQueryTextSubmit, so a chosen query is saved
                // and searched without the debounce.
                searchView.setQuery(query, true)
            }

            override fun onRecyclerTouched() {
                val query: String = searchView.query.toString()
                // Blank text is not added to the recent queries.
                if (!query.isBlank()) {
                    store.dispatch(ReaderActions.AddRecentQuery(query))
                }
                searchView.context?.findAppCompatActivity()?.window?.hideKeyboard()
            }
        }
    }

    override fun onStateChanged(state: AppState, prevState: AppState?) {
        // Acts only when isOpened changes. On the first state prevState is null, so null differs
        // from either Boolean and the panel is shown or hidden to match.
        if (prevState?.reader?.search?.isOpened != state.reader.search.isOpened) {
            if (state.reader.search.isOpened) {
                // Looked up by id before showing, so the panel has its segmentation when it
                // appears. The value is null if that id is missing from the map.
                searchPanel.segmentation =
                    state.segmentations.objects[state.reader.segmentationId]
                showSearchPanel()
            } else {
                hideSearchPanel()
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDestroy() {
        searchJob?.cancel()
        searchJob = null
        super.onDestroy()
    }

    /**
     * Start a debounced search.
     */
    private fun startSearch(query: String, submitted: Boolean) {
        // Drops any pending debounce, so only the newest text is searched. Typing "ab" and then
        // "abc" within 200 ms searches only "abc".
        searchJob?.cancel()

        searchJob = null

        if (submitted) {
            store.dispatch(ReaderActions.AddRecentQuery(query))
            performSearch(query)
        } else {
            searchJob = GlobalScope.launch(Dispatchers.Main) {
                try {
                    // Cancelling during this delay throws CancellationException, which is caught
                    // below, so performSearch never runs for stale text.
                    delay(200)
                    performSearch(query)
                } catch (e: CancellationException) {
                    // Superseded by a newer query
                }
            }
        }
    }

    private fun performSearch(query: String) {
        // An empty or whitespace query clears the results instead of sending a request.
        if (query.isBlank()) {
            store.dispatch(ReaderActions.ClearSearchResults())
        } else {
            eventReporter.trackNamedEvent("Perform Reader Search", mapOf("query" to query))
            store.dispatch(ReaderRequests.SearchSentences(query))
        }
    }

    private fun hideSearchPanel() {
        // Animates only a visible panel. It ends as INVISIBLE rather than GONE, so it keeps its
        // layout size for the next slide-in.
        if (searchPanel.visibility == View.VISIBLE) {
            searchPanel.animate()?.cancel()
            searchPanel.animate()
                .setDuration(searchPanel.resources.getInteger(IntegerIds.animationDuration).toLong())
                .setInterpolator(AccelerateInterpolator())
                .translationY(hiddenTranslationY)
                .withEndAction { searchPanel.visibility = View.INVISIBLE }
                .start()
        }

        // If the item is still expanded, this fires the collapse listener and dispatches
        // CloseSearchPanel again. Because the state is already closed, that causes no new
        // transition.
        searchMenuItem.collapseActionView()
    }

    private fun showSearchPanel() {
        searchPanel.animate()?.cancel()
        // A hidden panel slides from fully above; one still visible (mid-hide) continues from
        // where it is.
        if (searchPanel.visibility != View.VISIBLE) {
            // The panel is placed fully above before it slides down to 0.
            searchPanel.translationY = hiddenTranslationY
        }
        searchPanel.animate()
            .setDuration(searchPanel.resources.getInteger(IntegerIds.animationDuration).toLong())
            .setInterpolator(DecelerateInterpolator())
            .translationY(0f)
            .start()
        searchPanel.visibility = View.VISIBLE
    }
}
