/*
 * Shows a bottom sheet listing privacy options as checkbox cells and reports the one the user
 * taps. A Builder packs the title, option names, preselected option and course or school ids into
 * the fragment arguments, and onViewCreated reads them back to build one row per option. Tapping a
 * row calls the selection listener and then dismisses the sheet, which in turn reaches the dismiss
 * listener. Both listeners must be set by the caller after building, because they live only in
 * fields.
 */
package com.garvira.android.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.auth.AppDependencies
import app.auth.AppComponent
import app.auth.AppConfig
import com.garvira.android.components.OsCellCheckbox
import com.garvira.android.flux.states.forCurrentUser
import com.garvira.android.models.PrivacyValue
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import images.ImageUrls
import resources.R

class PrivacyBottomSheet : BottomSheetDialogFragment(), AppComponent {
    interface OnPrivacySelectedListener {
        fun onSelected(privacyValue: PrivacyValue)
    }

    class Builder {
        var title: String? = null
        /**
         * Defaults to the option list of the configured publisher type, so callers only set this
         * to narrow or reorder it.
         */
        var privacyValues: List<PrivacyValue> = AppConfig.publisherType.privacyValues
        var selectedValue: PrivacyValue? = null
        var courseId: String? = null
        var schoolId: String? = null

        /**
         * Values are stored by enum name, because Bundle holds strings; onViewCreated turns them
         * back with valueOf.
         */
        fun build() = PrivacyBottomSheet().apply {
            arguments = Bundle().apply {
                putString(ARGUMENT_TITLE, title)
                putStringArrayList(
                    ARGUMENT_PRIVACY_VALUES,
                    ArrayList(privacyValues.map { it.name })
                )
                // The key is written only when a value was chosen, so a missing key later reads as
                // null and no row is checked.
                selectedValue?.let {
                    putString(ARGUMENT_SELECTED_PRIVACY_VALUE, it.name)
                }
                putString(ARGUMENT_COURSE_ID, courseId)
                putString(ARGUMENT_SCHOOL_ID, schoolId)
            }
        }
    }

    /**
     * Not part of the arguments, so these are lost if the fragment is recreated from its arguments
     * alone.
     */
    private var listener: OnPrivacySelectedListener? = null
    private var dismissListener: OnSheetDismissListener? = null

    /**
     * The listener is notified before dismissing, so it sees the choice before the dismiss
     * callback runs.
     */
    private fun selectPrivacyValue(privacyValue: PrivacyValue) {
        listener?.onSelected(privacyValue)
        dismiss()
    }

    fun setOnPrivacySelectedListener(listener: OnPrivacySelectedListener?) {
        this.listener = listener
    }

    fun setOnSheetDismissListener(dismissListener: OnSheetDismissListener?) {
        this.dismissListener = dismissListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_options, container, false)

    /**
     * Runs on every dismissal, whether from a selection or from the user closing the sheet.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.setBackgroundColor(
            ResourcesCompat.getColor(
                view.resources,
                R.color.bottom_sheet_background,
                null
            )
        )

        // The literal key has the same value as ARGUMENT_TITLE; a null title leaves the text
        // empty.
        view.findViewById<TextView>(R.id.title_text).text =
            arguments?.getString("title")

        // The shared options layout also has a subtitle and action area, which this sheet hides.
        view.findViewById<TextView>(R.id.subtitle_text).setVisibility(View.GONE)
        view.findViewById<LinearLayout>(R.id.action_layout).setVisibility(View.GONE)

        // An absent list yields no rows. The names are mapped back with valueOf, so each one must
        // match a PrivacyValue constant. The list is then passed through forCurrentUser with the
        // store state before any rows are built.
        val privacyValues = (arguments?.getStringArrayList(ARGUMENT_PRIVACY_VALUES)
            ?: emptyList())
            .map {
                PrivacyValue.valueOf(it)
            }.forCurrentUser(store.state)
        val selectedPrivacyValue = arguments?.getString(ARGUMENT_SELECTED_PRIVACY_VALUE)?.let {
            PrivacyValue.valueOf(it)
        }
        val courseId = arguments?.getString(ARGUMENT_COURSE_ID)
        val schoolId = arguments?.getString(ARGUMENT_SCHOOL_ID)

        privacyValues.forEachIndexed { index, privacyValue ->
            OsCellCheckbox(view.context, null).apply {
                setIcon(
                    privacyValue.icon,
                    true
                )
                when (privacyValue) {
                    PrivacyValue.COURSE -> {
                        this.setText(getString(R.string.everybody))

                        // The course image replaces the icon only when an id was given and that
                        // course exists in the store; otherwise the icon from setIcon stays.
                        courseId?.let { courseId ->
                            store.state.courses.courses[courseId]
                        }?.let { course ->
                            // Try to show course image as icon
                            val dimension =
                                this@PrivacyBottomSheet.resources.getDimensionPixelSize(R.dimen.cell_icon_size)

                            // The image is resized to the cell icon size in pixels before it is
                            // loaded into the cell's icon target.
                            AppDependencies.requireUserSession().load(ImageUrls.resize(
                                course.imageUrlOrDefault,
                                dimension
                            )).into(this.iconTarget)
                        }
                    }
                    PrivacyValue.SCHOOL -> {
                        this.setText(getString(R.string.whole_school))

                        schoolId?.let { schoolId ->
                            store.state.schools.schools[schoolId]
                        }?.let { school ->
                            // Try to show school image as icon
                            val dimension =
                                this@PrivacyBottomSheet.resources.getDimensionPixelSize(R.dimen.cell_icon_size)
                            AppDependencies.requireUserSession().load(ImageUrls.resize(
                                school.imageUrlOrDefault,
                                dimension
                            )).into(this.iconTarget)
                        }
                    }
                    else -> {
                        // Options other than course and school use their own label resource.
                        this.setText(getString(privacyValue.labelId))
                    }
                }
                // Every row but the last shows a separator: with three options, indices 0 and 1
                // get one and index 2 does not.
                this.setShowSeparator(index + 1 < privacyValues.size)
                setChecked(privacyValue == selectedPrivacyValue)
                setOnClick { selectPrivacyValue(privacyValue) }

                view.findViewById<LinearLayout>(R.id.options_layout)
                    .addView(this)
            }
        }
    }

    interface OnSheetDismissListener {
        fun onDismiss()
    }

    private companion object {
        private const val ARGUMENT_TITLE = "title"
        private const val ARGUMENT_PRIVACY_VALUES = "privacy_values"
        private const val ARGUMENT_SELECTED_PRIVACY_VALUE = "selected_privacy_value"
        private const val ARGUMENT_COURSE_ID = "course_id"
        private const val ARGUMENT_SCHOOL_ID = "school_id"
    }
}
