/*
 * Confirmation dialogs for getting a form through one of three store price kinds. The base class
 * keeps only the form id and price key in its arguments, and it looks the price up in the store
 * each time it builds the dialog. Subclasses supply the message and the request to dispatch. If
 * the price cannot be found or is of another kind, the dialog only says it is unavailable and
 * offers OK.
 */
package com.garvira.android.features.bookpurchase

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import app.auth.AppComponent
import app.resources.PluralIds
import app.resources.StringIds
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.models.Price

/**
 * Asks the user to confirm getting a form through one of its store prices (not a card), then
 * sends the redeem request. The price is found again by its key among the form's prices.
 */
abstract class RedeemDialogFragment<P : Price.Store>(private val priceClass: Class<P>) : DialogFragment(), AppComponent {

    protected val formId: String
        get() = checkNotNull(requireArguments().getString(FORM_ID))

    /**
     * Matches by key first, then checks the kind: a price with the right key but a different
     * subclass gives null, so the unavailable message is shown.
     */
    private val price: P?
        get() = store.state.forms.objects[formId]?.prices
            ?.firstOrNull { it.key == requireArguments().getString(PRICE_KEY) }
            ?.let { if (priceClass.isInstance(it)) priceClass.cast(it) else null }

    protected abstract fun message(price: P): CharSequence

    protected abstract fun redeem(price: P)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Read once into a local, so the confirm button redeems the same price object the message
        // described.
        val price = price
        val builder = AlertDialog.Builder(requireContext()).setTitle(StringIds.redeemBookTitle)
        if (price == null) {
            // The form or its price is no longer in the store.
            return builder.setMessage(StringIds.redeemPriceUnavailable)
                .setPositiveButton(android.R.string.ok, null)
                .create()
        }
        return builder.setMessage(message(price))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(StringIds.redeemConfirm) { _, _ -> redeem(price) }
            .create()
    }

    companion object {
        private const val FORM_ID = "formId"
        private const val PRICE_KEY = "priceKey"

        /**
         * Only the price key goes into the bundle; the price is found again in the store when the
         * dialog is built.
         */
        internal fun args(formId: String, price: Price.Store) = bundleOf(FORM_ID to formId, PRICE_KEY to price.key)
    }
}

class RedeemPublisherCreditsDialogFragment :
    RedeemDialogFragment<Price.Store.PublisherCredits>(Price.Store.PublisherCredits::class.java) {

    /**
     * price.amount picks the plural form and also fills in the number, so 1 gives the singular
     * text and 5 gives the plural with 5 in it.
     */
    override fun message(price: Price.Store.PublisherCredits): CharSequence =
        resources.getQuantityString(PluralIds.redeemCreditsMessage, price.amount, price.amount)

    override fun redeem(price: Price.Store.PublisherCredits) {
        store.dispatch(FormsRequests.RedeemWithPublisherCredits(formId, price))
    }

    companion object {
        fun argsFor(formId: String, price: Price.Store.PublisherCredits) = args(formId, price)
    }
}

class RedeemSimonSchusterDialogFragment :
    RedeemDialogFragment<Price.Store.SimonSchuster>(Price.Store.SimonSchuster::class.java) {

    override fun message(price: Price.Store.SimonSchuster): CharSequence = getString(StringIds.redeemSimonSchusterMessage)

    override fun redeem(price: Price.Store.SimonSchuster) {
        store.dispatch(FormsRequests.RedeemWithSimonSchuster(formId, price))
    }

    companion object {
        fun argsFor(formId: String, price: Price.Store.SimonSchuster) = args(formId, price)
    }
}

class RedeemMediumEmployeeDialogFragment :
    RedeemDialogFragment<Price.Store.MediumEmployee>(Price.Store.MediumEmployee::class.java) {

    override fun message(price: Price.Store.MediumEmployee): CharSequence = getString(StringIds.redeemMediumEmployeeMessage)

    override fun redeem(price: Price.Store.MediumEmployee) {
        store.dispatch(FormsRequests.RedeemWithMediumEmployee(formId, price))
    }

    companion object {
        fun argsFor(formId: String, price: Price.Store.MediumEmployee) = args(formId, price)
    }
}
