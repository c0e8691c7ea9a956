/*
 * Dialog base that subscribes to the app store once its view exists: each state is mapped to Props
 * by mapStateToProps, then render receives the new props together with the previous ones.
 */
package com.garvira.android.ui.base

import android.os.Bundle
import android.view.View
import androidx.annotation.AnyThread
import androidx.annotation.LayoutRes
import androidx.annotation.MainThread
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState

abstract class StoreDialogFragment<Props>(@LayoutRes contentLayoutId: Int = 0) :
    BaseDialogFragment(contentLayoutId) {

    @AnyThread
    protected abstract fun mapStateToProps(state: AppState): Props
    @MainThread
    protected abstract fun render(props: Props, oldProps: Props?)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The connection is bound to viewLifecycleOwner rather than the fragment. The returned
        // connection is not kept, so unlike StoreFragment this class has no
        // invalidateSubscription.
        store.connect(
            viewLifecycleOwner,
            this::mapStateToProps
        ) { props, oldProps -> render(props, oldProps) }
    }
}
