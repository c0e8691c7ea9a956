/*
 * Picks a paged source of user ids from the list type and the owner id, and turns each loaded id
 * into one user cell. A list of a user reads userId and a list of a school reads schoolId, and the
 * other id goes unused. Each row's user is the paged item, not the controller's userId.
 * Friend-request rows get the accept mode, so they can be answered in place.
 */
package com.garvira.android.components.user

import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.UserCell
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings
import java.io.Serializable

/**
 * Pages one list of users (a user's friend requests, friends, following or followers, or a
 * school's students or teachers), one user cell per id.
 */
class UserListEpoxyController(
    owner: LifecycleOwner,
    private val type: Type,
    private val userId: String? = null,
    private val schoolId: String? = null
) : BasePagedEpoxyController<String>(owner) {

    /**
     * The kind of list, passed to UserListActivity in its intent.
     */
    interface Type : Serializable

    enum class UserListType : Type {
        FriendsRequests, Friends, Following, Followers, SchoolStudents, SchoolTeachers
    }

    /**
     * The cast means only UserListType values work here; any other implementation of Type fails
     * with ClassCastException before a listing is built.
     */
    override fun buildDataSourceFactory(): PagedDataSourceFactory<String> = when (type as UserListType) {
        UserListType.FriendsRequests -> PagedListings.userFriendRequests(owner, userId)
        UserListType.Friends -> PagedListings.userFriends(owner, userId)
        UserListType.Following -> PagedListings.userFollowing(owner, userId)
        UserListType.Followers -> PagedListings.userFollowers(owner, userId)
        UserListType.SchoolStudents -> PagedListings.schoolStudents(owner, schoolId)
        UserListType.SchoolTeachers -> PagedListings.schoolTeachers(owner, schoolId)
    }

    /**
     * Called once per loaded position, so mode is picked again for each row even though it depends
     * only on type.
     */
    override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
        val mode = if (type == UserListType.FriendsRequests) {
            UserCell.UserCellMode.ACCEPT_FRIEND_REQUEST
        } else {
            UserCell.UserCellMode.INFO
        }
        // checkNotNull throws IllegalStateException if a null item reaches this method.
        return UserCell.UserCellItem(owner, UserCell.UserCellData(userId = checkNotNull(item), mode = mode))
    }
}
