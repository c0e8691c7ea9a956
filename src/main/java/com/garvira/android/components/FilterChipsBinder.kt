/*
 * Renders the reading-activity filter bar: a book-filter button and a general filter button that
 * open bottom sheets, plus a ChipGroup with one removable chip per active filter. Props come from
 * the app state through mapStateToProps, and render rebuilds everything from those props and from
 * the tag's params. Every change is reported through tag.callback with new params. Sheets report
 * on dismiss with CLICK_FILTER, and chips report removals with REMOVE_TAG. Course props add
 * teacher and student chips, user props add course and group chips, and form props add nothing
 * beyond the shared colour, type and kind chips.
 */
package com.garvira.android.components

import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import app.analytics.TagAction
import app.resources.PluralIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.features.readingactivity.FilterBooksBottomSheetDialogFragment
import com.garvira.android.features.readingactivity.FilterBottomSheetDialogFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.addOrRemoveColorFilters
import com.garvira.android.models.addOrRemoveCourseFilters
import com.garvira.android.models.addOrRemoveGroupsFilters
import com.garvira.android.models.addOrRemoveKind
import com.garvira.android.models.addOrRemoveStudentFilters
import com.garvira.android.models.addOrRemoveTeacherFilters
import com.garvira.android.models.addOrRemoveTypeFilters
import com.garvira.android.models.removeAllCourses
import com.garvira.android.models.removeAllGroups
import com.garvira.android.models.removeAllStudents
import com.garvira.android.models.removeAllTeachers
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

