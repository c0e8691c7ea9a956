// A stand-in for the indicator-fast-scroll library, which no registry serves.
package com.reddit.indicatorfastscroll

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** Stand-in for the library's thumb beside the fast scroller; it draws nothing. */
class FastScrollerThumbView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var fastScrollerView: FastScrollerView? = null

    fun setupWithFastScroller(fastScrollerView: FastScrollerView) {
        this.fastScrollerView = fastScrollerView
    }
}
