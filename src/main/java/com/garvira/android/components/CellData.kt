package com.garvira.android.components

import android.text.TextUtils
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.FontRes
import androidx.annotation.StringRes

/**
 * The text of a BaseDataCell. Literal text wins over the resource id; a colour, font or line
 * limit left at its default keeps what the layout sets.
 */
data class CellData(
    val text: CharSequence? = null,
    @StringRes val textResId: Int = 0,
    /** Format arguments of textResId. */
    val textArgs: List<Any> = emptyList(),
    @ColorRes val textColorResId: Int = 0,
    @FontRes val fontId: Int = 0,
    val maxLines: Int? = null,
    val ellipsize: TextUtils.TruncateAt? = null,
    val textAlignment: Int = View.TEXT_ALIGNMENT_INHERIT
)

/** KeyedDataCell2's name for the same content. */
typealias DataCellContent = CellData
