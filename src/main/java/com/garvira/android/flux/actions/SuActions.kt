package com.garvira.android.flux.actions

import tw.geothings.rekotlin.Action

/** An admin acting as another user. */
object SuActions {
    data class SwitchUser(val userId: String) : Action
    class Logout : Action
}
