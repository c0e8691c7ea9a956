/*
 * Shows one school, picked by the school id in the fragment arguments: a header with name,
 * academy, cover and image, a row of tabs that each swap in a list controller, a create-classroom
 * button and toolbar items for join codes. Store state goes through buildProps into Props, and
 * bindSchool applies each Props against the previous one, so images reload only when their URLs
 * change. The current tab controller is the shared piece: onTabSelected replaces it, and the
 * start, resume, pause and stop callbacks forward to whichever one is current. Tabs must exist,
 * from setupTabs, before a bind selects one.
 */
package com.garvira.android.features.schools

import app.analytics.FormAnalytics
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.garvira.android.extensions.copyToClipboard
import com.garvira.android.extensions.createHideCallback
import com.garvira.android.extensions.getSchoolId
import com.garvira.android.extensions.getSchoolTab
import com.garvira.android.extensions.openCreateClassroom
import com.garvira.android.extensions.setSchoolTab
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.extensions.tabSequence
import com.garvira.android.features.feed.FeedTabController
import com.garvira.android.features.schools.controllers.SchoolAboutController
import com.garvira.android.features.schools.controllers.SchoolClassroomsController
import com.garvira.android.features.schools.controllers.SchoolJoinRequestsTabController
import com.garvira.android.features.schools.controllers.SchoolStudentsController
import com.garvira.android.features.schools.controllers.SchoolTeachersController
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.FRENCH_ACADEMY
import com.garvira.android.models.FeedType
import com.garvira.android.models.Features
import com.garvira.android.models.School
import com.garvira.android.models.SchoolCodes
import com.garvira.android.models.hasFeature
import com.garvira.android.ui.base.CoroutineFragment
import com.garvira.android.ui.base.LifecycleCallbacks
import com.google.android.material.tabs.TabLayout
import app.auth.AppDependencies.imageLoader
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import images.ImageUrls

class SchoolFragment : CoroutineFragment() {

    /**
     * Declaration order sets the tab order, since setupTabs adds one tab per value in values()
     * order. titleResId is the shown title, and label is the fixed name sent with the analytics
     * event.
     */
    enum class TabType(@StringRes val titleResId: Int) {
        ABOUT(StringIds.about),
        ACTIVITY(StringIds.activity),
        TEACHERS(StringIds.teachers),
        STUDENTS(StringIds.students),
        CLASSROOMS(StringIds.classrooms),
        REQUESTS(StringIds.requests),
        ;

        /**
         * These are plain strings, apart from the localized title, so the tracked tab name is the
         * same in every locale.
         */
        val label: String
            get() = when (this) {
                ABOUT -> "About"
                ACTIVITY -> "Activity"
                TEACHERS -> "Teachers"
                STUDENTS -> "Students"
                CLASSROOMS -> "Classrooms"
                REQUESTS -> "Requests"
            }
    }

    /**
     * Null until the first tab is selected, so the lifecycle forwards below do nothing before
     * then. onTabSelected stops the old controller before replacing it.
     */
    private var tabController: LifecycleCallbacks? = null

    /**
     * Starts as an empty Props with no school, so code that reads it before the first store
     * emission, such as the tab analytics, sees no school.
     */
    private var props: Props = Props()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.fragmentSchool, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        toolbar.setToolbarBackNavigation(this)

        // Tabs are added before connecting to the store because bindSchool looks up the initial
        // tab among the existing tabs by tag.
        setupTabs()

