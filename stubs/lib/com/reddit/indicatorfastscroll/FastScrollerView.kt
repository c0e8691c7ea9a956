// A stand-in for the indicator-fast-scroll library, which no registry serves.
package com.reddit.indicatorfastscroll

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Stand-in for the library's fast scroller: a column of the distinct indicators of the list's
 * items, in item order; tapping one reports it to [itemIndicatorSelectedCallbacks] and, with
 * [useDefaultScroller], scrolls the list to its first item.
 */
class FastScrollerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    interface ItemIndicatorSelectedCallback {
        fun onItemIndicatorSelected(indicator: FastScrollItemIndicator, indicatorCenterY: Int, itemPosition: Int)
    }

    var useDefaultScroller: Boolean = true

    val itemIndicatorSelectedCallbacks: MutableList<ItemIndicatorSelectedCallback> = mutableListOf()

    private var recyclerView: RecyclerView? = null
    private var getItemIndicator: ((Int) -> FastScrollItemIndicator?)? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    fun setupWithRecyclerView(
        recyclerView: RecyclerView,
        getItemIndicator: (Int) -> FastScrollItemIndicator?,
    ) {
        this.recyclerView = recyclerView
        this.getItemIndicator = getItemIndicator
        recyclerView.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = updateIndicators()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateIndicators()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateIndicators()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = updateIndicators()
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = updateIndicators()
        })
        updateIndicators()
    }

    private fun updateIndicators() {
        val recyclerView = recyclerView ?: return
        val getItemIndicator = getItemIndicator ?: return
        val itemCount = recyclerView.adapter?.itemCount ?: 0
        val firstPositions = linkedMapOf<FastScrollItemIndicator, Int>()
        for (position in 0 until itemCount) {
            val indicator = getItemIndicator(position) ?: continue
            if (indicator !in firstPositions) firstPositions[indicator] = position
        }
        removeAllViews()
        for ((indicator, position) in firstPositions) {
            addView(TextView(context).apply {
                text = (indicator as FastScrollItemIndicator.Text).text
                gravity = Gravity.CENTER
                // Reacts to taps only, whereas the library tracks touches, so a drag down the
                // column selects each indicator it passes.
                setOnClickListener { view ->
                    if (useDefaultScroller) recyclerView.scrollToPosition(position)
                    val centerY = view.top + view.height / 2
                    itemIndicatorSelectedCallbacks.toList().forEach {
                        it.onItemIndicatorSelected(indicator, centerY, position)
                    }
                }
            })
        }
    }
}
