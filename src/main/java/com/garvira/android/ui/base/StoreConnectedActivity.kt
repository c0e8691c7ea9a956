/*
 * Keeps an activity in step with the store's state. It takes a snapshot in onCreate, subscribes in
 * onStart through mapSubscription, which subclasses may override to adjust the subscription, and
 * unsubscribes in onStop, so updates arrive only while the activity is started.
 */
package com.garvira.android.ui.base

import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import com.garvira.android.flux.states.AppState
import tw.geothings.rekotlin.StoreSubscriber
import tw.geothings.rekotlin.Subscription

abstract class StoreConnectedActivity @JvmOverloads constructor(
  @LayoutRes contentLayoutId: Int = 0
) : BaseActivity(contentLayoutId), StoreSubscriber<AppState> {

  protected var state: AppState? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    state = store.state
  }

  override fun onStart() {
    super.onStart()
    store
      .subscribe(this) { subscription ->
        mapSubscription(subscription)
      }
  }

  protected open fun mapSubscription(subscription: Subscription<AppState>): Subscription<AppState> =
    subscription

  override fun newState(state: AppState) = onStateChanged(state)

  /**
   * Overrides must call super, or state stops being updated.
   */
  @CallSuper
  protected open fun onStateChanged(state: AppState) {
    this.state = state
  }

  override fun onStop() {
    store.unsubscribe(this)
    super.onStop()
  }
}
