/*
 * Shows one course's header, toolbar menu and tabbed sections, all driven by the app store.
 * mapStateToProps builds Props from AppState for the course id in the arguments Bundle, and render
 * applies them to the views; while the course is absent, render starts the shimmers and stops
 * early. Toolbar clicks go through onMenuItemClick, which picks the archived or the normal
 * handler; each handler dispatches store requests, opens a dialog or starts another screen. Tabs
 * come from lifecycleCallbacks, where TabHostDelegate wraps the stored course in TabRendererProps,
 * which chooses the tab list and creates each tab's fragment. onStart fetches the course and marks
 * it current, and onDestroy clears that mark and the course selection state.
 */
package com.garvira.android.features.courses

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import app.analytics.FormAnalytics
import com.garvira.android.extensions.setCourseId
import com.garvira.android.extensions.setSearchBookType
import com.garvira.android.extensions.copyToClipboard
import com.garvira.android.extensions.courseId
import com.garvira.android.extensions.formatTeachers
import com.garvira.android.extensions.openCreateClassroom
import com.garvira.android.extensions.openSchool
import com.garvira.android.extensions.setTintColor
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.extensions.createHideCallback
import com.garvira.android.extensions.tab
import com.garvira.android.features.dictionary.DictionaryBookmarksListFragment
import com.garvira.android.features.group.activities.AddMembersActivity
import com.garvira.android.features.importBook.ImportBookActivity
import com.garvira.android.features.readingactivity.ReadingActivityFragment
import com.garvira.android.features.user.activities.UserAddBookActivity
import com.garvira.android.flux.actions.CourseActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.UIActions
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Course
import com.garvira.android.models.Features
import com.garvira.android.models.FeedType
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.User
import com.garvira.android.models.hasFeature
import com.garvira.android.ui.HostActivity
import com.garvira.android.ui.ImagePicker
import com.garvira.android.ui.base.CoroutineFragment
import com.garvira.android.ui.base.StoreFragment
import com.garvira.android.ui.base.TabRenderer
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import app.auth.AppComponent
import app.auth.AppDependencies
import app.auth.RichTextSpanProvider
import databinding.CourseBinding
import feed.FeedFragments
import images.ImageUrls
import resources.R
import app.formatting.getRichText

class CourseFragment : StoreFragment<CourseFragment.Props>() {

    /**
     * Set only between onCreateView and onDestroyView. render and onViewCreated skip their work
     * while it is null, and TabHostDelegate throws if it is null.
     */
    private var binding: CourseBinding? = null

    /**
     * Read again in each onStart and passed into Props.create. canSyncGoogleClassroom therefore
     * reflects the sign-in state as of the last start, not live changes.
     */
    private var isGoogleSignedIn: Boolean = false

    /**
     * Built on first use with the course id. The arguments must hold a course id by then, or
     * getCourseIdArgument throws.
     */
    private val imagePicker: ImagePicker by lazy {
        ImagePicker(getCourseIdArgument())
    }
    /**
     * Returned by lifecycleCallbacks. The delegate looks up binding on every call instead of holding
     * views, so one instance works across view recreation.
     */
    private val tabHost: TabRenderer.Provider by lazy { TabHostDelegate(this) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = CourseBinding.inflate(inflater, container, false)
        return binding?.root
    }

