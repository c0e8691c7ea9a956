/*
 * Builds a StoreConnectionImpl from a store, owner, selector and render callback; the connection
 * is live as soon as it is created and needs terminate to stop. Both functions take the store
 * first on the JVM with the same parameter types, so the second carries its own JVM name to avoid
 * a signature clash.
 */
package com.garvira.android.flux

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import tw.geothings.rekotlin.StateType
import tw.geothings.rekotlin.StoreType

@MainThread
fun <State : StateType, Props> StoreType<State>.connect(
    owner: LifecycleOwner,
    @AnyThread mapStateToProps: (State) -> Props,
    @MainThread render: (Props, Props?) -> Unit
): StoreConnection {
    return StoreConnectionImpl(
        owner,
        this,
        mapStateToProps,
        render
    )
}

/** The same connection, in the form the screens call it: `connect(store, owner, selector) { props, old -> }`. */
@MainThread
@JvmName("connectStore")
fun <State : StateType, Props> connect(
    store: StoreType<State>,
    lifecycleOwner: LifecycleOwner,
    @AnyThread propsSelector: (State) -> Props,
    @MainThread render: (Props, Props?) -> Unit
): StoreConnection = store.connect(lifecycleOwner, propsSelector, render)
