package com.garvira.android.ui.base

import android.view.View
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppConfig
import app.auth.BuildType
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.paging.PagedListEpoxyController
import com.garvira.android.components.SpacerCell
import com.garvira.android.extensions.MainThreadExecutor
import com.garvira.android.extensions.ensureUniqueModelIds

/**
 * Convenience [PagedListEpoxyController] that handles removing adapter reference, recycling children,
 * and enforcing unique model IDs in debug builds.
 */
abstract class BasePagedEpoxyController<Item : Any>(
    protected val owner: LifecycleOwner
) : PagedListEpoxyController<Item>() {

    protected open val recycleChildrenOnDetach: Boolean = true

    /**
     * Null means the live data must be built on the next attach or model build request.
     */
    private var pagedListLiveData: LiveData<PagedList<Item>>? = null

    /**
     * The debug ID check runs before headers and footers are added, so it covers only the paged
     * models. Headers and footers receive the paged count, which is 0 for an empty list.
     */
    override fun addModels(models: List<EpoxyModel<*>>) {
        if (AppConfig.buildFlavor == BuildType.Debug) {
            ensureUniqueModelIds(models)
        }
        addHeaderModels(models.size)
        super.addModels(models)
        addFooterModels(models.size)
    }

    /**
     * Override this to add models ahead of the paged models.  By default the position anchor model,
     * if any, is added.
     */
    protected open fun addHeaderModels(@Suppress("UNUSED_PARAMETER") modelCount: Int) {
        // Insert the position anchor model at the beginning of the list
        buildPositionAnchorModel()?.addTo(this)
    }

    /**
     * Override this to add footer models.
     */
    protected open fun addFooterModels(@Suppress("UNUSED_PARAMETER") modelCount: Int) {
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        (recyclerView.layoutManager as? LinearLayoutManager)?.recycleChildrenOnDetach =
            recycleChildrenOnDetach

        // Build paged list live data for the first time
        buildPagedListLiveData()

        // Remove Adapter reference when activity is detached
        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                (v as RecyclerView).let {
                    if (it.adapter == adapter) {
                        it.adapter = null
                    }
                }
            }
        })
    }

    /**
     * Observers are removed before super detaches, so no list is submitted to a controller that is
     * no longer attached.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Reset paged list live data
        resetPagedListLiveData()

        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Invalidate this epoxy controller when things are changed that may affect pagination.  Super call
     * is important in order for paged list to detach.
     */
    protected open fun invalidate() {
        // This only drops the current live data. The next model build request or attach builds a
        // fresh one from a new data source factory.
        resetPagedListLiveData()
    }

    override fun requestDelayedModelBuild(delayMs: Int) {
        buildPagedListLiveData()
        super.requestDelayedModelBuild(delayMs)
    }

    /**
     * Every build request makes sure the paged list exists. The guard in buildPagedListLiveData
     * keeps this from creating it twice.
     */
    override fun requestModelBuild() {
        buildPagedListLiveData()
        super.requestModelBuild()
    }

    /**
     * Subclass must override this to return a datasource factory used to page through data.  This is
     * called on the UI thread whenever the paged list live data needs to be built.
     */
    @MainThread
    protected abstract fun buildDataSourceFactory(): DataSource.Factory<Int, Item>

    /**
     * @see addHeaderModels
     */
    protected open fun buildPositionAnchorModel(): EpoxyModel<*>? {
        // The fixed ID keeps this the same model across builds. Returning the full span count
        // makes it fill a whole row in grids.
        return SpacerCell("__PositionAnchor__", 1f).also {
            it.spanSizeOverride { spanCount, _, _ ->
                spanCount
            }
        }
    }

    /**
     * Method in which you can override pagination configuration
     */
    protected open fun configurePagedList(builder: PagedList.Config.Builder) {
        // With placeholders off, the paged list holds only loaded items and never null entries. 20
        // items are loaded per page.
        builder.setPageSize(20)
            .setEnablePlaceholders(false)
    }

    /**
     * Only create [pagedListLiveData] once, then start observing it.
     */
    private fun buildPagedListLiveData() {
        // The live data is built once and kept until resetPagedListLiveData clears it.
        if (pagedListLiveData != null) return
        val dataSourceFactory = buildDataSourceFactory()
        val pagedListConfig = PagedList.Config.Builder().also {
            configurePagedList(it)
        }.build()
        // Data source loads run on the main thread, so the sources from buildDataSourceFactory
        // must not block.
        pagedListLiveData = LivePagedListBuilder(dataSourceFactory, pagedListConfig)
            .setFetchExecutor(MainThreadExecutor)
            .build()
        // The observer is tied to the owner's lifecycle, so lists are submitted only while the
        // owner is active.
        pagedListLiveData?.observe(owner) { list ->
            submitList(list)
        }
    }

    /**
     * Cleans up any listeners on the live data and then prepares for another one to get created. Stops
     * listening for any more updates on old snapshot of the list.
     */
    private fun resetPagedListLiveData() {
        // Order matters: the observer is removed first, then the old list is detached so it stops
        // loading, then the reference is cleared so the next build creates a new one.
        pagedListLiveData?.removeObservers(owner)
        pagedListLiveData?.value?.detach()
        pagedListLiveData = null
    }
}
