/*
 * Hosts the bookstore list. Once its view exists it fetches the store and shows a spinner, then
 * binds the categories to an adapter whose listener either opens a category or starts a purchase.
 * Before binding, a placeholder booklist category is forced into the second slot. The action bar
 * item opens the category picker through the parent fragment, and activity results go to the
 * payment helper, which also drives book purchases.
 */
package com.garvira.android.bookstore;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.garvira.android.R;
import com.garvira.android.models.Book;
import com.garvira.android.models.Bookstore;
import com.garvira.android.models.BookstoreCategory;
import com.garvira.android.shared.BaseFragment;
import com.garvira.android.utils.IntentFactory;
import com.garvira.android.utils.PaymentCallback;
import com.garvira.android.utils.PaymentHelper;

import java.util.ArrayList;

public class BookstoreFragment extends BaseFragment {

	private View view;

	private ListView listView;

	private PaymentHelper paymentHelper;
	Bookstore bookstore;

	private BookstoreAdapter bookstoreAdapter;

	/**
	 * Request code for the category picker; it equals the result code that the picker sets.
	 */
	public static int categoryRequestCode = 205;
	/**
	 * Used as both the title and the slug of the placeholder category.
	 */
	public static String booklistCategoryName = "booklistCategory";

	ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.bookstore_activity_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		boolean handled;
		switch (item.getItemId()) {
		case R.id.action_categories: // category click

			if (getParentFragment() != null && getActivity() != null) {
				// Started from the parent fragment so the result reaches that fragment; with no
				// parent or no activity nothing opens, yet the item still counts as handled.
				getParentFragment().startActivityForResult(
						IntentFactory.getCategoriesListIntent(getActivity()),
						categoryRequestCode);
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_bookstore, container, false);
		listView = (ListView) view.findViewById(R.id.bookstoreListView);

		progressBar = (ProgressBar) view.findViewById(R.id.bookStoreLoading);

		paymentHelper = new PaymentHelper(null, getActivity());

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The fetch happens here rather than in onCreate because it uses the progress bar found in
		// onCreateView.
		fetchBookstore();
	}

	private void fetchBookstore() {

		progressBar.setVisibility(View.VISIBLE);

		new Bookstore.Fetch(false) {
			@Override
			public void onSuccess(Object object, boolean empty) {
				showBookstore((Bookstore) object, empty);
			}

			public void showBookstore(final Bookstore bookstore, boolean empty) {
				if (!empty && bookstore != null && BookstoreFragment.this != null && BookstoreFragment.this.getActivity() != null) {
					// The update goes through runOnUiThread so that the view changes run on the UI
					// thread.
					BookstoreFragment.this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							progressBar.setVisibility(View.GONE);

							// Ensure the booklist category sits at the second position
							if (bookstore.categories.size() < 2 || !bookstore.categories.get(1).title.equals(booklistCategoryName)) {
								BookstoreCategory bookstoreCategory = new BookstoreCategory();
								bookstoreCategory.title = booklistCategoryName;
								bookstoreCategory.slug = booklistCategoryName;
								bookstoreCategory.books = new ArrayList<Book>();
								// Example: with no categories the placeholder goes to index min(1,
								// 0) = 0; with three categories whose second is not the
								// placeholder, it goes to index 1 and the rest shift down.
								bookstore.categories.add(Math.min(1, bookstore.categories.size()), bookstoreCategory);
							}

							// Stored before bindAdapter, which reads this field.
							BookstoreFragment.this.bookstore = bookstore;
							bindAdapter();
						}
					});
				} else if (BookstoreFragment.this.getActivity() != null) {
					BookstoreFragment.this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
						}
					});
				}

			}
		};
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(paymentHelper!=null) {
			paymentHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public void bindAdapter() {
		if(getActivity() != null && bookstore!=null) {
			// Later binds reuse the adapter with the new store; the listener is set again each
			// time, replacing the previous one.
			if(bookstoreAdapter!=null) {
				bookstoreAdapter.setBookstore(bookstore);
			} else {

				bookstoreAdapter = new BookstoreAdapter(getActivity(), getActivity(), bookstore);
			}
			listView.setAdapter(bookstoreAdapter);
			bookstoreAdapter.setListener(new BookstoreListener() {

				@Override
				public void onBookBuy(Book book, BookstoreItem item) {
					buyBook(book, item);
				}

				@Override
				public void onCategoryClick(BookstoreCategory category) {
					startActivity(IntentFactory.getCategoryIntent(getActivity(), category));
				}
			});
		}
	}

	final void buyBook(final Book book, final BookstoreItem item) {
		paymentHelper.purchase(book);
		// On success the purchase is completed for the tapped item only while an activity is
		// attached; payment errors are ignored.
		paymentHelper.setPaymentCallback(new PaymentCallback() {

			@Override
			public void onPaymentSuccess() {
				// When payment is successful, we want to create the necessary
				// book.
				if (item!=null && book != null && getActivity() != null) {
					BookPurchaser.completePurchase(getActivity(), getActivity(), item, book);
				}
			}

			@Override
			public void onPaymentError() {
			}
		});
	}
}
