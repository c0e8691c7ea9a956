package com.garvira.android.flux.states

import com.garvira.android.models.ReadAloud
import com.garvira.android.models.ReadAloudReply
import com.garvira.android.models.ReadAloudSortKey
import com.garvira.android.models.ReadingContext

/**
 * Read-alouds and their replies by id; the read-alouds of a form (ids, "" where a page is
 * missing) by form, reading context and order, and the replies of each read-aloud.
 */
data class ReadAloudsState(
    val byId: Map<String, ReadAloud> = emptyMap(),
    val forForm: Map<FormKey, PagedData<String>> = emptyMap(),
    val repliesById: Map<String, ReadAloudReply> = emptyMap(),
    val repliesForReadAloud: Map<String, PagedData<String>> = emptyMap(),
) {
    data class FormKey(val formId: String, val readingContext: ReadingContext, val sortKey: ReadAloudSortKey)
}
