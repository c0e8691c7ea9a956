/*
 * Wraps a store so that every subscribe, unsubscribe and dispatch is queued as a message and
 * applied to the inner store one at a time on a single background thread. Subscribers get their
 * updates posted to the main thread. The caller's middlewares run inside the inner store's one
 * middleware, and actions they dispatch go back onto the same queue. An internal subscriber copies
 * each new state into an atomic reference so state can be read from any thread. The idling tracker
 * counts queued messages and pending main-thread deliveries.
 */
package com.garvira.android.flux

import android.os.Handler
import android.os.Looper
import app.auth.IdlingTracker
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import tw.geothings.rekotlin.Action
import tw.geothings.rekotlin.StateType
import com.garvira.android.flux.Store
import tw.geothings.rekotlin.StoreSubscriber
import tw.geothings.rekotlin.StoreType
import tw.geothings.rekotlin.Subscription

class StoreProxy<State : StateType>(
    reducer: (Action, State) -> State,
    initialState: State,
    private val middlewares: List<((Action) -> Unit, () -> State) -> ((Action) -> Unit) -> (Action) -> Unit>,
    private val idlingResource: IdlingTracker
) : StoreType<State> {

    // The wrapped store runs on a single background thread; its only middleware chains the real ones
    private val engine = Store(
        reducer,
        initialState,
        listOf(
            this::middlewareProxy
        )
    )

    // Middlewares dispatch new actions back through the proxy's queue
    private fun middlewareProxy(
        initialDispatch: (Action) -> Unit,
        getState: () -> State
    ): ((Action) -> Unit) -> (Action) -> Unit {
        // Folding the reversed list wraps from the end, so the first middleware runs first: for
        // [m1, m2] the chain is m1(m2(givenDispatch)). Each one gets internalDispatch, so an
        // action it dispatches is queued behind the current one instead of running re-entrantly.
        return { givenDispatch ->
            middlewares.reversed().fold(givenDispatch) { a, b ->
                b.invoke(
                    this::internalDispatch,
                    getState
                ).invoke(
                    a
                )
            }
        }
    }

    /**
     * One thread runs messages strictly in submission order, so an Unsubscribe queued before a
     * Subscribe is applied first.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Wrappers currently registered through this proxy; a wrapper missing from here has its
     * deliveries dropped.
     */
    private val subscribers = mutableSetOf<SubscriberWrapper<*>>()
    /**
     * Starts at initialState so state can be read before the inner store reports anything.
     */
    private val stateRef = AtomicReference(initialState)

    /**
     * dispatch always goes through this var; the default only queues the action.
     */
    var dispatchFunction: (Action) -> Unit = this::internalDispatch

    // Mirrors the latest state so it can be read from any thread
    private val stateSubscriber = object : StoreSubscriber<State> {
        override fun newState(state: State) {
            stateRef.set(state)
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below executor and
     * stateSubscriber; queuing the mirror here puts it ahead of any subscription made on the
     * proxy.
     */
    init {
        scheduleMessage(Message.Subscribe<State, State>(stateSubscriber, null))
    }

    private sealed class Message<State : StateType> {
        abstract fun consume(store: StoreType<State>)

        data class Subscribe<State : StateType, SelectedState>(
            private val subscriber: StoreSubscriber<SelectedState>,
            private val transform: ((Subscription<State>) -> Subscription<SelectedState>)?
        ) : Message<State>() {
            override fun consume(store: StoreType<State>) {
                store.subscribe(subscriber, transform)
            }
        }

        data class Unsubscribe<State : StateType, SelectedState>(
            private val subscriber: StoreSubscriber<SelectedState>
        ) : Message<State>() {
            override fun consume(store: StoreType<State>) {
                store.unsubscribe(subscriber)
            }
        }

        data class DispatchAction<State : StateType>(
            val action: Action
        ) : Message<State>() {
            override fun consume(store: StoreType<State>) {
                // Catching here keeps the executor thread alive for later messages, and the
                // rethrown Error names the action.
                try {
                    store.dispatch(action)
                } catch (
                    @Suppress("detekt.TooGenericExceptionCaught") cause: Throwable
                ) {
                    // Rethrow on the main thread so the failure is not swallowed by the executor
                    GlobalScope.launch(Dispatchers.Main) {
                        throw Error(
                            "Uncaught exception in the store's dispatch queue for $action!",
                            cause
                        )
                    }
                }
            }
        }
    }

    // Delivers state updates on the main thread, as long as the subscriber is still registered
    private inner class SubscriberWrapper<SelectedState>(
        val subscriber: StoreSubscriber<SelectedState>
    ) : StoreSubscriber<SelectedState> {
        override fun newState(state: SelectedState) {
            // Incrementing before the post keeps the tracker busy until delivery runs. post
            // returns false when the main looper is quitting, the runnable then never runs, and so
            // the decrement is done here.
            idlingResource.increment()

            if (!Handler(Looper.getMainLooper()).post {
                    notifySubscriber(
                        state
                    )
                }) {
                idlingResource.decrement()
            }
        }

        private fun notifySubscriber(state: SelectedState) {
            // subscribe and unsubscribe remove a wrapper from subscribers at once but only queue
            // the inner unsubscribe, so updates already posted would otherwise reach a removed or
            // replaced registration. Wrappers compare by identity, so a new wrapper for the same
            // subscriber does not let old posts through.
            if (subscribers.contains(this)) {
                subscriber.newState(state)
            }
            // Runs whether or not the subscriber is notified, balancing the increment in newState.
            idlingResource.decrement()
        }
    }

    private fun internalDispatch(action: Action) {
        scheduleMessage(Message.DispatchAction(action))
    }

    private fun scheduleMessage(message: Message<State>) {
        // The increment happens before submit and the decrement in finally, so the count is
        // balanced even when consume throws.
        idlingResource.increment()
        executor.submit {
            try {
                message.consume(engine)
            } finally {
                idlingResource.decrement()
            }
        }
    }

    /**
     * Reflects only actions the executor has processed; right after dispatch it may still hold the
     * previous state.
     */
    override val state get() = stateRef.get()

    @Synchronized
    override fun <SelectedState, S : StoreSubscriber<SelectedState>> subscribe(
        subscriber: S,
        transform: ((Subscription<State>) -> Subscription<SelectedState>)?
    ) {
        // A subscriber already registered (compared with ==) is replaced: its old wrapper's
        // Unsubscribe is queued before the new Subscribe, so the inner store never holds two
        // wrappers for it.
        subscribers.find { it.subscriber == subscriber }?.let {
            subscribers.remove(it)
            scheduleMessage(Message.Unsubscribe(it))
        }

        // The inner store only ever sees this wrapper, which is why Unsubscribe messages carry the
        // wrapper and not the caller's subscriber.
        val storeSubscriber = SubscriberWrapper(subscriber)

        subscribers.add(storeSubscriber)

        scheduleMessage(Message.Subscribe(storeSubscriber, transform))
    }

    @Synchronized
    override fun <S : StoreSubscriber<State>> subscribe(subscriber: S) {
        // Same replace-on-resubscribe path with no transform; @Synchronized is reentrant, so the
        // nested call does not block.
        subscribe(subscriber, null)
    }

    @Synchronized
    override fun <SelectedState> unsubscribe(subscriber: StoreSubscriber<SelectedState>) {
        // An unknown subscriber is ignored and nothing is queued.
        subscribers.find { it.subscriber == subscriber }?.let {
            subscribers.remove(it)
            scheduleMessage(Message.Unsubscribe(it))
        }
    }

    override fun dispatch(action: Action) {
        // With the default function, this returns before the action reaches the reducer.
        dispatchFunction(action)
    }
}
