package com.garvira.android.flux.actions

import android.app.Activity
import java.util.Date
import tw.geothings.rekotlin.Action

/** What the app shows and where it stands: the current activity, network, open course or group. */
object UIActions {
    data class SetCurrentActivity(val activity: Activity) : Action
    data class SetConnectedOnWifi(val isOffline: Boolean, val isOnWifi: Boolean) : Action
    data class SetCurrentCourse(val courseId: String?) : Action
    data class SetCurrentGroup(val groupId: String?) : Action
    data class DailyGoalSuccessHasBeenDisplayed(val date: Date) : Action
    data class YesterdayDailyGoalSuccessHasBeenDisplayed(val date: Date) : Action
}
