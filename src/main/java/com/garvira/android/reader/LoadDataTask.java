/*
 * Reads one chapter's HTML from the epub off the UI thread and adds the reader header with its
 * stylesheet and scripts. It then loads the result into the fragment's web view on the UI thread.
 * ReaderFragment.HEADER must be set before execute runs; onCreateView sets it.
 */
package com.garvira.android.reader;

import android.os.AsyncTask;

import com.garvira.android.models.Component;
import com.garvira.android.models.Epub;

import java.util.regex.Matcher;

class LoadDataTask extends AsyncTask<Void, Boolean, Boolean> {
    private Epub epub;
    private Component component;
    private String html;
    final ReaderFragment fragment;

    public LoadDataTask(ReaderFragment fragment, Epub epub, Component component) {
        this.fragment = fragment;
        this.epub = epub;
        this.component = component;
    }

    protected void onPreExecute() {
    }

    protected Boolean doInBackground(Void... params) {
        byte[] data = epub.getData(component.href);
        if (data == null) {
            return false;
        } else {
            html = new String(data);

            Matcher m = ReaderFragment.HEAD_PATTERN.matcher(html);
            // With a head element, the match is replaced by the header and a doctype is prepended.
            // Without one, the header goes before the last "<html", or at index 0 when there is
            // none: lastIndexOf gives -1 and max turns it into 0.
            if (m.find()) {
                html = "<!DOCTYPE html>"
                        + m.replaceFirst(ReaderFragment.HEADER);
            } else {
                int htmlIndex = Math.max(0, html.lastIndexOf("<html"));
                StringBuilder sb = new StringBuilder(html);
                sb.insert(htmlIndex, ReaderFragment.HEADER);
                html = sb.toString();
            }
            return true;
        }

    }

    protected void onPostExecute(Boolean success) {
        if (success) {
            fragment.webView.loadDataWithBaseURL("file:///", html, "text/html", "UTF-8", null); // for linking to css etc.
            html = null;
        }
    }
}
