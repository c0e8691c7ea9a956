package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.ViewEpoxyModel
import resources.R

class LeaderboardCell(
    private val owner: LifecycleOwner,
    private val groupId: String
): ViewEpoxyModel(R.layout.leaderboard_cell) {
    init {
        // The id is fixed, so two of these cells in one list would share it.
        id("LeaderboardCell")
    }

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<RecyclerView>(R.id.recyclerView).let { recyclerView ->
            val controller = LeaderBoardEpoxyController(owner, view.context, groupId)
            // Lays the leaderboard out horizontally, not reversed.
            recyclerView.layoutManager = UnpredictiveLinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
            recyclerView.adapter = controller.adapter
            controller.requestModelBuild()
        }
    }
}
