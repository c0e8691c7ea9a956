/*
 * fromState looks up the user by the ranked score's userId in the state's user objects; user is
 * nullable.
 */
package com.garvira.android.components

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.User

data class UserProps(
  val user: User?
) {
  override fun toString() = "Props(user=$user)"

  companion object {
    fun fromState(state: AppState, data: RankedUserScore) =
      UserProps(
        state.users.objects[data.userId]
      )
  }
}
