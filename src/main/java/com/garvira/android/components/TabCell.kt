/*
 * Fills a TabLayout from an ItemListState, one tab per item with an optional tinted leading icon
 * and emoji spans, and passes each selection on as the chosen item's target to the state's
 * callback. bind removes the listener and clears the tabs before rebuilding, then attaches the
 * listener last, so the selection TabLayout makes while tabs are added is not reported.
 */
package com.garvira.android.components

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.garvira.android.extensions.addEmojiSpans
import com.garvira.android.extensions.addReadmojiSpans
import com.garvira.android.extensions.tintDrawableRes
import com.garvira.android.ui.base.ViewEpoxyModel
import com.google.android.material.tabs.TabLayout
import resources.R

class TabCell<T>(
  private val data: ItemListState<T>
) : ViewEpoxyModel(R.layout.tab_cell) {

  init {
    id("TabCell", tag.toString())
  }

  override val tag: ItemListState<T>
    get() = data

  override fun bind(view: View) {
    super.bind(view)
    view.findViewById<TabLayout>(R.id.tabLayout).apply {
      removeOnTabSelectedListener(tabListener)
      removeAllTabs()
    }
    tag.list.forEach { tabItem ->
      val tab = view.findViewById<TabLayout>(R.id.tabLayout).newTab()
      // Two leading spaces make room for the icon: for Shelf the text becomes two spaces plus
      // Shelf, the icon span covers the first space and the second keeps a gap.
      val label = if (tabItem.iconResId != null) "  ${tabItem.label}" else tabItem.label
      tab.text = SpannableString(label).apply {
        val tabIcon = tabItem.iconResId?.let { ContextCompat.getDrawable(view.context, it) }
        val tabIconTinted = if (tabItem.iconTintResId != null) tabIcon?.let { it.tintDrawableRes(view.context, tabItem.iconTintResId) } else tabIcon
        tabIconTinted?.let {
          // ImageSpan draws nothing from a drawable without bounds, so the drawable is sized to
          // its intrinsic width and height.
          it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
          setSpan(ImageSpan(it), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        addEmojiSpans(view.context)
        addReadmojiSpans(tab.view)
      }
      view.findViewById<TabLayout>(R.id.tabLayout).addTab(tab)
    }
    view.findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(tabListener)
  }

  override fun unbind(view: View) {
    view.findViewById<TabLayout>(R.id.tabLayout).removeAllTabs()
    view.findViewById<TabLayout>(R.id.tabLayout).removeOnTabSelectedListener(tabListener)
    super.unbind(view)
  }

  private val tabListener = object: TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab) = Unit
    override fun onTabUnselected(tab: TabLayout.Tab) = Unit
    override fun onTabSelected(tab: TabLayout.Tab) {
      // Tab positions match list indexes because tabs are added in list order, so selecting
      // position 2 sends tag.list[2].target.
      tag.callback(tag.list[tab.position].target)
    }
  }

}
