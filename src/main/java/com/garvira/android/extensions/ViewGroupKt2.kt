/*
 * Walks every descendant of a view group in depth-first preorder without recursion, and maps a
 * descendant's bounds into the group's coordinates.
 */
package com.garvira.android.extensions

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

fun ViewGroup.forEachDescendant(action: (View) -> Unit) {
    val stack = mutableListOf<View>(this)
    while (stack.isNotEmpty()) {
        val view = stack.removeAt(stack.size - 1)
        if (view !== this)
            action(view)
        if (view is ViewGroup) {
            // Children are pushed last to first, so the stack pops them in index order.
            for (i in view.childCount - 1 downTo 0)
                stack.add(view.getChildAt(i))
        }
    }
}

fun ViewGroup.getDescendantRect(descendant: View) = Rect(0, 0, descendant.width, descendant.height).also {
    offsetDescendantRectToMyCoords(descendant, it)
}
