package com.garvira.android.network.models

/** Names the activity to pin to a feed. */
data class ActivityIdBody(val activityId: String)
