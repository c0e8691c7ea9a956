/*
 * Turns app state into the list of downloaded books and renders each book as either a plain row or
 * a selectable row. Props.create takes form ids from the download states, drops those not fully
 * downloaded while offline, sorts the matching forms by title and sums each form's asset sizes.
 * buildModels then reads those props. The mode setter, buildModels and onSelectableClick share
 * selectedFormIds, and every real change to it invokes onSelectedFormIdsChange so a listener can
 * react.
 */
package com.garvira.android.features.books.fragments

import android.text.format.Formatter
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.components.BookCell
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.extensions.getAppContext
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import app.resources.StringIds

class DownloadedBooksEpoxyController(owner: LifecycleOwner) :
    BaseConnectedEpoxyController<DownloadedBooksEpoxyController.Props>(owner) {

    data class Props(
        val forms: List<Form>,
        val formSizes: Map<String, Long>,
    ) {
        companion object {

            private class TitleComparator : Comparator<Form> {
                override fun compare(a: Form, b: Form): Int = compareValues(a.title, b.title)
            }

            fun create(state: AppState): Props {
                val offline = state.ui.isOffline
                // Ids come from the download states, not from all forms. When offline, only forms
                // for which isFormFullyDownloaded returns exactly true stay, so a null result also
                // drops the form.
                val formIds = state.forms.downloadStates.keys.filter { formId ->
                    !offline || state.isFormFullyDownloaded(formId) == true
                }
                // Ids with no entry in objects are skipped here, though they still receive a size
                // below.
                val forms = formIds.mapNotNull { state.forms.objects[it] }.sortedWith(TitleComparator())
                // Sums every asset size of a form, so assets of 300 and 700 bytes give 1000. A
                // missing download state or missing sizes gives 0.
                val formSizes = formIds.associateWith { formId ->
                    state.forms.downloadStates[formId]?.assetSizesInBytes?.values?.sum() ?: 0L
                }
                return Props(forms, formSizes)
            }
        }
    }

    var mode: DisplayMode = DisplayMode.LIST
        set(value) {
            if (field != value) {
                field = value
                // Switching modes clears the selection, which notifies the listener before the
                // rebuild.
                selectedFormIds = emptySet()
                requestModelBuild()
            }
        }

    var selectedFormIds: Set<String> = setOf()
        /**
         * The listener is only invoked when the new set differs, so assigning an equal set does
         * nothing.
         */
        private set(value) {
            if (field != value) {
                field = value
                onSelectedFormIdsChange?.invoke()
            }
        }
    var onSelectedFormIdsChange: (() -> Unit)? = null

    override fun buildModels() {
        val props = this.props

        if (props.forms.isEmpty()) {
            EmptyDataSourcePlaceholder.PlaceholderModel(
                data = EmptyDataSourcePlaceholder.PlaceholderData(
                    subtitleResId = StringIds.noDownloadedBooks,
                ),
            ).addTo(this)
            return
        }

        // Drop selections of forms that are no longer listed.
        selectedFormIds = selectedFormIds.intersect(props.forms.map { it.id })
        props.forms.forEach { form ->
            val bookSize = props.formSizes[form.id] ?: 0L
            val cellData = BookCell.CellData.FormCellData(
                form.id,
                descriptionText = if (bookSize >= 1) {
                    getAppContext().getString(
                        StringIds.downloadedSize,
                        Formatter.formatShortFileSize(getAppContext(), bookSize),
                    )
                } else {
                    ""
                },
                showDownloadIndicator = true,
            )

            when (mode) {
                DisplayMode.LIST -> {
                    BookCell.BookCellListItem(
                        owner = owner,
                        data = cellData,
                    )
                }
                DisplayMode.EDIT -> {
                    // Only edit mode wires a click handler, and it toggles this form in the
                    // selection.
                    cellData.onClick = { _, formId ->
                        onSelectableClick(formId)
                    }
                    BookCell.SelectableBookCellListItem(
                        owner = owner,
                        data = cellData,
                        isSelected = selectedFormIds.contains(form.id),
                    )
                }
            }.addTo(this)
        }
    }

    private fun onSelectableClick(formId: String) {
        // Toggles membership, so {a, b} becomes {a} after clicking b. The rebuild then redraws
        // each cell's selected state.
        selectedFormIds = if (selectedFormIds.contains(formId)) {
            selectedFormIds.minus(formId)
        } else {
            selectedFormIds.plus(formId)
        }
        requestModelBuild()
    }

    override fun mapStateToProps(state: AppState): Props = Props.create(state)

}
