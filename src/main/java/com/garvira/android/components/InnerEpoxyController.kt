package com.garvira.android.components

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.Navigator
import com.garvira.android.components.BookMiniatureCells.BookMiniatureCell
import com.garvira.android.components.BookMiniatureCells.BookMiniatureData
import com.garvira.android.models.Form
import com.garvira.android.ui.base.BaseEpoxyController

/**
 * Lists forms as book miniatures, each with an 8-high spacer above it, between a header spacer and
 * a footer spacer.
 */
internal class InnerEpoxyController(private val owner: LifecycleOwner, val onFormClick: (Form, Context, Navigator.Extras?) -> Unit) : BaseEpoxyController() {

    var formIds: List<String> = listOf()
        set(value) {
            field = value
            // Every assignment rebuilds the models, even when the new list equals the old one.
            requestModelBuild()
        }

    override fun buildModels() {
        SizedCell("HeaderSpacer", height = 8f).addTo(this)

        formIds.forEach { formId ->
            SizedCell("FormSeparator$formId", height = 8f).addTo(this)

            BookMiniatureCell(owner,
                data = BookMiniatureData(formId, showSource = true).apply {
                    onClick = onFormClick
                }
            ).addTo(this)
        }

        SizedCell("FooterSpacer", height = 16f).addTo(this)
    }

    override fun getRecycleChildrenOnDetach() = false
}
