/*
 * Stores fetched reading activities in the state, keyed by the parameters of the fetch that
 * produced them.
 */
package app.reducers

import com.garvira.android.flux.requests.ReadingActivityRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReadingActivitiesState
import tw.geothings.rekotlin.Action

object ReadingActivitiesReducer {
    fun reduce(action: Action, state: AppState): ReadingActivitiesState {
        var sas = state.readingActivities

        if (action is ReadingActivityRequests.Fetch.Success) {
            // A later fetch with equal parameters replaces the earlier list instead of adding to
            // it.
            sas = sas.copy(readingActivities = sas.readingActivities + (action.readingActivityParams to action.readingActivities))
        }

        return sas
    }
}
