/*
 * Shows a dialog for picking a reading context for a form. It lists a "Me" row, then rows for the
 * form's course, group and school contexts, then the user's paged courses sorted by name. The
 * fragment reads the user and form ids from its arguments, derives one dismiss flag from app
 * state, and requests the courses every time it starts. A private paged Epoxy controller builds
 * the rows from its own props, drawn from the same state. A row click reports the choice through
 * the selection callback and closes the dialog; on dismissal the dismiss callback gets the
 * reader's current context only if no row was clicked.
 */
package com.garvira.android.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CellData
import com.garvira.android.components.HeaderCell
import com.garvira.android.components.KeyedSmallSectionModel
import com.garvira.android.components.OsCellCheckbox
import com.garvira.android.components.OsCellCheckbox.CellCheckboxConfig as OsCellCheckboxConfig
import com.garvira.android.components.OsCellCheckbox.OsCellCheckboxModel
import com.garvira.android.components.SpacerCell
import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.extensions.readFormId
import com.garvira.android.extensions.readUserId
import com.garvira.android.extensions.writeFormId
import com.garvira.android.extensions.writeUserId
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.models.Group
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.School
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings

/**
 * The layout supplies the RecyclerView found in onViewCreated. Props are recomputed from AppState
 * by mapStateToProps and handed to render.
 */
