package com.garvira.android.network.models

/** The fields of a form its owner may change; null leaves the title as it is. */
data class FormUpdate(val title: String?)
