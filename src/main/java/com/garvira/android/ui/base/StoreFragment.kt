/*
 * Fragment base that connects to the app store after its view is created and renders each mapped
 * Props together with the previous ones. It terminates that connection in onDestroyView.
 */
package com.garvira.android.ui.base

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState

abstract class StoreFragment<Props>(@LayoutRes contentLayoutId: Int = 0) :
    CoroutineFragment(contentLayoutId) {

    protected abstract fun mapStateToProps(state: AppState): Props
    protected abstract fun render(props: Props, oldProps: Props?)

    private var subscription: StoreConnection? = null

    /**
     * Does nothing before onViewCreated or after onDestroyView, since subscription is null then.
     */
    protected fun invalidateSubscription() {
        subscription?.invalidate()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment itself, not viewLifecycleOwner, is the owner here, so the connection is
        // ended explicitly in onDestroyView, before super.
        subscription = store.connect(this, this::mapStateToProps) { props, oldProps ->
            render(props, oldProps)
        }
    }

    override fun onDestroyView() {
        subscription?.terminate()
        subscription = null
        super.onDestroyView()
    }
}
