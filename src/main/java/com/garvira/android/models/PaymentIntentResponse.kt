package com.garvira.android.models

/** The client secret with which the payment SDK sets up a card. */
data class PaymentIntentResponse(val clientSecret: String = "")
