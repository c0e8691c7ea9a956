package com.garvira.android.flux

import app.reducers.appReducer
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.UIActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthState
import com.garvira.android.flux.states.LoginStatus
import com.garvira.android.flux.states.UsersState
import com.garvira.android.models.ReadingObjectives
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.network.models.Auth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date
import com.garvira.android.models.User

class AppReducerTest {

    @Test
    fun signingInKeepsTheTokenAndSigningOutForgetsItButNotTheContactAddress() {
        val start = AppState(auth = AuthState(contactEmail = "help@example.org"))
        val shown = appReducer(AuthActions.ShowEmailSignInInput, start)
        assertEquals(LoginStatus.EMAIL_SIGN_IN_INPUT, shown.auth.loginStatus)

        val signedIn = appReducer(AuthActions.SetAuth(Auth.Result("u1", "t1"), null), shown)
        assertEquals("u1" to "t1", signedIn.auth.id to signedIn.auth.token)
        assertEquals(LoginStatus.IDLE, signedIn.auth.loginStatus)

        val signedOut = appReducer(AuthActions.Logout(), signedIn)
        assertNull(signedOut.auth.token)
        assertEquals("help@example.org", signedOut.auth.contactEmail)
    }

    @Test
    fun theDailyGoalDialogIsDueOncePerDayAfterThePageGoalIsReached() {
        val reading = { pages: Int -> ReadingStatistics(reading = listOf(ReadingStatistics.Reading(pagesRead = pages))) }
        val state = { pages: Int -> AppState(
            auth = AuthState(id = "u1"),
            users = UsersState(
                objects = mapOf("u1" to User(id = "u1", readingObjectives = ReadingObjectives(pageCount = 10))),
                statistics = mapOf("u1" to UsersState.Statistics(mapOf(ReadingStatistics.getTodayKey() to reading(pages))))
            )
        ) }

        assertFalse(state(9).shouldShowDailyGoalSuccess())
        assertTrue(state(10).shouldShowDailyGoalSuccess())
        assertFalse(appReducer(UIActions.DailyGoalSuccessHasBeenDisplayed(Date()), state(10)).shouldShowDailyGoalSuccess())
        assertFalse(state(10).shouldShowDailyGoalSuccessFromYesterday())
    }
}
