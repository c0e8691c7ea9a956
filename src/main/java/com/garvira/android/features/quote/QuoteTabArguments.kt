/*
 * Writes and reads the argument bundle shared by the quote screen's tabs; object values are stored
 * as JSON strings made by Gson. create writes every key, storing null for absent values. The
 * Bundle extension functions each read one key back, decoding JSON where needed.
 */
package com.garvira.android.features.quote

import android.os.Bundle
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.UserReport
import com.google.gson.Gson

/** The arguments the quote screen's tabs are made with; the objects travel as JSON. */
internal object QuoteTabArguments {
    private const val QUOTE_ID = "quote_id"
    private const val QUOTE_REF = "quote_ref"
    private const val FORM_ID = "form_id"
    private const val READING_CONTEXT = "reading_context"
    private const val SESSION_ID = "session_id"
    private const val USER_REPORT = "user_report"

    fun create(
        quoteId: String?,
        quoteRef: QuoteRef?,
        readingContext: ReadingContext,
        sessionId: String?,
        formId: String? = null,
        userReport: UserReport? = null,
    ) = Bundle().apply {
        putString(QUOTE_ID, quoteId)
        putString(QUOTE_REF, quoteRef?.let { Gson().toJson(it) })
        putString(FORM_ID, formId)
        // Always written, with its declared type, so readingContext() falls back to DEFAULT only
        // for bundles not made by create.
        putString(READING_CONTEXT, Gson().toJson(readingContext, ReadingContext::class.java))
        putString(SESSION_ID, sessionId)
        putString(USER_REPORT, userReport?.let { Gson().toJson(it) })
    }

    fun Bundle.quoteId(): String? = getString(QUOTE_ID)
    /**
     * A missing key gives null; Gson's fromJson throws on malformed JSON rather than returning
     * null.
     */
    fun Bundle.quoteRef(): QuoteRef? = getString(QUOTE_REF)?.let { Gson().fromJson(it, QuoteRef::class.java) }
    fun Bundle.formId(): String? = getString(FORM_ID)
    fun Bundle.readingContext(): ReadingContext =
        getString(READING_CONTEXT)?.let { Gson().fromJson(it, ReadingContext::class.java) } ?: ReadingContext.DEFAULT
    fun Bundle.sessionId(): String? = getString(SESSION_ID)
    fun Bundle.userReport(): UserReport? = getString(USER_REPORT)?.let { Gson().fromJson(it, UserReport::class.java) }
}
