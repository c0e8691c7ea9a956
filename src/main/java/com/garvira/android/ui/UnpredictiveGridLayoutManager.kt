package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A [androidx.recyclerview.widget.GridLayoutManager] that does not support predictive item
 * animations.
 *
 * @param[context] A [Context] used to inflate the layout manager.
 * @param[spanCount] Int: the number of columns in the grid.
 * @param[orientation] Int: the layout orientation to be used.
 * @param[reverseLayout] Boolean: whether to reverse the layout.
 * @constructor Creates an unpredictive layout manager.
 */
internal class UnpredictiveGridLayoutManager(
    context: Context,
    spanCount: Int = 1,
    orientation: Int = RecyclerView.VERTICAL,
    reverseLayout: Boolean = false
) : GridLayoutManager(context, spanCount, orientation, reverseLayout) {
  /**
   * Secondary constructor to be used in layout XMLs.
   *
   * @param[context] A [Context] used to inflate the layout manager.
   * @param[attrs] An [AttributeSet] containing XML layout attributes defined in R.styleable.
   * @param[defStyleAttr] An Int containing the attribute ID pointing to a style resource that
   * supplies default values for this manager. This should be 0 when there isn't a default value to
   * apply.
   * @param[defStyleRes] An Int containing an attributed style resource ID that supplies default
   * values for this manager. This should be 0 when there isn't a style to apply.
   * @constructor Creates an unpredictive layout manager.
   */
  constructor(
      context: Context,
      attrs: AttributeSet?,
      defStyleAttr: Int,
      defStyleRes: Int
  ) : this(context) {
    // getProperties reads the RecyclerView layout manager attributes from XML. The primary
    // constructor has already run with its defaults, so the assignments below overwrite them.
    val properties = getProperties(context, attrs, defStyleAttr, defStyleRes)
    // Stage the necessary switches.
    orientation = properties.orientation
    reverseLayout = properties.reverseLayout
    stackFromEnd = properties.stackFromEnd
    // Unlike LinearLayoutManager, the grid also takes its column count from XML; without this line
    // an XML-declared grid would stay at one span.
    spanCount = properties.spanCount
  }

  /**
   * Returning false makes RecyclerView skip the pre-layout pass, so item changes animate without
   * predicting where off-screen items go.
   */
  override fun supportsPredictiveItemAnimations(): Boolean = false
} // End of class UnpredictiveGridLayoutManager
