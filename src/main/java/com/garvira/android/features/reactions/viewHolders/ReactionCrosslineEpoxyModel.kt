/*
 * Renders one row for a reaction and/or a highlight colour, above a horizontal list of miniatures
 * for the given user ids. onViewInflated sets up the list's layout manager and spacing. bind first
 * resets every part through clearViews, then shows only the sections present in Data and attaches
 * a fresh ReactionCrosslineEpoxyController. unbind runs the same reset, so a recycled view keeps
 * no earlier row's reaction, colour or adapter.
 */
package com.garvira.android.features.reactions.viewHolders

import android.content.res.Configuration
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.components.GridSpacingDecoration
import com.garvira.android.extensions.getAppContext
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.models.Highlight
import com.garvira.android.ui.ReactionView
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.ViewEpoxyModel
import com.garvira.android.ui.createHighlightDrawable
import app.resources.DimenIds
import app.resources.PluralIds
import app.resources.ResourceIds
import app.resources.ViewIds

class ReactionCrosslineEpoxyModel(
    private val owner: LifecycleOwner,
    private val data: ReactionCrosslineEpoxyModel.Data
) : ViewEpoxyModel(
    ResourceIds.reactionCrossline
) {
    init {
        id("ReactionCrosslineEpoxyModel", data.toString())
    }

    override fun bind(view: View) {
        super.bind(view)
        // bind may get a view last used by another row, so all sections start hidden and only
        // those present in Data are shown again.
        clearViews(view)
        // Observation is stopped again in clearViews on the next bind or on unbind.
        view.findViewById<ReactionView>(ViewIds.reaction).observeLifecycle(owner)
        data.reaction?.let {
            view.findViewById<ConstraintLayout>(ViewIds.reactionContainer).visibility = View.VISIBLE
            view.findViewById<ReactionView>(ViewIds.reaction).character = it
        }
        // A reaction and a colour may both be present, and each section is shown on its own.
        data.color?.let {
            // The plural form follows the user count; with three user ids the quantity is 3 and
            // the colour's name fills the format argument.
            view.findViewById<TextView>(ViewIds.colorLabel).text =
                getAppContext().resources.getQuantityString(
                    PluralIds.colorHighlightCount, data.userIds.size,
                    getAppContext().getString(it.colorNameResId)
                )
            view.findViewById<ImageView>(ViewIds.colorImage).setImageDrawable(
                view.context.createHighlightDrawable(
                    if ((view.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                        ReaderTheme.BLACK
                    else
                        ReaderTheme.WHITE,
                    it,
                    data.userIds.size
                )
            )
            view.findViewById<LinearLayout>(ViewIds.colorContainer).visibility = View.VISIBLE
            view.findViewById<ImageView>(ViewIds.colorImage).visibility = View.VISIBLE
            view.findViewById<TextView>(ViewIds.colorLabel).visibility = View.VISIBLE
        }

        // The colour name is preferred over the reaction as the identifier given to each user
        // cell; with neither it is an empty string.
        val identifier = data.color?.colorName ?: data.reaction ?: ""
        // A new controller is made on every bind, and its adapter replaces the list's adapter
        // before models are built.
        val controller = ReactionCrosslineEpoxyController(owner, identifier, data.userIds)
        view.findViewById<RecyclerView>(ViewIds.usersList).adapter = controller.adapter
        // Epoxy builds no models until a build is requested, so without this the list stays empty.
        controller.requestModelBuild()
    }

    private fun clearViews(view: View) {
        view.findViewById<ReactionView>(ViewIds.reaction).stopObserving()
        // Detaching the adapter drops the previous bind's controller from the list.
        view.findViewById<RecyclerView>(ViewIds.usersList).adapter = null
        view.findViewById<LinearLayout>(ViewIds.colorContainer).visibility = View.GONE
        view.findViewById<ImageView>(ViewIds.colorImage).visibility = View.GONE
        view.findViewById<TextView>(ViewIds.colorLabel).visibility = View.GONE
        view.findViewById<ReactionView>(ViewIds.reaction).clearMedia()
        view.findViewById<ConstraintLayout>(ViewIds.reactionContainer).visibility = View.GONE
    }

    /**
     * The layout manager and decoration are set here, not in bind, because each addItemDecoration
     * call adds another decoration.
     */
    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        view.findViewById<RecyclerView>(ViewIds.usersList).layoutManager =
            UnpredictiveLinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(ViewIds.usersList).addItemDecoration(
            GridSpacingDecoration().apply {
                // Spacing comes from the spacing dimension, converted to a Double.
                offsetProvider =
                    GridSpacingDecoration.EdgeSpacingProvider(
                        view.context.resources.getDimension(DimenIds.spacing).toDouble()
                    )
            }
        )
    }

    override fun unbind(view: View) {
        // Resetting before the base unbind stops the reaction view's observation and detaches the
        // adapter while the view is still set up.
        clearViews(view)
        super.unbind(view)
    }

    data class Data(
        val reaction: String? = null,
        val color: Highlight.Color? = null,
        val userIds: List<String>
    )
}