class FilterChipsBinder(
    owner: LifecycleOwner,
    private val fragmentManager: FragmentManager,
    private val filterState: ReadingActivityArgs
) : StoreEpoxyModel<ActivityProps>(owner, ResourceIds.readingActivityFilters) {
    /**
     * tag reads filterState, which is assigned before this block, so the id is the params' string
     * form.
     */
    init {
        id(tag.readingActivityParams.toString())
    }

    /**
     * A tap on the chip body and a tap on the close icon run the same action. Chips are appended,
     * so their order follows the order of the addChip calls in render.
     */
    private fun addChip(
        chipGroup: ChipGroup,
        text: String,
        onClick: () -> Unit
    ) {
        val chip = Chip(chipGroup.context)
        chip.text = text
        chip.setOnCloseIconClickListener {
            onClick()
        }
        chip.setOnClickListener {
            onClick()
        }
        chipGroup.addView(chip)
    }
    /**
     * Opens the book filter sheet on the current params. When the sheet is dismissed, the params
     * it returns go to the tag's callback with CLICK_FILTER. The sheet is shown with no fragment
     * tag.
     */
    private fun showFilterBooksSheet(g: FilterChipsBinder, btn: View) {
        val bottomSheetDialog =
            FilterBooksBottomSheetDialogFragment.create(g.tag.readingActivityParams)

        bottomSheetDialog.onDismissListener = { params ->
            g.tag.callback(params, TagAction.CLICK_FILTER)
        }

        bottomSheetDialog.show(g.fragmentManager, null)
    }
    /**
     * Same flow as showFilterBooksSheet, except the general filter sheet is built directly through
     * its constructor.
     */
    private fun showFilterSheet(g: FilterChipsBinder, btn: View) {
        val bottomSheetDialog =
            FilterBottomSheetDialogFragment(g.tag.readingActivityParams)

        bottomSheetDialog.onDismissListener = { params ->
            g.tag.callback(params, TagAction.CLICK_FILTER)
        }

        bottomSheetDialog.show(g.fragmentManager, null)
    }

    /**
     * Drops the two listeners that render sets, so the buttons no longer call into this binder
     * after unbinding.
     */
    override fun unbind(view: View) {
        view.findViewById<Button>(ViewIds.filterBooks).setOnClickListener(null)
        view.findViewById<Button>(ViewIds.filter).setOnClickListener(null)
        super.unbind(view)
    }

    override val tag: ReadingActivityArgs
        get() = filterState

    /**
     * The props variant comes from ActivityProps.create, which reads the whole app state and this
     * binder's args; render branches on that variant.
     */
    override fun mapStateToProps(state: AppState): ActivityProps {
        return ActivityProps.create(state, tag)
    }

    override fun render(
        props: ActivityProps,
        oldProps: ActivityProps?,
        view: View
    ) {
        // The book filter is hidden only for Form sources; every other source shows it.
        view.findViewById<Button>(ViewIds.filterBooks).visibility =
            if (tag.readingActivityParams.readingActivitySource is ReadingActivitySource.Form) {
                View.GONE
            } else {
                View.VISIBLE
            }
        // Falls back to the default title when props carry no current book filter.
        view.findViewById<Button>(ViewIds.filterBooks).text =
            props.currentBookFilter?.title ?: view.context.getString(StringIds.filterBooksTitle)
        // Listeners are set again on every render; they pass this binder so the sheet reads the
        // current tag.
        view.findViewById<Button>(ViewIds.filterBooks).setOnClickListener {
            showFilterBooksSheet(
                this,
                it
            )
        }
        view.findViewById<Button>(ViewIds.filter).setOnClickListener {
            showFilterSheet(
                this,
                it
            )
        }
        val chipGroup = view.findViewById<ChipGroup>(ViewIds.filterChips)
        // Chips are rebuilt from scratch on each render, so chips from earlier params never
        // linger.
        chipGroup.removeAllViews()

        // Colour, type and kind chips come from the tag's params rather than from props, one chip
        // per value. Each chip passes false and its own value to the matching addOrRemove helper
        // and reports the result as REMOVE_TAG.
        tag.readingActivityParams.colors.forEach { color ->
            addChip(chipGroup = chipGroup, text = color.name) {
                tag.callback(
                        tag.readingActivityParams.addOrRemoveColorFilters(
                            false,
                            color
                        ),
                    TagAction.REMOVE_TAG
                )
            }
        }
        tag.readingActivityParams.types.forEach {
            addChip(chipGroup, it.serializedName) {
                tag.callback(
                        tag.readingActivityParams.addOrRemoveTypeFilters(
                            false,
                            it
                        ),
                    TagAction.REMOVE_TAG
                )
            }
        }
        tag.readingActivityParams.annotationKinds.forEach {
            addChip(chipGroup, it.name) {
                tag.callback(
                        tag.readingActivityParams.addOrRemoveKind(
                            false,
                            it
                        ),
                    TagAction.REMOVE_TAG
                )
            }
        }
        // Teacher and student chips follow one rule: no chip for zero, a named chip for one, and a
        // single count chip for more.
        if (props is ActivityProps.CourseProps) {
            val totalTeachers = props.teachers.size;
            // With one teacher, the chip shows the username and its click passes that teacher's id
            // to addOrRemoveTeacherFilters.
            if (totalTeachers == 1) {
                val teacher = props.teachers[0]
                addChip(
                    text = teacher.username,
                    chipGroup = chipGroup
                ) {
                    tag.callback(
                        tag.readingActivityParams.addOrRemoveTeacherFilters(
                            teacher.id
                        ),
                        TagAction.REMOVE_TAG
                    )
                }
            } else if (totalTeachers > 1) {
                // With several teachers, e.g. 3, one chip shows teachersCount formatted with 3,
                // and clicking it calls removeAllTeachers to drop every teacher filter at once.
                val teacherText = chipGroup.context.getString(StringIds.teachersCount, totalTeachers)
                addChip(
                    text = teacherText,
                    chipGroup = chipGroup
                ) {
                    tag.callback(
                        tag.readingActivityParams.removeAllTeachers(),
                        TagAction.REMOVE_TAG
                    )
                }
            }
            val totalStudents = props.students.size;
            // Same zero, one, many rule as teachers, keyed on student ids and removeAllStudents.
            if (totalStudents == 1) {
                val student = props.students[0]
                addChip(
                    text = student.username,
                    chipGroup = chipGroup
                ) {
                    tag.callback(
                        tag.readingActivityParams.addOrRemoveStudentFilters(
                            student.id
                        ),
                        TagAction.REMOVE_TAG
                    )
                }
            } else if (totalStudents > 1) {
                val studentText = chipGroup.context.getString(StringIds.studentsCount, totalStudents)
                addChip(
                    text = studentText,
                    chipGroup = chipGroup
                ) {
                    tag.callback(
                        tag.readingActivityParams.removeAllStudents(),
                        TagAction.REMOVE_TAG
                    )
                }
            }
        } else if (props is ActivityProps.UserProps) {
            // User props give course and group chips under the same zero, one, many rule.
            val totalCourses = props.courses.size
            if (totalCourses == 1) {
                val course = props.courses[0]
                addChip(
                    text = course.name,
                    chipGroup = chipGroup
                ) {
                    tag.callback(
                        tag.readingActivityParams.addOrRemoveCourseFilters(
                            course.id
                        ),
                        TagAction.REMOVE_TAG
                    )
                }
            } else if (totalCourses > 1) {
                // Courses use a plural resource, so the count also chooses the quantity form; e.g.
                // 2 selects the entry for that quantity and formats it with 2. Groups below use a
                // plain format string.
                val courseText =
                    chipGroup.resources.getQuantityString(PluralIds.coursesCount, totalCourses, totalCourses)
                addChip(
                    text = courseText,
                    chipGroup = chipGroup
                ) {
                    tag.callback(
                        tag.readingActivityParams.removeAllCourses(),
                        TagAction.REMOVE_TAG
                    )
                }
            }

            val totalGroups = props.groups.size;
            // With one group, the chip shows its name and its click passes the group id to
            // addOrRemoveGroupsFilters; with more, one count chip clears them all through
            // removeAllGroups.
            if (totalGroups == 1) {
                val group = props.groups[0]
                addChip(
                    text = group.name,
                    chipGroup = chipGroup
                ) {
                    tag.callback(
                        tag.readingActivityParams.addOrRemoveGroupsFilters(
                            group.id
                        ),
                        TagAction.REMOVE_TAG
                    )
                }
            } else if (totalGroups > 1) {
                val courseText = chipGroup.context.getString(StringIds.groupsCount, totalGroups)
                addChip(
                    text = courseText,
                    chipGroup = chipGroup
                ) {
                    tag.callback(
                        tag.readingActivityParams.removeAllGroups(),
                        TagAction.REMOVE_TAG
                    )
                }
            }
        } else if (props is ActivityProps.FormProps) {

        };
    }
}
