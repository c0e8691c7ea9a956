/*
 * Shows a book grid fragment filled with a list handed over through IntentFactory's shared data,
 * or, when that is null, with the current user's library items converted to books.
 */
package com.garvira.android.shared.bookGrid;

import android.os.Bundle;

import com.garvira.android.Application;
import com.garvira.android.R;
import com.garvira.android.models.Book;
import com.garvira.android.shared.BaseActivity;
import com.garvira.android.utils.IntentFactory;

import java.util.ArrayList;

public class BookGridActivity extends BaseActivity {
	BookGridFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_grid_book);
		fragment = (BookGridFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_book_grid);

		// The cast is unchecked; shared data that is not an ArrayList throws ClassCastException
		// here.
		ArrayList<Book> books = (ArrayList<Book>) IntentFactory.getInstance().getData();

		if (books != null) {
			fragment.setBooks(books);
		} else {
			fragment.setBooks(Application.currentUser.libraryItemsToBooks());
		}
	}
}
