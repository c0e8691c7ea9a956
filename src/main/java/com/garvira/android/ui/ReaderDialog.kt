/*
 * Helpers that read and write a "dismiss on only me" flag in a Bundle under one key, defaulting to
 * false when the key is absent.
 */
package com.garvira.android.ui

import android.os.Bundle
import com.garvira.android.models.Course

fun isDismissOnOnlyMe(bundle: Bundle) = bundle.readDismissOnOnlyMe()

fun Course.isCourseHidden() = readIsHidden()

fun Bundle.setDismissOnOnlyMe(value: Boolean) {
    writeDismissOnOnlyMe(value)
}

private fun Bundle.readDismissOnOnlyMe(): Boolean = getBoolean("dismiss_on_only_me", false)

/**
 * Both null and false count as not hidden.
 */
private fun Course.readIsHidden(): Boolean = readerContextDeactivated == true

private fun Bundle.writeDismissOnOnlyMe(value: Boolean) {
    putBoolean("dismiss_on_only_me", value)
}
