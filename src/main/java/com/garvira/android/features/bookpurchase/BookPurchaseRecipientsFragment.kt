/*
 * Lets a purchaser pick who receives a book: themself through one checkbox, and students from
 * their courses or a school's classrooms through a paged list of checkboxes. When the view is
 * created, only a teacher in the education build stays on this screen, and it dispatches a fetch
 * of courses or classrooms. Every other user goes straight to the add-card step, with the
 * purchaser id as the only recipient. render reads both checkboxes and the list controller's
 * selection to count recipients and enable the apply button, which forwards the ids and the
 * selected course count. The controller keeps the selection itself and reports changes through a
 * callback that the fragment wires to invalidateSubscription.
 */
package com.garvira.android.features.bookpurchase

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelGroup
import com.garvira.android.R
import com.garvira.android.components.CheckBoxCell
import com.garvira.android.components.ItemData
import com.garvira.android.components.LoadingCell
import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.extensions.stripDiacritics
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.PagedData
import com.garvira.android.models.AccountType
import com.garvira.android.models.Course
import com.garvira.android.models.FormLicence
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.User
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.PagedListings
import com.garvira.android.ui.base.StoreFragment
import app.auth.AppConfig
import app.auth.PrivacyScope
import kotlinx.android.synthetic.main.fragment_book_purchase_recipients.view.*
import java.text.NumberFormat

