/*
 * Runs the profile screen. It shows the serialized User passed in the launching intent's "user"
 * extra right away, then fetches a fresh copy of that user by id and shows that instead. When the
 * fetched user has the same id as Application.currentUser, the global current user is replaced
 * with the fresher copy.
 */
package com.garvira.android.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.garvira.android.Application;
import com.garvira.android.R;
import com.garvira.android.models.User;
import com.garvira.android.shared.BaseActivity;

public class ProfileActivity extends BaseActivity {
    ProfileFragment profileFragment;
    ProgressBar progressIndicator;

    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Launches must supply this extra, because user.id is read without a null check a few
        // lines below.
        user = (User) getIntent().getSerializableExtra("user");

        profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_profile);
        progressIndicator = (ProgressBar) findViewById(R.id.profileProgressIndicator);

        // The context is set before setUser because bindUser returns early while the fragment's
        // context is null.
        profileFragment.context = this;
        profileFragment.setUser(user);

        new User.Fetch(user.id) {
            @Override
            public void onSuccess(Object result, boolean fromCache) {
                // The result is cast to User, so the fetch must deliver a User instance.
                User fetchedUser = (User) result;
                onUserLoaded(fetchedUser, fromCache);
            }

            public void onUserLoaded(final User fetchedUser, boolean fromCache) {
                // The view changes are posted to the UI thread because this callback makes no
                // promise about which thread it runs on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        profileFragment.setUser(fetchedUser);
                        progressIndicator.setVisibility(View.GONE);

                        if (fetchedUser.id.equals(Application.currentUser.id)) {
                            Application.currentUser = fetchedUser;
                        }
                    }
                });
            }
        };
    }
}
