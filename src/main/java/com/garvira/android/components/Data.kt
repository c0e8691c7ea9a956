package com.garvira.android.components

import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.resources.DimenIds

/**
 * Data class that holds the values of a list item.
 *
 * @param text                The text for the element.
 * @param textResId           The corresponding text resource for the element.
 * @param avatarUrl           The URL associated to the avatar image.
 * @param avatarSizeResId     The resource for the size of the avatar.
 * @param drawableEndResId    The resource ID of the end drawable.
 * @param drawableEndTintResId The resource ID of the end drawable tint.
 * @param insetStartResId     The resource ID of the inset value added to the start of the element.
 * @param isChecked           Whether the list item is checked.
 * @param isEnabled           Whether the list item is enabled.
 */
data class ItemData(
    val text: CharSequence? = null,
    @StringRes val textResId: Int = 0,
    val avatarUrl: String? = null,
    val avatarSizeResId: Int = DimenIds.avatarSize,
    @DrawableRes val drawableEndResId: Int = 0,
    @ColorRes val drawableEndTintResId: Int = 0,
    @DimenRes val insetStartResId: Int = 0,
    val isChecked: Boolean = false,
    val isEnabled: Boolean = true
) {
    /**
     * Function that is invoked when the list item is checked or has been unchecked.
     */
    var onCheckedChange: ((isChecked: Boolean) -> Unit)? = null
}
