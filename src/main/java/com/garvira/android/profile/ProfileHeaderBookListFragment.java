/*
 * Shows a user's library as a horizontal strip of books. Tapping one of the first eight positions
 * opens that book, with a shared-element transition where the device supports it, and any later
 * position opens the full books list. The user can arrive before or after the view exists:
 * onCreateView and setUser both call updateBookList, which acts only once both are present.
 */
package com.garvira.android.profile;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvira.android.R;
import com.garvira.android.bookstore.BookstoreActivity;
import com.garvira.android.models.Book;
import com.garvira.android.models.User;
import com.garvira.android.utils.DeviceUtils;
import com.garvira.android.utils.DisplayUtils;
import com.garvira.android.utils.IntentFactory;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

public class ProfileHeaderBookListFragment extends Fragment{
    User user;
    private HListView bookList;
    /**
     * Created on first use and kept across updates, so each new user is handed to the same adapter
     * instance.
     */
    BookListAdapter adapter; 

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_header_book_list, container, false);
        bookList = (HListView) rootView.findViewById(R.id.profileHeaderBookList);
        updateBookList();

        return rootView;
    }

    private void updateBookList() {
        if (user != null && bookList != null) {
            // The adapter is built once; the divider, the adapter and the click listener are set
            // once per list view. Later calls only hand the new user to the adapter.
            if (adapter == null) {
                adapter = new BookListAdapter(getActivity());
            }
            if (bookList.getAdapter() != adapter) {
                // The divider is 6 dp converted to pixels for this screen's density.
                bookList.setDividerWidth(DisplayUtils.dpToPx(6.0f, getActivity()));
                bookList.setAdapter(adapter);
            }
            adapter.setUser(user);

            // The listener reads the user and adapter fields when an item is tapped, so it is
            // installed once and then follows later user changes.
            if (bookList.getOnItemClickListener() == null) {
                bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions 0–7 open a single book. A NullPointerException while doing so,
                        // such as from a missing item or book, sends the user to the bookstore
                        // instead.
                        if (position < 8) {
                            try {
                                Book book = adapter.getLibraryItem(position).book;
                                if (DeviceUtils.supportsTransitions()) {
                                    // The tapped view is shared with the book screen under the
                                    // transition name "bookCoverView", which the target screen has
                                    // to use as well.
                                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), view, "bookCoverView");

                                    getActivity().startActivity(IntentFactory.bookIntent(getActivity(), book), options.toBundle());
                                } else {
                                    startActivity(IntentFactory.bookIntent(getActivity(), book));
                                }
                            } catch (NullPointerException e) {
                                Intent intent = new Intent(getActivity(), BookstoreActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            startActivity(IntentFactory.booksIntent(getActivity(), user.libraryItemsToBooks()));
                        }
                    }
                });
            }
        }
    }

    /**
     * Works whether or not the view exists yet; before onCreateView it only stores the user.
     */
    public void setUser(User user) {
        this.user = user;
        updateBookList();
    }
}
