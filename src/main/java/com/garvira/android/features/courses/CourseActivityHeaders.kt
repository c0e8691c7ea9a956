package com.garvira.android.features.courses

import android.view.View
import android.widget.TextView
import app.resources.PluralIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.components.BaseDataCell
import com.garvira.android.components.CellData

/** The title of a course's per-student activity list. */
class ActivityHeaderModel :
    BaseDataCell("ActivityHeader", CellData(textResId = StringIds.courseActivityHeader), ResourceIds.view_keyed_data_cell)

/** How many of the course's students have no activity at all. */
class CountHeaderModel(private val inactiveCount: Int) :
    BaseDataCell("CountHeader$inactiveCount", CellData(), ResourceIds.view_keyed_data_cell) {

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<TextView>(ViewIds.text).text =
            view.resources.getQuantityString(PluralIds.inactiveStudentsCount, inactiveCount, inactiveCount)
    }
}
