/*
 * Delegates per-item spacing to a pluggable OffsetProvider. getItemOffsets collects the item's
 * adapter position, view type and span data, asks the provider for offsets as doubles, and rounds
 * them into outRect. With no provider, no view holder or a null result, the offsets stay at zero.
 */
package com.garvira.android.components

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class GridSpacingDecoration : RecyclerView.ItemDecoration() {
  interface OffsetProvider {
    fun getOffsets(
      adapterPosition: Int,
      viewType: Int,
      spanIndex: Int,
      spanSize: Int,
      spanCount: Int
    ): Offsets?
  }

  data class Offsets(
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double
  )

  /**
   * Single-row spacing: the first item gets spacing on both sides and every other item only on its
   * right, so each gap is one spacing wide.
   */
  open class EdgeSpacingProvider(private val spacing: Double) : OffsetProvider {
    override fun getOffsets(
      adapterPosition: Int,
      viewType: Int,
      spanIndex: Int,
      spanSize: Int,
      spanCount: Int
    ): Offsets? =
      Offsets(
        left = if (adapterPosition == 0) {
          spacing
        } else {
          0.0
        },
        top = 0.0,
        right = spacing,
        bottom = 0.0
      )
  }

  @Suppress("MemberVisibilityCanBePrivate")
  open class GridSpanSpacingProvider(
    val horizontalSpacing: Double,
    val verticalSpacing: Double
  ) : OffsetProvider {
    override fun getOffsets(
      adapterPosition: Int,
      viewType: Int,
      spanIndex: Int,
      spanSize: Int,
      spanCount: Int
    ): Offsets {
      // Span data that is negative, zero or past the span count gets no horizontal offset.
      val (left, right) = when {
        spanIndex < 0 || spanSize <= 0 || spanCount <= 0 || spanIndex + spanSize > spanCount ->
          0.0 to 0.0

        else -> {
          // Splits gaps so that edges and gaps all get the full spacing: with spacing 12 and 3
          // spans, spanIndex 0 gets 12 and 4, 1 gets 8 and 8, and 2 gets 4 and 12, so each inner
          // gap is 4+8=12.
          horizontalSpacing * (spanCount - spanIndex) / spanCount to
            horizontalSpacing * (spanIndex + spanSize) / spanCount
        }
      }

      return GridSpacingDecoration.Offsets(
        left,
        0.0,
        right,
        verticalSpacing
      )
    }
  }

  var offsetProvider: OffsetProvider? = null

  override fun getItemOffsets(
    outRect: Rect,
    view: View,
    parent: RecyclerView,
    state: RecyclerView.State
  ) {
    super.getItemOffsets(outRect, view, parent, state)

    val viewHolder = parent.findContainingViewHolder(view) ?: return
    val (spanIndex, spanSize, spanCount) =
      when (val layoutParams = view.layoutParams as? GridLayoutManager.LayoutParams) {
        // Items not laid out by a GridLayoutManager count as one full span.
        null -> Triple(0, 1, 1)

        else -> {
          val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
          Triple(layoutParams.spanIndex, layoutParams.spanSize, spanCount)
        }
      }

    offsetProvider?.getOffsets(
      viewHolder.adapterPosition,
      viewHolder.itemViewType,
      spanIndex,
      spanSize,
      spanCount
    )?.let { offsets ->
      outRect.run {
        left = offsets.left.roundToInt()
        right = offsets.right.roundToInt()

        top = offsets.top.roundToInt()
        bottom = offsets.bottom.roundToInt()
      }
    }
  }
}
