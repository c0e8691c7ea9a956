package com.garvira.android.network.models

/** A form recommended next to another one. */
data class FormRecommendation(val formId: String)