    /**
     * Menu visibility is set before the null-course check. With no course, every flag reads false:
     * each one needs course?.can?.edit == true, a student code or the course's teacher ids. So
     * every item is hidden until the course loads.
     */
    override fun render(props: Props, previousProps: Props?) {
        val binding = this.binding ?: return
        val course = props.course

        // Re-registered on every render so that clicks always see the latest props snapshot, not
        // the one captured at an earlier render.
        binding.toolbar.setOnMenuItemClickListener { menuItem -> onMenuItemClick(props, this, menuItem) }

        val menuEdit = binding.toolbar.menu.findItem(
            R.id.action_edit_course
        )
        val menuAddBook = binding.toolbar.menu.findItem(R.id.action_add_book)
        val menuImportEpub = binding.toolbar.menu.findItem(R.id.action_import_ebook)
        val menuAddMembers = binding.toolbar.menu.findItem(
            R.id.action_add_members
        )
        val menuShowStudentCode = binding.toolbar.menu.findItem(R.id.action_show_student_code)
        val menuSyncWithGoogle = binding.toolbar.menu.findItem(R.id.action_sync_google_classroom)
        val menuSyncWithMicrosoft = binding.toolbar.menu.findItem(R.id.action_sync_microsoft_classroom)
        val menuDelete = binding.toolbar.menu.findItem(R.id.action_delete_course)
        val menuArchive = binding.toolbar.menu.findItem(R.id.action_archive_course)
        val menuUnarchive = binding.toolbar.menu.findItem(R.id.action_unarchive_course)

        menuEdit.isVisible = props.canEditClassroom
        // Needs only the course edit right, while import also needs a teacher account and editing
        // the classroom also needs no grant type and the CREATE_COURSE feature.
        menuAddBook.isVisible = props.course?.can?.edit == true

        menuImportEpub.isVisible = props.canImportEbook

        menuAddMembers.isVisible = props.canAddStudents

        menuShowStudentCode.isVisible = props.course?.codes?.student != null

        menuSyncWithGoogle.isVisible = props.canSyncGoogleClassroom

        menuSyncWithMicrosoft.isVisible = props.canSyncMicrosoftClassroom

        // Delete uses the same flag as edit. It is also offered for archived courses, through
        // handleArchivedMenuItem.
        menuDelete.isVisible = props.canEditClassroom

        // Archive and unarchive are never visible together. In the archived branch the edit icon
        // is only tinted grey; its visibility still follows canEditClassroom, and a click shows
        // the read-only snackbar.
        if (props.course?.archived == true) {
            menuEdit.icon?.let { it.setTintColor(ContextCompat.getColor(binding.toolbar.context, R.color.placeholder_grey)) }
            menuArchive.isVisible = false
            menuUnarchive.isVisible = props.canArchive
        } else {
            menuEdit.icon?.let { it.setTintColor(ContextCompat.getColor(binding.toolbar.context, R.color.toolbar_icon)) }
            menuArchive.isVisible = props.canArchive
            menuUnarchive.isVisible = false
        }

        // Pending image loads are cancelled so that a late result cannot fill the views. Nothing
        // below runs, so name, images and buttons keep whatever state they had before.
        if (course == null) {
            binding.courseCoverShimmer.startShimmer()
            AppDependencies.requireUserSession().cancelRequest(binding.courseCover)
            binding.courseImageShimmer.startShimmer()
            AppDependencies.requireUserSession().cancelRequest(binding.courseImage)
            binding.courseNameShimmer.startShimmer()
            return
        }

        binding.toolbar.title = course.name

        binding.courseNameShimmer.visibility = View.GONE
        binding.courseNameShimmer.stopShimmer()

        binding.courseName.text = course.name

        // Reloads only when the URL differs from the previous props. On the first render
        // previousProps is null, so the comparison is against null.
        course.coverUrlOrDefault.let { courseCoverUrl ->
            if (courseCoverUrl != previousProps?.course?.coverUrlOrDefault) {
                // Cancel any pending load and clear the view before loading the new cover
                AppDependencies.requireUserSession().cancelRequest(binding.courseCover)
                // Clears the old cover so that a stale picture is not shown while the new one
                // loads.
                binding.courseCover.setImageResource(0)
                binding.courseCoverShimmer.startShimmer()

                // Loads now only if the view has a size and no layout is pending, because the
                // request is sized from the width. Before the first layout the width is 0, so the
                // layout listener path is taken instead.
                if (binding.courseCover.run { width > 0 && height > 0 && !isLayoutRequested }) {
                    ImageUrls.resize(courseCoverUrl, with(binding.courseCover) { width }).let {
                        AppDependencies.requireUserSession().load(it)
                            .into(binding.courseCover, binding.courseCoverShimmer.createHideCallback())
                    }
                } else {
                    // Wait for layout so the request can use the view's width
                    binding.courseCover.addOnLayoutChangeListener(
                        CoverLayoutListener(
                            courseCoverUrl,
                            binding
                        )
                    )
                }
            }
        }

        // Same flow as the cover, except that the view shows the grey placeholder colour instead
        // of being cleared.
        course.imageUrlOrDefault.let { courseImageUrl ->
            if (courseImageUrl != previousProps?.course?.imageUrlOrDefault) {
                // Cancel any pending load and show the placeholder before loading the new image
                AppDependencies.requireUserSession().cancelRequest(binding.courseImage)
                binding.courseImage.setImageResource(R.color.placeholder_grey)
                binding.courseImageShimmer.startShimmer()

                // For a width of 0 or a pending layout, ImageLayoutListener defers the request
                // until layout is done.
                if (binding.courseImage.run { width > 0 && height > 0 && !isLayoutRequested }) {
                    ImageUrls.resize(courseImageUrl, with(binding.courseImage) { width }).let {
                        AppDependencies.requireUserSession().load(it)
                            .into(binding.courseImage, binding.courseImageShimmer.createHideCallback())
                    }
                } else {
                    // Wait for layout so the request can use the view's width
                    binding.courseImage.addOnLayoutChangeListener(
                        ImageLayoutListener(
                            courseImageUrl,
                            binding
                        )
                    )
                }
            }
        }

        // Editors get click handlers even on archived courses, but the buttons are hidden then.
        // Non-editors have the handlers removed so that a handler from an earlier render cannot
        // stay attached.
        if (course.can?.edit == true) {
            binding.changeCover.setOnClickListener { view -> onChangeCoverClick(this, view) }
            // props.course is the same object as course, which is non-null past the early return,
            // so the !! cannot fail here.
            binding.changeCover.visibility = if (props.course!!.archived) View.GONE else View.VISIBLE

            binding.changePhoto.setOnClickListener { view -> onChangePhotoClick(this, view) }
            binding.changePhoto.visibility = if (props.course!!.archived) View.GONE else View.VISIBLE
        } else {
            binding.changeCover.setOnClickListener(null)
            binding.changeCover.visibility = View.GONE
            binding.changePhoto.setOnClickListener(null)
            binding.changePhoto.visibility = View.GONE
        }

        // A null list and an empty list both hide the label. The list is empty when none of the
        // teacher ids are found in the users state.
        if (props.teachers?.any() == true) {
            binding.courseTeachers.text = formatTeachers(requireContext(), props.teachers)
            binding.courseTeachers.visibility = View.VISIBLE
        } else {
            binding.courseTeachers.visibility = View.GONE
        }

        // Cleared first so that a handler from a previous render does not survive when the school
        // has no id or the school is gone.
        binding.courseSchool.setOnClickListener(null)
        if (course.school != null) {
            binding.courseSchool.text = getRichText(
                R.string.course_school_name,
                RichTextSpanProvider(requireContext()),
                course.school!!.name
            )
            binding.courseSchool.visibility = View.VISIBLE
            // Only clickable with a school id, since onSchoolClick opens the school by that id.
            if (course.school!!.id != null) {
                binding.courseSchool.setOnClickListener { view -> onSchoolClick(this, course, view) }
            }
        } else {
            binding.courseSchool.visibility = View.GONE
        }

        // Only students see the join button. Members see nothing, a student with a pending request
        // id gets a cancel button, and any other student gets a request-to-join button.
        if (props.currentUserAccountType == AccountType.STUDENT) {
            if (course.me?.member == true) {
                binding.joinCourseButton.setOnClickListener(null)
                binding.joinCourseButton.visibility = View.GONE
            } else {
                val requestId = course.me?.request
                binding.joinCourseButton.text = getString(if (requestId != null) R.string.cancel_join_request else R.string.request_to_join_course)
                binding.joinCourseButton.setOnClickListener { view -> onJoinOrRequestClick(requestId, this, view) }
                binding.joinCourseButton.visibility = View.VISIBLE
            }
        } else {
            binding.joinCourseButton.setOnClickListener(null)
            binding.joinCourseButton.visibility = View.GONE
        }

        // The no-subscription wording needs a teacher account and hasSubscription exactly false. A
        // null subscription value gets the plain archived text.
        binding.courseHasBeenArchivedAlert.visibility = if (props.course!!.archived) View.VISIBLE else View.GONE
        binding.courseHasBeenArchivedAlert.setText(
            if (props.course!!.hasSubscription == false && props.currentUserAccountType == AccountType.TEACHER) {
                R.string.course_archived_alert_no_subscription
            } else {
                R.string.course_archived_alert
            }
        )
    }

