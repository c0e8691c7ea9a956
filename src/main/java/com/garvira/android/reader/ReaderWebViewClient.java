/*
 * Serves epub images to the WebView and finishes page setup once a chapter has loaded. Each
 * request URL is first tried as an image through the fragment; returning null lets the WebView
 * load it normally. When the page finishes, queued scripts are released, the view size is sent,
 * body classes are set and bubbles are fetched.
 */
package com.garvira.android.reader;

import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.List;

class ReaderWebViewClient extends WebViewClient {
	final ReaderFragment fragment;

	ReaderWebViewClient(ReaderFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		byte[] imageData;
		try {
			imageData = fragment.imageData(url);
			if (imageData != null) {
				// The MIME type is guessed from the URL's file extension.
				String mimeType = URLConnection.guessContentTypeFromName(url);
				return new WebResourceResponse(mimeType, "UTF-8", new ByteArrayInputStream(imageData));
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
        ReaderFragment.ChromeListener cListener;

		// onReady also serves as a once-only flag: null means setup already ran.
		if (fragment.onReady == null) {
            Log.e("Reader", fragment.component.id);
			Log.e("Reader", "ReaderWebViewClient.onPageFinished was called twice; this shouldn't happen");
		} else {
			final List<Runnable> onReady = fragment.onReady;
			// Nulled before the flush, so setDimensions is posted first and the queued scripts run
			// instead of being queued again.
			fragment.onReady = null;
			fragment.execJS(String.format("setDimensions(%d, %d);",
					view.getHeight(), view.getWidth()));
			for (Runnable r : onReady) {
				r.run();
			}

			if (url.contains("#")) {
				view.loadUrl(url);
			}

			fragment.refresh();
			fragment.loadBubbles();

			cListener = fragment.chromeListener;
			if (cListener != null) {
                cListener.webviewLoaded();
                // Hide the progress layout
                fragment.webView.progressLayout.setVisibility(View.GONE);
            }

        }
	}
}
