/*
 * Shows three switches built from store state: two preference flags and the audiobook player's
 * Wi-Fi-only download flag. The store maps state to Props, render passes them to the controller,
 * and each assignment rebuilds the rows. A switch does not keep its own state: its listener
 * dispatches the opposite of the value it was built with, and the screen follows once the new
 * state comes back through render.
 */
package com.garvira.android.features.more

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.components.ToggleCell
import com.garvira.android.components.ToggleItem
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.flux.actions.PreferencesActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.StoreFragment
import resources.R

/**
 * The app's own settings: whether the daily goal congratulations and the read-aloud discovery
 * dialog may show, and whether audiobooks download on Wi-Fi only.
 */
class AppSettingsFragment : StoreFragment<AppSettingsFragment.Props>(R.layout.fragment_toolbar_list) {

    data class Props(
        val canShowDailyGoalSuccessDialog: Boolean,
        val canShowReadAloudDiscoverDialog: Boolean,
        val downloadOnlyOnWifi: Boolean
    )

    /**
     * Created with the fragment and kept across view recreation; onDestroyView detaches its
     * adapter from the view being destroyed.
     */
    private val controller = Controller()

    /**
     * The Wi-Fi flag is read from the audiobook player state rather than from preferences, and its
     * setter action is an AudioBookPlayerActions one too.
     */
    override fun mapStateToProps(state: AppState) = Props(
        state.preferences.canShowDailyGoalSuccessDialog,
        state.preferences.canShowReadAloudDiscoverDialog,
        state.audioBookPlayer.downloadOnlyOnWify
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setTitle(R.string.app_settings)
            setToolbarBackNavigation(this@AppSettingsFragment)
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = UnpredictiveLinearLayoutManager(context)
            adapter = controller.adapter
        }
    }

    override fun onDestroyView() {
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = null
        super.onDestroyView()
    }

    override fun render(props: Props, oldProps: Props?) {
        controller.props = props
    }

    private inner class Controller : BaseEpoxyController() {
        /**
         * Null until the first render, and buildModels produces no rows while it stays null.
         */
        var props: Props? = null
            set(value) {
                field = value
                requestModelBuild()
            }

        override fun buildModels() {
            // The local copy means the listeners below close over this build's Props instead of
            // reading the field when they are tapped.
            val props = props ?: return
            ToggleCell(ToggleItem(getString(R.string.show_daily_goal_congratulations), props.canShowDailyGoalSuccessDialog, true))
                .apply {
                    setOnToggleListener {
                        // Negates the value from build time. With canShowDailyGoalSuccessDialog
                        // true, a tap dispatches false. The rebuild that follows captures false,
                        // so the next tap sends true.
                        store.dispatch(PreferencesActions.SetCanShowDailyGoalSuccessDialog(!props.canShowDailyGoalSuccessDialog))
                    }
                }
                .addTo(this)
            ToggleCell(ToggleItem(getString(R.string.show_read_aloud_discovery), props.canShowReadAloudDiscoverDialog, true))
                .apply {
                    setOnToggleListener {
                        store.dispatch(PreferencesActions.SetCanShowReadAloudDiscoverDialog(!props.canShowReadAloudDiscoverDialog))
                    }
                }
                .addTo(this)
            ToggleCell(ToggleItem(getString(R.string.download_audiobooks_wifi_only), props.downloadOnlyOnWifi))
                .apply {
                    setOnToggleListener {
                        store.dispatch(AudioBookPlayerActions.SetDownloadOnlyOnWifi(!props.downloadOnlyOnWifi))
                    }
                }
                .addTo(this)
        }
    }
}
