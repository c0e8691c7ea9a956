/*
 * Binds a large section header made of a title and an optional "more" button. LargeSectionModel
 * passes its LargeSectionData to the private bindSectionView on bind and passes null on unbind.
 * The outer FrameLayout class holds the data class, the model and the helper, and is not built by
 * the code here.
 */
package com.garvira.android.components

import android.view.View
import android.widget.FrameLayout
import androidx.annotation.StringRes
import com.garvira.android.ui.ThemableTextView
import com.garvira.android.ui.base.ViewEpoxyModel
import com.google.android.material.button.MaterialButton
import app.resources.ResourceIds
import app.resources.ViewIds

class LargeSectionView protected constructor() : FrameLayout(null) {

  data class LargeSectionData(
    val title: CharSequence? = null,
    @StringRes val titleResId: Int = 0,
    val moreButtonTitle: CharSequence? = null)

  class LargeSectionModel(private val data: LargeSectionData) : ViewEpoxyModel(ResourceIds.sectionLarge) {

    override val tag: LargeSectionData get() = data

    init {
      // The id includes the data's toString, so models with equal data share an id.
      id("SectionLarge", tag.toString())
    }

    override fun bind(view: View) {
      super.bind(view)
      bindSectionView(view, tag)
    }

    override fun unbind(view: View) {
      bindSectionView(view, null)
      super.unbind(view)
    }
  }

  private companion object {
    private fun bindSectionView(view: View, data: LargeSectionData?) {
      if (data == null) return
      // The title falls back in order: title, then the string resource when titleResId is not 0,
      // then an empty string. For example, title=null and titleResId=0 gives "".
      view.findViewById<ThemableTextView>(ViewIds.sectionTitleView).text =
          data.title ?: if (data.titleResId != 0) view.context.getString(data.titleResId) else ""

      // The button is shown only when moreButtonTitle is non-null. An empty string still shows it,
      // with no text.
      when (data.moreButtonTitle != null) {
        true -> {
          view.findViewById<MaterialButton>(ViewIds.moreButton).text = data.moreButtonTitle
          view.findViewById<MaterialButton>(ViewIds.moreButton).visibility = View.VISIBLE
        }
        else -> {
          view.findViewById<MaterialButton>(ViewIds.moreButton).visibility = View.GONE
        }
      }
    }
  }
}
