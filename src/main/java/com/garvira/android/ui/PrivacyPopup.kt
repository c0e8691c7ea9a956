/*
 * Turns a list of privacy values into popup menu cells, each with its label and icon, and shows
 * them anchored to a view, passing the tapped value to the callback.
 */
package com.garvira.android.ui

import android.view.View
import com.garvira.android.components.CellView
import com.garvira.android.models.PrivacyValue

fun List<PrivacyValue>.showPrivacyPopup(
    anchor: View,
    onPrivacyValueSelected: (PrivacyValue) -> Unit
) {
    val menuItems = map { privacyValue ->
        CellView.CellData(
            titleResId = privacyValue.labelId,
            startIconResId = privacyValue.icon
        ).apply {
            onClickAction = { onPrivacyValueSelected(privacyValue) }
        }
    }

    createPopupWindow(
        anchorView = anchor,
        data = menuItems
    ).show()
}
