/*
 * Shows one horizontal row of books for each category received under the "onboarding" extra and
 * lets the user pick books. Toggling a book adds or removes its id in selectedBookIds, flips the
 * book's onBoardingselected flag and calls updateCounter, which shows the count and switches the
 * skip button between its skip and next labels. The skip button sends a "Done onboarding" event
 * with the number of picked books, then opens LoginActivity, passing the id list under "books"
 * only when it is non-empty.
 */
package com.garvira.android.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvira.android.Application;
import com.garvira.android.R;
import com.garvira.android.login.LoginActivity;
import com.garvira.android.models.Book;
import com.garvira.android.models.BookstoreCategory;
import com.garvira.android.ui.ProximaNovaBoldTextView;
import com.garvira.android.ui.ProximaNovaRegularTextView;
import com.garvira.android.utils.DisplayUtils;

import it.sephiroth.android.library.widget.HListView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class OnboardingSecondActivity extends android.support.v7.app.e {

    private LinearLayout bookStoreLayout;
    private ProximaNovaRegularTextView skipButton;
    private ProximaNovaRegularTextView counterView;
    private ArrayList<BookstoreCategory> categories;
    /**
     * Ids of the books picked so far, in the order picked; an id appears at most once because the
     * toggle adds it only when absent.
     */
    ArrayList<String> selectedBookIds = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().c();
        setContentView(R.layout.activity_onboarding_second);

        bookStoreLayout = (LinearLayout)findViewById(R.id.bookStoreLinearLayout);
        skipButton = (ProximaNovaRegularTextView) findViewById(R.id.skipButton);
        counterView = (ProximaNovaRegularTextView) findViewById(R.id.onbordingCounter);

        this.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject properties = new JSONObject();

                try {
                    // Only the count goes into the event; if building the JSON fails the trace is
                    // printed and the event is not sent, but navigation still happens.
                    properties.put("books", selectedBookIds.size());
                    Application.mixpanel.track("Done onboarding", properties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // LoginActivity gets the "books" extra only when at least one book is picked;
                // otherwise it starts with no extras.
                if(selectedBookIds.size()> 0) {
                    Intent i = new Intent(OnboardingSecondActivity.this, LoginActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("books",selectedBookIds);
                    i.putExtras(b);
                    startActivity(i);
                } else {
                    Intent i = new Intent(OnboardingSecondActivity.this, LoginActivity.class);
                    startActivity(i);
                }

            }
        });

        // The unchecked cast expects the ArrayList put by OnboardingCategoryActivity; if the extra
        // is missing, categories stays null and no rows are built.
        this.categories = (ArrayList<BookstoreCategory>)this.getIntent().getSerializableExtra("onboarding");
        buildBookRows();
    }

    /**
     * Rebuilds bookStoreLayout from categories, adding for each category a centred upper-case
     * title, a row holding a horizontal book list, and a 1dp separator.
     */
    private void buildBookRows() {
        if(categories != null && bookStoreLayout != null) {
            this.bookStoreLayout.removeAllViewsInLayout();
            // The template item layout is inflated only to read the height of
            // bookstoreTemplateView, which becomes each row's height; the inflated view is never
            // added to the screen.
            View view = View.inflate(this, R.layout.activity_onboarding_second_item, null);
            View v = view.findViewById(R.id.bookstoreTemplateView);

            for(BookstoreCategory category: categories) {
                RelativeLayout categoryLayout = new RelativeLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,v.getLayoutParams().height);
                // Each row sits 25dp below its title.
                params.setMargins(0,DisplayUtils.dpToPx(25,this),0,0);
                categoryLayout.setLayoutParams(params);

                HListView hListView = new HListView(this);
                hListView.setDividerWidth(DisplayUtils.dpToPx(30,this));
                // -1 is MATCH_PARENT, so the list fills its row in both directions.
                hListView.setLayoutParams(new AbsListView.LayoutParams(-1, -1));
                // The side padding of 50 is in pixels, not converted from dp; with clipToPadding
                // off, books scroll into the padding instead of being cut at its edge.
                hListView.setPadding(50,0,50,0);
                hListView.setClipToPadding(false);
                OnboardingBookAdapter adapter = new OnboardingBookAdapter(this,this,
                        category.books, new BookToggleListener() {
                    @Override
                    public void onBookToggled(Book book) {
                        // Ids are compared as strings; a second tap on a picked book removes its
                        // id and clears the flag on the Book.
                        if(selectedBookIds.contains(book.id)) {
                            selectedBookIds.remove(book.id);
                            book.onBoardingselected = false;
                        } else {
                            selectedBookIds.add(book.id);
                            book.onBoardingselected = true;
                        }
                        updateCounter();
                    }
                });

                hListView.setAdapter(adapter);

                View separator = new View(this);
                LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,DisplayUtils.dpToPx(1,this));
                separator.setLayoutParams(separatorParams);
                // The margins are set on the params object after it is assigned; the separator
                // holds that same object, so the 20dp top margin still applies at layout.
                separatorParams.setMargins(0,DisplayUtils.dpToPx(20,this),0,0);
                separator.setBackgroundColor(this.getResources().getColor(R.color.bookStoreSeparatorColor));

                ProximaNovaBoldTextView title = new ProximaNovaBoldTextView(this);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,DisplayUtils.dpToPx(30,this));
                titleParams.setMargins(0,DisplayUtils.dpToPx(20,this),0,0);
                title.setLayoutParams(titleParams);
                title.setTextColor(this.getResources().getColor(R.color.black));
                // toUpperCase without a locale argument uses the device's default locale.
                title.setText(category.title.toUpperCase());
                title.setGravity(Gravity.CENTER);

                // Title, row and separator are added in this order for every category.
                categoryLayout.addView(hListView);
                this.bookStoreLayout.addView(title);
                this.bookStoreLayout.addView(categoryLayout);
                this.bookStoreLayout.addView(separator);
            }
        }
    }

    public void updateCounter() {
        int count = Integer.parseInt(this.counterView.getText().toString());
        // The shown number is always the size of selectedBookIds.
        count = this.selectedBookIds.size();

        this.counterView.setText(""+count);

        // With any pick the counter turns red and the skip button reads next; with none it goes
        // grey and reads skip again.
        if(count > 0) {
            this.counterView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rounded_background_red));
            this.counterView.setTextColor(this.getResources().getColor(R.color.redButton));
            this.skipButton.setText(this.getString(R.string.next));
            this.skipButton.setTextColor(this.getResources().getColor(R.color.redButton));
        } else {
            this.counterView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rounded_background));
            this.counterView.setTextColor(this.getResources().getColor(R.color.lightGrayOnBlur));
            this.skipButton.setText(this.getString(R.string.skip));
            this.skipButton.setTextColor(this.getResources().getColor(R.color.lightGrayOnBlur));
        }
    }
}
