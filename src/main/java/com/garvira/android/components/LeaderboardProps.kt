/*
 * Builds the view props for one group's leaderboard from app state. They pair the signed-in user's
 * id with that group's pages-read and contribution rankings.
 */
package com.garvira.android.components

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ContributionBoard
import com.garvira.android.models.PagesReadBoard

data class LeaderboardProps(
  val currentUserId: String?,
  val pagesRead: List<PagesReadBoard>,
  val contributionBoard: List<ContributionBoard>,
) {

  override fun toString() =
    "Props(currentUserId=$currentUserId, pagesRead=$pagesRead, contributionBoard=$contributionBoard)"

  companion object LeaderboardPropsFactory {
    /**
     * A group missing from either map gets an empty list rather than null. currentUserId stays
     * null when no user is signed in.
     */
    fun create(state: AppState, groupId: String) = LeaderboardProps(
      currentUserId = state.currentUser?.id,
      pagesRead = state.groups.pagesLeaderBoard[groupId] ?: emptyList(),
      contributionBoard = state.groups.contributionBoard[groupId] ?: emptyList(),
    )
  }
}
