/*
 * Builds a fixed list for a screen that prompts the user to create a course. It shows a title, a
 * body and a button, with spacers between them, all added in order under distinct string keys. The
 * button opens a URL that is stored as a string resource.
 */
package com.garvira.android.components

import android.content.Intent
import android.net.Uri
import com.garvira.android.ui.base.BaseEpoxyController
import app.resources.ColorIds
import app.resources.StringIds

internal class EpoxyController : BaseEpoxyController() {
    override fun buildModels() {
        SpacerCell("TitleSpacer", heightDp = 24f).addTo(this)

        // The title and body take their text and colour from resources, so this controller holds
        // no state of its own.
        KeyedReviewCell("Title", data = CellData(textResId = StringIds.create_course_title, textColorResId = ColorIds.title_text, textAlignment = 4)).addTo(this)

        SpacerCell("BodySpacer", heightDp = 12f).addTo(this)

        KeyedDataCell("Body", data = CellData(textResId = StringIds.create_course_body, textColorResId = ColorIds.body_text, textAlignment = 4)).addTo(this)

        SpacerCell("ButtonSpacer", heightDp = 16f).addTo(this)

        ButtonItemModel("CreateCourseButton",
            data = LabelData(
                labelTextResId = StringIds.create_course_button,
                // Opens the course creation link
                onClick = { context ->
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(StringIds.create_course_url))))
                }
            )
        ).addTo(this)

        SpacerCell("FooterSpacer", heightDp = 24f).addTo(this)
    }
}
