/*
 * Shows the reaction strip for one feed item: bind attaches it to the owner with an Activity
 * target built from feedItemId, and unbind detaches it before the base unbind runs.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.ui.base.ViewEpoxyModel

class FeedReactionsCell(
  private val owner: LifecycleOwner,
  private val feedItemId: String
) : ViewEpoxyModel(ResourceIds.feedReactionsCell) {
  init {
    // A fixed prefix plus feedItemId keeps each item's id distinct.
    id("FeedReactionsCell", feedItemId)
  }

  override fun bind(view: View) {
    super.bind(view)

    view.findViewById<ReactionStrip>(ViewIds.reactionStrip).bind(
      owner, ReactionStrip.StripData(
        ReactionTarget.Activity(feedItemId)
      )
    )
  }

  override fun unbind(view: View) {
    view.findViewById<ReactionStrip>(ViewIds.reactionStrip).unbind()

    super.unbind(view)
  }
}
