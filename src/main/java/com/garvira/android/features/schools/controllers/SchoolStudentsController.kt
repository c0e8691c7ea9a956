/*
 * Shows a school's students in a RecyclerView and asks for the first page of them on every
 * lifecycle start. The init block builds the user-list epoxy controller and installs its adapter.
 * onStart only dispatches the request; this class never handles the response.
 */
package com.garvira.android.features.schools.controllers

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.components.user.UserListEpoxyController
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.LifecycleCallbacks
import app.auth.AppComponent

class SchoolStudentsController(
    owner: LifecycleOwner,
    private val schoolId: String,
    recyclerView: RecyclerView) :
    LifecycleCallbacks,
    AppComponent
{
    private var epoxyController: UserListEpoxyController? = null

    init {
        // The epoxy controller gets the same schoolId as the fetch in onStart, so both refer to
        // one school.
        epoxyController = UserListEpoxyController(
            owner = owner,
            type = UserListEpoxyController.UserListType.SchoolStudents,
            schoolId = schoolId
        )

        with (recyclerView) {
            layoutManager = UnpredictiveLinearLayoutManager(
                context = recyclerView.context)

            // epoxyController was assigned just above, so this ?. call always finds it set.
            adapter = epoxyController?.adapter
        }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so coming back to the screen sends the request again; limit 50
        // at offset 0 asks for the first page only.
        store.dispatch(
            SchoolRequests.FetchStudents(schoolId = schoolId, limit = 50, offset = 0)
        )
    }
    override fun onStop() {
        super.onStop()
    }
    override fun onResume() {
        super.onResume()
    }
    override fun onPause() {
        super.onPause()
    }
}
