package com.garvira.android.features.bookpurchase

import android.os.Bundle
import android.view.View
import com.garvira.android.R
import com.garvira.android.ui.base.CoroutineFragment

/**
 * The card step of the purchase flow. Card billing has no provider here: the step answers that the
 * book is not paid, and only lets the user close the flow.
 */
class BookPurchaseAddCardFragment : CoroutineFragment(R.layout.fragment_book_purchase_add_card) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.closeButton).setOnClickListener { activity?.finish() }
    }

    companion object {
        fun createArguments(params: BookPurchaseParams) = Bundle().apply {
            writeBookPurchaseParams(params)
        }
    }
}
