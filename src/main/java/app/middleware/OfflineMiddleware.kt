/*
 * Turns queued offline actions into WorkManager jobs and keeps the app's idling count in step with
 * them. An Enqueue raises the count, schedules one unique job keyed by the params' localId,
 * cancels jobs for pending requests the new params cancel, and dispatches a Dequeue for those.
 * Each Dequeue, including that one, lowers the count once per params entry, so increments and
 * decrements balance.
 */
package app.middleware

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.workDataOf
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.offline.OfflineWorker
import com.google.gson.Gson
import org.koin.core.qualifier.named
import tw.geothings.rekotlin.Middleware
import java.util.concurrent.TimeUnit

/**
 * Jobs built with these constraints wait until a network connection is available.
 */
val constraints =
  Constraints.Builder()
    .setRequiredNetworkType(NetworkType.CONNECTED)
    .build()

val offlineMiddleware: Middleware<AppState> = { dispatch, getState ->
  { next ->
    { action ->
      if (action is OfflineActions.Enqueue) {
        // Counts the enqueued work in the app's idling resource.
        IdlingIncrementHolder(named("appIdlingResource")).value.increment()

        // The job's input holds the params as JSON plus their runtime class name; failed runs
        // retry with exponentially growing delays starting at 10,000 ms.
        val workRequest =
          OneTimeWorkRequestBuilder<OfflineWorker>()
            .setInputData(
              workDataOf(
                "params" to Gson().toJson(action.actionParams),
                "class" to action.actionParams::class.java.name))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .build()

        // Replaces any existing work associated with the same `localId`.
        EnqueueWorkHolder(null).value.enqueueUniqueWork(
          action.actionParams.localId, ExistingWorkPolicy.REPLACE, workRequest)

        // We cancel & dequeue any work that is being cancelled by this `action`.

        val cancellingParams =
          getState()?.offline?.pendingRequests?.filter {
            // This state is read before next(action), so pending requests do not yet include this
            // action's own params.
            action.actionParams.cancels(it)
          }

        cancellingParams?.forEach {
          CancelWorkHolder(null).value.cancelUniqueWork(it.localId)
        }

        // A null or empty match list dispatches nothing, so there is no spurious decrement.
        if (!cancellingParams.isNullOrEmpty()) {
          dispatch(OfflineActions.Dequeue(cancellingParams))
        }
      } else if (action is OfflineActions.Dequeue) {
        // Decrements the app's idling resource once per dequeued action.
        val idlingTracker = IdlingDecrementHolder(named("appIdlingResource")).value

        // For a Dequeue carrying 3 params, the tracker is decremented three times.
        repeat(action.actionParams.size) {
          idlingTracker.decrement()
        }
      }

      // Side effects run first, then every action, handled or not, continues to the reducers.
      next(action)
    }
  }
}
