/*
 * Shows a URL inside a WebView with a progress bar, and sends link taps back to the app's
 * navigation. onCreateView reads the URL from the arguments, onViewCreated builds the WebView and
 * attaches both clients, and onStart loads the URL. Because onViewCreated runs before onStart, the
 * WebView exists by the time loadUrl is called. The page client shows the bar when a page starts
 * and sends http and https links to the store as navigation actions. The chrome client updates the
 * bar's progress, and a delayed job hides it after the page finishes. onDestroyView tears the
 * WebView down and cancels that job.
 */
package com.garvira.android.features.explore.fragments

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.garvira.android.R
import com.garvira.android.extensions.createWebView
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.models.BookstoreTarget
import com.garvira.android.ui.base.CoroutineFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class WebFragment : CoroutineFragment() {
    /**
     * Holds the last URL passed to loadUrl and is reset in onDestroyView, so a recreated view
     * loads the page again.
     */
    var currentUrl: String? = null
        private set
    private var initialUrl: String? = null
    private var webView: WebView? = null

    /**
     * The pending delayed hide of the progress bar, or null if none has been scheduled.
     */
    private var loadJob: Job? = null

    private fun hideLoadingProgressBar() {
        // If a hide is already waiting, no second one is scheduled.
        if (loadJob?.isActive == true) return
        // GlobalScope is not tied to the fragment, so this job is cancelled explicitly in
        // onPageStarted and onDestroyView, and the view lookups are null-safe.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(500)
            view?.findViewById<ProgressBar>(R.id.app_explore_web_progress_bar)?.visibility = View.GONE
            view?.findViewById<ProgressBar>(R.id.app_explore_web_progress_bar)?.progress = 0
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        initialUrl = arguments?.getString(ARG_URL)
        return inflater.inflate(R.layout.app_fragment_explore_web, container, false)
    }

    override fun onDestroyView() {
        // Loading is stopped and the chrome client detached before destroy, then the reference is
        // dropped.
        webView?.stopLoading()
        webView?.webChromeClient = null
        webView?.destroy()
        webView = null
        currentUrl = null
        loadJob?.cancel()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, but loadUrl skips the call when the URL is unchanged, so a plain
        // stop and start does not reload.
        loadUrl(initialUrl)
    }

    private fun loadUrl(url: String?) {
        // When url and currentUrl are both null, this returns early and nothing is loaded.
        if (currentUrl == url) return
        currentUrl = url
        webView?.loadUrl(url ?: "about:blank")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val newWebView = view.context.createWebView()
        view.findViewById<FrameLayout>(R.id.app_explore_web_container).addView(newWebView)
        newWebView.apply {
            // Both clients are property initializers, so they already exist by the time the view
            // is created.
            webViewClient = pageClient
            webChromeClient = chromeClient
            settings.javaScriptEnabled = true
        }
        webView = newWebView
    }

    private val pageClient = object : WebViewClient() {
        // Returning true stops the WebView from loading the link itself. If there is no context,
        // nothing is dispatched and the link is dropped.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // http(s) links are handed to the app's navigation instead of loading in place
            return when (Uri.parse(url).scheme) {
                "https", "http" -> {
                    context?.let { ctx -> store.dispatch(ExploreAction.NavigateToTarget(BookstoreTarget.Href(url), ctx)) }
                    true
                }
                else -> super.shouldOverrideUrlLoading(view, url)
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Cancels a hide scheduled by the previous page's finish, so the bar is not hidden
            // during the new load.
            loadJob?.cancel()

            this@WebFragment.view?.findViewById<ProgressBar>(R.id.app_explore_web_progress_bar)?.apply {
                // Starting at 10 makes the bar visible right away, before any progress is
                // reported.
                progress = 10
                visibility = View.VISIBLE
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            hideLoadingProgressBar()
        }
    }

    private val chromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Keeps the same floor of 10 that onPageStarted sets, so for example a reported 3
            // still shows as 10.
            val progress = Math.max(10, newProgress)
            // The animated setProgress(int, boolean) overload exists only from API 24 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this@WebFragment.view?.findViewById<ProgressBar>(R.id.app_explore_web_progress_bar)?.setProgress(progress, true)
            } else {
                this@WebFragment.view?.findViewById<ProgressBar>(R.id.app_explore_web_progress_bar)?.progress = progress
            }
        }
    }

    companion object {
        private const val ARG_URL = "url"

        /**
         * The URL goes into the arguments under ARG_URL and is read back in onCreateView.
         */
        fun newInstance(url: String) = WebFragment().apply {
            arguments = Bundle().apply { putString(ARG_URL, url) }
        }
    }
}
