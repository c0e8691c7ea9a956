/*
 * Builds the settings list from the signed-in user's id. The store maps state to Props, render
 * hands them to the Epoxy controller, and each new Props rebuilds the rows. Four rows always show,
 * and purchases and signing out appear only while auth holds an id, so the list has four or six
 * rows. Each row's click gets a Context and opens the matching screen, except sign-out, which
 * dispatches Logout to the store.
 */
package com.garvira.android.features.more

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.components.NavCellComponent
import com.garvira.android.extensions.openAppSettings
import com.garvira.android.extensions.openGeneralAccountSettings
import com.garvira.android.extensions.openPaymentSettings
import com.garvira.android.extensions.openThirdPartySoftware
import com.garvira.android.extensions.openUserPurchaseList
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.StoreFragment
import resources.R

/**
 * The settings menu: the account, payment, purchases, app settings and open-source licences
 * screens, and signing out. Purchases and signing out need a signed-in user.
 */
class AccountSettingsFragment : StoreFragment<AccountSettingsFragment.Props>(R.layout.fragment_toolbar_list) {

    data class Props(val userId: String?)

    /**
     * Created with the fragment and kept across view recreation, which is why onDestroyView
     * detaches its adapter from the RecyclerView that is going away.
     */
    private val controller = Controller()

    override fun mapStateToProps(state: AppState) = Props(state.auth.id)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setTitle(R.string.settings)
            setToolbarBackNavigation(this@AccountSettingsFragment)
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
         * Starts with no user id, so a build before the first render shows only the four rows
         * every user gets.
         */
        var props = Props(null)
            set(value) {
                field = value
                // Every assignment asks for a rebuild, even when the new Props equal the old ones.
                requestModelBuild()
            }

        override fun buildModels() {
            val userId = props.userId
            // The order of the calls below is the order of the rows on screen.
            cell(R.string.general_account_settings) { it.openGeneralAccountSettings() }
            cell(R.string.payment_settings) { it.openPaymentSettings() }
            if (userId != null) cell(R.string.purchases) { it.openUserPurchaseList(userId) }
            cell(R.string.app_settings) { it.openAppSettings() }
            cell(R.string.third_party_software) { it.openThirdPartySoftware() }
            // The sign-out click ignores the Context it is given and only dispatches to the store.
            if (userId != null) cell(R.string.log_out) { store.dispatch(AuthActions.Logout()) }
        }

        private fun cell(titleResId: Int, onClick: (android.content.Context) -> Unit) {
            NavCellComponent.NavCellModel(NavCellComponent.NavCellData(titleResId = titleResId))
                .apply { this.onClick = onClick }
                .addTo(this)
        }
    }
}
