/*
 * Coroutine fragment base that saves and restores its Epoxy controller's state along with the
 * fragment. It attaches the controller's adapter to an optional RecyclerView and detaches it when
 * the view is destroyed.
 */
package com.garvira.android.ui.base

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyController

abstract class EpoxyFragment(@LayoutRes contentLayoutId: Int = 0) :
    CoroutineFragment(contentLayoutId) {

    /**
     * A null controller skips saving, restoring and attaching the adapter.
     */
    protected abstract fun createController(): EpoxyController?
    protected open val recyclerView: RecyclerView? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        createController()?.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        createController()?.onRestoreInstanceState(savedInstanceState)
        recyclerView?.adapter = createController()?.adapter
    }

    override fun onDestroyView() {
        // Clearing the adapter before super stops the destroyed view's RecyclerView from keeping a
        // reference to the controller's adapter.
        recyclerView?.adapter = null
        super.onDestroyView()
    }
}
