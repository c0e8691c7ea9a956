package com.garvira.android.features.quote

import android.os.Handler
import android.os.Looper
import app.api.GarviraApiService
import app.api.LifecycleEventSource
import com.garvira.android.models.ReadingContext
import okhttp3.ResponseBody
import retrofit2.Call

/**
 * Watches the quote's form while the quote screen is started: each event the server sends about
 * the form (notes, highlights or reactions of other readers in [readingContext]) fetches the quote
 * again, so the screen shows them. [close] stops watching.
 */
class FormEventSource(
    private val host: QuoteFragment,
    private val formId: String,
    private val readingContext: ReadingContext,
    private val sessionId: String?,
) : LifecycleEventSource(host, "FormEventSource($formId)") {

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun createCall(dragonstoneClient: GarviraApiService): Call<ResponseBody> =
        dragonstoneClient.watchForm(formId, sessionId, readingContext.headerValue)

    override fun onEvent(id: String?, event: String?, data: String) {
        // Events arrive on the worker thread; the fetch is dispatched from the main thread.
        mainHandler.post { host.fetchQuote() }
    }
}
