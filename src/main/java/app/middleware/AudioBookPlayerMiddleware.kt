/*
 * Triggers refetches of the audiobook player's form data and passes every action on to `next`
 * afterwards. Opening the player always forces a segmentation fetch. Regaining Wi-Fi refetches
 * only for a form that is not fully downloaded. A non-null auth result refetches both the form and
 * its segmentations. The form id always comes from `state.audioBookPlayer`.
 */
package app.middleware

import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.UIActions
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.states.AppState
import tw.geothings.rekotlin.Action

val audioBookPlayerMiddleware: ((Action) -> Unit, () -> AppState?) -> ((Action) -> Unit) -> (Action) -> Unit =
    { dispatch, getState ->
        { next ->
            { action ->

                when (action) {

                    is AudioBookPlayerActions.Open -> {
                        // `force = true` refetches the segmentations even if some are already
                        // stored.
                        dispatch(SegmentationsRequests.Fetch(action.formId, force = true))
                    }

                    is UIActions.SetConnectedOnWifi -> {
                        if (action.isOnWifi) {
                            // With no form in the player, the null form id means nothing is
                            // fetched.
                            getState()?.audioBookPlayer?.formId?.let { formId ->
                                if (getState()?.isFormFullyDownloaded(formId) != true) {
                                    dispatch(SegmentationsRequests.Fetch(formId, force = true))
                                }
                            }
                        }
                    }

                    is AuthActions.SetAuth -> {
                        val formId = getState()?.audioBookPlayer?.formId
                        // A null auth result, or no form in the player, dispatches nothing.
                        if (action.result != null && formId != null) {
                            dispatch(FormsRequests.Fetch(formId))
                            dispatch(SegmentationsRequests.Fetch(formId, force = true))
                        }
                    }
                }

                // Every action is forwarded after the follow-up requests are dispatched, whether
                // or not it matched a branch.
                next(action)
            }
        }
    }
