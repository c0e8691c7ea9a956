/*
 * Shows the readers of one book in a list, taking the book id from the launching intent's "book"
 * extra. A Book.FetchReaders request is created with that id, and its success callback casts the
 * result to a list of users. It then builds a UserListAdapter and attaches it to the list view.
 * Tapping a row opens that user's screen through IntentFactory.
 */
package com.garvira.android.readers;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garvira.android.R;
import com.garvira.android.models.Book;
import com.garvira.android.models.User;
import com.garvira.android.shared.BaseActivity;
import com.garvira.android.shared.UserListAdapter;
import com.garvira.android.utils.IntentFactory;

import java.util.ArrayList;

public class ReadersActivity extends BaseActivity {
	UserListAdapter adapter;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String bookId = getIntent().getStringExtra("book");
		setContentView(R.layout.activity_readers);

		listView = (ListView) findViewById(R.id.usersListView);

		new Book.FetchReaders(bookId, 50) {
			@Override
			public void onSuccess(Object result, boolean fromCache) {
				showUsers((ArrayList<User>) result, fromCache);
			}

			public void showUsers(final ArrayList<User> users, final boolean fromCache) {
				// Android views may only be changed on the main thread, so the adapter is built
				// and attached inside runOnUiThread rather than directly in the callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter = new UserListAdapter(ReadersActivity.this, users);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// The position indexes the adapter built from the same user list,
								// so the tapped row's user is opened.
								User item = adapter.getUser(position);
								startActivity(IntentFactory.forUser(ReadersActivity.this, item));
							}
						});
					}
				});
			}
		};
	}

}
