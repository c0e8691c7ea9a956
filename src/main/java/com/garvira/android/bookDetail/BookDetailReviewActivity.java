/*
 * Lets the user write a review and rate a book, shown over its blurred cover. The book comes from
 * the "book" intent extra. If the book is marked as already reviewed, the user's review is fetched
 * and put into the editor on the UI thread; the rating bar starts at the user's stored rating.
 * Tapping done starts two independent requests: the review is posted when the text is not empty,
 * and the rating when it is not zero. The screen closes only after the rating post succeeds.
 */
package com.garvira.android.bookDetail;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garvira.android.R;
import com.garvira.android.models.Book;
import com.garvira.android.models.ReviewRating;
import com.garvira.android.ui.BorderedButton;
import com.garvira.android.ui.ButtonType;
import com.garvira.android.ui.ProximaRegularEditText;
import com.garvira.android.utils.ImageUtils;

import org.json.JSONObject;

public class BookDetailReviewActivity extends Activity {

	private BorderedButton doneButton;
	Book book;
	private ImageView backgroundView;
	RatingBar ratingBar;
	ProximaRegularEditText contentEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);

		book = (Book) getIntent().getSerializableExtra("book");

		backgroundView = (ImageView) findViewById(R.id.reviewBackgroundView);
		doneButton = (BorderedButton) findViewById(R.id.reviewDoneButton);
		contentEdit = (ProximaRegularEditText) findViewById(R.id.reviewContent);
		ratingBar = (RatingBar) findViewById(R.id.reviewRatingBar);


		ImageUtils.loadBlurredImage(this, backgroundView, book.largeImage);

		// When hasReviewed is false the editor starts empty and no fetch is made.
		if (book.hasReviewed) {
			new Book.FetchMyReview(book) {
				@Override
				public void onSuccess(Object result, boolean fromCache) {
					onReviewFetched((ReviewRating) result, fromCache);
				}

				public void onReviewFetched(final ReviewRating review, boolean fromCache) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Keeps the Book object's reviewMine in step with the fetched text,
							// then fills the editor as editable text.
							book.reviewMine = review.content;
							contentEdit.setText(review.content, TextView.BufferType.EDITABLE);
						}
					});
				}
			};
		}
		ratingBar.setRating(book.ratingMine);

		doneButton.setType(ButtonType.WHITE);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Empty text skips the review post, and its response is ignored when it is sent.
				if(contentEdit.getText().length() > 0)
					new Book.PostReview(book, contentEdit.getText().toString()){
						@Override
						public void onSuccess(Object result, boolean fromCache) { onReviewPosted((JSONObject) result,fromCache);}

						public void onReviewPosted(JSONObject json, boolean fromCache) {}

					};
				// The rating is truncated to an int, so any rating under 1 posts nothing. With
				// nothing posted, the success callback never runs and the screen stays open after
				// tapping done.
				if((int)ratingBar.getRating()!=0)
					new Book.PostRating(book, (int) ratingBar.getRating()) {
						@Override
						public void onSuccess(Object result, boolean fromCache) {
							onRatingPosted((JSONObject) result, fromCache);
						}

						public void onRatingPosted(JSONObject json, boolean fromCache) {
							// Closing happens only in the rating request's success callback; a
							// failed request leaves the screen open.
							finishActivity(200);
							finish();
						}
					};
			}
		});
	}
}
