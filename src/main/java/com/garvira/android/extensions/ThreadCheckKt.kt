/*
 * Throws IllegalStateException when called off the main thread.
 */
package com.garvira.android.extensions

import android.os.Looper

fun ensureMainThread() {
    check(Looper.myLooper() == Looper.getMainLooper())
}
