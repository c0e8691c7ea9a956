package com.garvira.android.features.reader.activities

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.Segmentation

/**
 * What the reader needs to fetch and frame a book: the open form, its segmentation once fetched,
 * and whether only the sample may be read.
 */
data class FetchBookProps(
    val formId: String?,
    val form: Form?,
    val segmentation: Segmentation?,
) {
    /** Without access to the whole form, only the sample spine is read. */
    val sample: Boolean get() = form?.access != true && form?.sample == true

    companion object {
        fun fromState(state: AppState): FetchBookProps {
            val formId = state.reader.formId
            return FetchBookProps(
                formId = formId,
                form = formId?.let { state.forms.objects[it] },
                segmentation = state.reader.segmentationId?.let { state.segmentations.objects[it] },
            )
        }
    }
}
