package com.garvira.android.flux.states

import com.garvira.android.models.ContributionBoard
import com.garvira.android.models.Group
import com.garvira.android.models.PagesReadBoard
import com.garvira.android.models.Request

/**
 * Reading groups by id; for each group its members (user ids), the invitations it sent and the
 * requests to join it, each with its total, and its two leaderboards.
 */
data class GroupsState(
    val readingGroups: Map<String, Group> = emptyMap(),
    val members: Map<String, List<String>> = emptyMap(),
    val membersCount: Map<String, Int> = emptyMap(),
    val invitations: Map<String, List<Request>> = emptyMap(),
    val invitationCount: Map<String, Int> = emptyMap(),
    val requests: Map<String, List<Request>> = emptyMap(),
    val requestsCount: Map<String, Int> = emptyMap(),
    val pagesLeaderBoard: Map<String, List<PagesReadBoard>> = emptyMap(),
    val contributionBoard: Map<String, List<ContributionBoard>> = emptyMap(),
)
