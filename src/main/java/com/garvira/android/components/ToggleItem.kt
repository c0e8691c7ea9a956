package com.garvira.android.components

/** What a ToggleCell shows: the switch's text and state, and whether a separator follows. */
data class ToggleItem(
    val text: CharSequence?,
    val isChecked: Boolean,
    val showSeparator: Boolean = false
)
