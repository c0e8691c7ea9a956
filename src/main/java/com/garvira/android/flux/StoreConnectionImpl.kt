/*
 * Binds a store to a lifecycle owner so a render callback sees props mapped from state only while
 * the owner is at least started. Lifecycle events drive it: ON_START reads the current state,
 * renders if needed and subscribes, and ON_STOP unsubscribes. Both the start-time read and later
 * store updates compare against lastProps, so render runs only on a change and gets the new and
 * previous props. invalidate forces a re-render, and terminate detaches from both store and
 * lifecycle.
 */
package com.garvira.android.flux

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.ensureMainThread
import tw.geothings.rekotlin.StateType
import tw.geothings.rekotlin.StoreSubscriber
import tw.geothings.rekotlin.StoreType

internal class StoreConnectionImpl<State : StateType, Props>(
    private val owner: LifecycleOwner,
    private val store: StoreType<State>,
    @AnyThread private val mapStateToProps: (State) -> Props,
    @MainThread private val render: (Props, Props?) -> Unit
) : StoreSubscriber<State>, StoreConnection, LifecycleEventObserver {
    /**
     * Last props passed to render; null until the first render and after invalidate.
     */
    private var lastProps: Props? = null

    init {
        ensureMainThread()
        // addObserver replays lifecycle events up to the owner's current state, so a connection
        // made while started reads the store and renders right here.
        owner.lifecycle.addObserver(this)
    }

    private fun updateProps() {
        val prevProps = lastProps
        val newProps = mapStateToProps(store.state)

        // On the first call prevProps is null, so render receives (props, null).
        if (newProps != prevProps) {
            lastProps = newProps

            render(
                newProps,
                prevProps
            )
        }

        // Only notify when the mapped props actually change
        store.subscribe(this) { newState ->
            newState.skipRepeats { a, b ->
                mapStateToProps(a) == mapStateToProps(b)
            }
        }
    }

    @MainThread
    override fun newState(state: State) {
        val newProps = mapStateToProps(state)
        val prevProps = lastProps

        // Repeats are skipped here too, so render never sees two equal props in a row.
        if (prevProps == newProps) {
            return
        }

        lastProps = newProps

        render(
            newProps,
            prevProps
        )
    }

    @MainThread
    override fun invalidate() {
        ensureMainThread()
        lastProps = null

        // Because lastProps is now null, updateProps renders even unchanged props as render(p,
        // null); unsubscribing first keeps a single registration. When the owner is stopped, the
        // next ON_START renders instead.
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            store.unsubscribe(this)
            updateProps()
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> updateProps()
            Lifecycle.Event.ON_STOP -> store.unsubscribe(this)
            else -> Unit
        }
    }

    @MainThread
    override fun terminate() {
        ensureMainThread()
        store.unsubscribe(this)
        owner.lifecycle.removeObserver(this)
    }
}
