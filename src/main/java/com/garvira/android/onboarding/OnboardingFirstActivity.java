/*
 * Opens onboarding with two choices. The skip button records a "Skipped onboarding" event through
 * Application.mixpanel and opens LoginActivity; the create-book-list button records "Started
 * onboarding" and opens OnboardingCategoryActivity. Neither handler finishes this activity, so
 * Back returns here.
 */
package com.garvira.android.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvira.android.Application;
import com.garvira.android.R;
import com.garvira.android.login.LoginActivity;
import com.garvira.android.ui.PlainButtonType;
import com.garvira.android.ui.PlainButton;
import com.garvira.android.ui.ProximaNovaRegularTextView;
import com.garvira.android.utils.DeviceUtils;

public class OnboardingFirstActivity extends android.support.v7.app.e {

    private ProximaNovaRegularTextView skipButton;
    private PlainButton createBookListButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_first);
        this.getSupportActionBar().c();

        this.skipButton = (ProximaNovaRegularTextView) findViewById(R.id.skipButton);
        this.createBookListButton = (PlainButton)findViewById(R.id.createBookListButton);

        this.createBookListButton.setType(PlainButtonType.LOGIN);
        this.createBookListButton.setText(getString(R.string.onboarding_create_booklist));

        // The red ripple background is applied only when DeviceUtils.supportsRipple returns true;
        // otherwise the button keeps the background it already has.
        if(DeviceUtils.supportsRipple()) {
            this.createBookListButton.setBackground(getResources().getDrawable(R.drawable.plain_button_red_ripple));
        }

        this.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event carries no properties and is sent before the login screen starts.
                Application.mixpanel.track("Skipped onboarding", null);
                Intent i = new Intent(OnboardingFirstActivity.this, LoginActivity.class);
                startActivity(i);
            }
        });

        this.createBookListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.mixpanel.track("Started onboarding", null);
                Intent intent = new Intent(OnboardingFirstActivity.this, OnboardingCategoryActivity.class);
                startActivity(intent);
            }
        });
    }
}
