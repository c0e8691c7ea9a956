package com.garvira.android.network.models

import com.garvira.android.models.Acl

/**
 * Puts a highlight colour on a quote, or takes it off when [color] is null (sent as null): the
 * colour's API name, when ([at], seconds since the epoch) and the acl of the posting context.
 */
data class ColorBody(val color: String?, val at: Double, val acl: Acl)
