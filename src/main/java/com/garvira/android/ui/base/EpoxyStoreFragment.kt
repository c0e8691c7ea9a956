/*
 * Same Epoxy state and adapter handling as EpoxyFragment, but built on StoreFragment, so the
 * screen also renders from store props; here the controller can never be null.
 */
package com.garvira.android.ui.base

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyController

abstract class EpoxyStoreFragment<Props>(@LayoutRes contentLayoutId: Int = 0) :
    StoreFragment<Props>(contentLayoutId) {

    protected abstract fun createController(): EpoxyController
    /**
     * Defaults to null, in which case no adapter is attached or cleared and only the controller
     * state is saved and restored.
     */
    protected open fun getRecyclerView(): RecyclerView? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        createController().onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        createController().onRestoreInstanceState(savedInstanceState)
        getRecyclerView()?.adapter = createController().adapter
    }

    override fun onDestroyView() {
        getRecyclerView()?.adapter = null
        super.onDestroyView()
    }
}
