package com.garvira.android.models

/** A user's profile fields, each with its privacy; pinnedForms are the ids of the forms pinned to it. */
data class Profile(val pinnedForms: PrivacyContainer<List<String>>? = null)
