/*
 * Entry screen that records where the launch came from and then routes the user. An epub file
 * intent stores its data URI in uri, a link stores its text without the scheme prefix in url, and
 * otherwise a url extra is used; LaunchUserFetchCallback later forwards these to the main screen.
 * If the intent carries an uncaughtException extra, a dialog is shown first, and its button
 * resumes routing through RelaunchClickListener.
 */
package com.garvira.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garvira.android.onboarding.OnboardingFirstActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends Activity
{

    /**
     * Set by LaunchUserFetchCallback so the main screen is started only once.
     */
    boolean launched = false;
    String url = null;

    Uri uri = null;

    final static private String EPUB_MIME_TYPE="application/epub+zip";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        // Get received Uri
        Uri data = getIntent().getData();

        // A non-null type that is not the epub type leaves both uri and url null.
        if(getIntent().getType()!=null){
        	if(getIntent().getType().equals(EPUB_MIME_TYPE)) {
        		uri = getIntent().getData();
        	}
        }
        // Strip the scheme from a garvira:// link
        else if (data != null)
        {
            // Every occurrence of the prefix is removed; for example, the prefix followed by
            // book/12 leaves book/12.
            url = getIntent().getData().toString().replace("garvira://", "");
        }
        else
        {
            url = getIntent().getStringExtra("url");
        }

        String uncaughtExceptions = getIntent().getStringExtra("uncaughtException");
        if (uncaughtExceptions != null)
        {
            Log.d("Garvira crash", uncaughtExceptions);

            new AlertDialog.Builder(this)
                    .setTitle("Oops Garvira crashed")
                    .setMessage("Garvira will now be relaunched, we're sorry for the inconvenience")
                    .setPositiveButton("Ok", new RelaunchClickListener(this))
                    .show();
        }
        else
        {
            startMainOrOnboarding();
        }


    }

    /**
     * Package-private so that RelaunchClickListener can call it after the crash dialog. Both
     * branches report a Launch app event first. With a saved access token the user is fetched and
     * LaunchUserFetchCallback picks the next screen; without one, onboarding starts.
     */
    final void startMainOrOnboarding()
    {
        if (Application.getAccessToken() != null)
        {
            JSONObject objectLaunchtState = new JSONObject();
            try {
                objectLaunchtState.put("user state", "logged in");
                Application.mixpanel.a("Launch app", objectLaunchtState);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new LaunchUserFetchCallback(this);
        }
        else
        {
            JSONObject objectLaunchtState = new JSONObject();
            try {
                objectLaunchtState.put("user state", "logout");
                Application.mixpanel.a("Launch app", objectLaunchtState);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startActivity(new Intent(this, OnboardingFirstActivity.class));
        }
    }
}
