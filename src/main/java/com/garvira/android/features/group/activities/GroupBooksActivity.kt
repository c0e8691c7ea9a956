/*
 * Lists a reading group's books as book cells built from the store. onCreate binds a
 * store-connected controller whose props hold only the group's form ids. onStart dispatches a
 * fetch of the group each time the screen starts. Until the group appears in state, a single
 * loading cell is shown.
 */
package com.garvira.android.features.group.activities

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.components.BookCell
import com.garvira.android.components.LoadingCell
import com.garvira.android.extensions.getGroupId
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.BaseActivity
import com.garvira.android.ui.base.BaseConnectedEpoxyController

/** The books of the reading group of the intent; a book cell of a group offers its removal. */
class GroupBooksActivity : BaseActivity(R.layout.activity_toolbar_list) {

    /**
     * Read from the intent on each access; a missing group id throws, so the screen must be
     * started with one.
     */
    private val groupId: String
        get() = intent.getGroupId() ?: throw IllegalStateException()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<Toolbar>(R.id.toolbar).run {
            setTitle(R.string.group_books_title)
            setNavigationOnClickListener { finish() }
        }
        val controller = Controller(this, groupId)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = controller.adapter
        // Requests a first build right away from the props as they stand, before the fetch has
        // returned.
        controller.requestModelBuild()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, not only the first, so returning to the screen fetches the group
        // again.
        store.dispatch(GroupsRequests.Fetch(groupId, true))
    }

    private class Controller(owner: LifecycleOwner, private val groupId: String) :
        BaseConnectedEpoxyController<Controller.Props>(owner) {

        /** formIds is null until the group is loaded. */
        data class Props(val formIds: List<String>?)

        /**
         * Props is a data class, so two mappings of equal form lists compare equal.
         */
        override fun mapStateToProps(state: AppState) = Props(state.groups.readingGroups[groupId]?.forms)

        override fun buildModels() {
            val formIds = props.formIds
            if (formIds == null) {
                LoadingCell("LoadIndicator").addTo(this)
                return
            }
            /**
             * An empty list shows no cells at all, whereas a null list shows the loading cell.
             */
            formIds.forEach { formId ->
                BookCell.BookCellListItem(
                    owner,
                    BookCell.CellData.FormCellData(formId, container = BookCell.CellTarget.Group(groupId))
                ).addTo(this)
            }
        }
    }
}
