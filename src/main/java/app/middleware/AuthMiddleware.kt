/*
 * A ReKotlin middleware that reacts to authentication, invite and user actions with side effects
 * and follow-up dispatches, then passes each action on to the next middleware. Every branch reads
 * state through getState before calling next, so it sees the state as it was before the current
 * action reached the reducers. Screen changes and toasts are posted to the main dispatcher.
 * Analytics identity is kept in step with the signed-in user: it is cleared on login and logout
 * and filled in when that user's record arrives. Two feedback actions are dropped unless an auth
 * flag allows them.
 */
package app.middleware

import android.content.Intent
import android.widget.Toast
import app.analytics.AnalyticsTracker
import app.analytics.AnalyticsTracker.UserProperty.ACCOUNT_TYPE
import app.analytics.accountTypeName
import app.api.ApiException
import app.auth.AppComponent
import app.auth.AppConfig
import app.auth.PrivacyScope
import app.auth.TrackingIdStore
import app.resources.StringIds
import com.garvira.android.app.MainApplication
import com.garvira.android.extensions.getAppContext
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.features.onboarding.OnboardingActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.UsersActions
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.LoginStatus
import com.garvira.android.models.Course
import com.google.firebase.iid.FirebaseInstanceId
import tw.geothings.rekotlin.Action
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The curried shape is dispatch and getState, then next, then the action. The outer two calls
 * build the chain once, and the innermost lambda runs for every dispatched action.
 */
