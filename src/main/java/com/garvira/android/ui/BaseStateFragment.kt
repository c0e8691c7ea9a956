/*
 * Bottom sheet that binds its view to the app store for as long as that view exists. After the
 * view is created it connects the store with mapStateToProps and render and keeps the returned
 * connection. onDestroyView terminates and clears that connection, so each view lifetime gets its
 * own connection.
 */
package com.garvira.android.ui

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import app.auth.AppComponent
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState

abstract class BaseStateFragment<Props>(
  @LayoutRes contentLayoutId: Int = 0,
) :
  BaseBottomSheetFragment(contentLayoutId), AppComponent {

  private var storeSubscription: StoreConnection? = null

  protected abstract fun mapStateToProps(state: AppState): Props

  /**
   * Receives the new props together with the previous ones, which may be null.
   */
  protected abstract fun render(props: Props, oldProps: Props?)

  override fun onDestroyView() {
    // Terminated before the superclass tears the view down.
    storeSubscription?.terminate()
    storeSubscription = null
    super.onDestroyView()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    storeSubscription =
      store.connect(
        this,
        this::mapStateToProps,
        this::render
      )
  }
}
