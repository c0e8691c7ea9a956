/*
 * Serves a list to Android Paging from the app state, keyed by item position. loadInitial maps the
 * current state with createPageData, connects to the store and answers at once if the snapshot
 * already holds rows; otherwise, unless localOnly, it keeps the callback and asks requestRange to
 * fetch the rows. Each newly mapped state reaches onDataAvailable. It invalidates the source if
 * rows or the count already handed out have changed; otherwise it stores the data and answers
 * waiting callbacks. Public entry points are synchronized on the instance, and the store
 * connection ends on invalidate or when the owner is destroyed.
 */
package com.garvira.android.ui.base

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.paging.PageKeyedDataSource
import app.auth.AppComponent
import com.garvira.android.extensions.ensureMainThread
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount
import kotlin.math.max
import timber.log.Timber

abstract class StorePagedDataSource<Value>(
		private val owner: LifecycleOwner,
		private val localOnly: Boolean
) : PageKeyedDataSource<Int, Value>(),
		AppComponent {
	class PageData<Value>(val items: List<Value>?, val totalCount: RelativeCount?) {
		/**
		 * True when a known total count differs or the old items are not a prefix of the new ones;
		 * growth alone is no change. Example: old [a,b] to new [a,b,c] with the same count gives
		 * false; new [a,x] or null gives true.
		 */
		fun hasChangesFrom(oldData: PageData<Value>): Boolean {
			return (oldData.totalCount != null && totalCount != oldData.totalCount
					|| (oldData.items != null
							&& (items == null || items.size < oldData.items.size
									|| items.take(oldData.items.size) != oldData.items)))
		}

		/**
		 * Equality covers both items and totalCount, matching hashCode.
		 */
		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (other !is PageData<*>) return false

			if (items != other.items) return false
			if (totalCount != other.totalCount) return false

			return true
		}

		override fun hashCode(): Int {
			var result = items?.hashCode() ?: 0
			result = 31 * result + (totalCount?.hashCode() ?: 0)
			return result
		}

		override fun toString(): String {
			return "Data(items=$items, totalCount=$totalCount)"
		}
	}

	/**
	 * Used both for the snapshot in loadInitial and as mapStateToProps for every store update.
	 */
	@AnyThread
	protected abstract fun createPageData(state: AppState): PageData<Value>

	/**
	 * Rows fetched here are only answered when a later mapped state containing them reaches
	 * onDataAvailable.
	 */
	@AnyThread
	protected abstract fun requestRange(first: Int, count: Int)

	private var storeSubscription: StoreConnection? = null

	/**
	 * Non-null only while an initial load waits for data.
	 */
	private var initialLoader: InitialLoader<Value>? = null
	private var currentData: PageData<Value>? = null

	/**
	 * loadAfter and loadBefore callbacks that current data could not yet answer.
	 */
	private val pendingRangeRequests = mutableListOf<RangeRequest<Value>>()

	init {
		ensureMainThread()

		// Ending the store connection on destroy stops further onDataAvailable calls for a dead
		// owner.
		owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
			if (event == Lifecycle.Event.ON_DESTROY) {
				disconnect()
			}
		})
	}

	@Synchronized
	private fun disconnect() {
		if (isDebug) {
			Timber.d("%s: Disconnecting", this)
		}

		storeSubscription?.terminate()
		storeSubscription = null
	}

	private inner class InitialLoader<T>(
			private val callback: PageKeyedDataSource.LoadInitialCallback<Int, T>)  {
		/**
		 * Returns false to keep waiting when items are null, or empty while the count reports
		 * some. With no count, rows go out without position or total. Example: 20 items and a
		 * count of 100 give position 0, total 100 and next key 20. With 100 of 100, next key is
		 * null.
		 */
		fun tryDeliverInitial(data: PageData<T>?): Boolean {
			val items = data?.items ?: return false

			val totalCount = data.totalCount
			if (totalCount == null) {
				callback.onResult(items, null, null)
				return true
			}

			if (items.isEmpty() && totalCount.hasAny) {
				return false
			}

			callback.onResult(
					items, 0, max(totalCount.value, items.size), null,
					if (items.size < totalCount.value) items.size else null)
			return true
		}
	}

	private inner class RangeRequest<T>(
			val first: Int,
			val count: Int,
			private val callback: PageKeyedDataSource.LoadCallback<Int, T>)  {
		/**
		 * False when items do not reach first. Otherwise it hands out the slice, which may be
		 * shorter than count. Example: 30 items, first 20, count 20 delivers 10 rows with next key
		 * 30.
		 */
		fun tryDeliver(data: PageData<T>?): Boolean {
			val items = data?.items ?: return false
			if (items.size <= first) {
				return false
			}

			val range = items.drop(first).take(count)
			callback.onResult(
					range,
					first + range.size)
			return true
		}
	}

	@Synchronized
	final override fun invalidate() {
		if (isDebug) {
			Timber.d("%s: Invalidating", this)
		}

		currentData = null
		initialLoader = null
		pendingRangeRequests.clear()

		disconnect()
		super.invalidate()
	}

	@Synchronized
	override fun loadInitial(params: PageKeyedDataSource.LoadInitialParams<Int>,
			callback: PageKeyedDataSource.LoadInitialCallback<Int, Value>) {
		// A second loadInitial while one still waits throws IllegalStateException.
		check(initialLoader == null)

		if (isDebug) {
			Timber.d("%s: loadInitial (requestedLoadSize=%s)", this, params.requestedLoadSize)
		}

		// The snapshot is taken before connecting so rows already in the state can be answered
		// immediately.
		currentData = createPageData(store.state)
		val initialLoader = InitialLoader(callback)

		storeSubscription = store.connect(owner, render = { props, _ -> onDataAvailable(props) } ,
				mapStateToProps = this::createPageData)

		if (initialLoader.tryDeliverInitial(currentData)) {
			if (isDebug) {
				Timber.d("%s: Consumed initial load request immediately", this)
			}
			return
		}

		// With localOnly nothing is fetched, and the callback is not kept.
		if (localOnly) {
			return
		}

		this.initialLoader = initialLoader

		requestRange(0, params.requestedLoadSize)
	}

	@Synchronized
	override fun loadAfter(params: PageKeyedDataSource.LoadParams<Int>,
			callback: PageKeyedDataSource.LoadCallback<Int, Value>) {
		if (isDebug) {
			Timber.d("%s: loadAfter (key=%s, requestedLoadSize=%s)",
					this, params.key, params.requestedLoadSize)
		}

		requestRange(params.key, params.requestedLoadSize, callback)
	}

	@Synchronized
	override fun loadBefore(params: PageKeyedDataSource.LoadParams<Int>,
			callback: PageKeyedDataSource.LoadCallback<Int, Value>) {
		if (isDebug) {
			Timber.d("%s: loadBefore (key=%s, requestedLoadSize=%s)",
					this, params.key, params.requestedLoadSize)
		}

		// The range ends at the key, clamped at 0. Example: key 50 with size 20 asks for first 30,
		// count 20.
		requestRange(max(0, params.key - params.requestedLoadSize), params.requestedLoadSize,
				callback)
	}

	/**
	 * Tries current data first; failing that, unless localOnly, it queues the request and asks the
	 * subclass to fetch the range.
	 */
	private fun requestRange(start: Int, count: Int, callback: PageKeyedDataSource.LoadCallback<Int, Value>) {
		val rangeRequest = RangeRequest(start, count, callback)

		if (rangeRequest.tryDeliver(currentData)) {
			if (isDebug) {
				Timber.d("%s: Consumed range load request immediately", this)
			}
			return
		}

		if (localOnly) {
			return
		}

		pendingRangeRequests.add(rangeRequest)
		requestRange(rangeRequest.first, rangeRequest.count)
	}

	@Synchronized
	@MainThread
	private fun onDataAvailable(data: PageData<Value>?) {
		if (isDebug) {
			Timber.d("%s: onDataAvailable (items.size=%s, totalCount=%s)",
					this, data?.items?.size, data?.totalCount)
		}

		// Null data only invalidates once data has been held; null before any data is ignored.
		if (data == null) {
			if (currentData != null) {
				if (isDebug) {
					Timber.d("%s: New data is null; invalidating", this)
				}
				invalidate()
			}
			return
		}

		val existingData = currentData
		// Changed rows or count already handed out cannot be patched into pages, so Paging must
		// reload.
		if (existingData != null && data.hasChangesFrom(existingData)) {
			if (isDebug) {
				Timber.d("%s: New data contains updates; invalidating", this)
			}
			invalidate()
			return
		}

		currentData = data

		if (initialLoader?.tryDeliverInitial(data) == true) {
			if (isDebug) {
				Timber.d("%s: Consumed initial load request asynchronously", this)
			}
			initialLoader = null
		}

		// Answered requests are collected and removed after the loop so the list is not changed
		// while it is being iterated.
		val dequeuedRequests = mutableListOf<RangeRequest<Value>>()
		for (pendingRequest in pendingRangeRequests) {
			if (pendingRequest.tryDeliver(data)) {
				if (isDebug) {
					Timber.d("%s: Consumed range load request asynchronously (position=%s, requestedLoadSize=%s)",
							this, pendingRequest.first, pendingRequest.count)
				}
				dequeuedRequests += pendingRequest
			}
		}

		pendingRangeRequests.removeAll(dequeuedRequests)
	}
}
