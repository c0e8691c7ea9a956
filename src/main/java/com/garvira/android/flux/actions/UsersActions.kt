/*
 * Actions that carry what was fetched about users into the store. Most are keyed by the user id
 * they belong to, and list actions carry a nullable count beside the list. Friends and following
 * lists also carry their privacy, which can otherwise be set on its own. Classmates and reviews
 * arrive in pages tagged with their offset.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.Group
import com.garvira.android.models.NestedUser
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.Profile
import com.garvira.android.models.Request
import com.garvira.android.models.Review
import com.garvira.android.models.User
import tw.geothings.rekotlin.Action

/** What UserRequests learnt about users: the users themselves and their lists, each for user [id]. */
object UsersActions {
    data class SetUser(val user: User) : Action
    data class SetBatch(val users: List<User>) : Action
    data class SetProfile(val id: String, val profile: Profile) : Action
    /**
     * The list and its privacy arrive together here; SetFriendsPrivacy updates only the privacy.
     */
    data class SetFriends(val id: String, val friends: List<NestedUser>, val count: Int?, val privacy: PrivacyValue?) : Action
    data class SetFollowers(val id: String, val followers: List<NestedUser>, val count: Int?) : Action
    /**
     * This mirrors SetFriends; SetFollowingPrivacy updates only the privacy.
     */
    data class SetFollowing(val id: String, val following: List<NestedUser>, val count: Int?, val privacy: PrivacyValue?) : Action
    data class SetFollowersCount(val id: String, val count: Int?) : Action
    /**
     * Privacy may be null, the same as in the list actions.
     */
    data class SetFriendsPrivacy(val id: String, val privacy: PrivacyValue?) : Action
    data class SetFollowingPrivacy(val id: String, val privacy: PrivacyValue?) : Action
    data class SetFriendsRequests(val id: String, val requests: List<Request>, val count: Int?) : Action
    data class SetReadingGroups(val id: String, val groups: List<Group>) : Action
    data class SetReadingGroupsInvitations(val id: String, val invitations: List<Request>) : Action
    /**
     * The count is nullable; no list comes with it.
     */
    data class SetAnnotationsCount(val id: String, val count: Int?) : Action
    /** A page of [userId]'s classmates fetched at [offset]. */
    data class SetClassmates(val userId: String, val offset: Int, val classmates: List<NestedUser>, val count: Int?) : Action
    /**
     * This sets the count alone, without a page of classmates.
     */
    data class SetClassmatesCount(val userId: String, val count: Int?) : Action
    /** A page of [userId]'s reviews fetched at [offset]. */
    data class SetReviews(val userId: String, val offset: Int, val response: List<Review>, val count: Int?) : Action
    /** Forgets the username lookups (UserRequests.Lookup) made so far. */
    class ClearLookups : Action
}
