/*
 * Builds the props a bookmark cell renders from app state and one bookmark: the signed-in user's
 * id, an avatar image for each bookmarked user id, and whether the current user's account type is
 * teacher.
 */
package com.garvira.android.features.dictionary

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.User

data class CellProps(
    val currentUserId: String?,
    val userAvatarUrls: List<String?>?,
    val currentUserIsTeacher: Boolean
) {
    override fun toString(): String =
        "Props(currentUserId=$currentUserId, userAvatarUrls=$userAvatarUrls, currentUserIsTeacher=$currentUserIsTeacher)"

    companion object Factory {
        fun create(state: AppState, bookmark: DictionaryBookmark): CellProps {
            val currentUserId = state.auth.id
            // Keeps one entry per id, in order. An id absent from the user store gives a null
            // entry, and a null id list gives a null result.
            val userAvatarUrls = bookmark.userIds?.map { userId ->
                val user = state.users.objects[userId] as User?
                user?.image
            }
            val currentUserIsTeacher = state.currentUser?.accountType == AccountType.TEACHER
            return CellProps(currentUserId, userAvatarUrls, currentUserIsTeacher)
        }
    }
}
