/*
 * Builds the top section of a book detail screen: the cover, a blurred backdrop, title, author,
 * rating, counts and a row of reader avatars. onCreateView inflates and caches the views, blanks
 * the text and shows a loader with the main and more-actions buttons hidden. bindBook later fills
 * everything from a Book and swaps the loader for those buttons. Host code reaches the buttons,
 * stats, loader and reader row through getters. setListener must be called before bindBook,
 * because the cover-load callback reports to the listener without a null check.
 */
package com.garvira.android.bookDetail;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvira.android.Application;
import com.garvira.android.R;
import com.garvira.android.models.Book;
import com.garvira.android.models.User;
import com.garvira.android.shared.stat.StatsView;
import com.garvira.android.ui.BorderedButtonLight;
import com.garvira.android.ui.ButtonType;
import com.garvira.android.ui.CustomTypefaceSpan;
import com.garvira.android.utils.DeviceUtils;
import com.garvira.android.utils.DisplayUtils;
import com.garvira.android.utils.FontProvider;
import com.garvira.android.utils.ImageLoader;
import com.garvira.android.utils.ImageUtils;
import com.garvira.android.utils.IntentFactory;
import com.makeramen.RoundedImageView;
import com.squareup.a.f;

public class BookDetailHeaderFragment extends Fragment {

	private ImageView coverView, blurredCoverView;
	private RelativeLayout mainLayout, detailLayout, blackMaskLayout;
	private TextView titleView, authorView, ratingCountView;
	private RatingBar ratingBar;
	private StatsView annotationStat, likeStat, readerStat;
	private BorderedButtonLight mainButton, moreActionsButton, sampleButton;
	private ProgressBar loader;
	private LinearLayout readersHolder;

	/**
	 * These getters return cached views with no null check, so they are null until onCreateView
	 * has run.
	 */
	public BorderedButtonLight getMainButton() {
		return mainButton;
	}

	public BorderedButtonLight getSampleButton() {
		return sampleButton;
	}

	public BorderedButtonLight getMoreActionsButton() {
		return moreActionsButton;
	}

	public StatsView getReaderStat() { return readerStat; }

	public StatsView getAnnotationStat() { return annotationStat; }

	public ProgressBar getLoader() { return loader; }

	public LinearLayout getReadersHolder() { return readersHolder; }

    /**
     * Holds the tapped cover, used as the shared element of the tablet transition.
     */
    View transitionView;

    /**
     * Null until setListener; bindBook's image callbacks call it unconditionally.
     */
    BookDetailListener listener;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No parent is passed, so the inflated root is not attached here; the returned view is
		// attached by the fragment machinery.
		View v = inflater.inflate(R.layout.fragment_book_detail, null);
		mainLayout = (RelativeLayout) v.findViewById(R.id.bookDetailMainLayout);

		getChildFragmentManager();
		detailLayout = (RelativeLayout) mainLayout.findViewById(R.id.bookDetailRelativeLayout);
		coverView = (ImageView) mainLayout.findViewById(R.id.bookCoverView);
		blurredCoverView = (ImageView) mainLayout.findViewById(R.id.bookDetailCoverBlurred);
		blackMaskLayout = (RelativeLayout) mainLayout.findViewById(R.id.bookDetailCoverBlackMask);
		titleView = (TextView) mainLayout.findViewById(R.id.bookDetailTitle);
		authorView = (TextView) mainLayout.findViewById(R.id.bookDetailAuthor);
		annotationStat = (StatsView) mainLayout.findViewById(R.id.bookDetailAnnotationStat);
		likeStat = (StatsView) mainLayout.findViewById(R.id.bookDetailLikeStat);
		readerStat = (StatsView) mainLayout.findViewById(R.id.bookDetailReaderStat);
		ratingBar = (RatingBar) mainLayout.findViewById(R.id.bookDetailRating);
		mainButton = (BorderedButtonLight) mainLayout.findViewById(R.id.bookDetailButton);
		sampleButton = (BorderedButtonLight) mainLayout.findViewById(R.id.bookDetailSampleButton);
		moreActionsButton = (BorderedButtonLight) mainLayout.findViewById(R.id.bookDetailMoreActions);
		loader = (ProgressBar) mainLayout.findViewById(R.id.bookDetailLoader);
		readersHolder = (LinearLayout) mainLayout.findViewById(R.id.bookDetailReadersHolder);
		ratingCountView = (TextView) mainLayout.findViewById(R.id.bookDetailRatingCount);

