/*
 * Displays one purchase as a row with date, amount, payment method and status. A collapsible part
 * shows the purchased form in a `BookCell` and the total. The amount and payment-method labels
 * branch on the same cases of `Price.Paid`: Stripe uses its cash amount when positive, then its
 * credits, and otherwise shows none. The expanded state is not stored in a field; `toggleMode`
 * reads it back from a view's visibility, and every bind starts collapsed. The invoice button
 * appears only for Stripe payments that come with an action.
 */
package com.garvira.android.components

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.formatPrice
import com.garvira.android.models.Price
import com.garvira.android.ui.base.ViewEpoxyModel
import com.google.android.material.button.MaterialButton
import app.auth.RichTextSpanProvider
import app.formatting.getRichText
import app.formatting.parseRichText
import app.resources.DrawableIds
import app.resources.PluralIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import java.text.DateFormat

/**
 * Purchase row that shows a summary and expands to details with the purchased book in a [BookCell].
 */
class PurchaseItemCell(
    private val owner: LifecycleOwner,
    val data: PurchaseItemData
) : ViewEpoxyModel(ResourceIds.cell_purchase_item) {

    init {
        // The id is the data's string form, so any change to the purchase or action yields a new
        // Epoxy item.
        id("PurchaseItemCell", data.toString())
    }

    private fun applyMode(view: View, mode: PurchaseViewMode) {
        // Each view that belongs only to the details part is visible exactly when the mode is
        // `DETAILS`.
        view.findViewById<View>(ViewIds.summaryBackground).isVisible = mode == PurchaseViewMode.DETAILS
        view.findViewById<View>(ViewIds.detailsTopSeparator).isVisible = mode == PurchaseViewMode.DETAILS
        view.findViewById<View>(ViewIds.detailsBottomSeparator).isVisible = mode == PurchaseViewMode.DETAILS
        view.findViewById<MaterialButton>(ViewIds.detailsToggleButton).setIconResource(when (mode) {
            PurchaseViewMode.SUMMARY -> DrawableIds.ic_expand
            PurchaseViewMode.DETAILS -> DrawableIds.ic_collapse
        })
        view.findViewById<BookCell>(ViewIds.bookCell).isVisible = mode == PurchaseViewMode.DETAILS
        view.findViewById<TextView>(ViewIds.totalAmountLabel).isVisible = mode == PurchaseViewMode.DETAILS
        view.findViewById<TextView>(ViewIds.totalAmountValueLabel).isVisible = mode == PurchaseViewMode.DETAILS
    }

    private fun toggleMode(view: View) {
        // `summaryBackground`'s visibility is the mode flag. After bind it is hidden, so the first
        // tap applies `DETAILS` and the next tap sees it visible and returns to `SUMMARY`.
        applyMode(view, if (view.findViewById<View>(ViewIds.summaryBackground).isVisible) {
            PurchaseViewMode.SUMMARY
        } else {
            PurchaseViewMode.DETAILS
        })
    }

    override fun bind(view: View) {
        super.bind(view)
        // `paid` can be null, and that case gets its own branches below.
        val paid = data.purchaseItem.paid
        val richTextProvider = RichTextSpanProvider(view.context)
        val paidText = when (paid) {
            is Price.Paid.PublisherCredits -> {
                view.resources.getQuantityString(PluralIds.purchase_item_credits, paid.amount, paid.amount)
            }
            is Price.Paid.Stripe -> {
                if (paid.amount > 0) {
                    // The amount is in hundredths, so 1299 becomes 12.99 before being formatted
                    // with `currency`.
                    formatPrice(paid.amount / 100.0, paid.currency)
                } else if (paid.credits ?: 0 > 0) {
                    formatPrice((paid.credits ?: 0) / 100.0, paid.currency)
                } else {
                    view.resources.getString(StringIds.purchase_item_amount_none)
                }
            }
            is Price.Paid.Unknown -> view.resources.getString(StringIds.purchase_item_amount_none)
            // A missing payment shows the same none text as an unknown one.
            null -> view.resources.getString(StringIds.purchase_item_amount_none)
        }
        view.findViewById<TextView>(ViewIds.dateLabel).text =
            view.resources.getString(StringIds.purchase_item_date, DateFormat.getDateInstance(DateFormat.MEDIUM).format(data.purchaseItem.created.date))
        // `paidText` is put into a rich-text template, so the amount can be styled within the
        // label.
        view.findViewById<TextView>(ViewIds.amountLabel).text = view.resources.getRichText(
            StringIds.purchase_item_amount,
            richTextProvider,
            paidText
        )
        // Payment method follows the amount's branches, so a Stripe row paid only in credits shows
        // the credits method. Null gets a separate none string, while `Unknown` gets the other
        // string.
        view.findViewById<TextView>(ViewIds.paymentMethodLabel).text = view.resources.getString(StringIds.purchase_item_payment_method, when (paid) {
            is Price.Paid.PublisherCredits -> view.resources.getString(StringIds.purchase_item_payment_method_credits)
            is Price.Paid.Stripe -> if (paid.amount > 0) {
                view.resources.getString(StringIds.purchase_item_payment_method_stripe)
            } else if (paid.credits ?: 0 > 0) {
                view.resources.getString(StringIds.purchase_item_payment_method_credits)
            } else {
                view.resources.getString(StringIds.purchase_item_payment_method_other)
            }
            is Price.Paid.Unknown -> view.resources.getString(StringIds.purchase_item_payment_method_other)
            null -> view.resources.getString(StringIds.purchase_item_payment_method_none)
        })
        // Status is matched against literal strings; any other value, including different casing,
        // shows the other label.
        view.findViewById<TextView>(ViewIds.statusLabel).text =
            view.resources.getString(StringIds.purchase_item_status, view.resources.getString(when (data.purchaseItem.status) {
                "paid" -> StringIds.purchase_item_status_paid
                "refunded" -> StringIds.purchase_item_status_refunded
                else -> StringIds.purchase_item_status_other
            }))
        view.findViewById<MaterialButton>(ViewIds.detailsToggleButton).setOnClickListener {
            toggleMode(view)
        }
        view.findViewById<MaterialButton>(ViewIds.downloadInvoiceButton).also {
            // The invoice is offered only for Stripe purchases that supply an action; otherwise
            // the button's listener is cleared and the button is taken out of the layout.
            if (data.purchaseItem.paid is Price.Paid.Stripe && data.action != null) {
                it.setOnClickListener { data.action?.invoke() }
                it.isVisible = true
            } else {
                it.setOnClickListener(null)
                it.isGone = true
            }
        }
        // The book cell shows the purchased form without its chevron.
        view.findViewById<BookCell>(ViewIds.bookCell).bind(owner, BookCell.CellData.FormCellData(formId = data.purchaseItem.formId, hideChevron = true))
        // The total repeats the amount text, parsed with the same span provider.
        view.findViewById<TextView>(ViewIds.totalAmountValueLabel).text = paidText.parseRichText(richTextProvider)
        // Each bind starts collapsed, so a recycled row never keeps the expanded state of another
        // purchase.
        applyMode(view, PurchaseViewMode.SUMMARY)
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        // The tooltip depends on nothing in `data`, so it is set once when the view is inflated.
        TooltipCompat.setTooltipText(view.findViewById<MaterialButton>(ViewIds.downloadInvoiceButton), view.resources.getString(StringIds.download_invoice))
    }

    override fun unbind(view: View) {
        // The nested `BookCell` is unbound first so that it lets go of its binding before this row
        // is reused.
        view.findViewById<BookCell>(ViewIds.bookCell).unbind()
        view.findViewById<MaterialButton>(ViewIds.detailsToggleButton).setOnClickListener(null)
        view.findViewById<MaterialButton>(ViewIds.downloadInvoiceButton).setOnClickListener(null)
        super.unbind(view)
    }
}
