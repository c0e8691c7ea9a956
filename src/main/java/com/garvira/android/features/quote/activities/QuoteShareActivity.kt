/*
 * Shows a quote as a share card. Its button hands the quote's text to the system chooser and
 * records the share. The quote is looked up by the id extra in the state's quotes for the intent's
 * reading context, and its form by the quote's formId. Both must already be in the state when the
 * activity starts; otherwise the card stays blank and the button does nothing.
 */
package com.garvira.android.features.quote.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.extensions.getReadingContext
import com.garvira.android.extensions.setReadingContext
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.base.BaseActivity

/**
 * Shares a quote: shows it as a card and sends its text, with its book and link, to the app the
 * user picks. The quote is read from the state, where the quote screen has put it.
 */
class QuoteShareActivity : BaseActivity(LayoutIds.activityQuoteShare) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val quoteId = intent.getStringExtra(EXTRA_QUOTE_ID)
        val quote = store.state.quotes.ns(intent.getReadingContext()).quotesById[quoteId]
        val form = store.state.forms.objects[quote?.formId]

        findViewById<TextView>(ViewIds.quoteShareText).text = quote?.text
        findViewById<TextView>(ViewIds.quoteShareSource).text = form?.title

        findViewById<Button>(ViewIds.quoteShareButton).setOnClickListener {
            // The quote captured at onCreate is used, so later state changes do not alter what is
            // shared.
            val shown = quote ?: return@setOnClickListener
            val text = shown.text ?: return@setOnClickListener
            // Example: text Hi, title Emma and slug s give three lines: the quoted Hi, then Emma,
            // then s. A null title or slug drops its line.
            val shareText = listOfNotNull("“$text”", form?.title, shown.slug).joinToString("\n")
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText),
                    getString(StringIds.quoteShareTitle)
                )
            )
            // The share is posted right after the chooser opens, whether or not the user then
            // picks an app.
            shown.id?.let { store.dispatch(QuotesRequests.PostShare(it)) }
        }
    }

    companion object {
        private const val EXTRA_QUOTE_ID = "quote_id"

        /**
         * The reading context travels in the intent, so onCreate reads quotes from the same
         * namespace the caller used.
         */
        fun start(context: Context, quoteId: String?, readingContext: ReadingContext?) {
            context.startActivity(
                Intent(context, QuoteShareActivity::class.java)
                    .putExtra(EXTRA_QUOTE_ID, quoteId)
                    .apply { setReadingContext(readingContext) }
            )
        }
    }
}
