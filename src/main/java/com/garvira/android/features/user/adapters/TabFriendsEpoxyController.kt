/*
 * Builds the models for a user's friends tab from store state. mapStateToProps reads the profile
 * stored under userId, converts its counts to Int and cuts each id list to its first five entries.
 * buildModels reads those props and emits, after a fixed anchor spacer, a loading block, then
 * either an empty-state placeholder or up to four preview sections. The order of those sections is
 * friend requests, friends, following, followers.
 */
package com.garvira.android.features.user.adapters

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.SpacerCell
import com.garvira.android.components.UserCell
import com.garvira.android.components.user.UserListEpoxyController
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.openSearch
import com.garvira.android.features.search.SearchFragment
import com.garvira.android.features.user.activities.UserListActivity
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Request
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.StringIds

/**
 * userId is the profile being displayed; it is compared with the signed-in id to decide which
 * actions and texts apply.
 */
class TabFriendsEpoxyController(
    owner: LifecycleOwner,
    private val userId: String
) : BaseConnectedEpoxyController<TabFriendsEpoxyController.Props>(owner) {

    override fun buildModels() {
        // Added on every build before any branch, so the list always holds at least one model with
        // a fixed id.
        SpacerCell("__PositionAnchor__", 1f).addTo(this)

        // All counts are null when the profile or its counters are absent from state. This block
        // does not return: with all counts null the empty-state test below is false, so the else
        // branch still runs and adds only sections whose lists are non-empty.
        if (
          props.friendRequestsCount == null &&
          props.friendsCount == null &&
          props.followersCount == null &&
          props.followingCount == null
        ) {
            SpacerCell("LoadSpacer", 8f).addTo(this)
            LoadingCell("LoadIndicator").addTo(this)
            SpacerCell("FooterSpacer", 16f).addTo(this)
        }

        // Nothing to list: show the empty-state placeholder instead of the sections
        if (
          (props.isCurrentUser &&
          props.friendRequestsCount == 0 &&
          props.friendsCount == 0 &&
          props.followersCount == 0 &&
          props.followingCount == 0) ||
          (!props.isCurrentUser && props.followersCount == 0 &&
          (props.friendsCount == null || props.friendsCount == 0) &&
          (props.followingCount == null || props.followingCount == 0))
        ) {
            // For the own profile every count must be exactly 0, and null does not match. For
            // another user, followersCount must be 0, friends and following may be null or 0, and
            // friend requests are ignored. Example: another user with followersCount 0,
            // friendsCount null and followingCount 0 gets the placeholder.
            EmptyDataSourcePlaceholder.PlaceholderModel(
                EmptyDataSourcePlaceholder.PlaceholderData(
                    titleResId = if (props.isCurrentUser) StringIds.noFriendsTitleSelf else StringIds.noFriendsTitleOther,
                    subtitleResId = if (props.isCurrentUser) StringIds.noFriendsSubtitleSelf else StringIds.noFriendsSubtitleOther,
                    imageResId = DrawableIds.noFriendsIllustration,
                    button1 = EmptyDataSourcePlaceholder.ButtonData(
                        if (props.isCurrentUser) StringIds.searchUsers else StringIds.sendFriendRequest
                    ).apply {
                        // On the own profile the button opens user search. Otherwise it dispatches
                        // a friend request from the signed-in user to userId, and does nothing
                        // when no one is signed in.
                        action = { c -> if (props.isCurrentUser) c.openSearch(SearchFragment.SearchTab.USERS) else props.currentUserId?.let { currentUserId -> store.dispatch(UserRequests.PostFriendRequest(currentUserId, userId)) } }
                    }
                )
            ).addTo(this)
        } else {
            // Shown only on the own profile with at least one request. The header count comes from
            // friendRequestsCount, not from the list size, so a count of 12 shows 12 while at most
            // five cells follow.
            if (props.friendRequests?.any() == true && props.isCurrentUser) {
                SectionMedium.SectionMediumModel(
                    SectionMedium.SectionMediumData(getAppContext().getString(StringIds.sectionTitleWithCount, getAppContext().getString(StringIds.friendRequests), props.friendRequestsCount), moreButtonTitleResId = StringIds.seeAll).apply {
                        // "See all" opens the complete friend-request list for the viewed user.
                        onClick = { UserListActivity.openUserList(this, this@TabFriendsEpoxyController.userId, UserListEpoxyController.UserListType.FriendsRequests) }
                    }
                ).addTo(this)
                // Each request renders its requester with an accept control. The cell id is keyed
                // by the requester id.
                props.friendRequests?.forEach { friendRequest ->
                    UserCell.UserCellItem(owner, UserCell.UserCellData(userId = friendRequest.requester?.id, mode = UserCell.UserCellMode.ACCEPT_FRIEND_REQUEST))
                        .apply { id("FriendRequest", friendRequest.requester?.id) }
                        .addTo(this)
                }
                // Separator-coloured spacer that closes the section.
                SpacerCell("FriendRequestsHeaderSpacer", 8f, backgroundResId = ColorIds.separator).addTo(this)
            }
            // Shown on any profile whose friends preview is non-empty. The header uses
            // friendsCount, which can exceed the five listed ids.
            if (props.friends?.any() == true) {
                SectionMedium.SectionMediumModel(
                    SectionMedium.SectionMediumData(getAppContext().getString(StringIds.sectionTitleWithCount, getAppContext().getString(StringIds.friends), props.friendsCount), moreButtonTitleResId = StringIds.seeAll).apply {
                        onClick = { UserListActivity.openUserList(this, this@TabFriendsEpoxyController.userId, UserListEpoxyController.UserListType.Friends) }
                    }
                ).addTo(this)
                // Ids are prefixed per section, so a user listed both as friend and follower gets
                // distinct model ids.
                props.friends?.forEach { friendId ->
                    UserCell.UserCellItem(owner, UserCell.UserCellData(userId = friendId, mode = UserCell.UserCellMode.INFO))
                        .apply { id("Friend", friendId) }
                        .addTo(this)
                }
                SpacerCell("FriendsHeaderSpacer", 8f, backgroundResId = ColorIds.separator).addTo(this)
            }
            // Same pattern for followed users, placed before followers.
            if (props.following?.any() == true) {
                SectionMedium.SectionMediumModel(
                    SectionMedium.SectionMediumData(getAppContext().getString(StringIds.sectionTitleWithCount, getAppContext().getString(StringIds.following), props.followingCount), moreButtonTitleResId = StringIds.seeAll).apply {
                        onClick = { UserListActivity.openUserList(this, this@TabFriendsEpoxyController.userId, UserListEpoxyController.UserListType.Following) }
                    }
                ).addTo(this)
                props.following?.forEach { followedUserId ->
                    UserCell.UserCellItem(owner, UserCell.UserCellData(userId = followedUserId, mode = UserCell.UserCellMode.INFO))
                        .apply { id("Following", followedUserId) }
                        .addTo(this)
                }
                SpacerCell("FollowingHeaderSpacer", 8f, backgroundResId = ColorIds.separator).addTo(this)
            }
            // Followers come last; each section is skipped independently when its preview list is
            // null or empty.
            if (props.followers?.any() == true) {
                SectionMedium.SectionMediumModel(
                    SectionMedium.SectionMediumData(getAppContext().getString(StringIds.sectionTitleWithCount, getAppContext().getString(StringIds.followers), props.followersCount), moreButtonTitleResId = StringIds.seeAll).apply {
                        onClick = { UserListActivity.openUserList(this, this@TabFriendsEpoxyController.userId, UserListEpoxyController.UserListType.Followers) }
                    }
                ).addTo(this)
                props.followers?.forEach { followerId ->
                    UserCell.UserCellItem(owner, UserCell.UserCellData(userId = followerId, mode = UserCell.UserCellMode.INFO))
                      .apply { id("Follower", followerId) }
                      .addTo(this)
                }
                SpacerCell("FollowersHeaderSpacer", 8f, backgroundResId = ColorIds.separator).addTo(this)
            }
        }
    }

    /**
     * Null in any field means the profile or that field is missing from state. The lists hold at
     * most five entries each.
     */
    data class Props(
        val currentUserId: String?,
        val isCurrentUser: Boolean,
        val friendRequestsCount: Int?,
        val friendsCount: Int?,
        val followersCount: Int?,
        val followingCount: Int?,
        val friendRequests: List<Request>?,
        val friends: List<String>?,
        val followers: List<String>?,
        val following: List<String>?
    )

    /**
     * Every field is read from state.users.objects[userId], so a missing profile yields null
     * counts and lists. isCurrentUser is false when the auth id is null, since userId is non-null.
     * take(5) caps each preview list at five entries.
     */
    override fun mapStateToProps(state: AppState): Props {
        return Props(
            currentUserId = state.auth.id,
            isCurrentUser = userId == state.auth.id,
            friendRequestsCount = state.users.objects[userId]?.friendsRequestsCount?.toInt(),
            friendsCount = state.users.objects[userId]?.friendsCount?.toInt(),
            followersCount = state.users.objects[userId]?.followersCount?.toInt(),
            followingCount = state.users.objects[userId]?.followingCount?.toInt(),
            friendRequests = state.users.objects[userId]?.friendsRequests?.toList()?.take(5),
            friends = state.users.objects[userId]?.friends?.toList()?.take(5),
            followers = state.users.objects[userId]?.followers?.toList()?.take(5),
            following = state.users.objects[userId]?.following?.toList()?.take(5)
        )
    }
}
