/*
 * Displays books in a grid whose BookPurchaser adapter lets a book be opened or bought, and shows
 * an empty layout with a bookstore button when there are no books. setBooks, onCreateView and
 * onResume all call refresh. Refresh rebuilds the payment helper, applies the stored empty and
 * loading flags, and builds a new adapter once both the grid and the list exist. Setters may run
 * before the views exist; their flags stay in fields and are applied on the next refresh. A
 * purchase configures the current payment helper, and activity results are forwarded to it.
 */
package com.garvira.android.shared.bookGrid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvira.android.R;
import com.garvira.android.bookstore.BookPurchaseListener;
import com.garvira.android.bookstore.BookPurchaser;
import com.garvira.android.bookstore.BookstoreActivity;
import com.garvira.android.bookstore.BookstoreItem;
import com.garvira.android.models.Book;
import com.garvira.android.ui.BorderedButton;
import com.garvira.android.ui.BorderedButtonLight;
import com.garvira.android.ui.ButtonType;
import com.garvira.android.utils.IntentFactory;
import com.garvira.android.utils.PaymentCallback;
import com.garvira.android.utils.PaymentHelper;

import java.util.ArrayList;

public class BookGridFragment extends Fragment {
	BookPurchaser adapter;
	private GridView gridView;
	private ArrayList<Book> books;
	private LinearLayout emptyLayout;
	private BorderedButton bookstoreButton;
	private ProgressBar loadingIndicator;
	private RelativeLayout headerLayout;
	private ImageView headerImage;
	private TextView headerText;
	/**
	 * Defaults to true, so an empty list shows the empty layout unless setEmptyVisible(false) was
	 * called.
	 */
	private boolean emptyVisible = true;
	private boolean loadingVisible = false;
	private PaymentHelper paymentHelper = null;

	public void setBooks(ArrayList<Book> books) {
		this.books = books;
		this.refresh();
	}

	public void setEmptyVisible(boolean visible) {
		this.emptyVisible = visible;
		if (emptyLayout != null) {
			emptyLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void setLoadingVisible(boolean visible) {
		this.loadingVisible = visible;
		if (this.loadingIndicator != null) {
			this.loadingIndicator.setVisibility(visible ? View.VISIBLE
					: View.GONE);
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_book_grid,
				container, false);
		gridView = (GridView) rootView.findViewById(R.id.base_grid_view);
		emptyLayout = (LinearLayout) rootView
				.findViewById(R.id.bookGridEmptyLayout);
		bookstoreButton = (BorderedButtonLight) rootView
				.findViewById(R.id.bookGridBookstoreButton);
		loadingIndicator = (ProgressBar) rootView
				.findViewById(R.id.bookGridLoadingIndicator);
		headerLayout = (RelativeLayout) rootView
				.findViewById(R.id.bookGridHeaderLayout);
		headerImage = (ImageView) rootView
				.findViewById(R.id.bookGridHeaderLayoutImageView);
		headerText = (TextView) rootView
				.findViewById(R.id.bookGridheaderLayoutTextView);

		this.refresh();
		return rootView;
	}

	public void onResume() {
		super.onResume();
		this.refresh();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results only reach the helper created by the latest refresh.
		if (paymentHelper != null) {
			paymentHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public void refresh() {
		// Each refresh replaces the helper, so any book and callback set by an earlier
		// startPurchase are dropped.
		paymentHelper = new PaymentHelper(null, this.getActivity());

		this.setEmptyVisible(this.emptyVisible);
		this.setLoadingVisible(this.loadingVisible);

		// The empty layout is shown only when the list is null or empty, the view exists and
		// emptyVisible is true; three books, or setEmptyVisible(false), take the first branch and
		// hide it. This overrides the visibility just applied by setEmptyVisible.
		if (!(this.books == null || this.books.size() == 0)
				|| emptyLayout == null || !this.emptyVisible) {
			if (emptyLayout != null) {
				emptyLayout.setVisibility(View.GONE);
			}
		} else {
			emptyLayout.setVisibility(View.VISIBLE);
			bookstoreButton.setType(ButtonType.GREEN);
			bookstoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							BookstoreActivity.class);
					startActivity(intent);
				}
			});
		}

		// Before onCreateView the grid is null and nothing is built; a null list leaves any
		// earlier adapter in place.
		if (this.gridView != null && this.books != null) {
			adapter = new BookPurchaser(getActivity(), getActivity(),
					this.books);
			adapter.setPurchaseListener(new BookPurchaseListener() {
				@Override
				public void onPurchase(Book book, BookstoreItem bookstoreItem) {
					startPurchase(book, bookstoreItem);
				}
			});

			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// The position indexes the adapter built from the same list, so the tapped
					// cell's book is opened.
					startActivity(IntentFactory.forBook(getActivity(),
							adapter.getBook(pos)));
				}
			});

			gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisable,
						int visibleCount, int totalCount) {
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int state) {
					// Fires on every scroll state change, including the return to idle, not only
					// when scrolling starts.
					adapter.setOptionsVisible(false);
				}
			});
		}
	}

	public void startPurchase(final Book book, final BookstoreItem bookstoreItem) {
		// Nothing here starts a payment; the book and success callback are stored on the current
		// helper for its later report.
		paymentHelper.setBook(book);
		paymentHelper.setCallback(new PaymentCallback() {
			@Override
			public void onPaymentSuccess() {
				// The purchase is completed only while the fragment is attached, since getActivity
				// is null after detaching, and only with both the item and the book present.
				if (bookstoreItem != null && book != null
						&& getActivity() != null) {
					BookPurchaser.completePurchase(getActivity(), getActivity(),
							bookstoreItem, book);
				}
			}

			@Override
			public void onPaymentError() {
			}
		});
	}
}
