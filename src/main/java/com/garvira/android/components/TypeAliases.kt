package com.garvira.android.components

/** A user's id, as the cells name it. */
typealias UserId = String

/** A form's id, as the cells name it. */
typealias FormId = String

/** The target of a link in rich text, such as "user" or a web address. */
typealias Link = String
