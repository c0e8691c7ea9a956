package com.garvira.android.ui.base

/**
 * A part of a screen that its host forwards its start, resume, pause and stop to, such as the
 * controller of the tab shown. Each callback does nothing unless overridden.
 */
interface LifecycleCallbacks {
    fun onStart() {}

    fun onResume() {}

    fun onPause() {}

    fun onStop() {}
}
