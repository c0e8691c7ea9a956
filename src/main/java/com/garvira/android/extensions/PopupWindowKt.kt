/*
 * Helpers that make a popup close on outside touches and show it above an anchor view, kept inside
 * the visible window frame shrunk by an 8 dp margin.
 */
package com.garvira.android.extensions

import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow
import kotlin.math.roundToInt

internal fun PopupWindow.configureDismissible() {
    isFocusable = true
    // Returns false, so the popup still handles every event itself after an ACTION_OUTSIDE has
    // dismissed it.
    setTouchInterceptor { v, event -> dismissOnOutsideTouch(this, v, event) }
    if (Build.VERSION.SDK_INT < 23) {
        setBackgroundDrawable(ColorDrawable())
    }
}

private fun dismissOnOutsideTouch(window: PopupWindow, v: View, event: MotionEvent): Boolean {
    if (event.action == MotionEvent.ACTION_OUTSIDE) {
        window.dismiss()
    }
    return false
}

fun PopupWindow.showAtAnchor(anchor: View, w: Int, h: Int) {
    val activityRect = Rect().also { anchor.getWindowVisibleDisplayFrame(it) }
    val marginDp = anchor.context.dpToPx(8f).roundToInt()
    activityRect.inset(marginDp, marginDp)
    val anchorRect = intArrayOf(0, 0).let { pos ->
        anchor.getLocationInWindow(pos)
        Rect(pos[0], pos[1], pos[0] + anchor.width, pos[1] + anchor.height)
    }
    // Centres the popup on the anchor, then clamps: centre 100, w 300 and frame left 8 give -50,
    // raised to 8.
    val x = (anchorRect.centerX() - w / 2).let { Math.max(activityRect.left, Math.min(it, activityRect.right - w)) }
    // Places the popup's bottom at the anchor's top, clamped to the frame the same way.
    val y = (anchorRect.top - h).let { Math.max(activityRect.top, Math.min(it, activityRect.bottom - h)) }
    showAtLocation(anchor, Gravity.NO_GRAVITY, x, y)
}
