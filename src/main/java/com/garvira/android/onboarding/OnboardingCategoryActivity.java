/*
 * Lets a new user pick bookstore categories during onboarding. fetchCategories loads the list
 * through Book.FetchOnboarding and, on the UI thread, stores it and builds the grid adapter, whose
 * selection checker reads selectedCategories. Grid taps toggle a category in that list and refresh
 * the grid and the counter. The skip button works only once categories has loaded; it moves the
 * selected categories to the front and passes the whole list to OnboardingSecondActivity under the
 * "onboarding" extra.
 */
package com.garvira.android.onboarding;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.a.a.x;
import com.garvira.android.R;
import com.garvira.android.models.Book;
import com.garvira.android.models.BookstoreCategory;
import com.garvira.android.ui.ProximaNovaRegularTextView;

import java.util.ArrayList;

public class OnboardingCategoryActivity extends android.support.v7.app.e {

    private ProximaNovaRegularTextView counterView;
    private ProximaNovaRegularTextView skipButton;
    GridView categoryGrid;
    ProgressBar loadingIndicator;
    /**
     * Null until the first successful fetch; the skip button checks it before moving on.
     */
    ArrayList<BookstoreCategory> categories;
    /**
     * Created before fetchCategories runs, so the selection checker and the click handler never
     * see it null.
     */
    ArrayList<BookstoreCategory> selectedCategories;

    /**
     * Set only when categories arrive; the grid has no items before then.
     */
    OnboardingCategoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().c();
        setContentView(R.layout.activity_onboarding_category);

        this.selectedCategories = new ArrayList<>();

        skipButton = (ProximaNovaRegularTextView) findViewById(R.id.skipButton);
        counterView = (ProximaNovaRegularTextView) findViewById(R.id.onbordingCounter);
        categoryGrid = (GridView) findViewById(R.id.onboardingCategoryGridView);
        loadingIndicator = (ProgressBar)findViewById(R.id.onboardingCategoryLoading);
        fetchCategories();
        categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookstoreCategory category =  adapter.getCategory(position);

                // Toggles membership by BookstoreCategory equality, so a second tap on the same
                // category deselects it.
                if(selectedCategories.contains(category)) {
                    selectedCategories.remove(category);
                } else {
                    selectedCategories.add(category);
                }

                // Refreshing the grid makes the adapter ask the selection checker again, so the
                // tapped cell shows its new state.
                adapter.notifyDataSetChanged();
                updateCounter();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the fetch succeeds, a tap here does nothing.
                if(categories != null) {

                    // Selected categories are moved to the front of the list
                    for(BookstoreCategory category: selectedCategories) {
                        // Each selected category is reinserted at index 0 in selection order, so
                        // the last one picked ends up first: with categories [A, B, C, D] and
                        // selections [C, A], moving C gives [C, A, B, D], then moving A gives [A,
                        // C, B, D].
                        int index = categories.indexOf(category);
                        if(index < categories.size() && index != -1) {
                            BookstoreCategory movedCategory = categories.get(index);
                            categories.remove(movedCategory);
                            categories.add(0,movedCategory);
                        }
                    }

                    Intent i = new Intent(OnboardingCategoryActivity.this, OnboardingSecondActivity.class);
                    Bundle b = new Bundle();
                    // OnboardingSecondActivity reads the list back with getSerializableExtra under
                    // the same key.
                    b.putSerializable("onboarding",categories);
                    i.putExtras(b);

                    startActivity(i);
                }
            }
        });
    }

    /**
     * Shows the spinner and starts the onboarding request; the anonymous subclass supplies the
     * success and error callbacks.
     */
    final void fetchCategories() {
        loadingIndicator.setVisibility(View.VISIBLE);
        new Book.FetchOnboarding() {
            @Override
            public void onSuccess(Object result, boolean clean) {
                // The result is cast unchecked to a category list; clean is passed on as cached
                // but not used further.
                onCategoriesLoaded((ArrayList<BookstoreCategory>) result, clean);
            }

            public void onCategoriesLoaded(final ArrayList<BookstoreCategory> categories, final boolean cached) {
                // Views may only be touched on the UI thread, so the list, adapter and spinner are
                // updated inside runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingIndicator.setVisibility(View.INVISIBLE);
                        // Replaces any earlier list, so a later successful fetch installs a fresh
                        // adapter.
                        OnboardingCategoryActivity.this.categories = categories;
                        adapter = new OnboardingCategoryAdapter(OnboardingCategoryActivity.this,categories);
                        categoryGrid.setAdapter(adapter);
                        // The checker reads the live selectedCategories list, so later toggles
                        // need only notifyDataSetChanged to show.
                        adapter.setSelectionChecker(new CategorySelectionChecker() {
                            @Override
                            public boolean isSelected(BookstoreCategory category) {
                                return selectedCategories.contains(category);
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(final x error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingIndicator.setVisibility(View.INVISIBLE);
                        // No dialog is built once the activity is finishing.
                        if (!isFinishing()) {
                            new AlertDialog.Builder(OnboardingCategoryActivity.this)
                                .setTitle("Error")
                                .setMessage(getResources().getString(R.string.error_no_internet))
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry runs the whole fetch again, showing the spinner;
                                        // it is skipped if the activity closed while the dialog
                                        // was up.
                                        if (!isFinishing()) fetchCategories();
                                    }
                                })
                                .show();
                        }
                    }
                });
            }
        };
    }

    final void updateCounter() {
        int count = Integer.parseInt(this.counterView.getText().toString());
        // The shown number always comes from the selection size.
        count = this.selectedCategories.size();

        this.counterView.setText("" + count);

        // Any selection turns the counter and the skip label red; with none they go back to grey.
        if (count > 0) {
            this.counterView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rounded_background_red));
            this.counterView.setTextColor(this.getResources().getColor(R.color.redButton));
            this.skipButton.setTextColor(this.getResources().getColor(R.color.redButton));


        } else {
            this.counterView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rounded_background));
            this.counterView.setTextColor(this.getResources().getColor(R.color.lightGrayOnBlur));
            this.skipButton.setTextColor(this.getResources().getColor(R.color.lightGrayOnBlur));
        }
    }
}
