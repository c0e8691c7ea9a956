package com.garvira.android.features.onboarding

import android.os.Bundle
import android.widget.Button
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.ui.base.BaseActivity

/**
 * Welcomes a user who has just joined through an invite (AuthMiddleware opens it after the invite
 * is redeemed, once the user's schools and courses are being fetched). Continuing closes it.
 */
class OnboardingActivity : BaseActivity(ResourceIds.activityOnboarding) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<Button>(ViewIds.onboardingContinueButton).setOnClickListener { finish() }
    }
}
