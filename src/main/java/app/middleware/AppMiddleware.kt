/*
 * Reacts to app-wide actions with analytics, follow-up requests, asset cleanup, dialogs and
 * activity launches, then hands each action to the next middleware. It is curried in three stages:
 * first it takes the store's dispatch and getState, then the next middleware, and finally each
 * action. Side effects run before next(action), so getState still returns the state from before
 * this action. The ReportedAction and AsyncAction checks are independent, while the rest form an
 * else-if chain where at most one branch runs. Success actions fan out into further requests, for
 * example reading contexts leading to group, course and school fetches.
 */
package app.middleware

import android.content.Intent
import app.api.ApiException
import asset.AssetsClient
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.openBookstoreTarget
import com.garvira.android.extensions.openTeacherBuyBookCallout
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.actions.TtsAction
import com.garvira.android.flux.requests.AsyncAction
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState
import tw.geothings.rekotlin.Action
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.resources.StringIds

// Runs side effects for app-wide actions, then always passes the action on to the next middleware.
internal val appMiddleware: (dispatch: (Action) -> Unit, getState: () -> AppState?) -> ((Action) -> Unit) -> (Action) -> Unit =
    { dispatch, getState ->
    { next ->
        { action: Action ->
            if (action is ReportedAction) {
                // A null state or a null event skips tracking. A new provider is created for every
                // reported action, and it looks the tracker up again each time.
                getState()?.let { state ->
                    action.analyticsEvent(state)?.let { event ->
                        ReportedActionAnalyticsProvider(null).tracker.trackEvent(event)
                    }
                }
            }

            if (action is AsyncAction<*>) {
                // With no state, this throws before next is reached, so the action goes no
                // further.
                action.start(dispatch, getState() ?: throw IllegalStateException())
            }

            if (action is AuthActions.Logout) {
                LogoutAnalyticsProvider(null)
                    .tracker
                    .trackNamedEvent("Logged Out")

                // The token is read here, before next passes Logout on. No request is sent when
                // deleteToken is false or the state holds no token.
                if (action.deleteToken) {
                    getState()?.let {
                        it.auth?.token?.let { authToken ->
                            dispatch(
                                AuthRequests.DeleteToken(authToken)
                            )
                        }
                    }
                }

                // clearAll runs in a coroutine on the main dispatcher, so it completes after this
                // call returns. The AssetsClient is resolved from the global container at that
                // point.
                GlobalScope.launch(Dispatchers.Main) {
                    org.koin.core.context.GlobalContext.get().get<AssetsClient>(AssetsClient::class, null, null).clearAll()
                }
            } else if (action is FormsActions.ClearForm) {
                // ClearForm and DeleteFormAssets below have the same effect: both delete the
                // form's stored assets.
                GlobalScope.launch(Dispatchers.Main) {
                    org.koin.core.context.GlobalContext.get().get<AssetsClient>(AssetsClient::class, null, null).deleteForm(action.formId)
                }
            } else if (action is FormsActions.DeleteFormAssets) {
                GlobalScope.launch(Dispatchers.Main) {
                    org.koin.core.context.GlobalContext.get().get<AssetsClient>(AssetsClient::class, null, null).deleteForm(action.formId)
                }
            } else if (action is FormsActions.RefreshDownloadStates) {
                // Once the reducer (next, below) has read the device's downloads again, the forms
                // found there whose details the app does not hold yet (as after a restart) are fetched.
                GlobalScope.launch(Dispatchers.Main) {
                    // For example, download keys {a, b, c} and object keys {b} give BatchFetch([a,
                    // c]). An empty difference still dispatches a BatchFetch with an empty list.
                    getState()?.forms?.let { dispatch(FormsRequests.BatchFetch((it.downloadStates.keys - it.objects.keys).toList())) }
                }
            } else if (action is GroupsRequests.AddBookToReadingGroup) {
                // This fires on the request itself, not on its success.
                dispatch(FormsRequests.FetchReadingContexts(action.formId))
            } else if (action is CoursesRequests.AddBookToCourse.Success) {
                dispatch(FormsRequests.FetchReadingContexts(action.formId))

                // The teacher callout is skipped when no current activity is held.
                getState()?.ui?.currentActivity?.let { currentActivity ->
                    GlobalScope.launch(Dispatchers.Main) {
                        currentActivity.openTeacherBuyBookCallout(action.formId, action.courseId)
                    }
                }
            } else if (action is CoursesRequests.SyncGrantedCourse.Success) {
                // When notifyUser is false, neither success nor failure shows anything.
                if (action.notifyUser) {
                    dispatch(FeedbackAction.ShowSnackbar(StringIds.courseSyncSucceeded))
                }
            } else if (action is CoursesRequests.SyncGrantedCourse.Failure) {
                if (action.notifyUser) {
                    // An auth error picks a scopes dialog by grant type, and any other slug shows
                    // nothing. Errors that are not auth errors, including ones that are not
                    // ApiException, get the generic sync-failed dialog.
                    if ((action.error as? ApiException)?.isAuthError() == true) {
                        if (action.grantTypeSlug == "google") {
                            dispatch(FeedbackAction.ShowMissingGoogleClassroomScopesDialog())
                        } else if (action.grantTypeSlug == "microsoft") {
                            dispatch(FeedbackAction.ShowMissingMicrosoftClassroomScopesDialog())
                        }
                    } else {
                        // The factory function is passed, not a dialog instance.
                        dispatch(FeedbackAction.ShowDialog(MessageDialogFactory))
                    }
                }
            } else if (action is ReaderActions.Open) {
                dispatch(FormsRequests.FetchReadingContexts(action.formId))
            } else if (action is FormsRequests.FetchReadingContexts.Success) {
                // Null ids are dropped and duplicates merged; for example, group ids [1, null, 1]
                // give BatchFetch([1]). All three batches are dispatched even when their lists are
                // empty.
                dispatch(GroupsRequests.BatchFetch(action.readingContexts.mapNotNull { it.groupId }.distinct()))
                dispatch(CoursesRequests.BatchFetch(action.readingContexts.mapNotNull { it.courseId }.distinct()))
                dispatch(SchoolRequests.BatchFetch(action.readingContexts.mapNotNull { it.schoolId }.distinct()))
            } else if (action is ExploreAction.PopulateBookstoreFooterForms) {
                dispatch(FormsRequests.BatchFetch(action.formIds))
            } else if (action is ExploreAction.NavigateToTarget) {
                GlobalScope.launch(Dispatchers.Main) {
                    // This uses the context carried by the action, not the app context.
                    action.context.openBookstoreTarget(action.target)
                }
            } else if (action is FeedRequests.UpdateFeedItemPrivacy.Failure) {
                dispatch(FeedbackAction.ShowDialog(TitleDialogFactory))
            } else if (action is ShelvesRequests.FetchShelvesForUser.Success) {
                // One GetShelfForms is dispatched per shelf, with the fixed arguments 10 and 0.
                // The same is done for last-modified shelves below.
                for (shelf in action.shelves) {
                    dispatch(ShelvesRequests.GetShelfForms(shelf.id, 10, 0))
                }
            } else if (action is ShelvesRequests.FetchLastModifiedShelves.Success) {
                for (shelf in action.shelves) {
                    dispatch(ShelvesRequests.GetShelfForms(shelf.id, 10, 0))
                }
            } else if (action is ShelvesRequests.FetchSlugShelfFormsRequest.Success) {
                action.formsIds.firstOrNull()?.let { formsId ->
                    dispatch(FormsRequests.Fetch(formsId))
                }
            } else if (action is ShelvesRequests.GetShelfForms.Success) {
                // Only the first form is fetched, and an empty list fetches nothing. The
                // slug-shelf branch above follows the same rule.
                action.formIds.firstOrNull()?.let { formId ->
                    dispatch(FormsRequests.Fetch(formId))
                }
            } else if (action is TtsAction.OpenSystemSettings || action is TtsAction.InstallTtsData) {
                // The application context is used here, which is why the new-task flag below is
                // required.
                getAppContext().startActivity(
                    Intent().apply {
                        // The outer condition limits the action to the two TTS subtypes, so the
                        // empty-string branch is never taken.
                        this.action = when (action) {
                            is TtsAction.OpenSystemSettings -> "com.android.settings.TTS_SETTINGS"
                            is TtsAction.InstallTtsData -> "android.speech.tts.engine.INSTALL_TTS_DATA"
                            else -> ""
                        }
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                )
            }

            // Every branch falls through to here, so the reducer sees the action after its side
            // effects have started.
            next(action)
        }
    }
}
