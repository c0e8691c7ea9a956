/*
 * Shows the bookstore screen: it inflates the layout and keeps the fragment declared in it, looked
 * up by its id through the support fragment manager.
 */
package com.garvira.android.bookstore;

import android.os.Bundle;

import com.garvira.android.R;
import com.garvira.android.shared.BaseActivity;

public class BookstoreActivity extends BaseActivity {

    private BookstoreFragment bookstoreFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookstore);

        bookstoreFragment = (BookstoreFragment) getSupportFragmentManager().a(R.id.fragment_bookstore);
    }
}
