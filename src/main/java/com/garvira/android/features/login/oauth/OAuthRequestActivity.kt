/*
 * Runs an OAuth authorization in an in-app WebView and returns the redirect's query parameters to
 * the caller as an activity result. Callers build the launch intent with createIntent, and
 * onCreate reads the request URI, wires the WebView to AuthWebViewClient and ProgressChromeClient,
 * clears cookies off the main thread and only then loads the request. AuthWebViewClient inspects
 * each navigation and hands one matching the redirect URI to deliverResult, which checks the state
 * parameter when one was expected, builds the result intent through AuthResultParser and finishes.
 * Back steps through WebView history first; leaving by back or the toolbar sets RESULT_CANCELED.
 */
package com.garvira.android.features.login.oauth

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.garvira.android.R
import com.garvira.android.extensions.createWebView
import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.network.models.AuthProvider
import com.garvira.android.ui.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.oauth.AuthResultParser

class OAuthRequestActivity : BaseActivity() {
    companion object {
        private const val KEY_REQUEST_URI = "request_uri"
        private const val KEY_REDIRECT_URI = "redirect_uri"
        private const val KEY_EXPECTED_STATE = "expected_state"
        private const val KEY_AUTH_PROVIDER = "auth_provider"

        /**
         * When expectedState is null no extra is stored and deliverResult skips the state check;
         * onCreate reads the provider back with getSerializableExtra.
         */
        fun createIntent(
            context: Context,
            authProvider: AuthProvider,
            requestUri: Uri,
            redirectUri: Uri,
            expectedState: String?
        ): Intent = Intent(context, OAuthRequestActivity::class.java).apply {
            putExtra(KEY_AUTH_PROVIDER, authProvider)
            putExtra(KEY_REQUEST_URI, requestUri)
            putExtra(KEY_REDIRECT_URI, redirectUri)
            if (expectedState != null)
                putExtra(KEY_EXPECTED_STATE, expectedState)
        }
    }

    private inner class AuthWebViewClient : WebViewClient() {
        override fun onPageFinished(webView: WebView?, url: String?) {
            super.onPageFinished(webView, url)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }

        override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(webView, url, favicon)
            findViewById<ProgressBar>(R.id.progressBar).apply {
                // Starting at 10 shows some progress at once; ProgressChromeClient never reports
                // less than that.
                progress = 10
                visibility = View.VISIBLE
            }
        }

        override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
            // checkNotNull throws IllegalStateException if the activity was started without a
            // redirect URI.
            val redirectUri = checkNotNull(
                intent?.getParcelableExtra<Uri>(KEY_REDIRECT_URI)
            )

            // Any URL with the redirect URI's scheme, authority and path is taken as the result
            // and never loaded. Other URLs update the URL bar and load normally.
            val uri = url?.let { Uri.parse(it) }
            if (uri != null && isRedirect(uri, redirectUri)) {
                deliverResult(uri)
                return true
            }

            findViewById<TextView>(R.id.oauth_url_bar).text = url ?: ""
            // Returning the default result lets the WebView load non-redirect URLs itself.
            return super.shouldOverrideUrlLoading(webView, url)
        }
    }

    private inner class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(webView: WebView?, newProgress: Int) {
            super.onProgressChanged(webView, newProgress)

            // Example: newProgress 3 becomes 10, while 60 stays 60, so the bar never drops below
            // its starting value.
            val progress = maxOf(10, newProgress)

            // The animated setProgress overload exists only from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                findViewById<ProgressBar>(R.id.progressBar)?.setProgress(progress, true)
            } else {
                findViewById<ProgressBar>(R.id.progressBar)?.setProgress(progress)
            }
        }
    }

    /**
     * Held so onBackPressed and the deferred load can reach the WebView; null until onCreate sets
     * it.
     */
    private var webView: WebView? = null
    private val webViewClient = AuthWebViewClient()

    private fun isRedirect(uri: Uri, redirectUri: Uri): Boolean =
        uri.scheme.equals(redirectUri.scheme, ignoreCase = true) &&
            uri.authority.equals(redirectUri.authority, ignoreCase = true) &&
            (uri.path ?: "").trimEnd('/') == (redirectUri.path ?: "").trimEnd('/')
    private val chromeClient = ProgressChromeClient()

    private fun deliverResult(uri: Uri) {
        val expectedState = intent?.getStringExtra(KEY_EXPECTED_STATE)
        if (expectedState != null) {
            // A response carrying a state other than the one sent is reported and dropped
            val state = uri.getQueryParameter("state")
            // A missing state parameter yields null, which never equals a non-null expected state,
            // so that response is rejected.
            val isValid = state == expectedState
            if (!isValid) {
                val requestUri = intent?.getParcelableExtra<Uri>(KEY_REQUEST_URI)
                    ?.toString()
                eventReporter.logWarning(
                    "unexpected oauth response state",
                    metadata = mapOf(
                        "request_uri" to requestUri
                    )
                )
                // No result is set and the activity stays open, since the redirect itself was not
                // loaded.
                return
            }
        }

        // Each query name maps to its first value, so a repeated key keeps only the first; entries
        // whose value is null are dropped.
        val map = (uri.queryParameterNames ?: emptySet()).associateWith { k ->
            uri.getQueryParameter(k)
        }.filterNonNullValues()
        setResult(RESULT_OK, AuthResultParser(map).toIntent())
        finish()
    }

    override fun applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.statusBar)
            val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (nightMode != Configuration.UI_MODE_NIGHT_YES) {
                // OR keeps the existing UI flags and adds dark status bar icons only outside night
                // mode.
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    override fun onBackPressed() {
        // While the WebView has history, back goes to the previous page instead of cancelling.
        if (webView?.canGoBack() == true) {
            webView?.goBack()
            return
        }
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oauth_request)
        setSupportActionBar(findViewById(R.id.oauth_toolbar))
        supportActionBar?.title = ""

        findViewById<Toolbar>(R.id.oauth_toolbar).setNavigationOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        // Throws IllegalStateException when the request URI extra is missing.
        val requestUri = checkNotNull(intent?.getParcelableExtra<Uri>(KEY_REQUEST_URI))
        findViewById<TextView>(R.id.oauth_url_bar).text = requestUri.toString()

        val webView = createWebView().apply {
            webViewClient = this@OAuthRequestActivity.webViewClient
            webChromeClient = this@OAuthRequestActivity.chromeClient

            // Bypasses the WebView cache so each page is fetched from the network.
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.javaScriptEnabled = true
        }

        findViewById<FrameLayout>(R.id.oauth_web_view_container).addView(webView)
        this.webView = webView

        findViewById<ProgressBar>(R.id.progressBar).apply {
            progress = 10
            visibility = View.VISIBLE
        }

        // Start every authorization from a clean cookie jar before loading the request
        lifecycleScope.launchWhenStarted {
            withContext(Dispatchers.IO) {
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                cookieManager.flush()
            }

            // The load waits for withContext to return, so no request goes out until cookies are
            // cleared, and it runs back on the lifecycle scope's main dispatcher.
            this@OAuthRequestActivity.webView?.loadUrl(requestUri.toString())
        }

        // savedInstanceState is null only on first creation, so recreation such as rotation does
        // not record a second auth attempt.
        if (savedInstanceState == null) {
            val authProvider =
                checkNotNull(intent?.getSerializableExtra(KEY_AUTH_PROVIDER)) as AuthProvider
            val now = EpochTimestamp.now
            store.dispatch(AuthActions.RecordAuth(authProvider, now))
        }
    }
}
