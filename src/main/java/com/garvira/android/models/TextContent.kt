package com.garvira.android.models

/**
 * One run of rich user text: plain text, or a mention (userId), a link (href, with the linked
 * file's contentType when known) or an email address.
 */
data class TextContent(
    val text: String = "",
    val userId: String? = null,
    val href: String? = null,
    val email: String? = null,
    val contentType: String? = null,
)
