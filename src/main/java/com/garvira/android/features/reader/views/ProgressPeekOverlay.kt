/*
 * An overlay label whose background tint depends on whether it is available and on the reader
 * theme. Child views are found through a per-view cache that does not store misses. Changing
 * available, applying a theme or attaching to a window all retint the background through
 * applyTheme. When available is false, the default color is used whatever the theme.
 */
package com.garvira.android.features.reader.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.resources.ColorIds
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.extensions.tintDrawable
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ReaderThemeable

class ProgressPeekOverlay(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), ReaderThemeable {

  init {
    inflate(context, ResourceIds.progressPeekOverlayLayout, this)
  }

  // Looks up a child view by id and caches it once found.
  private val viewCache = mutableMapOf<Int, View>()
  @Suppress("UNCHECKED_CAST")
  fun <T : View> findCachedView(@IdRes id: Int): T? {
    return (viewCache.getOrPut(id) { findViewById<View>(id) ?: return null }) as T
  }

  private var readerTheme: ReaderTheme = ReaderTheme.WHITE

  /**
   * A null text reads back as an empty string.
   */
  var label: String
    get() = findCachedView<TextView>(ViewIds.peekLabel)!!.text?.toString() ?: ""
    set(value) { findCachedView<TextView>(ViewIds.peekLabel)!!.text = value }

  var available: Boolean = false
    set (value) {
      // The background is retinted only when the value actually changes.
      if (field != value) {
        field = value
        applyTheme(readerTheme)
      }
    }

  override fun applyTheme(readerTheme: ReaderTheme) {
    this.readerTheme = readerTheme
    // If the background view has no drawable, nothing is tinted.
    findCachedView<View>(ViewIds.peekBackground)!!.background?.let {
      findCachedView<View>(ViewIds.peekBackground)!!.background = it.tintDrawable(ContextCompat.getColor(context, backgroundColorId))
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    applyTheme(readerTheme)
  }

  /**
   * Availability is checked first. GRAY gets its own color, and any other theme uses the white
   * color.
   */
  private val backgroundColorId get() = when {
    !available -> ColorIds.colorPeekDefault
    readerTheme == ReaderTheme.GRAY -> ColorIds.colorPeekGray
    else -> ColorIds.colorPeekWhite
  }
}
