/*
 * Advances a ViewPager one page per period and wraps to the first page after the last. start adds
 * a listener and a background timer whose ticks post page changes to the main thread, and stop or
 * scroll state 1 cancels the timer.
 */
package com.garvira.android.ui

import android.os.Handler
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import java.util.Timer

class AutoScroller(private val viewPager: ViewPager, private val periodMs: Long) {
    private var timer: Timer? = null

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            if (state == 1) cancelTimer()
        }
    }

    private fun goToNextPage() {
        val count = viewPager.adapter?.count ?: 0
        val nextItem = viewPager.currentItem + 1
        // With 3 pages at item 2, next is 3, so it wraps to 0; with no adapter the count is 0, so
        // the target is always 0.
        viewPager.setCurrentItem(if (nextItem >= count) 0 else nextItem, true)
    }

    private fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    fun start() {
        viewPager.addOnPageChangeListener(pageChangeListener)
        timer = kotlin.concurrent.timer(initialDelay = periodMs, period = periodMs) {
            // The timer task runs on its own thread; the page change is posted to the main thread
            Handler(Looper.getMainLooper()).post {
                goToNextPage()
            }
        }
    }

    fun stop() {
        cancelTimer()
        viewPager.removeOnPageChangeListener(pageChangeListener)
    }
}
