package com.garvira.android.models

/** The features the API grants a user, under the names it lists in User.features. */
enum class Features(val key: String) {
    CREATE_COURSE("create-course"),
    TRADE("trade"),
    RECORD_AUDIO("record-audio"),
    EMAIL_PASSWORD("email-password"),
    TERMS_OF_USE("terms-of-use"),
}

/** False when there is no user. */
fun User?.hasFeature(feature: Features): Boolean = this?.features?.contains(feature.key) == true