        // Each emission stores the new Props first, so the tab listener's analytics read the same
        // values that are being bound.
        store.connect(this, { buildProps(it) }) { props, previousProps ->
            this.props = props

            bindSchool(props, previousProps)
        }
    }

    /**
     * On the way up the forward comes after super, and on the way down (onPause, onStop) before
     * super, so the controller's active period nests inside the fragment's.
     */
    override fun onStart() {
        super.onStart()

        tabController?.onStart()

        // Refresh school.
        store.dispatch(SchoolRequests.Fetch(readSchoolArg()))
    }

    override fun onResume() {
        super.onResume()

        tabController?.onResume()
    }

    override fun onPause() {
        tabController?.onPause()

        super.onPause()
    }

    override fun onStop() {
        tabController?.onStop()

        super.onStop()
    }

    /**
     * The selection listener is registered before the tabs are added. Tabs are added unselected,
     * so no controller exists until bindSchool picks the first tab once a school is present.
     */
    private fun setupTabs() {
        val tabs = requireView().findViewById<TabLayout>(ViewIds.tabs)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tabs added below carry a TabType tag, which is what makes this cast hold for
                // them.
                val tabType = tab.tag as TabType

                // School properties are merged in only when a school is loaded. Before that, only
                // the tab label is sent.
                eventReporter.trackNamedEvent(
                    "Show School Tab",
                    mapOf("tab" to tabType.label) +
                        (props.school?.let { FormAnalytics.schoolProperties(it) } ?: emptyMap())
                )

                // Tear-down mirrors the lifecycle: onPause is sent only if the fragment is
                // resumed, since only then was the old controller resumed too. Then comes onStop,
                // and then the reference is dropped.
                if (isResumed) tabController?.onPause()
                tabController?.onStop()
                tabController = null

                // The shared RecyclerView loses its layout manager and adapter, so the new
                // controller starts from a bare list instead of the previous tab's setup.
                val listView = requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
                listView.setLayoutManager(null)
                listView.setAdapter(null)

                // Each branch builds a controller for the same school id and list view. The when
                // covers every TabType, so adding an enum value needs a branch here.
                tabController = when (tabType) {
                    TabType.ABOUT -> {
                        SchoolAboutController(
                            readSchoolArg(),
                            listView,
                        )
                    }

                    TabType.ACTIVITY -> {
                        FeedTabController(FeedType.School(readSchoolArg()), this@SchoolFragment, listView)
                    }

                    TabType.TEACHERS -> {
                        SchoolTeachersController(
                            this@SchoolFragment,
                            readSchoolArg(),
                            listView,
                        )
                    }

                    TabType.REQUESTS -> {
                        SchoolJoinRequestsTabController(
                            this@SchoolFragment,
                            readSchoolArg(),
                            listView
                        )
                    }

                    TabType.STUDENTS -> {
                        SchoolStudentsController(
                            this@SchoolFragment,
                            readSchoolArg(),
                            listView,
                        )
                    }

                    TabType.CLASSROOMS -> {
                        SchoolClassroomsController(
                            this@SchoolFragment,
                            readSchoolArg(),
                            listView,
                        )
                    }
                }

                // The new controller is started here, and resumed if the fragment is resumed. The
                // fragment lifecycle methods then forward start, resume, pause and stop to
                // whichever controller is current.
                tabController?.onStart()
                if (isResumed) tabController?.onResume()
            }

            // The outgoing controller is already torn down in onTabSelected for the newly selected
            // tab.
            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            // Tapping the active tab again only scrolls its list back to the top. The controller
            // is kept.
            override fun onTabReselected(tab: TabLayout.Tab) {
                val listView = requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
                listView.scrollToPosition(0)
            }
        })

        for (tabType in TabType.values()) {
            val tabs = requireView().findViewById<TabLayout>(ViewIds.tabs)
            val tab = tabs.newTab()
            tab.setText(getString(tabType.titleResId))
            tab.tag = tabType
            // Passing false keeps selectedTabPosition at -1, which bindSchool reads as "no tab
            // chosen yet".
            tabs.addTab(tab, false)
        }
    }

    /**
     * canCreateClassroom needs all three: a teacher account, membership in this school, and the
     * CREATE_COURSE feature. A missing school or missing me counts as not a member. For example, a
     * teacher member without that feature gets false, and the button stays hidden.
     */
    private fun buildProps(state: AppState): Props {
        val userCanCreateClassroom =
            state.currentUser?.accountType == AccountType.TEACHER &&
                    state.schools.schools[readSchoolArg()]?.me?.member == true &&
                    state.currentUser.hasFeature(Features.CREATE_COURSE)

        return Props(
            school = state.schools.schools[readSchoolArg()],
            canCreateClassroom = userCanCreateClassroom,
        )
    }

    /**
     * With no school it starts the loading shimmers, cancels image loads and returns early,
     * leaving the button, tabs and code menu as they are. With a school it fills the header,
     * reloads an image only when its URL differs from previousProps, and picks the initial tab
     * once.
     */
    private fun bindSchool(props: Props, previousProps: Props?) {
        val toolbar = requireView().findViewById<Toolbar>(ViewIds.toolbar)

        val school = props.school

        toolbar.title = school?.name ?: getString(StringIds.schoolTitlePlaceholder)

        if (school == null) {
            // Cover.

            requireView().findViewById<ShimmerFrameLayout>(ViewIds.schoolCoverShimmer).startShimmer()
            imageLoader().cancelRequest(requireView().findViewById<ImageView>(ViewIds.schoolCover))

            // Image.

            requireView().findViewById<ShimmerFrameLayout>(ViewIds.schoolImageShimmer).startShimmer()
            imageLoader().cancelRequest(requireView().findViewById<ImageView>(ViewIds.schoolImage))

            // Title/Subtitle.

            requireView().findViewById<ShimmerFrameLayout>(ViewIds.schoolNameShimmer).startShimmer()

            // After this return the rest of the method runs only with a non-null school, which the
            // deferred image listeners rely on.
            return
        } else {
            requireView().findViewById<ShimmerFrameLayout>(ViewIds.schoolNameShimmer).setVisibility(View.GONE)
            requireView().findViewById<ShimmerFrameLayout>(ViewIds.schoolNameShimmer).stopShimmer()

            // Setup name.

            requireView().findViewById<TextView>(ViewIds.schoolName).text = school.name

            // Setup academy.

            val academyName = school.opendata?.academy?.let { FRENCH_ACADEMY.get(it) }

            // The academy line is made visible only when opendata has an academy value that
            // FRENCH_ACADEMY maps to a name.
            academyName?.let { name ->
                val academyTextView = requireView().findViewById<TextView>(ViewIds.schoolAcademy)
                academyTextView.text = name
                academyTextView.setVisibility(View.VISIBLE)
            }
        }

        // Cover.

        if (school.coverUrlOrDefault != previousProps?.school?.coverUrlOrDefault) {
            // On the first bind previousProps is null, so the URL differs and the cover loads.
            // Later binds with the same URL skip this block and keep the loaded image.
            requireView().findViewById<ShimmerFrameLayout>(ViewIds.schoolCoverShimmer).startShimmer()

            val coverImageView = requireView().findViewById<ImageView>(ViewIds.schoolCover)

            // The resize needs a real width, so the load runs now only when the view is measured
            // and no layout is pending. Otherwise CoverLayoutChangeListener waits for the next
            // layout and loads with the width the view has then.
            if (coverImageView.width > 0 && coverImageView.height > 0 && coverImageView.isLayoutRequested == false) {
                imageLoader()
                    .load(ImageUrls.resize(school.coverUrlOrDefault, coverImageView.width))
                    .into(
                        coverImageView,
                        requireView().findViewById<ShimmerFrameLayout>(ViewIds.schoolCoverShimmer).createHideCallback()
                    )
            } else {
                // The listener receives this bind's props, whose school is non-null past the early
                // return.
                coverImageView.addOnLayoutChangeListener(CoverLayoutChangeListener(props, this))
            }
        }

        // Image.

        if (school.imageUrlOrDefault != previousProps?.school?.imageUrlOrDefault) {
            // Same rule as the cover: a changed URL restarts the shimmer and loads now if the view
            // is measured, or after the next layout through ImageLayoutChangeListener.
            requireView().findViewById<ShimmerFrameLayout>(ViewIds.schoolImageShimmer)?.startShimmer()
            val imageView = requireView().findViewById<ImageView>(ViewIds.schoolImage)

            if (imageView.width > 0 && imageView.height > 0 && imageView.isLayoutRequested == false) {
                imageLoader()
                    .load(ImageUrls.resize(school.imageUrlOrDefault, imageView.width))
                    .into(
                        imageView,
                        requireView().findViewById<ShimmerFrameLayout>(ViewIds.schoolImageShimmer).createHideCallback()
                    )
            } else {
                imageView.addOnLayoutChangeListener(ImageLayoutChangeListener(props, this))
            }
        }

        // Refresh create classroom visibility.

        if (props.canCreateClassroom) {
            // The click listener captures this bind's props. Each bind replaces or clears it,
            // along with the button's visibility.
            val button = requireView().findViewById<Button>(ViewIds.createClassroomButton)
            button.setVisibility(View.VISIBLE)
            button.setOnClickListener { onCreateClassroomClick(props, it) }
        } else {
            val button = requireView().findViewById<Button>(ViewIds.createClassroomButton)
            button.setVisibility(View.GONE)
            button.setOnClickListener(null)
        }

        // Show current tab.

        val tabs = requireView().findViewById<TabLayout>(ViewIds.tabs)

        // selectedTabPosition stays negative until a tab is first selected, so this block picks
        // the initial tab once per view. If no tab matches, it runs again on the next bind.
        if (tabs.selectedTabPosition < 0) {
            // A tab requested in the arguments wins, with ABOUT as the default. It is cleared
            // right after, so it is used only once.
            val tabType = arguments?.getSchoolTab() ?: TabType.ABOUT

            arguments?.setSchoolTab(null)

            val newTab = tabs.tabSequence().firstOrNull { it?.tag == tabType }

            if (newTab != null) {
                // Scroll to the tab first, then select it.

                if (tabs.width > 0 && tabs.height > 0 && tabs.isLayoutRequested == false) {
                    tabs.setScrollPosition(tabs.tabSequence().indexOf(newTab), 0f, true)
                } else {
                    tabs.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int,
                        ) {
                            v.removeOnLayoutChangeListener(this)
                            tabs.setScrollPosition(tabs.tabSequence().indexOf(newTab), 0f, true)
                        }
                    })
                }

                tabs.selectTab(newTab)
            }
        }

        // Codes.

        val codes = school.codes

        // The code items and their click handler are shown and set only when the school has codes.
        if (codes != null) {
            toolbar.menu.findItem(ViewIds.actionTeacherCode).setVisible(true)
            toolbar.menu.findItem(ViewIds.actionStudentCode).setVisible(true)

            toolbar.setOnMenuItemClickListener { showCodeDialog(it, codes) }
        } else {
            toolbar.menu.findItem(ViewIds.actionTeacherCode).setVisible(false)
            toolbar.menu.findItem(ViewIds.actionStudentCode).setVisible(false)
        }
    }

    /**
     * Returns true for both code items, even when that code is null and no dialog is shown.
     * Returns false for any other item, so it is reported as unhandled.
     */
    private fun showCodeDialog(item: MenuItem, codes: SchoolCodes): Boolean {
        when (item.itemId) {
            ViewIds.actionTeacherCode -> {
                val teacherCode = codes.teacher ?: return true
                // The title is formatted with the code itself. The neutral button copies it, and
                // OK only closes the dialog.
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(StringIds.teacherCodeTitle, teacherCode))
                    .setMessage(StringIds.teacherCodeMessage)
                    .setNeutralButton(StringIds.copyCode) { dialog, _ -> copyTeacherCode(teacherCode, dialog) }
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }

            ViewIds.actionStudentCode -> {
                val studentCode = codes.student ?: return true
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(StringIds.studentCodeTitle, studentCode))
                    .setMessage(StringIds.studentCodeMessage)
                    .setNeutralButton(StringIds.copyCode) { dialog, _ -> copyStudentCode(studentCode, dialog) }
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }

            else -> return false
        }

        return true
    }

    /**
     * context is null once the fragment is detached. In that case nothing is copied, but the toast
     * is still dispatched to the store.
     */
    private fun copyTeacherCode(teacherCode: String, dialog: DialogInterface) {
        context?.copyToClipboard(teacherCode)

        store.dispatch(FeedbackAction.ShowToast(textResId = StringIds.codeCopied))
    }

    private fun copyStudentCode(studentCode: String, dialog: DialogInterface) {
        context?.copyToClipboard(studentCode)

        store.dispatch(FeedbackAction.ShowToast(textResId = StringIds.codeCopied))
    }

    /**
     * Null when there are no arguments or getSchoolId finds no id.
     */
    private val schoolArgOrNull: String?
        get() = arguments?.getSchoolId()

    /**
     * Throws IllegalStateException with no message when the id is missing. buildProps, onStart and
     * each tab controller branch go through here, so a missing id fails at the first of those
     * calls.
     */
    private fun readSchoolArg(): String {
        return schoolArgOrNull ?: throw IllegalStateException()
    }

    /**
     * An expired subscription only shows a snackbar. With no school loaded the expiry check is not
     * true, so the click goes on to tracking and opening the create-classroom screen.
     */
    private fun onCreateClassroomClick(props: Props, view: View) {
        val school = props.school

        if (school?.subscription?.isExpired() == true) {
            store.dispatch(FeedbackAction.ShowSnackbar(StringIds.subscriptionExpired))
        } else {
            eventReporter.trackNamedEvent("Click Create Classroom", mapOf("source" to "School"))

            context?.openCreateClassroom(schoolId = readSchoolArg())
        }
    }

    /**
     * The defaults describe the not-yet-loaded state: no school and no create-classroom button.
     */
    internal data class Props(
        val school: School? = null,
        val canCreateClassroom: Boolean = false,
    )
}
