package com.garvira.android.network.models

/** The current terms-of-use version of the app, e.g. "2024-01". */
data class TermsOfUseVersion(val version: String)
