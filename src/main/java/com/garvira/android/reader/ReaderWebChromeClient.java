/*
 * Writes page console messages to the debug log under the JS tag as "message @ line: source",
 * returning true so the WebView treats them as handled.
 */
package com.garvira.android.reader;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class ReaderWebChromeClient extends WebChromeClient {
	final ReaderFragment fragment;

	ReaderWebChromeClient(ReaderFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage message) {
		Log.d("JS", String.format("%s @ %d: %s", message.message(),
				message.lineNumber(), message.sourceId()));
		return true;
	}
}
