/*
 * Completes the launch for a logged-in user. Each result updates currentUser, but only the first
 * one registers for push, identifies the user and replaces the task with the main screen, carrying
 * the url extra and the epub uri. Every error is logged, and one whose a.a is 401 also logs the
 * user out.
 */
package com.garvira.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.a.a.x;
import com.garvira.android.main.MainPagerActivity;
import com.garvira.android.models.User;

class LaunchUserFetchCallback extends User.Fetch
{

    final LaunchActivity activity;

    LaunchUserFetchCallback(LaunchActivity activity)
    {
        super();

        this.activity = activity;
    }

    @Override
    public void onSuccess(Object object, boolean fromCache)
    {
        onUserFetched((User) object, fromCache);
    }

    public void onUserFetched(User user, boolean fromCache)
    {
        Application.currentUser = user;

        if (!activity.launched)
        {
            activity.launched = true;

            Application.instance.registerForPush();
            Application.identifyUser(user);

            Intent intent = new Intent(activity, MainPagerActivity.class);
            // CLEAR_TASK removes the launch screen from history; NO_ANIMATION and
            // overridePendingTransition(0, 0) make the switch immediate.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

            if (activity.url != null)
            {
                Bundle mBundle = new Bundle();
                mBundle.putString("url", activity.url);
                intent.putExtras(mBundle);
            }

            if(activity.uri != null) {
            	intent.setData(activity.uri);
            }

            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
            activity.finish();
        }
    }

    @Override
    public void onError(x error)
    {
        if (error.a != null && error.a.a == 401)
        {
            Application.logout();
        }

        Log.e("login error", error.toString());
    }
}
