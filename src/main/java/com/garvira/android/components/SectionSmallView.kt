/*
 * Binds a small section row made of a title, an optional label and an optional separator.
 * SectionSmallModel gives its Data to the private bindSectionView on bind. Its id is built from
 * that data's toString, so equal data gives equal ids.
 */
package com.garvira.android.components

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.garvira.android.ui.base.ViewEpoxyModel
import app.resources.ResourceIds
import app.resources.ViewIds

class SectionSmallView protected constructor() : FrameLayout(null) {

  data class Data(
    val title: CharSequence? = null,
    @StringRes val titleResId: Int = 0,
    val label: CharSequence? = null,
    @StringRes val labelResId: Int = 0,
    val showSeparator: Boolean = false
  )

  class SectionSmallModel(private val data: Data) :
    ViewEpoxyModel(ResourceIds.sectionSmall) {

    override val tag: Data get() = data

    init {
      // tag returns data, which the constructor has already set when this runs.
      id("SectionSmall", tag.toString())
    }

    override fun bind(view: View) {
      super.bind(view)
      bindSectionView(view, tag)
    }
  }

  private companion object {
    private fun bindSectionView(view: View, data: Data?) {
      if (data == null) return
      // The title falls back to titleResId when that is not 0, then to "". For example, title=null
      // and titleResId=0 gives an empty title.
      view.findViewById<TextView>(ViewIds.titleView).text =
        data.title ?: if (data.titleResId != 0) view.resources.getString(data.titleResId) else ""
      // The label falls back the same way, to labelResId and then to "".
      val labelText = data.label
        ?: if (data.labelResId != 0) view.resources.getString(data.labelResId) else ""
      view.findViewById<TextView>(ViewIds.labelView).text = labelText
      // Visibility is decided from the text just set, so a blank label such as "  " is hidden as
      // well as an empty one.
      val labelVisibility = if (!view.findViewById<TextView>(ViewIds.labelView).text.isBlank()
      ) View.VISIBLE else View.GONE
      view.findViewById<TextView>(ViewIds.labelView).visibility = labelVisibility
      // showSeparator defaults to false, so the separator stays hidden unless Data asks for it.
      view.findViewById<View>(ViewIds.separator).visibility =
        if (data.showSeparator) View.VISIBLE else View.GONE
    }
  }
}
