/*
 * Epoxy model base whose bound view renders from the app store. bind opens a connection that maps
 * AppState to Props and renders into that view, and unbind terminates it. The connection uses the
 * owner passed in as its lifecycle, not the view.
 */
package com.garvira.android.ui.base

import android.view.View
import androidx.annotation.AnyThread
import androidx.annotation.LayoutRes
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState

abstract class StoreEpoxyModel<Props>(
    protected val owner: LifecycleOwner,
    @LayoutRes layoutRes: Int
) : ViewEpoxyModel(layoutRes), AppComponent {

    @AnyThread
    protected abstract fun mapStateToProps(state: AppState): Props

    @MainThread
    protected abstract fun render(props: Props, oldProps: Props?, view: View)

    private var subscription: StoreConnection? = null

    override fun bind(view: View) {
        super.bind(view)
        // Terminating any earlier connection first keeps at most one open per model, so render
        // only draws into the view bound most recently.
        subscription?.terminate()
        subscription = store.connect(owner, this::mapStateToProps) { props, oldProps ->
            render(props, oldProps, view)
        }
    }

    override fun unbind(view: View) {
        subscription?.terminate()
        subscription = null
        super.unbind(view)
    }

    /**
     * While no view is bound, subscription is null and this does nothing.
     */
    protected fun invalidateSubscription() {
        subscription?.invalidate()
    }
}
