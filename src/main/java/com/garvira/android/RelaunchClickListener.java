/*
 * Button handler for the crash notice in LaunchActivity; pressing it resumes normal routing
 * through startMainOrOnboarding.
 */
package com.garvira.android;

import android.content.DialogInterface;

class RelaunchClickListener implements DialogInterface.OnClickListener
{

    final LaunchActivity activity;

    RelaunchClickListener(LaunchActivity activity)
    {
        super();

        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        activity.startMainOrOnboarding();
    }
}
