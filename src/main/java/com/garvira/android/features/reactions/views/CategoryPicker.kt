/*
 * Shows a row of reaction category items above a matching row of thin coloured indicators, one
 * indicator per category. setCategories builds both rows and ties each item's ReactionView to a
 * lifecycle owner. Taps are reported through categoryDidSelect, and the owner moves the indicator
 * by assigning selectedIndex, which only toggles which indicator is visible.
 */
package com.garvira.android.features.reactions.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TableLayout
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.features.reactions.adapters.ReactionsPickerEpoxyController.ReactionCategory
import com.garvira.android.ui.ReactionView

class CategoryPicker(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), View.OnClickListener {

  /**
   * Receives the tapped category; while null, taps do nothing.
   */
  var categoryDidSelect: ((ReactionCategory) -> Unit)? = null

  /**
   * Indicator height is 4dp converted to pixels and truncated, for example 8 px at a density of
   * 2.0.
   */
  private val itemSpacing =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt()
  /**
   * Indicators and category items are added in step, so index i in one list matches index i in the
   * other.
   */
  private val spacerViews = mutableListOf<View>()
  private val categoryViews = arrayListOf<View>()

  /**
   * An index outside the category range hides every indicator, since none matches it.
   */
  var selectedIndex = 0
    set(value) {
      field = value
      updateVisibility()
    }

  // Only the indicator under the selected category is shown; the others keep their space.
  private fun updateVisibility() {
    for (i in 0 until spacerViews.size) {
      spacerViews[i].isInvisible = selectedIndex != i
    }
  }

  /**
   * Categories must not be empty, because first() throws when no indicator exists.
   */
  fun setCategories(owner: LifecycleOwner, categories: List<ReactionCategory>) {
    val emojiColumnLayout = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
    }
    val spacingColumnLayout = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
    }

    // A second call replaces the rows: the old items stop observing and both rows go.
    categoryViews.forEach { it.findViewById<ReactionView>(R.id.reaction_view).stopObserving() }
    categoryViews.clear()
    spacerViews.clear()
    removeAllViews()

    for (category in categories) {
      // Inflated with no parent, so the layout params are set by hand below.
      val categoryView = View.inflate(context, R.layout.delta_category_picker_item, null).apply {
        findViewById<ReactionView>(R.id.reaction_view).apply {
          observeLifecycle(owner)
          character = category.emoji
        }
        // The tag carries the category back to onClick.
        tag = category
        setOnClickListener(this@CategoryPicker)
        // Zero width with weight 1 splits the row evenly, so four categories take a quarter each.
        layoutParams = TableLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        TooltipCompat.setTooltipText(this, context.getString(category.titleResId))
      }
      categoryViews.add(categoryView)
      emojiColumnLayout.addView(categoryView)

      val spacingView = View(context).apply {
        layoutParams = TableLayout.LayoutParams(0, itemSpacing, 1f)
        setBackgroundColor(ResourcesCompat.getColor(resources, R.color.category_picker_indicator, null))
        // Invisible rather than gone, so hidden indicators still take their share of the width.
        isInvisible = true
      }
      spacerViews.add(spacingView)
      spacingColumnLayout.addView(spacingView)
    }
    // Shows the first indicator without reading selectedIndex; assigning selectedIndex afterwards
    // moves it.
    spacerViews.first().isVisible = true

    addView(emojiColumnLayout)
    addView(spacingColumnLayout)
  }

  override fun onClick(view: View?) {
    // Only category views use this listener, so the tag is always a ReactionCategory. Selection is
    // not changed here; the callback's owner must set selectedIndex.
    categoryDidSelect?.invoke(view?.tag as ReactionCategory)
  }

  override fun onDetachedFromWindow() {
    // Ends each item's lifecycle observation when the picker leaves the window.
    categoryViews.forEach { categoryView ->
      categoryView.findViewById<ReactionView>(R.id.reaction_view)
        .stopObserving()
    }
    categoryViews.clear()
    super.onDetachedFromWindow()
  }
}
