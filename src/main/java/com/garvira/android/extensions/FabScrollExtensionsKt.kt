/*
 * Shrinks or extends the button as the RecyclerView scrolls vertically. A scroll listener sums dy
 * while the scroll keeps one direction and acts once that sum reaches the threshold.
 */
package com.garvira.android.extensions

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import kotlin.math.abs

fun ExtendedFloatingActionButton.attachFabScrollBehavior(
    recyclerView: RecyclerView,
    threshold: Float = 48f,
) {
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        // Running sum of dy in the current direction, in pixels. It is reset when scrolling goes
        // idle and when the direction reverses.
        private var scrolledDistance: Int = 0

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                scrolledDistance = 0
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // A reversal restarts the sum, so 100 px down followed by 10 px up counts as -10, not
            // 90.
            if ((dy > 0 && scrolledDistance < 0) || (dy < 0 && scrolledDistance > 0)) {
                scrolledDistance = 0
            }
            scrolledDistance += dy

            // The threshold is passed through context.dpToPx before the comparison. A positive sum
            // shrinks the button and a negative sum extends it.
            if (abs(scrolledDistance.toFloat()) >= context.dpToPx(threshold)) {
                if (scrolledDistance > 0) {
                    shrink()
                } else {
                    extend()
                }
            }
        }
    })
}
