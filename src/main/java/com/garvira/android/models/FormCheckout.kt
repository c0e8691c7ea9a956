package com.garvira.android.models

/** What a Stripe purchase of a form will charge, and for whom. */
data class FormCheckout(
    val price: Price.Store.Stripe = Price.Store.Stripe(),
    val recipientIds: List<String>? = null,
)
