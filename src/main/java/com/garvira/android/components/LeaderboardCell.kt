/*
 * Renders a horizontal strip of leaderboards inside one cell: binding the cell attaches a nested
 * controller to its RecyclerView, and that controller builds up to two model groups, pages read
 * and contributions, from props mapped from app state for groupId. Each group is a header, the top
 * LEADERBOARD_LIMIT users ranked from 1, and, when the current user ranks lower, a separator
 * followed by that user's own row with their real rank.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.PluralIds
import app.resources.ResourceIds
import app.resources.StringIds
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelGroup
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ContributionBoard
import com.garvira.android.models.PagesReadBoard
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.ViewEpoxyModel
import resources.R

/**
 * The leaderboard section: a cell whose list the nested controller fills. It renders a pages-read board and a
 * contributions board, each as its own model group.
 */
class LeaderboardCell(
    private val owner: LifecycleOwner,
    private val groupId: String
): ViewEpoxyModel(R.layout.leaderboard_cell) {
    /**
     * A fixed id lets Epoxy match this model to the same instance from one build to the next.
     */
    init {
        id("LeaderboardCell")
    }

    /**
     * Each bind makes a fresh controller for owner and groupId, points the nested list at its
     * adapter and asks for a first build, so the rows come from the controller rather than from
     * this model.
     */
    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<RecyclerView>(R.id.recyclerView).let { recyclerView ->
            val controller = LeaderBoardEpoxyController(owner, view.context, groupId)
            // Horizontal, not reversed, so the board groups sit side by side in the nested list.
            recyclerView.layoutManager = UnpredictiveLinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
            recyclerView.adapter = controller.adapter
            controller.requestModelBuild()
        }
    }

    /**
     * Connected to app state through the base class; buildModels reads props from mapStateToProps,
     * so props must be mapped before a build runs.
     */
    class LeaderBoardEpoxyController(owner: LifecycleOwner, val context: Context, val groupId: String) :
            BaseConnectedEpoxyController<LeaderboardProps>(owner) {
        /**
         * Both boards and the current user's id come from LeaderboardProps for this groupId.
         */
        override fun mapStateToProps(state: AppState): LeaderboardProps =
                LeaderboardProps.create(state, groupId)

        /**
         * Builds each board only when its list is non-null and non-empty, so a missing or empty
         * board adds no group at all, not even its header.
         */
        override fun buildModels() {
            props.pagesRead.let { pagesRead ->
                if (pagesRead != null && pagesRead.isNotEmpty()) {
                    mutableListOf<EpoxyModel<*>>().let { modelsForList ->
                        modelsForList.add(CellView.DefaultCell(CellView.CellData(
                                startIconResId = DrawableIds.headerIcon,
                                iconTintResId = ColorIds.headerIconTint,
                                titleResId = StringIds.pagesReadHeader)))

                        // Ranks come from list position, so the list is taken as already ordered
                        // best first; take copes with lists shorter than the limit.
                        pagesRead.take(LEADERBOARD_LIMIT).forEachIndexed { index, item ->
                            RankedUserScore(index + 1, item.userId, context.resources.getQuantityString(PluralIds.pagesReadQuantity, item.pagesRead, item.pagesRead)).let { rankedUserScore ->
                                modelsForList.add(LeaderboardRowCell(owner, rankedUserScore))
                            }
                        }

                        // The current user's rank is appended below the top entries when not among them
                        pagesRead.find { it.userId == props.currentUserId }?.let { userPagesRead ->
                            if (!pagesRead.take(LEADERBOARD_LIMIT).contains(userPagesRead)) {
                                // A 1dp line inset 16dp on each side sets the current user's row
                                // apart from the top entries above it.
                                modelsForList.add(SpacerCell("CurrentUserRankedPagesReadSeparator",
                                        heightDp = 1f,
                                        backgroundResId = ColorIds.separatorColor,
                                        marginStartDp = 16f,
                                        marginEndDp = 16f))

                                // The rank is the user's position in the full list plus one, so a
                                // user at index 7 shows as rank 8 under ranks 1 to 5.
                                RankedUserScore(pagesRead.indexOf(userPagesRead) + 1,
                                        userId = userPagesRead.userId,
                                        score = context.resources.getQuantityString(PluralIds.pagesReadQuantity, userPagesRead.pagesRead, userPagesRead.pagesRead)).let { rankedUserScore ->
                                    modelsForList.add(LeaderboardRowCell(owner, rankedUserScore))
                                }
                            }
                        }

                        // Header, rows and optional separator row are laid out together using the
                        // leaderboardGroup layout.
                        EpoxyModelGroup(ResourceIds.leaderboardGroup, modelsForList).id("PagesBoard").addTo(this)
                    }
                }
            }

            props.contributionBoard.let { contributionBoards ->
                if (contributionBoards != null && contributionBoards.isNotEmpty()) {
                    mutableListOf<EpoxyModel<*>>().let { modelsForList ->
                        modelsForList.add(CellView.DefaultCell(CellView.CellData(
                                startIconResId = DrawableIds.headerIcon,
                                iconTintResId = ColorIds.headerIconTint,
                                titleResId = StringIds.contributionsHeader)))

                        // Same steps as the pages-read board, ranked by the contributions list's
                        // own order.
                        contributionBoards
                                .take(LEADERBOARD_LIMIT)
                                .forEachIndexed { index, item ->
                                    RankedUserScore(index + 1, item.userId, context.resources.getQuantityString(PluralIds.contributionsQuantity, item.contributions, item.contributions)).let { rankedUserScore ->
                                        modelsForList.add(LeaderboardRowCell(owner, rankedUserScore))
                                    }

                                }

                        // The current user's rank is appended below the top entries when not among them
                        contributionBoards.find { it.userId == props.currentUserId }?.let { userContribution ->
                            if (!contributionBoards.take(LEADERBOARD_LIMIT).contains(userContribution)) {
                                // The separator id differs from the pages-read one, so the two
                                // boards never share a model id.
                                modelsForList.add(SpacerCell("CurrentUserRankedContributorReadSeparator",
                                        heightDp = 1f,
                                        backgroundResId = ColorIds.separatorColor,
                                        marginStartDp = 16f,
                                        marginEndDp = 16f))

                                // For example, with eight contributors and the current user at
                                // index 6, the group gets a header, five rows, the separator and a
                                // rank-7 row.
                                RankedUserScore(contributionBoards.indexOf(userContribution) + 1,
                                        userId = userContribution.userId,
                                        score = context.resources.getQuantityString(PluralIds.contributionsQuantity, userContribution.contributions, userContribution.contributions)).let { rankedUserScore ->
                                    modelsForList.add(LeaderboardRowCell(owner, rankedUserScore))
                                }
                            }
                        }

                        EpoxyModelGroup(ResourceIds.leaderboardGroup, modelsForList).id("ContributionBoard").addTo(this)
                    }
                }
            }
        }

        companion object {
            /**
             * Caps the ranked rows per board before the current user's own row is added.
             */
            const val LEADERBOARD_LIMIT = 5
        }
    }
}
