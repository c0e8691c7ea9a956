/*
 * Loads pages of Value for the paging library, using item offsets as keys. Subclasses turn an
 * offset and limit into a request action through fetchPage. Each load dispatches that action to
 * the store on the IO dispatcher and passes the items to the paging callback. The relative count
 * read from the response headers on the initial load is kept in lastCount, and any later page
 * whose count differs invalidates the source instead of delivering items.
 */
package com.garvira.android.ui.base

import androidx.paging.PageKeyedDataSource
import app.auth.AppComponent
import com.garvira.android.extensions.xGarviraCountRelative
import com.garvira.android.flux.requests.RequestAction
import com.garvira.android.flux.requests.dispatchAndAwait
import com.garvira.android.models.RelativeCount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

abstract class BaseRequestDataSource<Value>(
  private val coroutineScope: CoroutineScope
) : PageKeyedDataSource<Int, Value>(), AppComponent {
  /**
   * Every load coroutine is a child of this job, because the context from createCoroutineContext
   * replaces the scope's job, so cancelling it in invalidate also stops loads still in flight.
   */
  private val job = SupervisorJob()

  private fun createCoroutineContext() = Dispatchers.IO + job

  override fun invalidate() {
    job.cancel()
    super.invalidate()
  }

  protected abstract fun fetchPage(
    offset: Int,
    limit: Int
  ): RequestAction<List<Value>>?

  override fun loadInitial(
    params: LoadInitialParams<Int>,
    callback: LoadInitialCallback<Int, Value>
  ) {
    coroutineScope
      .launch(createCoroutineContext()) {
        val action = fetchPage(offset = 0, limit = params.requestedLoadSize)
        // A failed dispatch ends the coroutine without calling the callback, and a null action
        // gives an empty list.
        val items = try {
          action?.let { store.dispatchAndAwait(it) }.orEmpty()
        } catch (ignore: Exception) {
          return@launch
        }
        lastCount = action?.responseHeaders?.xGarviraCountRelative()
        // The total comes from the header count when there is one, otherwise from the page size.
        // The previous key is null and the next key is the number of items, so 20 items give a
        // next key of 20.
        callback.onResult(
          items, 0, lastCount?.value ?: items.size,
          null, items.size
        )
      }
  }

  private var lastCount: RelativeCount? = null

  override fun loadAfter(
    params: LoadParams<Int>,
    callback: LoadCallback<Int, Value>
  ) {
    coroutineScope
      .launch(createCoroutineContext()) {
        val offset = params.key.coerceAtLeast(0)
        val limit = params.requestedLoadSize
        if (limit <= 0) {
          callback.onResult(emptyList(), offset)
          return@launch
        }
        val action = fetchPage(offset = offset, limit = params.requestedLoadSize)
        val items = try {
          action?.let { store.dispatchAndAwait(it) }.orEmpty()
        } catch (ignore: Exception) {
          return@launch
        }
        val count = action?.responseHeaders?.xGarviraCountRelative()
        // The total changed since the initial load, so the loaded pages are stale.
        if (count != lastCount) {
          invalidate()
          return@launch
        }
        // The next key moves forward by the items received, so key 20 with 20 items gives 40. It
        // is null, which ends forward paging, when a count exists and its hasMoreThan check fails
        // for that offset.
        callback.onResult(
          items,
          if (count != null && !count.hasMoreThan(offset + items.size)) null
          else offset + items.size
        )
      }
  }

  override fun loadBefore(
    params: LoadParams<Int>,
    callback: LoadCallback<Int, Value>
  ) {
    coroutineScope
      .launch(createCoroutineContext()) {
        if (params.key <= 0) {
          callback.onResult(emptyList(), null)
          return@launch
        }
        // The page ends just before the key. Key 30 with load size 20 fetches offsets 10 to 29,
        // while key 15 clamps to offset 0 with limit 15.
        val offset = params.key.minus(params.requestedLoadSize).coerceAtLeast(0)
        val limit = params.key.minus(offset)
        if (limit <= 0) {
          callback.onResult(emptyList(), params.key)
          return@launch
        }
        val action = fetchPage(offset = offset, limit = limit)
        val items = try {
          action?.let { store.dispatchAndAwait(it) }.orEmpty()
        } catch (ignore: Exception) {
          return@launch
        }
        val count = action?.responseHeaders?.xGarviraCountRelative()
        if (count != lastCount) {
          invalidate()
          return@launch
        }
        // Offset 0 means the start has been reached, so the previous key becomes null.
        callback.onResult(
          items,
          offset.takeIf { it > 0 }
        )
      }
  }
}