    /**
     * Returns the same lazily created delegate on every access.
     */
    override val lifecycleCallbacks: TabRenderer.Provider get() = tabHost

    /**
     * If the image picker consumes the result, super is skipped. Any other request code falls
     * through to the default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (getImagePicker().onPickerResult(context, requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.toolbar?.let {
            it.setToolbarBackNavigation(this)
        }
        // Lets links in the formatted teacher text respond to taps.
        binding?.courseTeachers?.movementMethod = LinkMovementMethod()
    }

    override fun onDestroyView() {
        // Cleared before super. From here on, render returns early and the tab delegate's view
        // getters throw.
        binding = null

        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // Stored before the dispatches, so any props computed afterwards see the fresh value.
        isGoogleSignedIn = googleSignInProxy.isSignedIn(requireContext())

        // Fetches on every start, including returns from other screens.
        store.dispatch(CoursesRequests.Fetch(getCourseIdArgument(), true, true))
        store.dispatch(UIActions.SetCurrentCourse(getCourseIdArgument()))
    }

    override fun onDestroy() {
        // Clears the current course only if it still points at this course and the host is gone,
        // finishing or not a HostActivity. A course set by another screen in the meantime is left
        // alone.
        if (store.state.ui.currentCourseId == getCourseIdArgument()) {
            val hostActivity = activity as? HostActivity
            if (hostActivity == null || hostActivity.isFinishing) {
                store.dispatch(UIActions.SetCurrentCourse(null))
            }
        }

        // Unlike the current course, these selections are reset on every destroy, whatever the
        // host state.
        store.dispatch(CourseActions.UpdateTimeRange(null, null))
        store.dispatch(CourseActions.SetSelectedStudentId(null))
        store.dispatch(CourseActions.SetSelectedFormId(null))
        super.onDestroy()
    }

    override fun mapStateToProps(state: AppState): Props = Props.create(state, getCourseIdArgument(), isGoogleSignedIn)

    /**
     * Each can* flag decides one toolbar item. All of them are false when course is null.
     */
    data class Props(
        val course: Course?,
        val teachers: List<User>?,
        val currentUserAccountType: AccountType?,
        val canEditClassroom: Boolean,
        val canImportEbook: Boolean,
        val canAddStudents: Boolean,
        val canSyncGoogleClassroom: Boolean,
        val canSyncMicrosoftClassroom: Boolean,
        val canArchive: Boolean
    ) {
        companion object {
            /**
             * Teacher ids missing from the users state are dropped. canEditClassroom needs the
             * edit right, no grant type and the CREATE_COURSE feature. Google sync needs the edit
             * right, isGoogleSignedIn, a "google" connection and a "google" grant slug; Microsoft
             * sync has no sign-in check. canArchive only needs the current user among the teacher
             * ids, not the edit right.
             */
            fun create(state: AppState, courseId: String, isGoogleSignedIn: Boolean): Props {
                val course = state.courses.courses[courseId]
                return Props(
                    course,
                    course?.teacherIds?.mapNotNull { state.users.objects[it] },
                    state.currentUser?.accountType,
                    canEditClassroom = course?.can?.edit == true && course.grantType == null && state.currentUser.hasFeature(Features.CREATE_COURSE),
                    canImportEbook = course?.can?.edit ==
                        true &&
                        state.currentUser?.accountType ==
                        AccountType.TEACHER,
                    canAddStudents = course?.can?.edit == true &&
                        course.kind == Course.Kind.PREMIUM &&
                        course.grantType == null,
                    canSyncGoogleClassroom = course?.can?.edit == true && isGoogleSignedIn && state.currentUser?.connections.orEmpty()
                            .contains("google") && course.grantType?.slug == "google",
                    canSyncMicrosoftClassroom = course?.can?.edit == true && state.currentUser?.connections.orEmpty()
                            .contains("microsoft") && course.grantType?.slug == "microsoft",
                    canArchive = course?.teacherIds?.let { it.contains(state.currentUser?.id) } == true
                )
            }
        }
    }

