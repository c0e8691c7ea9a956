/*
 * Subclasses tune child recycling through an overridable flag that is pushed onto the layout
 * manager on each attach, while detaching cancels any model build still queued.
 */
package com.garvira.android.ui.base

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppConfig
import app.auth.BuildType
import com.airbnb.epoxy.EpoxyController
import com.garvira.android.extensions.ensureUniqueModelIds

/**
 * Convenience [EpoxyController] that handles recycling children and enforcing unique model IDs
 * in debug builds.
 */
abstract class BaseEpoxyController : EpoxyController() {

    /**
     * Ignored unless the layout manager is a LinearLayoutManager or a subclass of it, because
     * attach uses a safe cast.
     */
    protected open val recycleChildrenOnDetach: Boolean = true

    init {
        // The interceptor is registered once per instance, so only debug builds run the ID check
        // on every model build.
        if (AppConfig.buildFlavor == BuildType.Debug) {
            addInterceptor { models -> ensureUniqueModelIds(models) }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        (recyclerView.layoutManager as? LinearLayoutManager)?.recycleChildrenOnDetach =
            recycleChildrenOnDetach
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        // Cancel any pending model builds
        cancelPendingModelBuild()
    }
}
