package com.garvira.android.models

/**
 * A recording of a passage of a form, read aloud by a user, from the sentence of startQuoteId to
 * that of endQuoteId.
 */
data class ReadAloud(
    val readAloudId: String = "",
    val formId: String = "",
    val user: Author = Author(),
    val title: String? = null,
    val startQuoteId: String? = null,
    val endQuoteId: String? = null,
    val content: UserContent.Audio? = null,
    val acl: Acl? = null,
    val created: EpochTimestamp = EpochTimestamp(0.0),
) {
    /** The reader of a read aloud. */
    data class Author(val userId: String = "", val name: UserName = UserName(), val imageUrl: String? = null)
}