class TeacherReadingContextSelectorFragment : BaseStateFragment<TeacherReadingContextSelectorFragment.Props>(
        LayoutIds.recyclerview
) {

    /**
     * canDismiss is true only when the state leaves nothing worth choosing; render closes the
     * dialog then, if the arguments also allow it.
     */
    data class Props(val canDismiss: Boolean)

    /**
     * Throws IllegalStateException when the arguments lack a user id, so the fragment has to come
     * from newInstance; formId below behaves the same way.
     */
    private val userId: String
        get() = arguments?.readUserId() ?: error("Required value was null.")

    private val formId: String
        get() = arguments?.readFormId() ?: error("Required value was null.")

    /**
     * These callbacks are plain fields set only by newInstance and are not kept in the arguments.
     * A fragment recreated by the system has none, so it closes at once.
     */
    private var selectionCallback: ((ReadingContext, Boolean) -> Unit)? = null
    /**
     * Null when newInstance got no dismiss handler; onDismiss then reports nothing.
     */
    private var dismissCallback: ((ReadingContext?) -> Unit)? = null

    // Can be dismissed when "Me" is the only reading context and every loaded course is hidden
    override fun mapStateToProps(state: AppState): Props {
        val readingContexts = state.forms.readingContexts[formId]
        // A null or empty list gives false; only a list holding exactly one entry, and that entry
        // Me, gives true.
        val hide = readingContexts != null && readingContexts.size == 1 && readingContexts[0] is ReadingContext.Me
        val sortedCourses = state.users.sortedCourses[userId]?.get(Course.Sort.Name)
        // Needs a complete listing: an exact (EQ) total equal to the number of loaded ids, and
        // every one of those ids a hidden course. Example: total EQ 3 with ids [a, b, c] all
        // hidden gives true. Total EQ 3 with only [a, b] loaded, or an id missing from state,
        // gives false. An exact total of 0 with no ids gives true, since all() on an empty list is
        // true.
        val hideByCourses = sortedCourses?.totalCount?.let { totalCount ->
            totalCount.relation == RelativeCount.Relation.EQ &&
                    sortedCourses.items?.let { courseIds ->
                        totalCount.value == courseIds.size && courseIds.all {
                            state.courses.courses[it]?.isCourseHidden() == true
                        }
                    } == true
        } == true
        return Props(hide && hideByCourses)
    }

    override fun onStart() {
        super.onStart()
        // The fetch is sent again on each start, not only the first, so the course rows and the
        // dismiss check are fed by a new request each time.
        store.dispatch(UserRequests.FetchCourses(userId, Course.Sort.Name))
    }

    private var controller: EpoxyController? = null

    override fun onDestroyView() {
        // Cleared before super so that onDismiss, finding no controller, reports null instead of
        // reading a controller tied to a dead view.
        controller = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // After a row click the selection callback has already run, so null is passed here.
        // Otherwise the reader's current context (or Me) is reported as the one still in force.
        dismissCallback?.invoke(controller?.let { if (it.hasBeenClicked) null else it.selectedReadingContext })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without its caller's callback a choice would be dropped, so a re-created selector closes.
        if (selectionCallback == null) dismissAllowingStateLoss()
        view.setBackgroundColor(ResourcesCompat.getColor(view.resources, ColorIds.background, null))

        // Each click first hands the choice to the caller and then closes. The row sets
        // hasBeenClicked before calling this, so the onDismiss that follows passes null.
        controller = EpoxyController(viewLifecycleOwner, userId, formId, Course.Sort.Name) { readingContext, formCourseAdded ->
            selectionCallback?.invoke(readingContext, formCourseAdded)
            dismissAllowingStateLoss()
        }

        val recyclerView = view.findViewById<RecyclerView>(ViewIds.recyclerView).let { recyclerView ->
            recyclerView.adapter = controller?.adapter
            controller?.requestModelBuild()
            recyclerView
        }

        // With no item animator, rows rebuilt after a state change or a click are redrawn without
        // change animations.
        recyclerView.itemAnimator = null
    }

    override fun render(props: Props, oldProps: Props?) {
        // Closes only when both the state-derived flag and isDismissOnOnlyMe on the arguments
        // agree. newInstance writes its canDismiss into those arguments through
        // setDismissOnOnlyMe.
        if (props.canDismiss) arguments?.let { if (isDismissOnOnlyMe(it)) dismissAllowingStateLoss() }
    }

    /**
     * addHeaderModels builds the fixed rows and buildItemModel builds one model per paged course
     * id, both from this controller's Props. onSelected gets the chosen context and whether the
     * form already lists that course.
     */
    private class EpoxyController(
            owner: LifecycleOwner,
            private val userId: String,
            private val formId: String,
            private val courseSort: Course.Sort,
            val onSelected: (ReadingContext, Boolean) -> Unit
    ) : BaseConnectedPagedEpoxyController<EpoxyController.Props, String>(
            owner
    ) {
        /**
         * Every selectable row sets this flag when clicked.
         */
        var hasBeenClicked = false
            private set

        /**
         * Falls back to Me when the reader has no context set, so the Me row is then the checked
         * one.
         */
        val selectedReadingContext: ReadingContext
            get() = props.readerReadingContext ?: ReadingContext.Me

        /**
         * The paged items are course ids (Strings) for this user in the given sort; buildItemModel
         * turns each id into a row.
         */
        override fun buildDataSourceFactory(): PagedDataSourceFactory<String> =
                PagedListings.userCourses(owner, userId, courseSort)

        override fun mapStateToProps(state: AppState) = Props.fromState(
                state, userId, formId, courseSort
        )

        override fun addHeaderModels(currentPosition: Int) {
            super.addHeaderModels(currentPosition)
            with (SpacerCell("TitleSpacer", 16f)) { addTo(this@EpoxyController) }
            with (HeaderCell("Title", CellData(textResId = StringIds.title, textColorResId = ColorIds.headerText))) { addTo(this@EpoxyController) }
            with (SpacerCell("DetailsSpacer", 8f)) { addTo(this@EpoxyController) }
            with (KeyedSmallSectionModel("Details", CellData(textResId = StringIds.details, textColorResId = ColorIds.detailsText))) { addTo(this@EpoxyController) }
            with (SpacerCell("ItemsSpacer", 16f)) { addTo(this@EpoxyController) }

            val formIds = props.formCourseIds
            // The Me row appears only when at least one loaded course already belongs to this
            // form; a null or empty set hides it. Its onSelected flag is always false.
            if (formIds.orEmpty().any()) {
                val privacyValue = PrivacyValue.ME
                OsCellCheckboxModel(OsCellCheckboxConfig(
                        style = OsCellCheckbox.CheckboxStyle.RADIO,
                        textRes = privacyValue.labelId,
                        iconRes = privacyValue.icon,
                        checked = selectedReadingContext.let { it is ReadingContext.Me }
                ).apply {
                    onClick = { cell ->
                        cell.setChecked(true)
                        hasBeenClicked = true
                        onSelected(ReadingContext.Me, false)
                    }
                }).addTo(this@EpoxyController)
            }

            // Rows follow the order of the form's contexts. A context whose course, group or
            // school is not yet in props is skipped in this build and can appear in a later one.
            props.readingContexts?.forEach { readingContext ->
                when (readingContext) {
                    is ReadingContext.Course -> {
                        val courseId = readingContext.courseId
                        val course = props.courses?.get(courseId) ?: return@forEach
                        // Only the course ids are compared, so the row is checked when the
                        // reader's context is this same course.
                        val checked = (selectedReadingContext as? ReadingContext.Course)?.courseId == courseId
                        OsCellCheckboxModel(OsCellCheckboxConfig(
                                style = OsCellCheckbox.CheckboxStyle.RADIO,
                                name = course.name,
                                imageUrl = course.imageUrlOrDefault,
                                roundedImage = false,
                                checked = checked
                        ).apply {
                            // The second argument tells the caller whether the form's own course
                            // set already contains this course.
                            onClick = { cell ->
                                cell.setChecked(true)
                                hasBeenClicked = true
                                onSelected(ReadingContext.Course(courseId), props.formCourseIds.orEmpty().contains(courseId))
                            }
                        }).addTo(this@EpoxyController)
                    }
                    is ReadingContext.Group -> {
                        val groupId = readingContext.groupId
                        val group = props.groups?.get(groupId) ?: return@forEach
                        // Checked by comparing the whole context with the reader's context, unlike
                        // the id-only checks used for course and school rows.
                        val checked = selectedReadingContext == readingContext
                        OsCellCheckboxModel(OsCellCheckboxConfig(
                                style = OsCellCheckbox.CheckboxStyle.RADIO,
                                name = group.name,
                                imageUrl = group.imageUrlOrDefault,
                                roundedImage = false,
                                checked = checked
                        ).apply {
                            onClick = { cell ->
                                cell.setChecked(true)
                                hasBeenClicked = true
                                onSelected(ReadingContext.Group(groupId), false)
                            }
                        }).addTo(this@EpoxyController)
                    }
                    is ReadingContext.School -> {
                        val schoolId = readingContext.schoolId
                        val school = props.schools?.get(schoolId) ?: return@forEach
                        val checked = (selectedReadingContext as? ReadingContext.School)?.schoolId == schoolId
                        OsCellCheckboxModel(OsCellCheckboxConfig(
                                style = OsCellCheckbox.CheckboxStyle.RADIO,
                                textRes = StringIds.schoolLabel,
                                imageUrl = school.imageUrlOrDefault,
                                roundedImage = false,
                                checked = checked
                        ).apply {
                            // When the loaded school has no id, a click does nothing: the row
                            // stays unchecked and no choice is reported.
                            onClick = { cell ->
                                if (school.id != null) {
                                    cell.setChecked(true)
                                    hasBeenClicked = true
                                    onSelected(ReadingContext.School(schoolId), false)
                                }
                            }
                        }).addTo(this@EpoxyController)
                    }
                    is ReadingContext.Everybody -> {}
                    is ReadingContext.Friends -> {}
                    is ReadingContext.Me -> {
                        // Done on top
                    }
                    is ReadingContext.Unknown -> {}
                }
            }
            // Shown whenever the form has any context at all, even if none of them produced a row
            // above. It heads the paged course rows that follow.
            if (props.readingContexts?.isNotEmpty() == true) {
                with(SpacerCell("ContextSpacer", 16f)) { addTo(this@EpoxyController) }
                with(HeaderCell("Book not in those reading context",
                        CellData(textResId = StringIds.bookNotInContexts, textColorResId = ColorIds.headerText))) { addTo(this@EpoxyController) }
                with(SpacerCell("ContextSpacerDetails", 8f)) { addTo(this@EpoxyController) }
                with(KeyedSmallSectionModel("This book will be added",
                        CellData(textResId = StringIds.bookWillBeAdded, textColorResId = ColorIds.detailsText))) { addTo(this@EpoxyController) }
            }
        }
        
        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
            // A null page slot makes requireNotNull throw IllegalArgumentException, so the paged
            // source has to deliver real ids.
            requireNotNull(item)
            // A course already shown above as a form context, and any hidden course, gets a
            // zero-height spacer. That keeps one model per paged item without listing the course
            // twice, or at all.
            val isAReadingContext = props.readingContexts?.map { it.courseId }?.contains(item) == true
            val isHidden = props.hiddenCourseIds.contains(item)
            return if (!isAReadingContext && !isHidden) {
                props.courses?.get(item)?.let { course ->
                    val courseId = item
                    val checked = (selectedReadingContext as? ReadingContext.Course)?.courseId == courseId
                    OsCellCheckboxModel(OsCellCheckboxConfig(
                            style = OsCellCheckbox.CheckboxStyle.RADIO,
                            name = course.name,
                            imageUrl = course.imageUrlOrDefault,
                            roundedImage = false,
                            checked = checked
                    ).apply {
                        onClick = { cell ->
                            cell.setChecked(true)
                            hasBeenClicked = true
                            onSelected(ReadingContext.Course(courseId), props.formCourseIds.orEmpty().contains(courseId))
                        }
                    })
                } ?: SpacerCell("Placeholder.$item", 1f)
            } else {
                SpacerCell("Placeholder.$item", 0f)
            }
        }

        /**
         * Everything addHeaderModels and buildItemModel read; each nullable field is null while
         * its source state is absent.
         */
        private data class Props(
                val courses: Map<String, Course>?,
                val groups: Map<String, Group>?,
                val schools: Map<String, School>?,
                val formCourseIds: Set<String>?,
                val readerReadingContext: ReadingContext?,
                val readingContexts: List<ReadingContext>?,
                val hiddenCourseIds: List<String>
        ) {
            companion object {
                fun fromState(
                        state: AppState,
                        userId: String,
                        formId: String,
                        courseSort: Course.Sort
                ): Props {
                    // Null when the listing for this user and sort is not loaded, and every
                    // course-derived field below then follows from that.
                    val courseIds = state.users.sortedCourses[userId]?.get(courseSort)?.items
                    // Ids whose course is missing from state are dropped, so the map can hold
                    // fewer entries than the listing.
                    val courses = courseIds?.map { it to state.courses.courses[it] }?.toMap()?.filterNonNullValues()
                    // Empty rather than null when no courses are loaded, so the filter below and
                    // buildItemModel can call contains directly.
                    val hiddenCourseIds = courses?.values?.mapNotNull { if (it.isCourseHidden()) it.id else null }.orEmpty()
                    // Drops course contexts whose course is hidden; other kinds of context stay.
                    // Example: hidden ids [b] and contexts [Course(b), Group(g), Me] give
                    // [Group(g), Me].
                    val readingContexts = state.forms.readingContexts[formId]?.filter { it !is ReadingContext.Course || !hiddenCourseIds.contains(it.courseId) }
                    // Groups are keyed by the group's own id and schools by the context's
                    // schoolId. A context whose entity is absent from state is left out of its
                    // map.
                    val groups = readingContexts?.mapNotNull { it as? ReadingContext.Group }
                            ?.mapNotNull { context -> state.groups.readingGroups[context.groupId]?.let { it.id to it } }
                            ?.toMap()
                    val schools = readingContexts?.mapNotNull { it as? ReadingContext.School }
                            ?.mapNotNull { context -> state.schools.schools[context.schoolId]?.let { context.schoolId to it } }
                            ?.toMap()
                    // Courses whose formIds include this form. This is null when no courses are
                    // loaded, which also hides the Me row.
                    val formCourseIds = courses?.filterValues { it.formIds.orEmpty().contains(formId) }?.keys
                    return Props(
                            courses, groups, schools, formCourseIds, state.reader.readingContext, readingContexts, hiddenCourseIds
                    )
                }
            }
        }
    }

    companion object {

        /**
         * The only place the callbacks are set. canDismiss goes into the arguments, where it gates
         * the automatic close in render.
         */
        fun newInstance(
                userId: String,
                formId: String,
                canDismiss: Boolean,
                onSelected: (ReadingContext, Boolean) -> Unit,
                onDismissed: ((ReadingContext?) -> Unit)?
        ): TeacherReadingContextSelectorFragment {

            val f = TeacherReadingContextSelectorFragment()
            f.arguments = Bundle().apply {
                writeUserId(userId)
                writeFormId(formId)
                setDismissOnOnlyMe(canDismiss)
            }
            f.selectionCallback = onSelected
            f.dismissCallback = onDismissed
            return f
        }

    }
}
