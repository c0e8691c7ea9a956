/*
 * Runs a live search over books and users from a search field placed in the action bar, and shows
 * the results in a list with sticky headers. Before any query, the list holds a few of the current
 * user's library books and friends. Each query change starts two independent remote searches that
 * feed the shared adapter, and a generation counter lets only the newest query's replies land.
 * Tapping a row opens the book or user screen that matches the row's item type.
 */
package com.garvira.android.quicksearch;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AdapterView;

import com.garvira.android.Application;
import com.garvira.android.R;
import com.garvira.android.models.Book;
import com.garvira.android.models.BookSearch;
import com.garvira.android.models.User;
import com.garvira.android.models.UserSearch;
import com.garvira.android.shared.BaseActivity;
import com.garvira.android.utils.IntentFactory;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class QuicksearchActivity extends BaseActivity {

    private SearchView searchView;
    private StickyListHeadersListView resultsList;
    SearchResultsAdapter adapter;
    /**
     * Incremented once per search and captured by that search's callbacks; a callback whose
     * captured value no longer matches belongs to an older query and is ignored.
     */
    private int searchGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quicksearch);

        searchView = new SearchView(this);
        resultsList = (StickyListHeadersListView) findViewById(R.id.quickSearchListview);

        // Focusing and de-iconifying the view makes it start expanded and focused rather than
        // collapsed to an icon.
        searchView.requestFocusFromTouch();
        searchView.requestFocus();
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.search_garvira));
        getSupportActionBar().setCustomView(searchView);
        getSupportActionBar().setElevation(1.0f);

        // Both callbacks run the same search on the query text and return false.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean a(String query) {
                search(query);
                return false;
            }

            @Override
            public boolean b(String query) {
                search(query);
                return false;
            }
        });

        adapter = new SearchResultsAdapter(this);
        resultsList.setAdapter(adapter);

        showDefaults();

        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only Book and User items open a screen; any other item the adapter returns is
                // ignored.
                Object item = adapter.getItem(position);
                if (item instanceof Book)
                    startActivity(IntentFactory.bookIntent(QuicksearchActivity.this, (Book) item));
                else if (item instanceof User)
                    startActivity(IntentFactory.userIntent(QuicksearchActivity.this, (User) item));
            }
        });

    }

    final void search(String query) {
        // Example: the queries "ha" then "har" get generations 1 and 2. If the book reply for "ha"
        // arrives after "har" was sent, 1 != 2 and that reply is dropped, so stale hits never
        // overwrite newer ones.
        final int generation = ++searchGeneration;
        new Book.AlgoliaSearch(query, "10") {
            @Override
            public void onSuccess(BookSearch results, boolean refreshInProgress) {
                if (generation != searchGeneration) return;
                adapter.setBooks(results.hits);
            }
        };

        new User.AlgoliaSearch(query, "10") {
            @Override
            public void onSuccess(UserSearch results, boolean refreshInProgress) {
                if (generation != searchGeneration) return;
                adapter.setUsers(results.hits);
            }
        };
    }

    private void showDefaults() {
        // The defaults are capped at the first 3 library books and the first 15 friends; shorter
        // lists are shown whole.
        ArrayList<Book> books = Application.currentUser.libraryItemsToBooks();
        if (books.size() < 3)
            adapter.setBooks(books);
        else
            adapter.setBooks(books.subList(0, 3));

        ArrayList<User> users = Application.currentUser.friends;
        if (users.size() < 15)
            adapter.setUsers(users);
        else
            adapter.setUsers(users.subList(0, 15));
    }

}
