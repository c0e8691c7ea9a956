package com.garvira.android.components

/** The ids and link names the cells pass around, under the names they use. */
typealias UserId = String

typealias FormId = String

/** A link name from a {{link:name:text}} tag of a rich text. */
typealias Link = String
