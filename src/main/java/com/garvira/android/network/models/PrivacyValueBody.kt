package com.garvira.android.network.models

import com.garvira.android.models.PrivacyValue

/** Changes who may see a user's friends or following list. */
data class PrivacyValueBody(val privacy: PrivacyValue)
