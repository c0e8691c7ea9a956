/*
 * Shows the books of one bookstore category in a grid. The category comes from the object that
 * IntentFactory holds for sharing; if there is none, or it has no slug, only the bare layout
 * appears. Otherwise the stored title is shown at once and the grid shows its spinner. The books
 * are then fetched by slug, and the grid gets either the books or its empty view.
 */
package com.garvira.android.bookstore;

import android.os.Bundle;

import com.garvira.android.R;
import com.garvira.android.models.Bookstore;
import com.garvira.android.models.BookstoreCategory;
import com.garvira.android.shared.BaseActivity;
import com.garvira.android.shared.bookGrid.BookGridFragment;
import com.garvira.android.utils.IntentFactory;

public class BookstoreCategoryActivity extends BaseActivity{

	BookstoreCategory category;
	BookGridFragment gridFragment;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_grid_book);
        
        if (IntentFactory.getInstance().getSharedObject() != null ) {
        	// The shared object must be a BookstoreCategory, or this cast throws.
        	category = (BookstoreCategory) IntentFactory.getInstance().getSharedObject();
        	if (category.slug != null) {
        		if(category.title != null) {
        			setTitle(category.getTitle());
        		}
        		
                gridFragment = (BookGridFragment) getSupportFragmentManager().a(R.id.fragment_book_grid);
                // The spinner stays until a result arrives; an empty result shows the empty view.
                gridFragment.setEmptyVisible(false);
                gridFragment.setLoadingVisible(true);
                
        		new Bookstore.FetchBookForCategory(category.slug)
        		{
        			@Override
        		    public void onSuccess(Object object, boolean empty) {
        		    	showCategory((BookstoreCategory)object, empty);
        			}

        			// The parameter hides the field, so the title and books here come from the
        			// fetched category, not the one passed in.
        			public void showCategory(BookstoreCategory category, boolean empty) {
        				if (!empty){
        					if (category.title != null) {
        						setTitle(category.getTitle());
        					}
        					gridFragment.setLoadingVisible(false);
        					gridFragment.setBooks(category.books);
        				} else {
        					gridFragment.setLoadingVisible(false);
        					gridFragment.setEmptyVisible(true);
        				}
        			}
        		};
        	}
        }
    }
}