		// Text stays blank and the loader stays visible until bindBook supplies data.
		titleView.setText("");
		authorView.setText("");
		loader.setVisibility(View.VISIBLE);
		mainButton.setVisibility(View.INVISIBLE);
		moreActionsButton.setVisibility(View.INVISIBLE);
		return v;
	}

	public void setListener(BookDetailListener l) {
		listener = l;
	}

    public RelativeLayout getMainLayout() { return mainLayout; }

    public ImageView getBlurredCoverView() { return blurredCoverView; }

    public RelativeLayout getBlackMaskLayout() { return blackMaskLayout; }

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void bindBook(final Book book) {

		// Both callback methods call onCoverLoaded, so the listener is told whichever of the two
		// the loader invokes.
		ImageLoader.with(getActivity()).a(book.largeImage).a(coverView, new f() {
			@Override
			public void a() {
				listener.onCoverLoaded();
			}

			@Override
			public void b() {
				listener.onCoverLoaded();
			}
		});

		// The blurred backdrop is loaded only when there is a large image. The sharp cover load
		// above is started either way.
		if(book.largeImage != null)
			ImageUtils.loadBlurredImage(getActivity(), blurredCoverView, book.largeImage);

		loader.setVisibility(View.GONE);
		mainButton.setVisibility(View.VISIBLE);
		moreActionsButton.setVisibility(View.VISIBLE);


		coverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
                // On tablets this opens a book detail screen for the same book, with a scene
                // transition that shares the tapped cover under the name "bookCoverView".
                // makeSceneTransitionAnimation needs API 21, hence the TargetApi annotation. Other
                // devices start the screen plainly.
                if(DeviceUtils.isTablet()) {
                    transitionView = view;
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(BookDetailHeaderFragment.this.getActivity(), transitionView, "bookCoverView");
                    BookDetailHeaderFragment.this.getActivity().startActivity(IntentFactory.createBookDetailIntent(BookDetailHeaderFragment.this.getActivity(), book), options.toBundle());
                } else {
                    startActivity(IntentFactory.createBookDetailIntent(BookDetailHeaderFragment.this.getActivity(), book));
                }
			}
		});

		// The reader row is rebuilt from scratch on each bind, and only when there is a reader
		// list and an attached activity.
		if(book.readers != null && getActivity() != null) {
			readersHolder.removeAllViewsInLayout();
			// Shows at most six avatars: 4 readers give 4 avatars, and 10 readers give the first
			// 6.
			for (int i = 0; i < 6; i++) {
				if (book.readers.size() > i) {
					User user = book.readers.get(i);
					RoundedImageView imageView=new RoundedImageView(getActivity());
					// The corner radius and the pixel size come from dimension resources. A 5dp
					// right margin spaces the avatars apart.
					imageView.setCornerRadius(Application.instance.getApplicationContext().getResources().getDimension(R.dimen.book_detail_readers_images_radius));
					int size=Application.instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.book_detail_readers_images);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
					params.setMargins(0,0, DisplayUtils.dpToPx(5, getActivity()),0);

					imageView.setLayoutParams(params);
					ImageLoader.with(getActivity()).a(user.avatar).a(imageView);
					imageView.setClickable(false);
					readersHolder.addView(imageView);
				}
			}
		}

		titleView.setText(book.getShortTitleOrLong());
		if(book.firstAuthor() != null) {
			// The text is the prefix string followed by the first author's name. The spans use
			// fixed offsets: bold over indices 0 to 1, and regular from index 2 to the name length
			// plus 3. setSpan needs each end within the text, so the prefix must be at least three
			// characters. For example, a three-character prefix and the name "Ann" give a
			// 6-character text, bold over 0–1 and regular over 2–5.
			String text = Application.instance.getApplicationContext().getString(R.string.by_with_trailing_space) + book.firstAuthor().name;
			Spannable spannable = new SpannableString(text);
			spannable.setSpan(new CustomTypefaceSpan("", FontProvider.getBoldTypeface(getActivity())), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new CustomTypefaceSpan("", FontProvider.getRegularTypeface(getActivity())), 2, book.firstAuthor().name.length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The true flag makes 13 a size in dip, applied over the whole text.
			spannable.setSpan(new AbsoluteSizeSpan(13, true), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			authorView.setText(spannable);
		}
		moreActionsButton.setType(ButtonType.WHITE);
		moreActionsButton.setTextSize(16f);
		ratingBar.setMax(5);
		// The average rating is rounded to the nearest int, so 3.6 shows as 4 and 3.4 as 3.
		ratingBar.setProgress(Math.round(book.rating));
		// The count shows only for two or more votes; 0 or 1 vote hides it. For example, 12 gives
		// "(12 votes)".
		if (book.ratingsCount>1) {
			ratingCountView.setVisibility(View.VISIBLE);
			ratingCountView.setText("(" + book.ratingsCount + " votes)");
		} else
			ratingCountView.setVisibility(View.GONE);
		// The stat labels are read from resources through the activity, so they are set only while
		// the fragment is attached. The counts become strings by concatenation.
		if(getActivity() != null) {
			annotationStat.setStats(getActivity().getString(R.string.annotations), book.annotationsCount + "");
			likeStat.setStats(getActivity().getString(R.string.likes), book.likesCount + "");
			readerStat.setStats(getActivity().getString(R.string.readers), book.readersCount + "");
		}
	}
}
