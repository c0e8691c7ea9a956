/*
 * Shows the combined search tab: a list with up to five results from each of several search
 * categories for the current query, each under a header whose See All button switches to that
 * category's own tab. The fragment watches the store's query. When the query changes to a
 * non-blank value, it dispatches one search request per category with a limit of five. A nested
 * Epoxy controller reads the same query and the results cached under it, and builds one section
 * per category showing a loading cell, a no-results message or the result cells. Touching the list
 * records the query as recent and hides the keyboard, and switchToTab must be set before the
 * controller is first used because the controller copies it once.
 */
package com.garvira.android.features.search

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import app.auth.AppConfig
import app.auth.PrivacyScope
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.AuthorCells
import com.garvira.android.components.BookCell
import com.garvira.android.components.CellData
import com.garvira.android.components.GroupCell
import com.garvira.android.components.KeyedSmallSectionModel
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.SentenceSearch
import com.garvira.android.components.ShelfCell
import com.garvira.android.components.SpacerCell
import com.garvira.android.components.UserCell
import com.garvira.android.extensions.hideKeyboard
import com.garvira.android.extensions.stripApiFormatting
import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.flux.requests.SearchRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.Group
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserSearchResult
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.EpoxyStoreFragment

class AllSearchResultsFragment : EpoxyStoreFragment<AllSearchResultsFragment.Props>(LayoutIds.fragmentAllSearchResults) {
    /**
     * Receives the tab chosen by a section's See All button; it is copied into the controller only
     * when the lazy controller is created, so assignments made after that do not reach it.
     */
    var switchToTab: ((SearchFragment.SearchTab) -> Unit)? = null

    /**
     * Returns the single lazily built controller, so the base class, state saving and adapter
     * attachment all use the same instance.
     */
    override fun createController(): com.airbnb.epoxy.EpoxyController = controller

    private val controller: EpoxyController by lazy {
        EpoxyController(this).apply {
            // Copies the fragment's callback value at this moment, not a link to the property.
            switchToTab = this@AllSearchResultsFragment.switchToTab
        }
    }

    /**
     * Null before the view exists or after it is destroyed, so every use below goes through a safe
     * call.
     */
    override fun getRecyclerView(): RecyclerView? = view?.findViewById(ViewIds.searchResultsRecyclerView)

    /**
     * Renamed on the JVM because the property's default getter name would clash with
     * getRecyclerView().
     */
    @get:JvmName("recyclerViewOrNull")
    private val recyclerView: RecyclerView?
        get() = getRecyclerView()

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saves the controller's state into the same bundle so onViewStateRestored can hand it
        // back.
        controller.onSaveInstanceState(outState)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize recyclerview
        recyclerView?.layoutManager = UnpredictiveLinearLayoutManager(view.context)

