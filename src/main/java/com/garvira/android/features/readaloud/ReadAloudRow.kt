package com.garvira.android.features.readaloud

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext

/** A read-aloud row inside a quote cell: a [ReadAloudCell] bound to one read-aloud. */
class ReadAloudRow @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

  /** The cell's props for one read-aloud, read in [ReadingContext] info.readingContext. */
  data class ReadAloudProp(val info: ReadAloudCell.Props) {
    companion object {
      fun create(appState: AppState, readAloudId: String, readingContext: ReadingContext?) =
        ReadAloudProp(ReadAloudCell.Props.create(appState, readAloudId, readingContext))
    }
  }

  private val cell = ReadAloudCell(context, null).also { addView(it) }

  fun bind(prop: ReadAloudProp?) {
    cell.bind(prop?.info)
  }
}
