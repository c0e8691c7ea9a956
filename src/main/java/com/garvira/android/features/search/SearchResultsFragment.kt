/*
 * Shows one tab of search results for the query held in the app store, with one concrete subclass
 * per result kind. Each subclass supplies a paged Epoxy controller that pairs a data source
 * factory with a cell builder whose click handler logs an analytics event and then runs the cell's
 * default action. On view creation the fragment connects to the store: selectProps turns AppState
 * into Props, and bindResults receives the current and previous Props. Each bind replaces the
 * RecyclerView adapter and its item touch listener. As a result, only one controller and one
 * query-recording listener are attached at a time.
 */
package com.garvira.android.features.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.paging.PagedList
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.components.AuthorCells
import com.garvira.android.components.BookCell
import com.garvira.android.components.GroupCell
import com.garvira.android.components.SentenceSearch
import com.garvira.android.components.ShelfCell
import com.garvira.android.components.UserCell
import com.garvira.android.extensions.hideKeyboard
import com.garvira.android.extensions.stripApiFormatting
import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.Group
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserSearchResult
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.CoroutineFragment
import com.garvira.android.ui.base.PagedListings
import app.resources.ResourceIds
import app.resources.ViewIds

/**
 * SearchResultsFragment is responsible for displaying search results for a specific context --
 * books, users, shelves, reading groups, etc. It connects a list of query results with an
 * EpoxyController that renders it for each context.
 */
abstract class SearchResultsFragment<T> : CoroutineFragment() {
  /**
   * Holds the listener added by the most recent bindResults, so the next bind can remove it.
   * Without it, listeners would pile up and each would dispatch AddRecentQuery for its own,
   * possibly stale, query.
   */
  private var touchListener: RecyclerView.OnItemTouchListener? = null

  /**
   * Wraps a query that selectProps has already found non-blank. Being a data class, two Props are
   * equal when their query strings match.
   */
  data class Props(val query: String)

  /**
   * Called on every bind that has a non-blank query, so each query change produces a fresh
   * controller. The query is captured by its data source factory and its total-count selector.
   */
  protected abstract fun buildController(query: String): SearchResultsEpoxyController<T>

