/*
 * Checks the daily-goal dialog rules on an AppState signed in as u1, whose reading objective is 10
 * pages and whose only statistics are today's pages. The success dialog is due once the pages
 * reach the goal, not again after the UI records that it was shown, and not as yesterday's.
 */
package com.garvira.android.flux

import app.reducers.uiReducer
import com.garvira.android.flux.actions.UIActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthState
import com.garvira.android.flux.states.UsersState
import com.garvira.android.models.ReadingObjectives
import com.garvira.android.models.ReadingStatistics
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date
import com.garvira.android.models.User

class DailyGoalTest {

    @Test
    fun theDailyGoalDialogIsDueOncePerDayAfterThePageGoalIsReached() {
        // Statistics with a single reading entry of the given page count.
        val reading = { pages: Int -> ReadingStatistics(reading = listOf(ReadingStatistics.Reading(pagesRead = pages))) }
        val state = { pages: Int -> AppState(
            auth = AuthState(id = "u1"),
            users = UsersState(
                objects = mapOf("u1" to User(id = "u1", readingObjectives = ReadingObjectives(pageCount = 10))),
                statistics = mapOf("u1" to UsersState.Statistics(mapOf(ReadingStatistics.getTodayKey() to reading(pages))))
            )
        ) }

        // 9 pages is below the goal of 10, while exactly 10 already counts as reached.
        assertFalse(state(9).shouldShowDailyGoalSuccess())
        assertTrue(state(10).shouldShowDailyGoalSuccess())
        // After uiReducer records the dialog as shown now, the same 10 pages no longer make it
        // due.
        assertFalse(state(10).let { it.copy(ui = uiReducer(UIActions.DailyGoalSuccessHasBeenDisplayed(Date()), it)) }.shouldShowDailyGoalSuccess())
        // Pages stored under today's key do not count toward yesterday's success.
        assertFalse(state(10).shouldShowDailyGoalSuccessFromYesterday())
    }
}
