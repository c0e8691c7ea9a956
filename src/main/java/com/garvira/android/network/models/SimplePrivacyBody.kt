package com.garvira.android.network.models

import com.garvira.android.models.PrivacyValue

/** Changes who may see a shelf. */
data class SimplePrivacyBody(val privacy: PrivacyValue)
