/*
 * Lists bookstore categories so the user can pick one, then hands that choice back to the screen
 * that started it. The categories arrive through a fetch callback, which builds the adapter and
 * sets up click handling. A tap packs the category's slug and title into the result and closes the
 * activity.
 */
package com.garvira.android.bookstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garvira.android.R;
import com.garvira.android.models.Bookstore;
import com.garvira.android.models.BookstoreCategory;

import java.util.ArrayList;

public class BookstoreCategoriesListActivity extends Activity{

	ListView listView;
	BookstoreCategoriesAdapter adapter;	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bookstore_categories);

        listView = (ListView)findViewById(R.id.bookstoreCategoriesListView);

        new Bookstore.FetchCategories () {
            @Override
            public void onSuccess(Object object, boolean empty) {
            	// The result arrives as a plain object and is cast to the category list; the empty
            	// flag is passed on but never read.
            	showCategories((ArrayList<BookstoreCategory>) object, empty);
            }

            public void showCategories(ArrayList<BookstoreCategory> categories, boolean empty) {
            	adapter =  new BookstoreCategoriesAdapter(BookstoreCategoriesListActivity.this, categories);
        		listView.setAdapter(adapter);
        		
        		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        			@Override
        			public void onItemClick(AdapterView<?> parent, View view,
        					int position, long id) {

        				Bundle bundle = new Bundle();
        				bundle.putString("slug", adapter.getCategory(position).slug);
        				bundle.putString("title", adapter.getCategory(position).title);

        				Intent result = new Intent();
        				result.putExtras(bundle);
        				// Result code 205 carries the pick; it is the same number
        				// BookstoreFragment uses as its request code for this picker.
        				setResult(205, result);
        				finish();
        			}
        		});
            }
        };
    }

}
