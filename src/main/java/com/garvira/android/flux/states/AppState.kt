package com.garvira.android.flux.states

import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.User
import java.util.Calendar
import tw.geothings.rekotlin.StateType

/** The whole app's state, one slice a field; the reducers in app/reducers make each new one. */
data class AppState(
    val auth: AuthState = AuthState(),
    val users: UsersState = UsersState(),
    val ui: UIState = UIState(),
    val preferences: PreferencesState = PreferencesState(),
) : StateType {

    val currentUser: User?
        get() = auth.id?.let { users.objects[it] }

    /** What is written to disk: the state without what only lives as long as the process. */
    val pruned: AppState
        get() = copy(ui = ui.copy(currentActivity = null))

    /** Today's page goal is reached and its dialog was not shown yet today. */
    fun shouldShowDailyGoalSuccess(): Boolean =
        isDailyGoalReached(ReadingStatistics.getTodayKey()) && !isSameDay(ui.latestDailyGoalSuccess, 0)

    /** Yesterday's page goal was reached and its dialog was not shown for yesterday. */
    fun shouldShowDailyGoalSuccessFromYesterday(): Boolean =
        isDailyGoalReached(ReadingStatistics.getYesterdayKey()) && !isSameDay(ui.yesterdayDailyGoalSuccess, -1)

    private fun isDailyGoalReached(dayKey: String): Boolean {
        val goal = currentUser?.readingObjectives?.pageCount ?: return false
        val pagesRead = users.statistics[auth.id]?.readingStatistics?.get(dayKey)?.reading?.sumOf { it.pagesRead }
        return pagesRead != null && pagesRead >= goal
    }

    private fun isSameDay(epochMillis: Long?, daysFromToday: Int): Boolean {
        if (epochMillis == null || epochMillis == 0L) return false
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, daysFromToday) }
        val shown = Calendar.getInstance().apply { timeInMillis = epochMillis }
        return day.get(Calendar.YEAR) == shown.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == shown.get(Calendar.DAY_OF_YEAR)
    }
}
