/*
 * Shows the friends fragment from the layout, selects the tab given by the "tab" extra (tab 0 when
 * it is absent), and when a "user" extra is present gives that user's friends and followers to the
 * fragment to list in place of the current user's.
 */
package com.garvira.android.friends;

import android.os.Bundle;

import com.garvira.android.R;
import com.garvira.android.models.User;
import com.garvira.android.shared.BaseActivity;

public class FriendsActivity extends BaseActivity {

    private FriendsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        fragment = (FriendsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_friends);
        int tab = getIntent().getIntExtra("tab", 0);
        fragment.getFilterTabs().selectTab(tab);

        User filteredUser = (User) getIntent().getSerializableExtra("user");
        if (filteredUser != null) {
            fragment.setFilteredFriends(filteredUser.friends);
            fragment.setFilteredFollowers(filteredUser.followers);
        }
    }
}