  // <editor-fold desc="Lifecycle">
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(ResourceIds.searchResultsLayout, container, false)

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    requireView().findViewById<RecyclerView>(ViewIds.recyclerView).apply {
      layoutManager = UnpredictiveLinearLayoutManager(context)
      // Hides the soft keyboard whenever the user touches the list.
      setOnTouchListener { view, event ->
        activity?.window?.hideKeyboard()
        // Returning false leaves the event unconsumed, so the RecyclerView still scrolls and its
        // children still receive the touch.
        false
      }
    }
    // Registers selectProps as the state-to-Props mapper and bindResults as the binder that takes
    // the new and previous Props.
    store.connect(this, ::selectProps, ::bindResults)
  }
  // </editor-fold>

  // <editor-fold desc="Props mapping">
  private fun selectProps(state: AppState) = state.search.query.takeUnless { it.isBlank() }?.let {
    // A blank query yields null instead of Props. For example, "" or "   " becomes null. " dune "
    // becomes Props(" dune ") without trimming.
    Props(it)
  }
  // </editor-fold>

  // <editor-fold desc="Bindings">
  private fun bindResults(props: Props?, prevProps: Props?) {
    // Runs before the early return, so clearing the query also stops the old listener from
    // recording recent queries.
    touchListener?.let { requireView().findViewById<RecyclerView>(ViewIds.recyclerView).removeOnItemTouchListener(it) }
    // Null Props means the store query is blank. The isBlank check repeats the selectProps filter
    // as a guard.
    if (props == null || props.query.isBlank()) {
      // Detaching the adapter empties the list while no query is entered.
      requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter = null
      return
    }

    // Whenever the query changes, reset the search results model to start from scratch
    if (prevProps != null && props.query != prevProps.query) {
      // Fires only when moving between two non-null queries, for example "dun" to "dune". On the
      // first bind, or after a blank query, prevProps is null and nothing is cleared.
      store.dispatch(SearchActions.ClearResults(props.query))
    }

    // The adapter is swapped to the new controller before requestModelBuild, so the first build
    // renders into the attached list.
    val controller = buildController(props.query).also {
      requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter = it.adapter
      it.requestModelBuild()
    }

    // Record the query as a recent query once the user interacts with the results
    val touchListener = object : RecyclerView.SimpleOnItemTouchListener() {
      // This is called for every intercepted event of a gesture, including moves, so
      // AddRecentQuery may be dispatched many times for the same query.
      override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
        store.dispatch(SearchActions.AddRecentQuery(props.query))
        // The superclass returns false, so the gesture is never stolen from the cells.
        return super.onInterceptTouchEvent(rv, event)
      }
    }

    requireView().findViewById<RecyclerView>(ViewIds.recyclerView).addOnItemTouchListener(touchListener)
    // Stored only after being added, so the next bindResults removes exactly this instance.
    this.touchListener = touchListener
  }
  // </editor-fold>

  // <editor-fold desc="Implementations">
  /** Renders the users tab, given a query */
  class Users : SearchResultsFragment<UserSearchResult>() {
    /**
     * The selector reads this query's totalCount from AppState. It yields null until the store
     * holds a users entry keyed by this exact query string.
     */
    override fun buildController(query: String) = object : SearchResultsEpoxyController<UserSearchResult>(this@Users, query, "User", { it.search.users[query]?.totalCount }) {
      override fun buildDataSourceFactory() = PagedListings.userSearch(this@Users, query)

      // The position i is reported as result_index in the click event.
      override fun buildItemModelInternal(i: Int, item: SearchResultItem<UserSearchResult>) = UserCell.UserCellItem(
          lifecycleOwner = this@Users,
          data = UserCell.UserCellData(
              searchResult = item
          ).apply {
            // Logs the click with the stripped username and position before delegating navigation
            // to UserCell.defaultOnClick.
            onClick = { context, user ->
              eventReporter.trackNamedEvent("Click User Search Result", mapOf(
                  "context" to SearchFragment.SearchTab.USERS.title,
                  "user" to user,
                  "username" to item.result.username.stripApiFormatting(),
                  "result_index" to i
              ))
              UserCell.defaultOnClick(context, user)
            }
          }
      )
    }
  }

  /** Renders the books tab, given a query */
  class Forms : SearchResultsFragment<FormSearchResult>() {
    /**
     * Counts come from the forms map under the same query key that the data source factory is
     * built with.
     */
    override fun buildController(query: String) = object : SearchResultsEpoxyController<FormSearchResult>(this@Forms, query, "Form", { it.search.forms[query]?.totalCount }) {
      override fun buildDataSourceFactory() = PagedListings.formSearch(this@Forms, query)

      override fun buildItemModelInternal(i: Int, item: SearchResultItem<FormSearchResult>) = BookCell.BookCellListItem(
          owner = this@Forms,
          data = BookCell.CellData.SearchResultCellData(
              searchResult = item
          ).apply {
            // Records the stripped title and the form, then hands off to BookCell.defaultOnClick.
            onClick = { context, form ->
              eventReporter.trackNamedEvent("Click Book Search Result", mapOf(
                      "context" to SearchFragment.SearchTab.BOOKS.title,
                      "book_title" to item.result.title.stripApiFormatting(),
                      "form" to form,
                      "result_index" to i
              ))
              BookCell.defaultOnClick(context, form)
            }
          }
      )
    }
  }

  /** Renders the shelves tab, given a query */
  class Shelves : SearchResultsFragment<Shelf>() {
    override fun buildController(query: String) = object : SearchResultsEpoxyController<Shelf>(this@Shelves, query, "Shelf", { it.search.shelves[query]?.totalCount }) {
      override fun buildDataSourceFactory() = PagedListings.shelfSearch(this@Shelves, query)

      // Unlike the other tabs, onClick is set on the returned cell model rather than on its data
      // object.
      override fun buildItemModelInternal(i: Int, item: SearchResultItem<Shelf>) = ShelfCell.ShelfCellView(
          owner = this@Shelves,
          data = ShelfCell.Data(
              source = ShelfCell.Source.Shelf(item.result)
          )
      ).apply {
        // Logs the shelf id taken from the search result, not the shelf passed into the callback.
        onClick = { source, shelf, context ->
          eventReporter.trackNamedEvent("Click Shelf Search Result", mapOf(
              "context" to SearchFragment.SearchTab.SHELVES.title,
              "shelf" to item.result.id,
              "shelf_title" to item.result.title.stripApiFormatting(),
              "result_index" to i
          ))
          ShelfCell.defaultOnClick(source, shelf, context)
        }
      }
    }
  }

  /** Renders the reading groups tab, given a query */
  class Groups : SearchResultsFragment<Group>() {
    override fun buildController(query: String) = object : SearchResultsEpoxyController<Group>(this@Groups, query, "Group", { it.search.groups[query]?.totalCount }) {
      override fun buildDataSourceFactory() = PagedListings.groupSearch(this@Groups, query)

      // The cell receives the bare Group from the result, not the whole SearchResultItem wrapper.
      override fun buildItemModelInternal(i: Int, item: SearchResultItem<Group>) = GroupCell.GroupCellModel(
          lifeCycleOwner = this@Groups,
          data = GroupCell.GroupCellData(
              group = item.result
          ).apply {
            // Logs the group and its stripped name, then delegates to GroupCell.defaultOnClick.
            onClick = { context, group ->
              eventReporter.trackNamedEvent("Click Reading Group Search Result", mapOf(
                      "context" to SearchFragment.SearchTab.GROUPS.title,
                      "group" to group,
                      "group_name" to item.result.name.stripApiFormatting(),
                      "result_index" to i
              ))
              GroupCell.defaultOnClick(context, group)
            }
          }
      )
    }
  }

  /** Renders the authors tab, given a query */
  class Authors : SearchResultsFragment<AuthorSearchResult>() {
    override fun buildController(query: String) = object : SearchResultsEpoxyController<AuthorSearchResult>(this@Authors, query, "Author", { it.search.authors[query]?.totalCount }) {
      override fun buildDataSourceFactory() = PagedListings.authorSearch(this@Authors, query)

      // This cell is built without a lifecycle owner, unlike the user, book, shelf and group
      // cells.
      override fun buildItemModelInternal(i: Int, item: SearchResultItem<AuthorSearchResult>) = AuthorCells.AuthorCellItem(
          data = AuthorCells.Data(
              searchResult = item
          ).apply {
            // The callback receives a view and an author id, and the id is what gets logged.
            onClick = { view, authorId ->
              eventReporter.trackNamedEvent("Click Author Search Result", mapOf(
                  "context" to SearchFragment.SearchTab.AUTHORS.title,
                  "author" to authorId,
                  "author_name" to item.result.name.stripApiFormatting(),
                  "result_index" to i
              ))
              AuthorCells.AuthorCellBinding.defaultOnClick(view, authorId)
            }
          }
      )
    }
  }

  /** Renders the sentences tab, given a query */
  class Sentences : SearchResultsFragment<SentenceSearchResult>() {
    override fun buildController(query: String) = object : SearchResultsEpoxyController<SentenceSearchResult>(this@Sentences, query, "Sentence", { it.search.sentences[query]?.totalCount }) {
      override fun buildDataSourceFactory() = PagedListings.sentenceSearch(this@Sentences, query)

      override fun buildItemModelInternal(i: Int, item: SearchResultItem<SentenceSearchResult>) = SentenceSearch.SentenceSearchItem(
          data = SentenceSearch.SentenceSearchData(
              result = item.result
          ).apply {
            // Only the quote's formId is logged, since sentence results carry no title field here.
            onClick = { context, quoteRef ->
              eventReporter.trackNamedEvent("Click Sentence Search Result", mapOf(
                  "context" to SearchFragment.SearchTab.SENTENCES.title,
                  "form" to quoteRef.formId,
                  "result_index" to i
              ))
              SentenceSearch.defaultOnClick(context, quoteRef)
            }
          }
      )

      // The super call runs first, so the three settings below override whatever the base
      // configuration set.
      override fun configurePagedList(builder: PagedList.Config.Builder) {
        super.configurePagedList(builder)
        builder.setPageSize(20)
        // Matching the initial load to the page size makes the first request fetch 20 items
        // instead of a larger initial batch.
        builder.setInitialLoadSizeHint(20)
        // The next page is requested only when the list reaches within one item of the loaded end.
        // With 20 items loaded, binding position 19 triggers it.
        builder.setPrefetchDistance(1)
      }
    }
  }
  // </editor-fold>
}
