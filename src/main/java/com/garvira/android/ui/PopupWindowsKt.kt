package com.garvira.android.ui

import android.view.View
import androidx.annotation.DimenRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.ListPopupWindow
import com.garvira.android.components.CellView
import app.resources.DimenIds
import app.resources.DrawableIds
import app.resources.StyleIds

/**
 * Create a popup window.
 *
 * @param anchorView Reference [View] to which the popup will be anchored. The window will try to
 * align its top-left corner with the lower-left corner of the anchored View; it will expand to the
 * lower-right and may resize to avoid going off-screen. This may be overridden using
 * [ListPopupWindow.setAnchorView].
 * @param data [CellView.CellData] of menu items.
 * @param textAppearanceResId [StyleRes] to apply to menu item titles. Default value is
 * [StyleIds.popup_item_text_appearance]. Null keeps each item's own text appearance.
 * @param contentWidthResId [DimenRes] of the popup window's content width. Default value is
 * [DimenIds.popup_content_width]; 0 leaves the content width unset.
 *
 * @return Newly created [ListPopupWindow].
 */
fun createPopupWindow(
    anchorView: View,
    data: Iterable<CellView.CellData>,
    @StyleRes textAppearanceResId: Int? = StyleIds.popup_item_text_appearance,
    @DimenRes contentWidthResId: Int = DimenIds.popup_content_width
): ListPopupWindow {
  val popupWindow = ListPopupWindow(anchorView.context)
  popupWindow.anchorView = anchorView

  // Each item is copied so the caller's items keep their own click actions. The wrapper captures
  // the original item, not the copy, so it calls the caller's action once and then dismisses
  // without recursing.
  val cellDataList = data.map { item ->
    item.copy(
        titleTextAppearanceResId = textAppearanceResId ?: item.titleTextAppearanceResId
    ).apply {
      // This function wraps around the item's [onClickAction] so that the popup window is
      // automatically dismissed on click.
      onClickAction = {
        item.onClickAction?.invoke(it)
        popupWindow.dismiss()
      }
    }
  }

  popupWindow.setAdapter(
      OptionListAdapter(cellDataList)
  )
  // A modal popup receives all touch and key input while shown.
  popupWindow.isModal = true
  popupWindow.setBackgroundDrawable(
      anchorView.context.getDrawable(DrawableIds.popup_background)
  )

  // A resource id of 0 means no width is set, so ListPopupWindow keeps its default. Any other id
  // must name a dimension or the lookup throws.
  if (contentWidthResId != 0) {
    popupWindow.setContentWidth(
        anchorView.resources.getDimensionPixelSize(contentWidthResId)
    )
  }

  return popupWindow
} // End of createPopupWindow
