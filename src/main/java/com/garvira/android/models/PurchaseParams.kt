package com.garvira.android.models

/** The bodies of the purchase calls, one per way of paying; recipientIds are the users who get the form. */
sealed class PurchaseParams {
    /** paymentId is set when confirming a payment that needed an extra step. */
    data class Stripe(
        val priceKey: String,
        val purchaser: PurchaserInfo,
        val recipientIds: List<String>,
        val amount: Int,
        val currency: String?,
        val credits: Int?,
        val licence: Price.Licence?,
        val paymentId: String? = null,
    ) : PurchaseParams()

    data class PublisherCredits(
        val priceKey: String,
        val amount: Int,
        val publisherCurrency: String,
        val recipientIds: List<String>,
    ) : PurchaseParams()

    data class SimonSchuster(val priceKey: String, val recipientIds: List<String>) : PurchaseParams()

    data class MediumEmployee(val priceKey: String, val recipientIds: List<String>) : PurchaseParams()
}
