/*
 * Badge view that shows one of three download states for a Form and lets the user start a
 * download. Callers drive it only through updateDownloadState, which sets the visibility of the
 * spinner, status icon and download button from a nullable Boolean. The button's click listener is
 * attached only in the null state for a form with access or a sample, and it dispatches a download
 * request to the store reached through AppComponent.
 */
package com.garvira.android.ui.base.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import app.R

import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.models.Form

import app.auth.AppComponent

class DownloadedBadge(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), AppComponent {

    init {
        // Inflates the badge layout into this FrameLayout, so the findViewById calls below resolve
        // against it.
        inflate(context, R.layout.item_downloaded, this)
    }

    /**
     * Each branch sets all three child views, so calling this again with another state fully
     * replaces the previous one and does not leave a stale icon or listener.
     */
    fun updateDownloadState(downloaded: Boolean?, book: Form? = null) {
        when (downloaded) {
            // Null state: no spinner or icon; the button appears only if a form is given and it
            // has access or is a sample.
            null -> {
                findViewById<ProgressBar>(R.id.progress_downloaded).visibility = View.GONE
                findViewById<ImageView>(R.id.image_downloaded).visibility = View.GONE
                if (book != null && (book.access || book.sample)) {
                    findViewById<ImageButton>(R.id.button_download).visibility = View.VISIBLE
                    // The listener holds this form, so the click dispatches for the form from the
                    // latest call that passed a qualifying one.
                    findViewById<ImageButton>(R.id.button_download).setOnClickListener { onDownloadClick(this, book, it) }
                } else {
                    findViewById<ImageButton>(R.id.button_download).visibility = View.GONE
                    // Clearing the listener stops a hidden button from keeping an earlier form's
                    // click action.
                    findViewById<ImageButton>(R.id.button_download).setOnClickListener(null)
                }
            }
            // False state: spinner plus the progress drawable, with the button hidden.
            false -> {
                findViewById<ProgressBar>(R.id.progress_downloaded).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.image_downloaded).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.image_downloaded).setImageResource(R.drawable.ic_download_progress)
                findViewById<ImageButton>(R.id.button_download).visibility = View.GONE
                findViewById<ImageButton>(R.id.button_download).setOnClickListener(null)
            }
            // True state: only the tick icon is shown.
            true -> {
                findViewById<ProgressBar>(R.id.progress_downloaded).visibility = View.GONE
                findViewById<ImageView>(R.id.image_downloaded).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.image_downloaded).setImageResource(R.drawable.ic_tick)
                findViewById<ImageButton>(R.id.button_download).visibility = View.GONE
                findViewById<ImageButton>(R.id.button_download).setOnClickListener(null)
            }
        }
    }

    private fun onDownloadClick(view: View, book: Form, button: View) {
        // Passes the form's id and its sample flag, so a sample-only form is requested as a
        // sample.
        store.dispatch(SegmentationsRequests.DownloadBook(book.id, book.sample))
    }
}
