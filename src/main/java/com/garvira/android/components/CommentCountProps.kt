/*
 * Holds an optional comment count; toString labels it as Props.
 */
package com.garvira.android.components

data class CommentCountProps(
    val commentCount: Int?,
) {
    override fun toString(): String = "Props(commentCount=$commentCount)"
}
