/*
 * Holds a read-aloud id and its reading context, plus a flag for showing the comment button that
 * defaults to true.
 */
package com.garvira.android.components

import com.garvira.android.models.ReadingContext

data class ReadAloudData(
    val readAloudId: String,
    val readingContext: ReadingContext,
    val showCommentButton: Boolean = true
) {

    /**
     * Prints under the label "Data" and not the class name.
     */
    override fun toString() =
        "Data(readAloudId=$readAloudId, readingContext=$readingContext, showCommentButton=$showCommentButton)"
}
