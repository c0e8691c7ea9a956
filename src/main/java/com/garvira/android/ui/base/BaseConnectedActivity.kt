package com.garvira.android.ui.base

import android.os.Bundle
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState

/**
 * Provides a convenience way of connecting an [Activity] to the store, handling prop mapping and rendering with ease.
 */
abstract class BaseConnectedActivity<Props : Any> : BaseActivity() {

    private var connection: StoreConnection? = null

    /**
     * Subclasses call this to have the connection re-map props, for example after a change that
     * mapStateToProps reads outside the store state.
     */
    protected fun invalidateConnection() {
        connection?.invalidate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super runs first, so the content view and coroutine job exist before the connection can
        // call render.
        super.onCreate(savedInstanceState)

        connection = store.connect(this,
            { state -> mapStateToProps(state) },
            { props, prevProps -> render(props, prevProps) }
        )
    }

    /**
     * The connection is terminated before super cancels the coroutine job, so no render runs
     * during teardown.
     */
    override fun onDestroy() {
        connection?.terminate()
        connection = null
        super.onDestroy()
    }

    /**
     * Conversion method for the store to convert the global state and convert it to props for this instance.
     */
    protected abstract fun mapStateToProps(state: AppState): Props

    /**
     * Called when there's an update from the store with updated props.
     */
    protected abstract fun render(props: Props, prevProps: Props?)
}
