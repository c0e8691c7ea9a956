/*
 * Lets the user search for users, tick any number of them, and then either merge them into a
 * course's student list or send group invitations, depending on which extra the intent carries.
 * onCreate picks the mode from the course id. It builds a paged Epoxy controller that shares the
 * selectedUserIds set with the activity, and it passes each query change to that controller. The
 * controller's cells toggle ids in the shared set, and addSelected reads the set when a toolbar
 * menu item is clicked. The companion's start and launch build the two kinds of intent.
 */
package com.garvira.android.features.group.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.OsCellCheckbox
import com.garvira.android.extensions.getCourseId
import com.garvira.android.extensions.getGroupId
import com.garvira.android.extensions.getSchoolId
import com.garvira.android.extensions.setCourseId
import com.garvira.android.extensions.setGroupId
import com.garvira.android.extensions.setSchoolId
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.models.AccountType
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.UserSearchResult
import com.garvira.android.ui.base.BaseActivity
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings

/**
 * Picks users found by name and adds them: as invited members of a reading group, or as students
 * of a course (searched among the course's school's students).
 */
class AddMembersActivity : BaseActivity(R.layout.activity_search_list) {

    /**
     * Shared by reference with the controller, which toggles ids as cells are tapped; a linked set
     * keeps the tap order and holds each id once.
     */
    private val selectedUserIds = linkedSetOf<String>()

    private lateinit var controller: Controller

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Course mode depends only on whether a course id is present; when it is, addSelected
        // ignores any group id.
        val isCourse = intent.getCourseId() != null

        findViewById<Toolbar>(R.id.toolbar).run {
            setTitle(if (isCourse) R.string.add_students_title else R.string.add_members_title)
            setNavigationOnClickListener { finish() }
            inflateMenu(R.menu.add_members)
            // Every menu item click adds the selection, since the items are not told apart.
            setOnMenuItemClickListener {
                addSelected()
                true
            }
        }

        // In course mode the search is narrowed to student accounts of the given school; in group
        // mode no account type is passed.
        controller = Controller(
            this,
            intent.getSchoolId(),
            if (isCourse) AccountType.STUDENT else null,
            selectedUserIds
        )
        findViewById<RecyclerView>(R.id.recyclerView).adapter = controller.adapter

        findViewById<SearchView>(R.id.searchView).run {
            queryHint = getString(R.string.search_users_hint)
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean = true

                override fun onQueryTextChange(newText: String): Boolean {
                    // Each keystroke, including clearing the field to an empty string, starts a
                    // new paged search through the controller's query setter.
                    controller.query = newText
                    return true
                }
            })
        }
    }

    /** Sends the picked users, if any, and closes. */
    private fun addSelected() {
        // The set is copied to a list before dispatching, so later changes to the set do not reach
        // the request.
        val userIds = selectedUserIds.toList()
        val courseId = intent.getCourseId()
        val groupId = intent.getGroupId()
        if (userIds.isNotEmpty()) {
            if (courseId != null) {
                // The course's current students come from the store, or an empty list if the
                // course is not there. Example: stored [a, b] plus picked [b, c] gives [a, b, c]
                // after distinct(), so the update carries the whole list and not just the new ids.
                val studentIds = store.state.courses.courses[courseId]?.studentIds.orEmpty()
                store.dispatch(CoursesRequests.UpdateCourse(courseId, mapOf("studentIds" to (studentIds + userIds).distinct())))
            } else if (groupId != null) {
                store.dispatch(GroupsRequests.SendInvitations(groupId, userIds))
            }
        }
        // The screen closes whether or not anything was picked or dispatched.
        finish()
    }

    private class Controller(
        owner: LifecycleOwner,
        private val schoolId: String?,
        private val accountType: AccountType?,
        private val selectedUserIds: MutableSet<String>
    ) : BasePagedEpoxyController<SearchResultItem<UserSearchResult>>(owner) {

        var query: String = ""
            set(value) {
                field = value
                // A new search: the next build makes its listing.
                invalidate()
                requestModelBuild()
            }

        override fun buildDataSourceFactory(): PagedDataSourceFactory<SearchResultItem<UserSearchResult>> =
            PagedListings.userSearch(owner, query, schoolId, accountType)

        /**
         * A null item is a page placeholder not yet loaded; keying LoadingCell by position gives
         * each placeholder its own model id.
         */
        override fun buildItemModel(currentPosition: Int, item: SearchResultItem<UserSearchResult>?): EpoxyModel<*> =
            if (item == null) LoadingCell("Loading$currentPosition")
            else OsCellCheckbox.OsCellCheckboxModel(
                OsCellCheckbox.CellCheckboxConfig(
                    name = item.result.name.toString(),
                    imageUrl = item.result.image,
                    checked = item.id in selectedUserIds
                ).apply {
                    // remove returns false when the id was not selected, so one tap toggles the
                    // id, and the check mark is set on the cell directly rather than through a
                    // model rebuild.
                    onClick = { cell ->
                        if (!selectedUserIds.remove(item.id)) selectedUserIds.add(item.id)
                        cell.setChecked(item.id in selectedUserIds)
                    }
                }
            )
    }

    companion object {
        /**
         * Course mode: the school id narrows the search and may be null.
         */
        fun start(context: Context, courseId: String, schoolId: String?) {
            context.startActivity(Intent(context, AddMembersActivity::class.java).apply {
                setCourseId(courseId)
                setSchoolId(schoolId)
            })
        }

        /**
         * Group mode: only the group id is set, so addSelected sends invitations.
         */
        fun launch(context: Context, groupId: String) {
            context.startActivity(Intent(context, AddMembersActivity::class.java).apply { setGroupId(groupId) })
        }
    }
}