class BookPurchaseRecipientsFragment :
    StoreFragment<BookPurchaseRecipientsFragment.Props>(R.layout.fragment_book_purchase_recipients) {

    companion object {
        /**
         * Used both for the user-course fetch and as the key for reading the sorted course list
         * back from state, so both uses must share this value.
         */
        private val defaultSort = Course.Sort.Name

        fun createArguments(params: BookPurchaseParams): Bundle = Bundle().apply { putBookPurchaseParams(params) }
    }

    /**
     * Read from the arguments on each access; throws IllegalStateException if the fragment was not
     * given the bundle built by createArguments.
     */
    private val params: BookPurchaseParams get() = checkNotNull(arguments?.getBookPurchaseParams())

    /**
     * Null until the courses checkbox is first checked with a known purchaser kind.
     */
    private var controller: BaseCoursesEpoxyController? = null

    /**
     * Adds the current user only if the self checkbox is ticked and an id is known, and adds the
     * controller's students only while the courses checkbox is ticked. Because the result is a
     * set, self plus students {a, self} gives 2, not 3.
     */
    private fun collectRecipientIds(currentUserId: String?, contentView: View): Set<String> {
        val recipientIds = mutableSetOf<String>()
        if (currentUserId != null && contentView.fragment_book_purchase_recipients_self_checkbox.isChecked)
            recipientIds.add(currentUserId)
        if (contentView.fragment_book_purchase_recipients_courses_checkbox.isChecked)
            recipientIds.addAll(controller?.selectedStudentIds.orEmpty())
        return recipientIds
    }

    /**
     * Checking keeps the existing controller when it matches the purchaser, otherwise creates one;
     * an unknown kind leaves controller null and the list empty. Unchecking only detaches the
     * adapter, so the controller and its selection survive a later re-check. Either way props are
     * re-evaluated so the recipient count updates.
     */
    private fun bindCoursesList(view: View, checked: Boolean, recipientsKind: String, recipientsId: String) {
        if (checked) {
            // Reuse the current controller when it already lists the same purchaser's courses
            controller = when {
                recipientsKind == "user" && controller is UserCoursesEpoxyController && (controller as UserCoursesEpoxyController).userId == recipientsId -> controller
                recipientsKind == "school" && controller is SchoolCoursesEpoxyController && (controller as SchoolCoursesEpoxyController).schoolId == recipientsId -> controller
                recipientsKind == "user" -> UserCoursesEpoxyController(this, recipientsId, { context }, { invalidateSubscription() })
                recipientsKind == "school" -> SchoolCoursesEpoxyController(this, recipientsId, { context }, { invalidateSubscription() })
                else -> null
            }
            view.coursesRecyclerView.adapter = controller?.adapter
            controller?.requestModelBuild()
        } else
            view.coursesRecyclerView.adapter = null
        invalidateSubscription()
    }

    /**
     * recipientsCount carries the number of selected courses, not people; render passes 0 when the
     * courses checkbox is off.
     */
    private fun navigateToAddCard(recipientIds: Set<String>, recipientsCount: Int) {
        findNavController().navigateToBookPurchaseDestination(
            R.id.fragment_book_purchase_add_card,
            BookPurchaseAddCardFragment.createArguments(params.copy(
                recipientIds = recipientIds.toList(),
                recipientsCount = recipientsCount
            ))
        )
    }

    /**
     * Disables the self checkbox in render when formLicence reports it is owned; a null licence,
     * before the form is in state, leaves it enabled.
     */
    data class Props(
        val currentUserId: String?,
        val formLicence: FormLicence?
    )

    private class UserCoursesEpoxyController(
        owner: LifecycleOwner,
        val userId: String,
        getContext: () -> Context?,
        onSelectionChanged: () -> Unit
    ) : BaseCoursesEpoxyController(owner, getContext, onSelectionChanged) {
        /**
         * Null until courses for this user are loaded under defaultSort, which mapStateToProps
         * treats as more courses to come.
         */
        override fun mapStateToCourseIDs(state: AppState) = state.users.sortedCourses[userId]?.get(defaultSort)

        override fun buildDataSourceFactory() = PagedListings.userCourses(owner, userId, defaultSort, true)
    }

    private class SchoolCoursesEpoxyController(
        owner: LifecycleOwner,
        val schoolId: String,
        getContext: () -> Context?,
        onSelectionChanged: () -> Unit
    ) : BaseCoursesEpoxyController(owner, getContext, onSelectionChanged) {
        /**
         * Attaches an exact total only when the school's classroom count is known; otherwise the
         * total stays null.
         */
        override fun mapStateToCourseIDs(state: AppState) =
            state.schools.classrooms[schoolId]?.let { ids ->
                PagedData(ids, state.schools.classroomCounts[schoolId]?.let { RelativeCount.eq(it) })
            }

        override fun buildDataSourceFactory() = PagedListings.schoolClassrooms(owner, schoolId, true)
    }

    /**
     * Each course becomes a group: one course checkbox and, when the course is selected, one
     * indented checkbox per student. Selection is stored as selected courses plus a set of
     * deselected students, so ticking a course selects all of its students by default.
     */
    private abstract class BaseCoursesEpoxyController(
        owner: LifecycleOwner,
        private val getContext: () -> Context?,
        private val onSelectionChanged: () -> Unit
    ) : BaseConnectedPagedEpoxyController<BaseCoursesEpoxyController.Props, String>(owner) {

        data class Props(
            val courses: Map<String, Course?>,
            val students: Map<String, User?>,
            val hasMoreCourses: Boolean
        )

        /**
         * Keyed by course id; onPropsChanged keeps only loaded, non-archived courses that are
         * still listed.
         */
        var selectedCourses: Map<String, Course> = emptyMap()
        private var deselectedStudentIds = emptySet<String>()

        /**
         * A student in two selected courses appears once. Deselections are not per course, so
         * unticking a student under one course drops them from both.
         */
        val selectedStudentIds: Set<String>
            get() = selectedCourses.values.flatMap { it.studentIds.orEmpty() }.toSet().minus(deselectedStudentIds)

        val selectedCourseCount: Int get() = selectedCourses.size

        /**
         * School of whichever selected course comes first in map order; buildCourseCheckboxCell
         * disables courses of other schools, which keeps a selection to one school.
         */
        val selectedSchoolId: String?
            get() = selectedCourses.values.firstOrNull()?.school?.id

        /**
         * Compares names with diacritics stripped; a missing user or name compares as the empty
         * string, so it sorts first.
         */
        private class StudentNameComparator : Comparator<User?> {
            override fun compare(a: User?, b: User?): Int =
                compareValues(a?.name?.toString()?.stripDiacritics().orEmpty(), b?.name?.toString()?.stripDiacritics().orEmpty())
        }

        protected abstract fun mapStateToCourseIDs(state: AppState): PagedData<String>?

        override fun mapStateToProps(state: AppState): Props {
            val pageData = mapStateToCourseIDs(state)
            val courseIds = pageData?.items
            // An id whose course object is not in state maps to null and renders as a placeholder
            // cell.
            val courses = courseIds?.associateWith {
                state.courses.courses[it]
            } ?: emptyMap()
            val studentIds = courses.values.filterNotNull().flatMap { it.studentIds.orEmpty() }.distinct()
            val students = studentIds.associateWith { state.users.objects[it] }
            // hasMoreCourses is true while no page has loaded, or when the total exceeds the
            // loaded count, e.g. 20 loaded of 35. Loaded data with an unknown total counts as no
            // more.
            return Props(
                courses,
                students,
                hasMoreCourses = pageData == null || pageData.totalCount?.hasMoreThan(courseIds?.size ?: 0) == true
            )
        }

        override fun onPropsChanged(props: Props, previousProps: Props?) {
            super.onPropsChanged(props, previousProps)
            // Taken before pruning, so a selection change caused only by new data, such as a
            // course becoming archived, still triggers onSelectionChanged.
            val oldSelectedStudentIds = selectedStudentIds
            // Drops selected courses that left the list, became archived or lost their object.
            selectedCourses = props.courses
                .filterKeys(selectedCourses.keys::contains)
                .filterValues { it?.archived != true }
                .filterNonNullValues()
            val studentIds = props.courses.values
                .filter { it?.archived != true }
                .flatMap { it?.studentIds.orEmpty() }
            // Only keep deselections of students still listed in an active course
            deselectedStudentIds = deselectedStudentIds.intersect(studentIds)
            if (oldSelectedStudentIds != selectedStudentIds)
                onSelectionChanged()
        }

        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
            // Paged items must be loaded ids here; a null item throws IllegalArgumentException.
            requireNotNull(item)
            val props = props
            val course = props.courses[item]
            val children = mutableListOf<EpoxyModel<*>>().apply {
                add(buildCourseCheckboxCell(course))
                // Student rows exist only for selected, loaded courses that have students; other
                // courses show just their course cell.
                if (course != null && selectedCourses.keys.contains(item)) {
                    course.studentIds?.takeIf { it.isNotEmpty() }
                        ?.let { studentIds ->
                            studentIds
                                .map { props.students[it] }
                                .sortedWith(StudentNameComparator())
                                .mapTo(this) { buildStudentCheckboxCell(it, course) }
                        }
                }
            }
            // The group id combines the course id with its position in the list.
            return EpoxyModelGroup(R.layout.list_cell_check_box, children).apply { id(item, currentPosition.toLong()) }
        }

        override fun addFooterModels(glue: Int) {
            if (props.hasMoreCourses)
                // The loading row is added before the base class's footer models.
                LoadingCell(heightResId = R.dimen.rowHeightShort).addTo(this)
            return super.addFooterModels(glue)
        }

        /**
         * Shown checked only if the course is selected and at least one of its students is not
         * deselected, so deselecting every student unticks it while it stays in selectedCourses.
         * Enabled only when it is not archived, has a student, and shares the selection's school,
         * or when either school is unknown.
         */
        private fun buildCourseCheckboxCell(course: Course?) =
            CheckBoxCell(
                data  = ItemData(
                    text = if (course != null)
                        getContext()?.getString(R.string.listClassroomItem, course.name, getContext()?.resources?.getQuantityString(R.plurals.scholarMobileInvalidStudentsPlural, course.studentIds?.size ?: 0, course.studentIds?.size ?: 0))
                    else "…",
                    avatarUrl = course?.imageUrlOrDefault,
                    drawableEndResId = if (course?.archived == true)
                        R.drawable.course_archived
                    else 0,
                    drawableEndTintResId = R.color.materialDarkColorFilter,
                    isChecked = course?.let { selectedCourses.keys.contains(course.id) && (course.studentIds ?: emptyList()).minus(deselectedStudentIds).isNotEmpty() } ?: false,
                    isEnabled = course?.let { (course.school?.id == null || selectedSchoolId == null || course.school?.id == selectedSchoolId) && !course.archived && (course.studentIds?.size ?: 0) >= 1 } ?: false
                ).apply {
                    // Checking clears deselections for all this course's students, including
                    // students shared with other courses; unchecking leaves deselections as they
                    // were. The forced rebuild refreshes every cell's checked and enabled state.
                    onCheckedChange = { checked ->
                        check(course != null)
                        selectedCourses = if (checked)
                            (selectedCourses + (course.id to course))
                        else
                            (selectedCourses - course.id)
                        deselectedStudentIds = if (checked)
                            deselectedStudentIds.minus(course.studentIds?.toSet() ?: emptySet())
                        else
                            deselectedStudentIds
                        requestForcedModelBuild()
                        onSelectionChanged()
                    }
                }
            )

        private fun buildStudentCheckboxCell(student: User?, course: Course) =
            CheckBoxCell(
                data  = ItemData(
                    text = student?.name?.toString() ?: "…",
                    avatarUrl = student?.image,
                    insetStartResId = R.dimen.listItemInsetIndent,
                    isChecked = student != null && !(deselectedStudentIds.contains(student.id)) && selectedCourses.keys.contains(course.id),
                    isEnabled = student != null
                ).apply {
                    // Changes the shared deselection set, so the change applies to every selected
                    // course that lists this student.
                    onCheckedChange = { checked ->
                        check(student != null)
                        deselectedStudentIds = if (checked)
                            deselectedStudentIds.minus(element = student.id)
                        else
                            deselectedStudentIds.plus(element = student.id)
                        requestForcedModelBuild()
                        onSelectionChanged()
                    }
                }
            )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Selection is saved only if a controller exists at save time.
        controller?.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Restores into whichever controller exists, then reattaches its adapter; with no
        // controller, as after recreation, the adapter is cleared.
        controller?.onRestoreInstanceState(savedInstanceState)
        view?.coursesRecyclerView?.adapter = controller?.adapter
        // Clears the courses checkbox when no students are selected, including when there is no
        // controller, so a ticked box never shows an empty list.
        if (controller?.selectedStudentIds?.isNotEmpty() != true)
            view?.fragment_book_purchase_recipients_courses_checkbox?.isChecked = false
    }

    private fun refreshProps() {
        invalidateSubscription()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only teachers of the education build pick recipients; everyone else buys for themselves
        if (AppConfig.publisherType == PrivacyScope.EDUCATION && (store.state as AppState).currentUser?.accountType == AccountType.TEACHER)
            // The fetch waits until the view is started. In the else branch the add-card step
            // replaces this screen, and the inclusive pop-up removes the purchase screen from the
            // back stack.
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                if (params.purchaserKind == "user")
                    store.dispatch(UserRequests.FetchCourses(checkNotNull(params.purchaserId), defaultSort, fetchStudents = true))
                else if (params.purchaserKind == "school") {
                    // A school purchase opens with the courses checkbox ticked.
                    view.fragment_book_purchase_recipients_courses_checkbox.isChecked = true
                    store.dispatch(SchoolRequests.FetchClassrooms(checkNotNull(params.purchaserId), fetchStudents = true))
                }
            }
        else
            findNavController().navigateToBookPurchaseDestination(
                R.id.fragment_book_purchase_add_card,
                BookPurchaseAddCardFragment.createArguments(params.copy(
                    recipientIds = listOf(checkNotNull(params.purchaserId))
                )),
                { setPopUpTo(R.id.fragment_book_purchase, true) }
            )
    }

    override fun mapStateToProps(state: AppState) =
        Props(
            currentUserId = state.auth.id,
            formLicence = state.forms.objects[params.formId]?.licence
        )

    override fun render(props: Props, previousProps: Props?) {
        // Nothing to render before the view exists or after it is gone.
        val contentView = view ?: return
        val recipientIds = collectRecipientIds(props.currentUserId, contentView)
        // Listeners are set again on each render and read params only when fired, so a missing
        // purchaser kind or id throws then.
        contentView.fragment_book_purchase_recipients_courses_checkbox.setOnCheckedChangeListener { _, checked ->
            bindCoursesList(
                view = contentView,
                checked = checked,
                recipientsKind = params.purchaserKind ?: error("Required value was null."),
                recipientsId = params.purchaserId  ?: error("Required value was null.")
            )
        }
        // Follows the checkbox at render time; toggling runs bindCoursesList, which re-evaluates
        // props and leads to a render that updates this.
        contentView.coursesRecyclerView.visibility = if (contentView.fragment_book_purchase_recipients_courses_checkbox.isChecked) View.VISIBLE else View.GONE
        contentView.fragment_book_purchase_recipients_self_checkbox.setOnCheckedChangeListener { _, _ ->
            refreshProps()
        }
        contentView.fragment_book_purchase_recipients_self_checkbox.isEnabled = props.formLicence?.isOwned() != true
        if (recipientIds.isNotEmpty()) {
            // Formatted for the locale, e.g. 1234 becomes 1,234 in English.
            contentView.fragment_book_purchase_recipients_count.setText(NumberFormat.getInstance().format(recipientIds.size))
            contentView.quantityGroup.visibility = View.VISIBLE
            // The click sends the recipientIds computed in this render; a later render replaces
            // the listener.
            contentView.fragment_book_purchase_recipients_apply.setOnClickListener {
                navigateToAddCard(
                    recipientIds,
                    recipientsCount = if (contentView.fragment_book_purchase_recipients_courses_checkbox.isChecked)
                        controller?.selectedCourseCount ?: 0
                    else
                        0
                )
            }
            contentView.fragment_book_purchase_recipients_apply.isEnabled = true
        } else {
            contentView.quantityGroup.visibility = View.GONE
            contentView.fragment_book_purchase_recipients_apply.setOnClickListener(null)
            contentView.fragment_book_purchase_recipients_apply.isEnabled = false
        }
    }
}
