/*
 * Lets the user search books by title and add the chosen one to a course or a reading group. Each
 * change in the search text sets Controller.query. That invalidates the paged data and requests a
 * new build, so the next listing comes from PagedListings.formSearch with the new text. A tap on a
 * result row passes the row's formId to addBook. addBook reads from the intent which list the book
 * joins, dispatches the matching request and closes the activity.
 */
package com.garvira.android.features.user.activities

import android.os.Bundle
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.BookCell
import com.garvira.android.components.LoadingCell
import com.garvira.android.extensions.getCourseId
import com.garvira.android.extensions.getGroupId
import com.garvira.android.extensions.getSearchBookType
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.SearchResultItem
import com.garvira.android.ui.base.BaseActivity
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings

/**
 * Finds a book by title and adds it to the course or the reading group of the intent, as its
 * search type says.
 */
class UserAddBookActivity : BaseActivity(R.layout.activity_search_list) {

    /** Whose book list the picked book joins. */
    enum class UserAddBookSource {
        /**
         * The value comes from the intent through getSearchBookType and picks the request addBook
         * sends.
         */
        COURSE_BOOK,
        GROUP_BOOK
    }

    private lateinit var controller: Controller

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<Toolbar>(R.id.toolbar).run {
            setTitle(R.string.add_book_title)
            setNavigationOnClickListener { finish() }
        }

        // Rows report taps through this function reference, which carries only the formId.
        controller = Controller(this, ::addBook)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = controller.adapter

        findViewById<SearchView>(R.id.searchView).run {
            queryHint = getString(R.string.search_books_hint)
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Submit only consumes the event: the search already follows every change of the
                // text.
                override fun onQueryTextSubmit(query: String): Boolean = true

                override fun onQueryTextChange(newText: String): Boolean {
                    // Runs on each change, including when the text is cleared to an empty query.
                    controller.query = newText
                    return true
                }
            })
        }
    }

    private fun addBook(formId: String) {
        when (intent.getSearchBookType()) {
            // If the intent has no course or group id, nothing is dispatched.
            UserAddBookSource.COURSE_BOOK -> intent.getCourseId()?.let { store.dispatch(CoursesRequests.AddBookToCourse(it, formId)) }
            UserAddBookSource.GROUP_BOOK -> intent.getGroupId()?.let { store.dispatch(GroupsRequests.AddBookToReadingGroup(it, formId)) }
        }
        // Closes the activity whether or not a request was sent.
        finish()
    }

    private class Controller(owner: LifecycleOwner, private val onBookClick: (formId: String) -> Unit) :
        BasePagedEpoxyController<SearchResultItem<FormSearchResult>>(owner) {

        /**
         * Starts empty, so the first listing is built for an empty query.
         */
        var query: String = ""
            set(value) {
                field = value
                // A new search: the next build makes its listing.
                invalidate()
                requestModelBuild()
            }

        /**
         * Reads query when the factory is built, which is why the setter invalidates before
         * rebuilding.
         */
        override fun buildDataSourceFactory(): PagedDataSourceFactory<SearchResultItem<FormSearchResult>> =
            PagedListings.formSearch(owner, query)

        override fun buildItemModel(currentPosition: Int, item: SearchResultItem<FormSearchResult>?): EpoxyModel<*> =
            if (item == null) LoadingCell("Loading$currentPosition")
            else BookCell.BookCellListItem(
                owner,
                BookCell.CellData.SearchResultCellData(item).apply { onClick = { _, formId -> onBookClick(formId) } }
            )
    }
}
