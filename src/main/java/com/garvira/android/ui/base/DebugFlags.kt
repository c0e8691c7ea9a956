/*
 * Holds a read-only debug flag that is recomputed on each read and is currently false.
 */
package com.garvira.android.ui.base

val isDebug : Boolean
    get() {
        return computeDebug()
    }

private fun computeDebug() = false
