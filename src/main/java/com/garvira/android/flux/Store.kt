package com.garvira.android.flux

import tw.geothings.rekotlin.Action
import tw.geothings.rekotlin.DispatchFunction
import tw.geothings.rekotlin.Middleware
import tw.geothings.rekotlin.StateType
import tw.geothings.rekotlin.StoreSubscriber
import tw.geothings.rekotlin.StoreType
import tw.geothings.rekotlin.Subscription

/**
 * The synchronous store that [StoreProxy] wraps: an action goes through the middlewares (the first
 * one outermost), then the reducer, then every subscriber gets the old and new state. A subscriber
 * gets the current state as soon as it subscribes.
 */
class Store<State : StateType>(
    private val reducer: (Action, State) -> State,
    initialState: State,
    middleware: List<Middleware<State>> = emptyList()
) : StoreType<State> {

    override var state: State = initialState
        private set

    private val subscriptions = mutableMapOf<StoreSubscriber<*>, Subscription<State>>()

    private val dispatchFunction: DispatchFunction =
        middleware.reversed().fold(::reduce as DispatchFunction) { next, m -> m(::dispatch) { state }(next) }

    private fun reduce(action: Action) {
        val oldState = state
        state = reducer(action, oldState)
        subscriptions.values.toList().forEach { it.newValues(oldState, state) }
    }

    override fun <SelectedState, S : StoreSubscriber<SelectedState>> subscribe(
        subscriber: S,
        transform: ((Subscription<State>) -> Subscription<SelectedState>)?
    ) {
        val subscription = Subscription<State>()
        @Suppress("UNCHECKED_CAST")
        val selected = transform?.invoke(subscription) ?: subscription as Subscription<SelectedState>
        selected.observe { _, new -> subscriber.newState(new) }
        subscriptions[subscriber] = subscription
        subscription.newValues(null, state)
    }

    override fun <S : StoreSubscriber<State>> subscribe(subscriber: S) = subscribe(subscriber, null)

    override fun <SelectedState> unsubscribe(subscriber: StoreSubscriber<SelectedState>) {
        subscriptions.remove(subscriber)
    }

    override fun dispatch(action: Action) = dispatchFunction(action)
}
