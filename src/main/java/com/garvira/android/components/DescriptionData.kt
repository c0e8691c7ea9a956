/*
 * Holds a titled description block, with an optional separator and action.
 */
package com.garvira.android.components

data class DescriptionData(val description: CharSequence, val title: CharSequence, val showSeparator: Boolean) {
  var action: (() -> Unit)? = null
}
