/*
 * Exposes safe bottom and top insets from the display cutout, using 0 when there is no cutout.
 * Only the top inset falls back to a Huawei notch lookup by reflection.
 */
package com.garvira.android.extensions

import androidx.core.view.WindowInsetsCompat
import logging.Logger

private fun getHuaweiNotchHeight(): Int? {
    return try {
        val clazz = Class.forName("com.huawei.android.util.HwNotchSizeUtil")
        val hasNotch = clazz.getMethod("hasNotchInScreen").invoke(clazz) == true
        if (!hasNotch) {
            return null
        }
        val notchSize = clazz.getMethod("getNotchSize").invoke(clazz) as IntArray
        // The second element of the returned array is taken as the notch height.
        notchSize[1]
    } catch (t: Throwable) {
        // A missing Huawei class or method is expected and not logged.
        if (t !is ClassNotFoundException && t !is NoSuchMethodException) {
            Logger.error(t, "Failed to retrieve Huawei notch size")
        }
        null
    }
}

val WindowInsetsCompat.safeInsetBottom get() = displayCutout?.safeInsetBottom ?: 0

val WindowInsetsCompat.safeInsetTop get() = displayCutout?.safeInsetTop ?: getHuaweiNotchHeight() ?: 0
