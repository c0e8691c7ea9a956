/*
 * Holds the display settings for a label: its text or text resource id, an optional click handler,
 * a background resource and top and bottom margins in dp.
 */
package com.garvira.android.components

import android.content.Context

data class LabelData(
    val labelText: CharSequence? = null,
    val labelTextResId: Int = 0,
    val onClick: ((Context) -> Unit)? = null,
    val backgroundResId: Int = 0,
    val marginTopDp: Float = 0f,
    val marginBottomDp: Float = 0f
)
