package com.garvira.android.features.more

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.resources.StringIds

/**
 * Adding a payment card. Card billing has no provider here (a plain stand-in): the dialog says
 * that no card can be added, and no card is saved, so nothing is ever paid by card.
 */
class AddPaymentCardDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(StringIds.card_payment_unavailable)
            .setPositiveButton(StringIds.close, null)
            .create()

    companion object {
        private const val ADD_CARD = "add_card"

        fun argsFor(addCard: Boolean) = Bundle().apply { putBoolean(ADD_CARD, addCard) }
    }
}
