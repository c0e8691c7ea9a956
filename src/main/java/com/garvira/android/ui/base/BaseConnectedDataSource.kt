/*
 * Serves a paged list from a flux store: each load request is answered from data selected out of
 * the current app state, and a request that data can't yet satisfy is queued while fetchRange asks
 * for the missing range, unless localOnly is set. loadInitial connects to the store so that every
 * new selection passes through onDataAvailable, which either answers queued requests or
 * invalidates the source when data changed under pages already delivered. Invalidation drops
 * queued requests, ends the store connection and detaches from the owner's lifecycle, and the
 * owner's destruction also ends the connection. The constructor checks for the main thread before
 * it registers with the lifecycle.
 */
package com.garvira.android.ui.base

import android.os.Handler
import android.os.Looper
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
import timber.log.Timber

abstract class BaseConnectedDataSource<Value : Any>(
    private val owner: LifecycleOwner,
    private val localOnly: Boolean
) : PageKeyedDataSource<Int, Value>(), AppComponent {

        /**
         * Set by loadInitial and cleared by disconnect.
         */
        private var storeSubscription: StoreConnection? = null
        /**
         * Latest selection that requests are served from; it is null before loadInitial and after
         * invalidation.
         */
        private var currentData: Data<Value>? = null
        /**
         * Holds at most one request, which is answered from onDataAvailable.
         */
        private var pendingInitialLoad: InitialLoadRequest<Value>? = null

        // Stop listening to the store once the owner is gone.
        private val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                disconnect()
            }
        }

        init {
            // Runs before addObserver, because lifecycle registries accept observers only on the
            // main thread.
            ensureMainThread()
            owner.lifecycle.addObserver(lifecycleObserver)
        }

        /**
         * Any number of range requests can wait here; each one stays until some delivered data
         * reaches its start.
         */
        private val pendingRangeLoads = mutableListOf<RangeLoadRequest<Value>>()

        @Synchronized
        private fun disconnect() {
            if (isDebug) {
                Timber.d("%s: Disconnecting", this)
            }
            storeSubscription?.terminate()
            storeSubscription = null
        }

        @MainThread
        @Synchronized
        private fun onDataAvailable(data: Data<Value>?) {
            if (isDebug) {
                Timber.d("%s: onDataAvailable (items.size=%s, totalCount=%s)", this, data?.items?.size,
                    data?.totalCount)
            }
            // A null selection while data is held means the delivered pages are gone, so the pager
            // must reload; with nothing held there is nothing to undo.
            if (data == null) {
                if (currentData != null) {
                    if (isDebug) {
                        Timber.d("%s: New data is null; invalidating", this)
                    }
                    invalidate()
                }
                return
            }
            val oldData = currentData
            // Example: old items [a,b] and new [a,b,c] with the same totalCount only extend the
            // list and are kept; new [a,c] rewrites the prefix and invalidates.
            if (oldData != null && data.hasUpdatesSince(oldData)) {
                if (isDebug) {
                    Timber.d("%s: New data contains updates; invalidating", this)
                }
                invalidate()
                return
            }
            currentData = data
            val initialLoad = pendingInitialLoad
            // deliver returns false while the data still lacks items, so the request stays queued
            // for a later update.
            if (initialLoad != null && initialLoad.deliver(data)) {
                if (isDebug) {
                    Timber.d("%s: Consumed initial load request asynchronously", this)
                }
                pendingInitialLoad = null
            }
            // Consumed requests are collected and removed afterwards, because removing them inside
            // the loop would change the list while it is being iterated.
            val consumedRangeLoads = ArrayList<RangeLoadRequest<Value>>()
            for (rangeLoadRequest in pendingRangeLoads) {
                if (rangeLoadRequest.deliver(data)) {
                    if (isDebug) {
                        Timber.d("%s: Consumed range load request asynchronously (position=%s, requestedLoadSize=%s)",
                            this, rangeLoadRequest.start, rangeLoadRequest.requestedLoadSize)
                    }
                    consumedRangeLoads.add(rangeLoadRequest)
                }
            }
            pendingRangeLoads.removeAll(consumedRangeLoads)
        }

        @Synchronized
        override fun loadInitial(
            params: PageKeyedDataSource.LoadInitialParams<Int>,
            callback: PageKeyedDataSource.LoadInitialCallback<Int, Value>
        ) {
            // check throws IllegalStateException if an earlier initial load is still waiting.
            check(pendingInitialLoad == null)
            if (isDebug) {
                Timber.d("%s: loadInitial (requestedLoadSize=%s)", this, params.requestedLoadSize)
            }
            // State is read before connecting, so the first request can be answered synchronously.
            currentData = selectData(store.state)
    
            val request = InitialLoadRequest(callback)
            storeSubscription = connect(
                store,
                owner,
                { selectData(it) },
                { data, _ -> onDataAvailable(data) })
    
            // When localOnly is set and nothing can be delivered, nothing is queued or fetched.
            if (request.deliver(currentData)) {
                if (isDebug) {
                    Timber.d("%s: Consumed initial load request immediately", this)
                }
            }
            else if (!localOnly) {
                // Delivered from onDataAvailable once the fetched data reaches the store.
                pendingInitialLoad = request
                fetchRange(0, params.requestedLoadSize)
            }
        }
    
        @Synchronized
        override fun loadAfter(
            params: PageKeyedDataSource.LoadParams<Int>,
            callback: PageKeyedDataSource.LoadCallback<Int, Value>) {
            if (isDebug) {
                Timber.d("%s: loadAfter (key=%s, requestedLoadSize=%s)", this, params.key,
                    params.requestedLoadSize)
            }
            requestRange(params.key, params.requestedLoadSize, callback)
        }
    
        @Synchronized
        override fun loadBefore(
            params: PageKeyedDataSource.LoadParams<Int>,
            callback: PageKeyedDataSource.LoadCallback<Int, Value>) {
            if (isDebug) {
                Timber.d("%s: loadBefore (key=%s, requestedLoadSize=%s)", this, params.key,
                    params.requestedLoadSize)
            }
            // Example: key 30 and size 20 give start 10; key 10 and size 20 clamp to start 0.
            val start = maxOf(0, params.key - params.requestedLoadSize)
            requestRange(start, params.requestedLoadSize, callback)
        }
    
        @Synchronized
        final override fun invalidate() {
            if (isDebug) {
                Timber.d("%s: Invalidating", this)
            }
            currentData = null
            pendingInitialLoad = null
            pendingRangeLoads.clear()
            disconnect()
            // The removal is posted so that it runs on the main thread, whichever thread
            // invalidates.
            Handler(Looper.getMainLooper()).post { owner.lifecycle.removeObserver(lifecycleObserver) }
            super.invalidate()
        }
    
        @AnyThread
        protected abstract fun selectData(state: AppState): Data<Value>?
    
        @AnyThread
        protected abstract fun fetchRange(start: Int, requestedLoadSize: Int)
    
        /**
         * Answers the request from currentData at once if it reaches start; otherwise it is queued
         * and a fetch is made, unless localOnly is set.
         */
        private fun requestRange(start: Int, requestedLoadSize: Int,
            callback: PageKeyedDataSource.LoadCallback<Int, Value>
        ) {
            val rangeLoadRequest =
                RangeLoadRequest(start, requestedLoadSize, callback)
            if (rangeLoadRequest.deliver(currentData)) {
                if (isDebug) {
                    Timber.d("%s: Consumed range load request immediately", this)
                }
            }
            else if (!localOnly) {
                pendingRangeLoads.add(rangeLoadRequest)
                fetchRange(start, requestedLoadSize)
            }
        }
    
        protected data class Data<Value : Any>(
            val items: List<Value>?,
            val totalCount: RelativeCount?
        ) {
    
            fun hasUpdatesSince(oldData: Data<Value>): Boolean {
                // True when a known count changed, or when earlier items exist and the new list is
                // missing, shorter, or has a different prefix. Growth past the old items alone is
                // not an update.
                return (oldData.totalCount != null && totalCount != oldData.totalCount) ||
                    (oldData.items != null && (items == null || items.size < oldData.items.size ||
                        items.take(oldData.items.size) != oldData.items))
            }
        }
    
        private inner class InitialLoadRequest<T : Any>(
            private val callback: PageKeyedDataSource.LoadInitialCallback<Int, T>
        ) {
    
            /**
             * Returns true only if the callback was called, so that callers know whether to keep
             * the request.
             */
            fun deliver(data: Data<T>?): Boolean {
                if (data != null && data.items != null) {
                    if (data.totalCount == null) {
                        // Without a total count, no positions or keys are given, so no further
                        // pages are requested.
                        callback.onResult(data.items, null, data.items.size)
                        return true
                    }
                    else if (data.items.isNotEmpty() || !data.totalCount.hasAny) {
                        // Example: 20 items and a count of 50 give total 50 and nextKey 20; 50
                        // items and a count of 50 give nextKey null, which ends the list. maxOf
                        // keeps the total no smaller than the items delivered.
                        val totalCountForResult = maxOf(data.totalCount.value, data.items.size)
                        val nextKey = if (data.items.size < data.totalCount.value) data.items.size
                            else null
                        callback.onResult(data.items, 0, totalCountForResult, null, nextKey)
                        return true
                    }
                }
                return false
            }
        }
    
        private inner class RangeLoadRequest<T : Any>(
            val start: Int,
            val requestedLoadSize: Int,
            private val callback: PageKeyedDataSource.LoadCallback<Int, T>
        ) {
    
            fun deliver(data: Data<T>?): Boolean {
                // Example: start 20, size 10 and 25 items deliver 5 items with next key 25; 20
                // items or fewer return false.
                return if (data?.items?.size ?: 0 > start) {
                    val chunk = data!!.items!!.drop(start).take(requestedLoadSize)
                    callback.onResult(chunk, start + chunk.size)
                    true
                }
                else {
                    false
                }
            }
        }
    }
