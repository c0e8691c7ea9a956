/*
 * Runs one queued offline action in the background. It rebuilds the action's params from the class
 * name and JSON in the input data, dispatches the built action to the store and waits for it. Only
 * after that does it dispatch a Dequeue for those params. A failure in either phase becomes retry
 * or failure, as the action's canRetry decides.
 */
package com.garvira.android.offline

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.auth.AppComponent
import com.garvira.android.flux.actions.ActionParams
import com.garvira.android.flux.actions.OfflineActions
import kotlinx.coroutines.coroutineScope
import com.google.gson.Gson

class OfflineWorker(context: Context, private val workerParams: WorkerParameters) : CoroutineWorker(context, workerParams), AppComponent {

  companion object;

  override suspend fun doWork(): Result = coroutineScope {
    // Rebuild the queued action params from the serialized class name and JSON
    val classname = workerParams.inputData.getString("class")
    // A missing class entry becomes an empty name, so Class.forName throws here, outside both try
    // blocks.
    val klass = Class.forName(classname ?: "")
    val params = Gson().fromJson(workerParams.inputData.getString("params"), klass) as ActionParams
    val action = params.buildAsyncAction()
    store.dispatch(action)
    try {
      action.awaitCompletion()
    } catch (exception: Exception) {
      return@coroutineScope if (action.canRetry(exception)) Result.retry() else Result.failure()
    }

    try {
      // Reached only when awaitCompletion returned without throwing.
      store.dispatch(OfflineActions.Dequeue(listOf(params)))
      Result.success()
    } catch (exception: Exception) {
      if (action.canRetry(exception)) Result.retry() else Result.failure()
    }
  }

}
