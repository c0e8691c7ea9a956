/*
 * Shows a book's description over a blurred copy of its cover and lets the user set their own
 * rating. The book arrives as the "book" intent extra. The rating bar starts at the user's stored
 * rating, and a listener sets ratingChanged on any later change. The rate button only reveals the
 * bar. Leaving the screen, by tapping the cover or pressing back, calls postRatingIfChanged. That
 * method sends the rating only if it changed and is not zero.
 */
package com.garvira.android.bookDetail;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.garvira.android.R;
import com.garvira.android.models.Book;
import com.garvira.android.ui.ProximaNovaRegularTextView;
import com.garvira.android.utils.ImageLoader;
import com.garvira.android.utils.ImageUtils;

import org.json.JSONObject;

public class BookDetailDescriptionActivity extends Activity {

	private Book book;
	RatingBar ratingBar;
	/**
	 * Set only by the rating bar listener and read in postRatingIfChanged.
	 */
	boolean ratingChanged=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_description);

		book = (Book) getIntent().getSerializableExtra("book");

		ImageView backgroundView = (ImageView) findViewById(R.id.descriptionImageView);
		ImageView coverView = (ImageView) findViewById(R.id.bookCoverView);
		ProximaNovaRegularTextView descriptionView = (ProximaNovaRegularTextView) findViewById(R.id.descriptionTextView);
		final ProximaNovaRegularTextView rateButton = (ProximaNovaRegularTextView) findViewById(R.id.descriptionRateButton);
		ratingBar = (RatingBar) findViewById(R.id.descriptionRateBar);

		ImageUtils.loadBlurredImage(this, backgroundView, book.largeImage);
		ImageLoader.with(this).a(book.largeImage).a(coverView);
		// A null description shows a placeholder string instead.
		if (book.description != null)
			descriptionView.setText(book.description);
		else
			descriptionView.setText(getString(R.string.book_no_description_placeholder));

		// The stored rating is applied before the listener is attached, so loading it does not
		// count as a change.
		ratingBar.setRating(book.ratingMine);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
				ratingChanged=true;
			}
		});

		coverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				postRatingIfChanged();
				// The rating request is only started here; the activity finishes without waiting
				// for its response.
				finish();
			}
		});
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Makes the button transparent and unclickable rather than removing it,
						// and makes the rating bar fully opaque.
						rateButton.setClickable(false);
						rateButton.setAlpha(0f);
						ratingBar.setAlpha(1f);
					}
				});
			}
		});

	}

	final void postRatingIfChanged(){
		// The float rating is cast to int, which truncates it: 3.5 posts 3, and 0.5 becomes 0, so
		// nothing is posted. The success callback does nothing with the response.
		if (ratingChanged && (int) ratingBar.getRating() != 0)
			new Book.PostRating(book, (int) ratingBar.getRating()) {
				@Override
				public void onSuccess(Object result, boolean fromCache) {
					onRatingPosted((JSONObject) result, fromCache);
				}

				public void onRatingPosted(JSONObject json, boolean fromCache) {}
			};
	}

	@Override
	public void onBackPressed() {
		// Posts before super.onBackPressed closes the activity, the same order the cover tap uses.
		postRatingIfChanged();
		super.onBackPressed();
	}
}
