/*
 * Shows who left each reaction on the target carried by the intent. onCreate connects the recycler
 * to the controller's adapter. It then gives the controller that target's reactions and the
 * current user from the store, and dispatches one batch fetch for the reacting users. With no
 * target in the intent, or no reactions for it in the store, props keep their defaults and the
 * controller keeps showing its loading rows.
 */
package com.garvira.android.features.reactions.activities

import android.os.Bundle
import com.garvira.android.R
import com.garvira.android.extensions.getReactionTarget
import com.garvira.android.features.reactions.adapters.ReactionUsersEpoxyController
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_reactions_users_list.*

class ReactionsUsersListActivity : BaseActivity() {
    // Built with the intent's target, so the empty state's button opens the picker for it.
    private val usersController by lazy { ReactionUsersEpoxyController(this, this, intent.getReactionTarget()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reactions_users_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The adapter is attached before props are set, so the loading rows show until the
        // reactions are handed over.
        reactionsRecyclerView.layoutManager = UnpredictiveLinearLayoutManager(this)
        reactionsRecyclerView.adapter = usersController.adapter

        intent.getReactionTarget()?.let { target ->
            target.getReactions(store.state)?.let { reactions ->
                usersController.props = ReactionUsersEpoxyController.Props(reactions, store.state.currentUser)

                // Fetch every user who left one of the reactions
                val userIds = arrayListOf<String>()
                // Ids are appended reaction by reaction without removing duplicates, so a user who
                // left two reactions is listed twice in the batch request.
                reactions.map { userIds.addAll(it.users) }
                store.dispatch(UserRequests.BatchFetch(userIds.toList()))
            }
        }
    }
}