        // Add recent query when the list is touched
        recyclerView?.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // Runs for each touch event the list intercepts, so the current query is recorded as
            // recent as soon as the user interacts with the results; returning the superclass
            // value lets the events reach the item views.
            override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
                store.dispatch(SearchActions.AddRecentQuery(store.state.search.query))
                return super.onInterceptTouchEvent(rv, event)
            }
        })

        // Dismiss keyboard on recyclerview touch
        recyclerView?.setOnTouchListener { _, _ ->
            activity?.window?.hideKeyboard()
            // Returning false leaves the touch unconsumed, so scrolling and clicks still work
            // after the keyboard is hidden.
            false
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Restore recyclerview adapter
        controller.onRestoreInstanceState(savedInstanceState)
        // The adapter is attached only after the controller's state is restored from the bundle,
        // which is null on a first start.
        recyclerView?.adapter = controller.adapter
    }

    override fun mapStateToProps(state: AppState): Props = Props.fromState(state)

    override fun render(props: Props, prevProps: Props?) {
        // A blank query sends no requests, and the controller builds no models in that case.
        if (props.query.isBlank()) return

        // prevProps is null on the first render, so a non-blank query is searched then; re-renders
        // with an unchanged query send nothing again.
        if (props.query == prevProps?.query) return

        // Initiate search API calls
        store.dispatch(SearchRequests.Forms(props.query, 5))
        store.dispatch(SearchRequests.Users(props.query, 5))
        store.dispatch(SearchRequests.Authors(props.query, 5))
        store.dispatch(SearchRequests.Sentences(props.query, null, 5))
        // Group search is skipped for the education publisher type, the same check buildModels
        // uses to hide the Groups section.
        if (AppConfig.publisherType != PrivacyScope.EDUCATION) {
            store.dispatch(SearchRequests.Groups(props.query, 5))
        }
        store.dispatch(SearchRequests.Shelves(props.query, 5))
    }

    data class Props(
        val query: String
    ) {
        companion object {
            /**
             * Only the query is mapped, so render's change check looks at the query alone.
             */
            fun fromState(state: AppState): Props {
                return Props(
                    query = state.search.query
                )
            }
        }
    }

    /**
     * Each result list is null when the store holds no entry for the current query, which the
     * controller shows as a loading cell; an empty list means the search returned nothing.
     */
    private data class EpoxyControllerProps(
        val query: String,
        val formResults: List<SearchResultItem<FormSearchResult>>?,
        val userResults: List<SearchResultItem<UserSearchResult>>?,
        val authorResults: List<SearchResultItem<AuthorSearchResult>>?,
        val sentenceResults: List<SearchResultItem<SentenceSearchResult>>?,
        val groupResults: List<SearchResultItem<Group>>?,
        val shelfResults: List<SearchResultItem<Shelf>>?
    ) {
        companion object {
            fun fromState(state: AppState): EpoxyControllerProps {
                val query = state.search.query
                // Results are looked up by the current query, so results cached for another query
                // are not shown; take(5) caps each section, e.g. twelve cached users give five
                // cells.
                return EpoxyControllerProps(
                    query = query,
                    formResults = state.search.forms[query]?.items?.take(5),
                    userResults = state.search.users[query]?.items?.take(5),
                    authorResults = state.search.authors[query]?.items?.take(5),
                    sentenceResults = state.search.sentences[query]?.items?.take(5),
                    groupResults = state.search.groups[query]?.items?.take(5),
                    shelfResults = state.search.shelves[query]?.items?.take(5)
                )
            }
        }
    }

    /**
     * Gets its props from the store through mapStateToProps; the owner goes to the base class and
     * to the cells that take one.
     */
    private class EpoxyController(owner: LifecycleOwner) : BaseConnectedEpoxyController<EpoxyControllerProps>(owner) {
        /**
         * Set once from the fragment when the controller is created; while it is null, See All
         * only logs its event.
         */
        var switchToTab: ((SearchFragment.SearchTab) -> Unit)? = null

        override fun mapStateToProps(state: AppState): EpoxyControllerProps {
            return EpoxyControllerProps.fromState(state)
        }

        /**
         * Sections are added in a fixed order: books, users, authors, sentences, groups when
         * allowed, shelves, then a footer spacer.
         */
        override fun buildModels() {
            val props = this.props

            /**
             * Short circuit if query is blank
             */
            if (props.query.isBlank()) return

            /**
             * Books
             */
            addResultItemModels(
                props.query,
                props.formResults,
                SearchFragment.SearchTab.BOOKS
            ) { result: SearchResultItem<FormSearchResult>, i ->
                BookCell.BookCellListItem(owner, BookCell.CellData.SearchResultCellData(result).apply {
                    // Logs the click with the result's position within this section before running
                    // the default book handling; the context field is always the All tab's title.
                    onClick = { context, formId ->
                        eventReporter.trackNamedEvent(
                            "Click Book Search Result",
                            mapOf(
                                "context" to SearchFragment.SearchTab.ALL.title,
                                "book_title" to result.result.title.stripApiFormatting(),
                                "form" to formId,
                                "result_index" to i
                            )
                        )
                        BookCell.defaultOnClick(context, formId)
                    }
                })
            }

            /**
             * Users
             */
            addResultItemModels(
                props.query,
                props.userResults,
                SearchFragment.SearchTab.USERS
            ) { result: SearchResultItem<UserSearchResult>, i ->
                UserCell.UserCellItem(owner, UserCell.UserCellData(searchResult = result).apply {
                    // Same pattern as books: log the user id, username and index, then run the
                    // default user handling.
                    onClick = { context, userId ->
                        eventReporter.trackNamedEvent(
                            "Click User Search Result",
                            mapOf(
                                "context" to SearchFragment.SearchTab.ALL.title,
                                "user" to userId,
                                "username" to result.result.username.stripApiFormatting(),
                                "result_index" to i
                            )
                        )
                        UserCell.defaultOnClick(context, userId)
                    }
                })
            }

            /**
             * Authors
             */
            addResultItemModels(
                props.query,
                props.authorResults,
                SearchFragment.SearchTab.AUTHORS
            ) { result: SearchResultItem<AuthorSearchResult>, i ->
                AuthorCells.AuthorCellItem(AuthorCells.Data(result).apply {
                    // Author cells pass a view rather than a context, and the default handler
                    // takes that view.
                    onClick = { view, authorId ->
                        eventReporter.trackNamedEvent(
                            "Click Author Search Result",
                            mapOf(
                                "context" to SearchFragment.SearchTab.ALL.title,
                                "author" to authorId,
                                "author_name" to result.result.name.stripApiFormatting(),
                                "result_index" to i
                            )
                        )
                        AuthorCells.AuthorCellBinding.defaultOnClick(view, authorId)
                    }
                })
            }

            /**
             * Sentences
             */
            addResultItemModels(
                props.query,
                props.sentenceResults,
                SearchFragment.SearchTab.SENTENCES
            ) { result: SearchResultItem<SentenceSearchResult>, i ->
                SentenceSearch.SentenceSearchModel(
                    SentenceSearch.SentenceSearchData(result.result).apply {
                        // Sentence clicks log the form from the quote reference and the index,
                        // with no title field.
                        onClick = { context, quoteRef ->
                            eventReporter.trackNamedEvent(
                                "Click Sentence Search Result",
                                mapOf(
                                    "context" to SearchFragment.SearchTab.ALL.title,
                                    "form" to quoteRef.formId,
                                    "result_index" to i
                                )
                            )
                            SentenceSearch.defaultOnClick(context, quoteRef)
                        }
                    }
                )
            }

            /**
             * Groups
             */
            if (AppConfig.publisherType != PrivacyScope.EDUCATION) {
                // Skipped entirely for the education publisher type, matching render, which never
                // requests groups there; no header or spacer is added.
                addResultItemModels(
                    props.query,
                    props.groupResults,
                    SearchFragment.SearchTab.GROUPS
                ) { result: SearchResultItem<Group>, i ->
                    GroupCell.GroupCellModel(
                        owner,
                        GroupCell.GroupCellData(group = result.result).apply {
                            onClick = { context, groupId ->
                                eventReporter.trackNamedEvent(
                                    "Click Reading Group Search Result",
                                    mapOf(
                                        "context" to SearchFragment.SearchTab.ALL.title,
                                        "group" to groupId,
                                        "group_name" to result.result.name.stripApiFormatting(),
                                        "result_index" to i
                                    )
                                )
                                GroupCell.defaultOnClick(context, groupId)
                            }
                        }
                    )
                }
            }

            /**
             * Shelves
             */
            addResultItemModels(
                props.query,
                props.shelfResults,
                SearchFragment.SearchTab.SHELVES
            ) { result: SearchResultItem<Shelf>, i ->
                ShelfCell.ShelfCellView(owner,
                    ShelfCell.Data(ShelfCell.Source.Shelf(result.result))).apply {
                        // Here onClick is set on the shelf model itself, and the logged shelf id
                        // comes from the search result rather than from the click arguments.
                        onClick = { source, shelfId, context ->
                            eventReporter.trackNamedEvent(
                                "Click Shelf Search Result",
                                mapOf(
                                    "context" to SearchFragment.SearchTab.ALL.title,
                                    "shelf" to result.result.id,
                                    "shelf_title" to result.result.title.stripApiFormatting(),
                                    "result_index" to i
                                )
                            )
                            ShelfCell.defaultOnClick(source, shelfId, context)
                        }
                    }
            }

            /**
             * Footer
             */
            SpacerCell("FooterSpacer", 16F).addTo(this)
        }

        /**
         * Adds one category section: an optional leading spacer, a header with See All, then
         * either a loading cell, a no-results message or one model per item built by modelBuilder
         * with the item's index.
         */
        private fun <T> addResultItemModels(
            query: String,
            dataItems: List<SearchResultItem<T>>?,
            tab: SearchFragment.SearchTab,
            modelBuilder: (SearchResultItem<T>, Int) -> EpoxyModel<*>
        ) {
            /**
             * Spacer
             */
            if (modelCountBuiltSoFar > 0) {
                // Only sections after the first get a spacer, e.g. books start at a model count of
                // 0 with no spacer, while users then see a count above zero; ids include the tab
                // so each section's spacer, loading and empty cells stay distinct.
                SpacerCell("Spacer$tab", 16F).addTo(this)
            }

            /**
             * Section header
             */
            SectionMedium.SectionMediumModel(
                SectionMedium.SectionMediumData(
                    titleResId = tab.titleRes,
                    moreButtonTitleResId = StringIds.seeAll
                ).apply {
                    // Logs the target tab and asks the fragment to switch to it; nothing switches
                    // if switchToTab is null.
                    onClick = {
                        eventReporter.trackNamedEvent(
                            "Click See All Search Results",
                            mapOf("target" to tab.title)
                        )
                        switchToTab?.invoke(tab)
                    }
                }
            ).addTo(this)

            /**
             * Content
             */
            val cellModel = when {
                // No entry is cached for the query yet, so the section shows as loading.
                dataItems == null -> LoadingCell("LoadingIndicator$tab")
                // An empty list shows the no-results text with the query as its format argument,
                // limited to two lines.
                dataItems.none() -> KeyedSmallSectionModel("NoResultsText$tab", CellData(
                    textResId = StringIds.searchNoResults,
                    textArgs = listOf(query),
                    textColorResId = ColorIds.noResultsText,
                    maxLines = 2
                ))
                else -> {
                    // For three items the builder is called with indices 0, 1 and 2, and those
                    // indices become result_index in the click events.
                    dataItems.forEachIndexed { i, item ->
                        modelBuilder(item, i).addTo(this)
                    }

                    // Returns early because the item models are already added and there is no
                    // single cellModel to add.
                    return
                }
            }

            // Adds whichever single placeholder the when chose.
            cellModel.addTo(this)
        }
    }
}
