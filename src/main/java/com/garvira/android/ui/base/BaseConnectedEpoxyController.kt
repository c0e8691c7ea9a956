package com.garvira.android.ui.base

import android.view.View
import androidx.annotation.AnyThread
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppComponent
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState

/**
 * Convenience [BaseEpoxyController] that creates a store connection when it is attached to a recyclerview.
 */
abstract class BaseConnectedEpoxyController<Props : Any>(
    protected val owner: LifecycleOwner
) : BaseEpoxyController(), AppComponent {

    /**
     * The latest props that were mapped.
     */
    protected lateinit var props: Props
        private set

    private var connection: StoreConnection? = null

    private var detachListener: View.OnAttachStateChangeListener? = null

    /**
     * Maps state to the props required to render this connected class.  This method may be called from any
     * thread, so be careful not to access state in an uncontrolled way.
     */
    @AnyThread
    protected abstract fun mapStateToProps(state: AppState): Props

    /**
     * Attaching replaces any previous connection, so a controller moved between recyclerviews
     * holds one store connection at a time.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        // Clear out any existing connection
        connection?.terminate()
        // Props are stored before the build is requested, so buildModels always reads the props
        // from this update.
        connection = store.connect(owner,
            { state -> mapStateToProps(state) },
            { props, _ ->
                this.props = props
                requestModelBuild()
            })

        // Remove Adapter reference when activity is detached
        detachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                (v as RecyclerView).let {
                    // The adapter is cleared only if it still belongs to this controller, so an
                    // adapter set on the recyclerview since is left alone.
                    if (it.adapter == adapter) {
                        it.adapter = null
                    }
                }
            }
        }.also { recyclerView.addOnAttachStateChangeListener(it) }
    }

    /**
     * The connection is terminated before super cancels pending builds, so no later props update
     * can queue a build after the cancel.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        connection?.terminate()
        connection = null
        detachListener?.let { recyclerView.removeOnAttachStateChangeListener(it) }
        detachListener = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun requestDelayedModelBuild(delayMs: Int) {
        // A build can be requested before the connection has delivered props. Mapping the current
        // store state here keeps buildModels from reading an uninitialized lateinit.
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
