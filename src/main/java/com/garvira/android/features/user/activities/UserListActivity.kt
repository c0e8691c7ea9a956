/*
 * Shows every entry of one of a user's lists, with the user id and list type read from the intent.
 * openUserList writes both extras. The controller is built lazily from them on first use in
 * onCreate. The title is chosen from the same list type, and a first model build is requested once
 * the adapter is attached.
 */
package com.garvira.android.features.user.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.components.user.UserListEpoxyController
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.getUserList
import com.garvira.android.extensions.setUserId
import com.garvira.android.extensions.setUserList
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseActivity
import resources.R

/**
 * The whole of one of a user's lists ("see all" of the profile's friends tab).
 */
class UserListActivity : BaseActivity(R.layout.fragment_epoxy_recycler) {

    /**
     * Lazy so the intent is read only when onCreate first uses the controller.
     */
    private val controller by lazy {
        UserListEpoxyController(owner = this, type = intent.getUserList(), userId = intent.getUserId())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(
            when (intent.getUserList()) {
                UserListEpoxyController.UserListType.FriendsRequests -> R.string.friendRequests
                UserListEpoxyController.UserListType.Friends -> R.string.friends
                UserListEpoxyController.UserListType.Following -> R.string.following
                UserListEpoxyController.UserListType.Followers -> R.string.followers
                else -> R.string.students
            }
        )
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = UnpredictiveLinearLayoutManager(context)
            adapter = controller.adapter
        }
        // The first build is requested by hand once the adapter is attached.
        controller.requestModelBuild()
    }

    /**
     * Up navigation just closes this activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        /**
         * Puts the user id and list type into the extras that the controller and the title read.
         */
        fun openUserList(context: Context, userId: String, type: UserListEpoxyController.UserListType) {
            context.startActivity(Intent(context, UserListActivity::class.java).apply {
                setUserId(userId)
                setUserList(type)
            })
        }
    }
}
