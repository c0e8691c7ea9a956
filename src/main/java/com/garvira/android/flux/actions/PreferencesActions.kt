/*
 * Actions that set whether the daily goal success dialog and the read aloud discover dialog may be
 * shown.
 */
package com.garvira.android.flux.actions

import tw.geothings.rekotlin.Action

object PreferencesActions {
    data class SetCanShowDailyGoalSuccessDialog(val canShow: Boolean) : Action
    data class SetCanShowReadAloudDiscoverDialog(val canShow: Boolean) : Action
}
