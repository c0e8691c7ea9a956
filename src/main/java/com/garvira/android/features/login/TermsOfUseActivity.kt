package com.garvira.android.features.login

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import app.auth.RichTextSpanProvider
import app.formatting.getRichText
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.requests.dispatchAndAwait
import com.garvira.android.ui.base.BaseActivity
import kotlinx.coroutines.launch

/**
 * Asks the signed-in user to accept the current terms of use; TermsOfUseController opens it while
 * the user's accepted versions lack the current one. Accepting records the version and closes.
 */
class TermsOfUseActivity : BaseActivity(ResourceIds.activityTermsOfUse) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(ViewIds.termsOfUseText).apply {
            // The text links to the terms and the privacy policy ("tc" and "pp").
            movementMethod = LinkMovementMethod()
            text = getRichText(StringIds.termsOfUseUpdated, RichTextSpanProvider(this@TermsOfUseActivity))
        }

        findViewById<Button>(ViewIds.acceptTermsOfUseButton).setOnClickListener { button ->
            val version = store.state.auth.termsOfUseVersion
            val userId = store.state.auth.id
            if (version == null || userId == null) {
                finish()
                return@setOnClickListener
            }
            button.isEnabled = false
            launch {
                try {
                    store.dispatchAndAwait(AuthRequests.AcceptTermsOfUse(version, userId))
                    finish()
                } catch (e: Exception) {
                    button.isEnabled = true
                    Toast.makeText(this@TermsOfUseActivity, StringIds.error_message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
