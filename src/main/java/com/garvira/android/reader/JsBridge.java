/*
 * Receives calls from the reader page's JavaScript, which sees this object under the name Native,
 * and passes them to the owning ReaderFragment. The calls are sentence taps, other taps, links,
 * images and results of scripts run through execJS. Each method reads the fragment's
 * chromeListener or jsCallbacks directly, so setupFragment must have run before the page calls in.
 */
package com.garvira.android.reader;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.net.URISyntaxException;

class JsBridge {
	final ReaderFragment fragment;

	JsBridge(ReaderFragment fragment) {
		this.fragment = fragment;
	}

	@JavascriptInterface
	public void selectSentence(int rawSentence, int x, int y) {
		ReaderFragment.ChromeListener chromeListener = fragment.chromeListener;
		// While the chrome is shown, a sentence tap only hides it; a sentence is selected only
		// when the chrome is hidden.
		if (chromeListener.chromeVisible()) {
			chromeListener.toggleChrome();
		} else {
			// We are highlighting the temporary selected sentence
			fragment.setHighlight(rawSentence, true);
			fragment.selectedSentence = rawSentence;
			fragment.chromeListener.selectSentence();
		}
	}

	@JavascriptInterface
	public void nonSentenceClick() {
		fragment.chromeListener.toggleChrome();
	}

	@JavascriptInterface
	public void callback(int i, String result) {
		// i is the position at which execJS(js, callback) stored the callback; nulling the slot
		// instead of removing it keeps later indices valid.
		fragment.jsCallbacks.get(i).run(result);
		fragment.jsCallbacks.set(i, null);
	}

	@JavascriptInterface
	public void linkClick(String href) {
        final ReaderFragment.ChromeListener cListener = fragment.chromeListener;
        cListener.goToHref(href);

	}

	@JavascriptInterface
	public void imageClick(String fileName) {
		try {
			// A null result means no such image, and nothing is opened.
			byte[] imageData = fragment.imageData(fileName);
			if (imageData != null) {
				Intent imageIntent = new Intent(fragment.getActivity(),
						ReaderImageViewer.class);
				imageIntent.putExtra("imageData", imageData);
				fragment.startActivity(imageIntent);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
}
