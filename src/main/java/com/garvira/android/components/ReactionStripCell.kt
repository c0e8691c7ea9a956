/*
 * Binds a reaction strip to a target when Epoxy binds the view, passing the count and click
 * options, and unbinds the strip when the view is unbound. The strip is therefore attached to the
 * owner only while this model holds the view. By default the count is shown and clicks and long
 * clicks are enabled.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.ui.base.ViewEpoxyModel

class ReactionStripCell(
    private val owner: LifecycleOwner,
    private val target: ReactionTarget,
    private val showCount: Boolean = true,
    private val enableClickAndLongClick: Boolean = true,
) : ViewEpoxyModel(ResourceIds.reactionStripCell) {

    init {
        // The id comes from the target's string form, so two cells for equal targets get the same
        // id.
        id("ReactionStripCell ", target.toString())
    }

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<ReactionStrip>(ViewIds.reactionStrip)
            .bind(
                owner,
                ReactionStrip.StripData(
                    target,
                    showCount,
                    enableClickAndLongClick
                )
            )
    }

    override fun unbind(view: View) {
        view.findViewById<ReactionStrip>(ViewIds.reactionStrip).unbind()
        super.unbind(view)
    }
}
