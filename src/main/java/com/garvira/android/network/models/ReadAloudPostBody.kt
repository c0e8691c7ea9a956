package com.garvira.android.network.models

import com.garvira.android.models.Acl
import com.garvira.android.models.RawUserContent

/**
 * A new read aloud of the passage from the quote in the path to [endQuoteId]: the reader's notes
 * as its [title], the uploaded recording and the acl of the posting context.
 */
data class ReadAloudPostBody(val endQuoteId: String, val title: String, val content: RawUserContent, val acl: Acl)
