package com.garvira.android.ui.base

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppComponent
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState

/**
 * Convenience [BasePagedEpoxyController] that creates a store connection when it is attached to a recyclerview.
 */
abstract class BaseConnectedPagedEpoxyController<Props : Any, Item : Any>(
    owner: LifecycleOwner
) : BasePagedEpoxyController<Item>(owner), AppComponent {

    /**
     * The latest props that were mapped.
     */
    protected lateinit var props: Props
        private set

    private var connection: StoreConnection? = null

    /**
     * Maps state to the props required to render this connected class.  This method may be called from any
     * thread, so be careful not to access state in an uncontrolled way.
     */
    @AnyThread
    protected abstract fun mapStateToProps(state: AppState): Props

    /**
     * Resets the paged list before invalidating the store connection. Both the paged list and the
     * connection are re-created or re-notified after this.
     */
    override fun invalidate() {
        super.invalidate()
        connection?.invalidate()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        // Clear out any existing connection
        connection?.terminate()
        // Same connection lifecycle as the attach in BaseConnectedEpoxyController: a previous
        // connection is terminated and replaced.
        connection = store.connect(owner,
            { state -> mapStateToProps(state) },
            { props, prevProps ->
                this.props = props
                onPropsChanged(props, prevProps)
                // Forced, so a change in props alone rebuilds the models even when the paged list
                // itself is unchanged.
                requestForcedModelBuild()
            })
    }

    /**
     * Terminating first keeps a props update from requesting a build after the paged list is reset
     * and pending builds are cancelled.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        connection?.terminate()
        connection = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Called when there's a state change.  Note that [props] will have already been assigned before this
     * method is invoked
     */
    @MainThread
    protected open fun onPropsChanged(props: Props, oldProps: Props?) {
    }

    override fun requestDelayedModelBuild(delayMs: Int) {
        // Mapping the current store state keeps a build requested before the first props update
        // from reading an uninitialized lateinit.
        if (!::props.isInitialized) {
            props = mapStateToProps(store.state)
        }
        super.requestDelayedModelBuild(delayMs)
    }

    override fun requestModelBuild() {
        if (!::props.isInitialized) {
            props = mapStateToProps(store.state)
        }
        super.requestModelBuild()
    }
}
