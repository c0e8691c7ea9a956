/*
 * Builds a bottom sheet list in code with one single-choice row per entry of PAGE_COUNTS. The row
 * equal to the signed-in user's current daily goal is shown checked. Tapping a row with a
 * different value dispatches the new objective, together with the context argument. Any tap closes
 * the sheet.
 */
package com.garvira.android.features.user.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.LinearLayout
import app.auth.AppComponent
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.models.ReadingObjectives
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import resources.R

/**
 * Lets the signed-in user pick a daily reading goal in pages, or none. The context names the
 * screen the selector was opened from and goes with the update.
 */
class PageCountObjectiveSelectorFragment : BottomSheetDialogFragment(), AppComponent {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Null when there is no current user or no objectives. In that case the no-goal row is
        // checked, since null equals null.
        val current = store.state.currentUser?.readingObjectives?.pageCount
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        PAGE_COUNTS.forEach { pageCount ->
            val row = inflater.inflate(android.R.layout.simple_list_item_single_choice, list, false) as CheckedTextView
            row.text = if (pageCount == null) {
                getString(R.string.noDailyGoal)
            } else {
                // pageCount both picks the plural form and fills the number into the text.
                resources.getQuantityString(R.plurals.pagesPerDay, pageCount, pageCount)
            }
            row.isChecked = pageCount == current
            row.setOnClickListener {
                // Tapping the value already set sends no update.
                if (pageCount != current) {
                    // The context is null if the fragment was created without newInstance.
                    store.dispatch(UserRequests.UpdateReadingObjectives(ReadingObjectives(pageCount), arguments?.getString(ARG_CONTEXT)))
                }
                dismiss()
            }
            list.addView(row)
        }
        return list
    }

    companion object {
        private const val ARG_CONTEXT = "context"
        /**
         * Null comes first and stands for having no daily goal.
         */
        private val PAGE_COUNTS = listOf(null, 5, 10, 15, 20, 30, 50)

        fun newInstance(context: String) = PageCountObjectiveSelectorFragment().apply {
            arguments = Bundle().apply { putString(ARG_CONTEXT, context) }
        }
    }
}
