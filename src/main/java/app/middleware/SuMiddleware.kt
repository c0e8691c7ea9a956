/*
 * Disables the AnalyticsTracker on SwitchUser and re-enables it on Logout, then always passes the
 * action on.
 */
package app.middleware

import com.garvira.android.flux.actions.SuActions
import com.garvira.android.flux.states.AppState
import tw.geothings.rekotlin.Middleware

val suMiddleware: Middleware<AppState> = { _, _ ->
  { next ->
    { action ->
      if (action is SuActions.SwitchUser) {
        SwitchUserSessionHolder(null).value.run { setDisabled(true) }
      } else if (action is SuActions.Logout) {
        LogoutSessionHolder(null).value.run { setDisabled(false) }
      }

      next(action)
    }
  }
}
