/*
 * Builds the next UIState from state.ui, changing one field, or one pair of fields, per UIActions
 * case; the two daily-goal actions store date.time rather than the date itself, and any other
 * action returns the state unchanged.
 */
package app.reducers

import com.garvira.android.flux.actions.UIActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.UIState
import tw.geothings.rekotlin.Action

fun uiReducer(action: Action, state: AppState): UIState {
    val ui = state.ui
    // SetConnectedOnWifi writes isOffline and isOnWifi together, so neither flag keeps an older
    // value.
    return when (action) {
        is UIActions.SetCurrentActivity -> ui.copy(currentActivity = action.activity)
        is UIActions.SetConnectedOnWifi -> ui.copy(isOffline = action.isOffline, isOnWifi = action.isOnWifi)
        is UIActions.SetCurrentCourse -> ui.copy(currentCourseId = action.courseId)
        is UIActions.SetCurrentGroup -> ui.copy(currentGroupId = action.groupId)
        is UIActions.DailyGoalSuccessHasBeenDisplayed -> ui.copy(latestDailyGoalSuccess = action.date.time)
        is UIActions.YesterdayDailyGoalSuccessHasBeenDisplayed -> ui.copy(yesterdayDailyGoalSuccess = action.date.time)
        else -> ui
    }
}
