/*
 * Shown after a completed purchase. The open reader button starts ReaderActivity with the form id
 * taken from the arguments, and then finishes the host activity. The close button only finishes
 * it. createArguments builds the bundle that formId reads.
 */
package com.garvira.android.features.bookpurchase

import android.os.Bundle
import android.view.View
import com.garvira.android.R
import com.garvira.android.extensions.readFormId
import com.garvira.android.extensions.writeFormId
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.ui.base.CoroutineFragment
import kotlinx.android.synthetic.main.book_purchase_success_fragment.view.*

class BookPurchaseSuccessFragment: CoroutineFragment(R.layout.book_purchase_success_fragment) {
	// Throws if the arguments carry no form id.
	private val formId: String get() = arguments?.readFormId().let { checkNotNull(it) }

	private fun onOpenReaderClicked(view: View) {
		ReaderActivity.start(view.context, formId)
		// Finishing after the reader starts means Back from the reader does not return to this
		// screen.
		activity?.finish()
	}

	private fun onCloseClicked() {
		activity?.finish()
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		view.openReaderButton.setOnClickListener {
			onOpenReaderClicked(view)
		}

		view.closeButton.setOnClickListener {
			onCloseClicked()
		}
	}

	companion object {
		fun createArguments(formId: String) = Bundle().apply {
			writeFormId(formId)
		}
	}
}
