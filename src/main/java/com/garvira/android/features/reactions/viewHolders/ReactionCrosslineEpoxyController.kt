/*
 * Builds one user miniature cell per user id, in list order, each given the same owner and
 * identifier, for the horizontal user list inside a reaction crossline row.
 */
package com.garvira.android.features.reactions.viewHolders

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.components.UserMiniatureCell
import com.garvira.android.ui.base.BaseEpoxyController

class ReactionCrosslineEpoxyController(
    val owner: LifecycleOwner,
    private val identifier: String,
    val userIds: List<String>
) : BaseEpoxyController() {
    override fun buildModels() {
        userIds.forEach {
            UserMiniatureCell(owner, it, identifier).addTo(this)
        }
    }
}