    /**
     * Returns true for each handled id and false for any other, so the toolbar can handle it
     * elsewhere. The archive branch returns its own true; every other branch falls through to the
     * final return.
     */
    private fun handleMenuItem(menuItem: MenuItem, props: Props): Boolean {
        when (menuItem.itemId) {
            R.id.action_edit_course -> context?.let {
                it.openCreateClassroom(
                    CreateClassroomFragment.Mode.Edit,
                    classroomId = getCourseIdArgument()
                )
            }
            R.id.action_add_book -> openAddBook()
            R.id.action_import_ebook -> context?.let {
                ImportBookActivity.start(it, getCourseIdArgument())
            }
            R.id.action_add_members -> props.course?.let {
                AddMembersActivity.start(requireContext(), courseId = it.id, schoolId = it.school?.id)
            }
            // Throws if the student code is missing. render hides this item in that case, but the
            // props could be stale. Inside the with block, this is the code string.
            R.id.action_show_student_code -> with(props.course?.codes?.student ?: error("Required value was null.")) {
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.student_code_title, this))
                    .setMessage(R.string.student_code_message)
                    .setNeutralButton(R.string.copy_student_code) { _, _ ->
                        context?.let {
                            it.copyToClipboard(this)
                        }

                        // The toast is dispatched even if the context is already gone and nothing
                        // was copied.
                        store.dispatch(
                            FeedbackAction.ShowToast(
                                textResId = R.string.student_code_copied
                            )
                        )
                    }
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
            R.id.action_sync_google_classroom -> {
                // Re-checks the slug against this props snapshot and reports the click as handled
                // without syncing on a mismatch. The check also lets grantType be used below
                // without null checks.
                if (props.course?.grantType?.slug != "google") return true

                store.dispatch(
                    CoursesRequests.SyncGrantedCourse(
                        CoursesRequests.SyncGrantedCourse.Mode.SYNC,
                        props.course.grantType.slug,
                        props.course.grantType.id
                    )
                )
            }
            R.id.action_sync_microsoft_classroom -> {
                if (props.course?.grantType?.slug != "microsoft") return true

                store.dispatch(
                    CoursesRequests.SyncGrantedCourse(
                        CoursesRequests.SyncGrantedCourse.Mode.SYNC,
                        props.course.grantType.slug,
                        props.course.grantType.id
                    )
                )
            }
            R.id.action_delete_course -> props.course?.let { confirmDeleteCourse(it) }
            R.id.action_archive_course -> {
                // Confirming dispatches the update with the id from the arguments.
                // props.course?.id only gates whether anything is sent.
                return with(props.course) {
                    AlertDialog.Builder(requireContext())
                        .setTitle(this@CourseFragment.getString(R.string.archive_course_title))
                        .setMessage(
                            getString(
                                R.string.archive_course_message,
                                props.course?.name
                            )
                        )
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.archive_course_confirm) { _, _ ->
                            if (props.course?.id != null) {
                                store.dispatch(
                                    CoursesRequests.UpdateCourse(
                                        getCourseIdArgument(),
                                        mapOf("archived" to true)
                                    )
                                )
                            }
                        }
                        .show()
                    true
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * On archived courses the editing items only show a read-only snackbar, and its wording
     * depends on hasSubscription being true. Sync and archive are not handled here and return
     * false.
     */
    private fun handleArchivedMenuItem(menuItem: MenuItem, props: Props): Boolean {
        when (menuItem.itemId) {
            R.id.action_edit_course,
            R.id.action_add_book,
            R.id.action_import_ebook,
            R.id.action_show_student_code,
            R.id.action_add_members -> {
                store.dispatch(
                    FeedbackAction.ShowSnackbar(
                        if (props.course?.hasSubscription == true) {
                            R.string.archived_course_read_only
                        } else {
                            R.string.archived_course_read_only_no_subscription
                        }
                    )
                )
            }

            R.id.action_unarchive_course -> {
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.unarchive_course_title))
                    .setMessage(
                        getString(
                            R.string.unarchive_course_message,
                            props.course?.name
                        )
                    )
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.unarchive_course_confirm) { _, _ ->
                        props.course?.id?.let { courseId ->
                            store.dispatch(
                                CoursesRequests.UpdateCourse(
                                    courseId,
                                    mapOf("archived" to false)
                                )
                            )
                        }
                    }
                    .show()
            }

            // Deleting stays available while the course is archived.
            R.id.action_delete_course -> props.course?.let { confirmDeleteCourse(it) }
            else -> return false
        }
        return true
    }

    /**
     * Throws IllegalStateException when the arguments or their course id are missing. onStart,
     * mapStateToProps, the picker and the tab delegate all depend on it.
     */
    private fun getCourseIdArgument(): String = arguments?.courseId ?: error("Required value was null.")

    private fun openAddBook() {
        // Marks the screen as opened for a course book with this course's id.
        val intent = Intent(requireContext(), UserAddBookActivity::class.java).apply {
            setCourseId(getCourseIdArgument())
            setSearchBookType(UserAddBookActivity.UserAddBookSource.COURSE_BOOK)
        }
        startActivity(intent)
    }

    /**
     * After confirmation it dispatches the delete and leaves the screen right away, without
     * waiting for the request to finish.
     */
    private fun confirmDeleteCourse(course: Course) {
        val that = this
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.delete_course_title, course.name))
            .setMessage(R.string.delete_course_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete_course_confirm) { _, _ ->
                val courseId = course.id
                that.store.dispatch(CoursesRequests.DeleteCourse(courseId))
                that.activity?.onBackPressed()
            }
            .show()
    }

    private fun onMenuItemClick(
        props: Props,
        that: CourseFragment,
        menuItem: MenuItem
    ): Boolean {
        // Switches on the archived flag from the props captured when the listener was set.
        if (props.course?.archived == true) {
            return that.handleArchivedMenuItem(menuItem, props)
        } else {
            return that.handleMenuItem(menuItem, props)
        }
    }

    private fun onSchoolClick(
        that: CourseFragment,
        course: Course,
        view: View
    ) {
        that.context?.let { it.openSchool(course.school!!.id) }
    }

    private fun onJoinOrRequestClick(
        requestId: String?,
        that: CourseFragment,
        view: View
    ) {
        // A known request id means a pending join request, so the click cancels it. Otherwise it
        // sends a new request.
        if (requestId != null) {
            that.store.dispatch(
                CoursesRequests.DeleteCourseRequest(that.getCourseIdArgument(), requestId)
            )
        } else {
            that.store.dispatch(CoursesRequests.SendRequestToJoinCourse(that.getCourseIdArgument()))
        }
    }

    private fun onChangePhotoClick(
        that: CourseFragment,
        view: View
    ) {
        // The chosen image comes back through onActivityResult, which hands it to the same picker
        // instance.
        that.getImagePicker().showPickerDialog(
            fragment = that,
            title = that.getString(R.string.choose_course_image),
            source = ImagePicker.PickerSource.COURSE_IMAGE
        )
    }

    private fun onChangeCoverClick(
        that: CourseFragment,
        view: View
    ) {
        // The same picker instance handles the cover, told apart by the COURSE_COVER source.
        that.getImagePicker().showPickerDialog(
            fragment = that,
            title = that.getString(R.string.change_course_cover),
            source = ImagePicker.PickerSource.COURSE_COVER
        )
    }

    @JvmName("imagePickerOf")
    private fun getImagePicker(): ImagePicker = this.imagePicker

    companion object {
        /**
         * Returns the arguments Bundle, not a fragment. A null initialTab makes defaultTabType fall
         * back to CLASSROOM.
         */
        fun newInstance(courseId: String, initialTab: Tab? = null): Bundle = Bundle().also {
            it.courseId = courseId
            it.tab = initialTab
        }
    }

    /**
     * Declaration order does not set the order on screen; tabTypes does.
     */
    enum class Tab : TabRenderer.TabType {
        CLASSROOM,
        ACTIVITY,
        BOOKS,
        STUDENTS,
        DICTIONARY,
        PENDING_INVITATIONS,
        STATISTICS,
        DETAILED_ACTIVITY;

        /**
         * Used as the analytics value in onTabSelected, so renaming one changes the tracked data.
         * The visible titles come from getTabTextResId.
         */
        val label: String
            get() = when (this) {
                CLASSROOM -> "Classroom"
                ACTIVITY -> "Activity"
                BOOKS -> "Books"
                STUDENTS -> "Students"
                DICTIONARY -> "Dictionary"
                PENDING_INVITATIONS -> "Invitations"
                STATISTICS -> "Statistics"
                DETAILED_ACTIVITY -> "Detailed Activity"
            }
    }

    /**
     * Data class, so two instances are equal when course and user id match.
     */
    private data class TabRendererProps(
        val course: Course,
        val currentUserId: String?
    ) : TabRenderer.Props, AppComponent {

        /**
         * Full list for a teacher of an active course: CLASSROOM, ACTIVITY, BOOKS, STUDENTS,
         * DICTIONARY, STATISTICS, DETAILED_ACTIVITY, PENDING_INVITATIONS. A non-teacher of a
         * deactivated course gets only CLASSROOM, BOOKS and STUDENTS.
         */
        override val tabTypes: List<TabRenderer.TabType> get() {
            val tabs = mutableListOf<TabRenderer.TabType>()
            tabs.add(Tab.CLASSROOM)

            // != true treats a null flag as active, so the tab is shown.
            if (course.readerContextDeactivated != true) {
                tabs.add(Tab.ACTIVITY)
            }

            tabs.add(Tab.BOOKS)
            tabs.add(Tab.STUDENTS)

            if (course.readerContextDeactivated != true) {
                tabs.add(Tab.DICTIONARY)
                tabs.add(Tab.STATISTICS)
            }

            if (course.teacherIds.contains(currentUserId)) {
                tabs.add(Tab.DETAILED_ACTIVITY)
                tabs.add(Tab.PENDING_INVITATIONS)
            }
            return tabs
        }

        /**
         * The cast throws ClassCastException for a tab type other than Tab.
         */
        override fun createFragment(tabRenderer: TabRenderer, tabType: TabRenderer.TabType): CoroutineFragment =
            when (tabType as Tab) {
                Tab.ACTIVITY -> ReadingActivityFragment.create(
                    ReadingActivitySource.Course(
                        course.id
                    )
                )
                Tab.CLASSROOM -> FeedFragments.create(FeedType.Course(course.id))
                Tab.BOOKS -> CourseBooksFragment.create(course.id)
                Tab.STUDENTS -> CourseMembersFragment.create(course.id)
                Tab.PENDING_INVITATIONS -> CourseJoinRequestsFragment.create(course.id)
                Tab.STATISTICS -> CourseStatisticsFragment.create(course.id)
                Tab.DETAILED_ACTIVITY -> CourseDetailedActivityFragment.create(course.id)
                Tab.DICTIONARY -> DictionaryBookmarksListFragment.createFragment(
                    DictionaryBookmarksListFragment.Mode.CourseMode(
                        course.id
                    )
                )
            }

        override fun onTabSelected(tabType: TabRenderer.TabType) {
            check(tabType is Tab)

            // In Map plus, the right side wins, so a "tab" key from courseProperties would replace
            // the label.
            eventReporter.trackNamedEvent(
                "Show Course Tab",
                mapOf("tab" to tabType.label) + FormAnalytics.courseProperties(course)
            )
        }

        override fun getTabTextResId(tabType: TabRenderer.TabType): Int = when (tabType as Tab) {
            Tab.ACTIVITY -> R.string.tab_activity
            Tab.CLASSROOM -> R.string.tab_classroom
            Tab.BOOKS -> R.string.tab_books
            Tab.STUDENTS -> R.string.tab_students
            Tab.PENDING_INVITATIONS -> R.string.tab_pending_invitations
            Tab.DICTIONARY -> R.string.tab_dictionary
            Tab.STATISTICS -> R.string.tab_statistics
            Tab.DETAILED_ACTIVITY -> R.string.tab_detailed_activity
        }
    }

    private class TabHostDelegate(private val fragment: CourseFragment) : TabRenderer.Provider {
        override val fragmentManager: FragmentManager get() = fragment.childFragmentManager

        /**
         * Throws when the view has been destroyed.
         */
        override val tabLayout: TabLayout get() = fragment.binding?.tabLayout ?: throw IllegalStateException()

        override val tabContainerId: Int get() = R.id.course_view_pager

        /**
         * Falls back to CLASSROOM when newInstance got no initial tab.
         */
        override val defaultTabType: TabRenderer.TabType get() = fragment.arguments?.tab ?: Tab.CLASSROOM

        /**
         * Returns EmptyProps until the course is in the store.
         */
        override fun buildTabRendererProps(state: AppState): TabRenderer.Props = state.courses.courses[fragment.getCourseIdArgument()]?.let {
            TabRendererProps(it, state.auth.id)
        } ?: TabRenderer.EmptyProps

        override val appBarLayout: AppBarLayout get() = fragment.binding?.appBarLayout ?: throw IllegalStateException()
    }
}
