/*
 * Shows the user's credits and saved payment card, rebuilt from app state: mapStateToProps derives
 * Props from AppState, and render redraws the credits group and the card buttons from them.
 * Removing a card first asks for confirmation. A coroutine tied to the view lifecycle then
 * dispatches a clear-token request, waits for it, and reports the result with a snackbar. While
 * that runs, setRemovalState disables the three buttons and shows a spinner, and the finally block
 * restores them. onViewCreated fills the masked card field and sets the initial nominal state.
 */
package com.garvira.android.features.more

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.auth.AppConfig
import app.auth.PrivacyScope
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.components.FormField
import com.garvira.android.extensions.openAddPaymentCard
import com.garvira.android.extensions.sendFeedbackEmail
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Credits
import com.garvira.android.ui.base.StoreFragment
import com.google.android.material.button.MaterialButton
import java.text.NumberFormat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class PaymentSettingsFragment : StoreFragment<PaymentSettingsFragment.Props>(ResourceIds.fragmentPaymentSettings) {

  data class Props(
    val userId: String?,
    val username: String?,
    val canUseCredits: Boolean,
    val credits: Credits?,
    val hasPaymentCard: Boolean
  )

  /**
   * Despite the name, this shows no dialog: it opens a feedback email whose body includes the
   * username prefixed with "@".
   */
  private fun showUsernameDialog(username: String) {
    sendFeedbackEmail(
      getString(StringIds.creditsContactSubject),
      getString(StringIds.creditsContactBody, "@$username")
    )
  }

  private enum class CardRemovalState {
    NOMINAL,
    REMOVING_CARD
  }

  /**
   * Enables all three buttons only in NOMINAL and shows the spinner only in REMOVING_CARD. Does
   * nothing when there is no view, for example after the view is destroyed.
   */
  private fun setRemovalState(state: CardRemovalState) {
    view?.let { theView ->
      theView.findViewById<MaterialButton>(ViewIds.creditsButton).isEnabled = state == CardRemovalState.NOMINAL
      theView.findViewById<MaterialButton>(ViewIds.addCardButton).isEnabled = state == CardRemovalState.NOMINAL
      theView.findViewById<MaterialButton>(ViewIds.removeCardButton).isEnabled = state == CardRemovalState.NOMINAL

      theView.findViewById<ProgressBar>(ViewIds.removeCardSpinner).apply {
        visibility = if (state == CardRemovalState.REMOVING_CARD) View.VISIBLE else View.GONE
      }
    }
  }

  private fun showRemoveCardConfirm(userId: String) {
    // Without a context, once the fragment is detached, no dialog is shown.
    val context = context ?: return

    val confirmDialog = AlertDialog.Builder(context).apply {
      setTitle(StringIds.removeCardConfirmTitle)
      setPositiveButton(StringIds.confirmRemove) { _, _ ->
        removePaymentCard(userId)
      }
      setNegativeButton(StringIds.cancel, null)
    }
    confirmDialog.show()
  }

  private fun removePaymentCard(userId: String) {
    // Because this scope belongs to the view lifecycle, destroying the view cancels the wait. The
    // CancellationException branch then skips the error snackbar.
    viewLifecycleOwner.lifecycleScope.launch {
      try {
        setRemovalState(CardRemovalState.REMOVING_CARD)
        UserRequests.ClearStripeToken(userId).also {
          store.dispatch(it)
          // Waits for the dispatched request to finish, so the success snackbar only follows a
          // completed request. A failure thrown here falls to the generic catch.
          it.awaitCompletion()
        }
        store.dispatch(FeedbackAction.ShowSnackbar(StringIds.cardRemoved))
      } catch (_: CancellationException) {
        // no-op
      } catch (e: Exception) {
        eventReporter.logError("clear stripe token error", e)
        store.dispatch(FeedbackAction.ShowSnackbar(StringIds.cardRemovalError))
      } finally {
        // Runs on success, failure and cancellation, so the buttons are re-enabled in each case.
        // If the view is gone, setRemovalState does nothing.
        setRemovalState(CardRemovalState.NOMINAL)
      }
    }
  }

  override fun mapStateToProps(state: AppState): Props {
    val userId = state.auth.id
    val username = state.currentUser?.username
    // The when covers both PrivacyScope values: public publishers always allow credits, education
    // ones only for teacher accounts. With no current user, the education case gives false.
    val canUseCredits = when (AppConfig.publisherType) {
      PrivacyScope.PUBLIC -> true
      PrivacyScope.EDUCATION -> state.currentUser?.accountType == AccountType.TEACHER
    }
    return Props(
      userId = userId,
      username = username,
      canUseCredits = canUseCredits,
      credits = state.currentUser?.credits,
      hasPaymentCard = state.currentUser?.stripe == true
    )
  }

  private fun renderCredits(props: Props) = view?.let { theView ->
    if (!props.canUseCredits) {
      theView.findViewById<Group>(ViewIds.creditsGroup).isGone = true
    } else {
      theView.findViewById<Group>(ViewIds.creditsGroup).isVisible = true
      val numberFormat = NumberFormat.getInstance()
      // Missing credits show as 0. The number is formatted for the default locale, so 1234 shows
      // as "1,234" in English.
      theView.findViewById<TextView>(ViewIds.creditsText).text = numberFormat.format(props.credits?.amount ?: 0)
      props.username?.let { username ->
        theView.findViewById<MaterialButton>(ViewIds.creditsButton).run {
          setOnClickListener {
            showUsernameDialog(username)
          }
        }
      } ?: run {
        theView.findViewById<MaterialButton>(ViewIds.creditsButton).setOnClickListener(null)
      }
    }
  }

  private fun renderPaymentMethod(props: Props) = view?.let { theView ->
    theView.findViewById<FormField>(ViewIds.paymentMethodField).isVisible = props.hasPaymentCard

    // When userId is known, exactly one of remove or add is shown: remove when there is a card,
    // add when there is none. With a null userId, both are hidden.
    if (props.hasPaymentCard && props.userId != null) {
      val removeButton = theView.findViewById<MaterialButton>(ViewIds.removeCardButton)
      removeButton.setOnClickListener {
        showRemoveCardConfirm(props.userId)
      }
      removeButton.isVisible = true
    } else {
      theView.findViewById<MaterialButton>(ViewIds.removeCardButton).isGone = true
    }

    if (!props.hasPaymentCard && props.userId != null) {
      val addButton = theView.findViewById<MaterialButton>(ViewIds.addCardButton)
      addButton.setOnClickListener {
        theView.context.openAddPaymentCard()
      }
      addButton.isVisible = true
    } else {
      theView.findViewById<MaterialButton>(ViewIds.addCardButton).isGone = true
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    view.findViewById<Toolbar>(ViewIds.toolbar).apply {
      setToolbarBackNavigation(this@PaymentSettingsFragment)
    }
    view.findViewById<FormField>(ViewIds.paymentMethodField).apply {
      populate(
        inputText = "•••• •••• •••• ••••",
        type = FormField.InputType.TEXT
      )
    }
    // The field only displays a mask, so its input is disabled.
    view.findViewById<FormField>(ViewIds.paymentMethodField).input.isEnabled = false
    setRemovalState(CardRemovalState.NOMINAL)
  }

  /**
   * prevProps is not read here, so every render redraws both sections in full.
   */
  override fun render(props: Props, prevProps: Props?) {
    renderCredits(props)
    renderPaymentMethod(props)
  }
}
