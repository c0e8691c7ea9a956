package com.garvira.android.models

/** A profile field's value with the privacy it is shown with. */
data class PrivacyContainer<out T>(val privacy: PrivacyValue, val value: T)