val authMiddleware: ((Action) -> Unit, () -> AppState?) -> ((Action) -> Unit) -> (Action) -> Unit =
    { dispatch: (Action) -> Unit, getState: () -> AppState? ->
        { next: (Action) -> Unit ->
            { action ->
                // Cleared by the branches that swallow the action instead of passing it on.
                var passOn = true

                // Used as a statement, this when need not be exhaustive, so any action without a
                // branch falls through to next unchanged.
                when (action) {
                    is AuthActions.RequestLogin -> {
                        // An explicit activity wins over the current activity. If neither exists,
                        // no screen is started, but the selector action is still dispatched.
                        val activity = action.activity ?: getState()?.ui?.currentActivity
                        activity?.let {
                            // The activity is started in a coroutine on the main dispatcher, so it
                            // may open after the selector action below has already been
                            // dispatched.
                            GlobalScope.launch(Dispatchers.Main) {
                                it.startActivity(
                                    Intent(it, LoginActivity::class.java)
                                )
                            }
                        }

                        // Used as an expression, this when must cover every PrivacyScope value, so
                        // a new scope will not compile until it gets a selector here.
                        dispatch(
                            when (AppConfig.publisherType) {
                                PrivacyScope.PUBLIC -> AuthActions.ShowSignInSelector
                                PrivacyScope.EDUCATION -> AuthActions.ShowEduLoginSelector
                            }
                        )
                    }

                    is AuthActions.RequestCodeRedeem -> {
                        // Only the current activity is used here. With no activity, no screen
                        // opens, but ShowInviteInput is still dispatched.
                        getState()?.ui?.currentActivity?.let { activity ->
                            GlobalScope.launch(Dispatchers.Main) {
                                activity.startActivity(
                                    Intent(activity, LoginActivity::class.java)
                                )
                            }
                        }

                        dispatch(
                            AuthActions.ShowInviteInput
                        )
                    }

                    is AuthActions.SetAuth -> {
                        // The result is checked first, so if an action carries both a result and
                        // an error, the error is ignored.
                        when {
                            action.result != null -> {
                                // A failure to delete the Firebase instance id is only logged, and
                                // login handling goes on.
                                try {
                                    FirebaseInstanceId.getInstance().deleteInstanceId()
                                } catch (t: Throwable) {
                                    SessionStoreProvider.store
                                        .logError("delete firebase instance id failure", t)
                                }
                                action.result.also { user ->
                                    dispatch(UserRequests.Fetch(user.id))

                                    if (user.accountDeletionCancelled) {
                                        GlobalScope.launch(Dispatchers.Main) {
                                            Toast.makeText(
                                                getAppContext(),
                                                getAppContext()
                                                    .getString(StringIds.accountDeletionCancelled),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }

                                    // One tracker lookup serves all three setters. The username
                                    // and account type reset here are filled in again by the
                                    // SetUser or SetBatch branches once a user with this id
                                    // arrives.
                                    SessionStoreProvider.store.run {
                                        setUserId(user.id)
                                        setUsername(null)
                                        setUserProperty(ACCOUNT_TYPE, null)
                                    }

                                    // If an invite is pending, the user is asked to confirm it.
                                    // Otherwise the login screen is closed and any stored
                                    // continuation action is dispatched. A null state also takes
                                    // this second path.
                                    getState()?.auth?.invite?.let {
                                        dispatch(AuthActions.ShowConfirmInvite)
                                    } ?: run {
                                        MainApplication.app.loginActivity?.finish()
                                        getState()?.auth?.continuationAction?.let(dispatch)
                                    }

                                    // The newsletter subscription is requested only for a sign-up
                                    // where the flag is explicitly true. A null state counts as
                                    // false.
                                    if (action.signedUp && getState()?.auth?.subscribeNewslettersAfterSignUp == true) {
                                        dispatch(AuthRequests.SubscribeToNewsletters())
                                    }
                                }
                            }
                            action.error != null -> {
                                val authError = action.error
                                // ApiException errors are not logged. Every other error type is
                                // logged as an auth failure.
                                if (authError !is ApiException) {
                                    SessionStoreProvider.store.logError(
                                        "auth failure",
                                        authError
                                    )
                                }
                                (getState()?.auth?.loginStatus)?.let {
                                    // The dialog appears only when isSignInFailure accepts the
                                    // error for the current login status. With no state or no
                                    // login status, nothing is shown.
                                    if (it.isSignInFailure(authError)) {
                                        dispatch(FeedbackAction.ShowAuthFailureDialog(authError))
                                    }
                                }
                            }
                        }
                    }

                    is AuthActions.Logout -> {
                        SessionStoreProvider.store.run {
                            setUserId(null)
                            setUsername(null)
                            setUserProperty(ACCOUNT_TYPE, null)
                        }
                        // Apart from clearing the tracker identity, logout also resets the
                        // TrackingIdStore.
                        AccountStoreProvider.store.reset()

                        getState()?.ui?.currentActivity?.let { activity ->
                            if (activity is AppComponent) {
                                // Google sign-out happens only when the current activity
                                // implements AppComponent, which supplies the proxy.
                                activity.googleSignInProxy.signOut(activity)
                            }
                        }

                        // Education-only builds prompt a new login straight away. The null activity
                        // makes RequestLogin fall back to the current activity.
                        if (AppConfig.publisherType.isEducationOnly && action.canRequestLogin) {
                            dispatch(AuthActions.RequestLogin(null))
                        }
                    }

                    is AuthRequests.ResetPassword.Success ->
                        dispatch(
                            FeedbackAction.ShowToast(
                                getAppContext().getString(
                                    StringIds.resetPasswordEmailSent,
                                    action.response.email ?: "???"
                                )
                            )
                        )

                    is AuthRequests.LookupInvite.Success -> {
                        // A course on the invite takes precedence. The school is fetched only when
                        // the invite has no course and the school has an id.
                        action.invite.action.course?.let {
                            dispatch(CoursesRequests.Fetch(it.courseId))
                        } ?: action.invite.action.school?.id?.let {
                            dispatch(SchoolRequests.Fetch(it))
                        }

                        // A null auth id means nobody is signed in, so the invite first needs a
                        // login. A signed-in user goes straight to confirmation.
                        if (getState()?.auth?.id == null) {
                            dispatch(AuthActions.ShowInviteLoginSelector)
                        } else {
                            dispatch(AuthActions.ShowConfirmInvite)
                        }
                    }

                    is AuthRequests.SignUpEducation.Success -> {
                        // SetAuth is sent through dispatch, so the SetAuth branch above handles
                        // the new account: user fetch, tracker reset and, if flagged, the
                        // newsletter subscription.
                        dispatch(AuthActions.SetAuth(action.result, null, true))
                        dispatch(UserRequests.FetchCourses(action.result.id, Course.Sort.Name))

                        // A sign-up using an invite code
                        getState()?.auth?.invite?.let {
                            dispatch(AuthActions.ShowConfirmInvite)
                        }
                    }

                    is AuthRequests.RedeemInvite -> {
                        // Both a token and a current activity are required. For example, with no
                        // token, nothing happens for this action. The token is only checked for
                        // presence and is discarded when the Triple is destructured.
                        getState()?.let { state ->
                            val activity = state.ui?.currentActivity
                            val token = state.auth?.token

                            if (token != null && activity != null)
                                Triple(state, activity, token)
                            else
                                null
                        }
                            ?.let { (state, activity, _) ->
                                GlobalScope.launch(Dispatchers.Main) {
                                    // The coroutine uses the state snapshot taken above, not a
                                    // fresh getState, so the onboarding check sees the values from
                                    // before this action.
                                    MainApplication.app.loginActivity?.finish()

                                    // When onboarding is due, schools and courses are fetched for
                                    // the signed-in id before the onboarding screen opens. Without
                                    // an id, only the screen opens.
                                    if (state.auth?.showOnboarding == true) {
                                        state.auth?.id?.let {
                                            dispatch(UserRequests.FetchSchools(it))
                                            dispatch(UserRequests.FetchCourses(it, Course.Sort.Name))
                                        }
                                        activity.startActivity(
                                            Intent(activity, OnboardingActivity::class.java)
                                        )
                                    }
                                }
                            }
                    }

                    is AuthRequests.RedeemInvite.Success -> {
                        // The course id comes from the invite held in state, not from this success
                        // action.
                        getState()?.auth?.invite?.action?.course?.courseId?.let {
                            dispatch(CoursesRequests.Fetch(it))
                        }
                        dispatch(
                            FeedbackAction.ShowToast(
                                getAppContext().getString(
                                    StringIds.inviteRedeemed
                                )
                            )
                        )
                    }

                    is AuthRequests.RedeemInvite.Failure -> dispatch(
                        FeedbackAction.ShowToast(
                            getAppContext().getString(
                                StringIds.inviteRedeemFailed
                            )
                        )
                    )

                    is UsersActions.SetUser -> action.user.takeIf { it.id == getState()?.auth?.id }?.also {
                        SessionStoreProvider.store.run {
                            setUsername(it.username)
                            setUserProperty(
                                ACCOUNT_TYPE,
                                it.accountType?.let { type -> accountTypeName(type) }
                            )
                        }

                        dispatch(AuthRequests.FetchCountry())
                    }

                    is UsersActions.SetBatch ->
                        action.users.find { it.id == getState()?.auth?.id }
                            ?.also {
                                SessionStoreProvider.store.run {
                                    setUsername(it.username)
                                    setUserProperty(
                                        ACCOUNT_TYPE,
                                        it.accountType.run { if (this == null) null else accountTypeName(this) }
                                    )
                                }
                            }

                    is FeedbackAction.ShowSubscriptionExpiredDialog ->
                        passOn = getState()?.auth?.canShowSubscriptionExpiredDialog == true

                    is FeedbackAction.ShowTokenRevokedToast ->
                        passOn = getState()?.auth?.canShowRevokedTokenToast == true
                }

                // Every action except the two swallowed feedback actions reaches the rest of the
                // chain.
                if (passOn) {
                    next(action)
                }
            }
        }
    }

/**
 * Decides whether an auth error deserves a dialog. The answer depends on the error and on the
 * login step the user was in.
 */
private fun LoginStatus.isSignInFailure(error: Throwable?): Boolean {
    // Credentials that are valid in another product are always reported.
    error
        ?.takeIf { it is ApiException && it.code() == 404 }
        ?.let { it as ApiException }
        ?.takeIf { "credentials_valid_in_product" in it.extras }
        ?.run {
            // This non-local return leaves isSignInFailure with true. For example, a 404
            // ApiException without that extras key falls through to the status check below, and so
            // does a null error.
            return true
        }

    // Otherwise only while a selector is shown or a provider sign-in or sign-up is pending.
    return when (this) {
        // Any other status, such as an idle one, returns false, so errors outside these steps
        // raise no dialog.
        LoginStatus.SIGN_IN_SELECTOR, LoginStatus.SIGN_UP_SELECTOR, LoginStatus.GOOGLE_SIGN_IN_PENDING, LoginStatus.GOOGLE_SIGN_UP_PENDING, LoginStatus.FACEBOOK_SIGN_IN_PENDING, LoginStatus.FACEBOOK_SIGN_UP_PENDING -> true
        else -> false
    }
}

// Resolves the tracker from Koin on every access.
private object SessionStoreProvider : org.koin.core.component.KoinComponent {
    /**
     * Each read performs a fresh Koin lookup with no qualifier or parameters, and the result is
     * cast to AnalyticsTracker.
     */
    val store: AnalyticsTracker
        get() = getKoin().get(AnalyticsTracker::class, null, null) as AnalyticsTracker
}

// Resolves the store from Koin on every access.
private object AccountStoreProvider : org.koin.core.component.KoinComponent {
    /**
     * Each read performs a fresh Koin lookup, and the result is cast to TrackingIdStore. Logout
     * calls reset on whatever instance Koin returns.
     */
    val store: TrackingIdStore
        get() = getKoin().get(TrackingIdStore::class, null, null) as TrackingIdStore
}
