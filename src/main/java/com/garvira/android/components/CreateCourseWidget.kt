package com.garvira.android.components

import app.resources.StringIds
import com.garvira.android.extensions.openCreateClassroom
import com.garvira.android.ui.base.BaseEpoxyController

/** The content of the create-a-course widget: one button that opens the course editor. */
class CreateCourseWidget {

    class EpoxyController : BaseEpoxyController() {
        override fun buildModels() {
            PrimaryButtonCell(
                "CreateCourseButton",
                LabelData(labelTextResId = StringIds.create_classroom, onClick = { it.openCreateClassroom() })
            ).addTo(this)
        }
    }
}
