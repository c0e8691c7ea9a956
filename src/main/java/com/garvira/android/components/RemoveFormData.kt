/*
 * Pairs a form id with an optional callback that takes a Form.
 */
package com.garvira.android.components

import com.garvira.android.models.Form

data class RemoveFormData(
    val formId: String,
    val onRemoveFormClick: ((Form) -> Unit)?
) {

    override fun toString() = "Data(formId=$formId, onRemoveFormClick=$onRemoveFormClick)"
}
