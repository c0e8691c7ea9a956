/*
 * Builds a list of models from formIds. Assigning the property triggers a rebuild, and each
 * rebuild emits one spacer and one miniature for each id. All miniatures share the lifecycle owner
 * and the click callback given at construction.
 */
package com.garvira.android.components

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.Navigator
import com.garvira.android.components.BookMiniatureCells.BookMiniatureCell
import com.garvira.android.components.BookMiniatureCells.BookMiniatureData
import com.garvira.android.models.Form
import com.garvira.android.ui.base.BaseEpoxyController

/**
 * Lists forms as book miniatures in a row, each with an 8-wide spacer before it, between a header
 * spacer and a footer spacer.
 */
internal class InnerEpoxyController(private val owner: LifecycleOwner, val onFormClick: (Form, Context, Navigator.Extras?) -> Unit) : BaseEpoxyController() {

    var formIds: List<String> = listOf()
        set(value) {
            // Every assignment requests a rebuild, even when the new list equals the old one.
            field = value
            requestModelBuild()
        }

    override fun buildModels() {
        SizedCell("HeaderSpacer", widthDp = 8f).addTo(this)

        formIds.forEach { formId ->
            SizedCell("FormSeparator$formId", widthDp = 8f).addTo(this)

            BookMiniatureCell(owner,
                data = BookMiniatureData(formId, showSource = true).apply {
                    // The click callback is set after construction inside apply rather than passed
                    // to the constructor.
                    onClick = onFormClick
                }
            ).addTo(this)
        }

        SizedCell("FooterSpacer", widthDp = 16f).addTo(this)
    }

    override val recycleChildrenOnDetach = false
}
