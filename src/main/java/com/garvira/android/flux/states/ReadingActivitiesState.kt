package com.garvira.android.flux.states

import com.garvira.android.models.ReadingActivity
import com.garvira.android.models.ReadingActivityParams

/** Reading activities by the parameters they were fetched with. */
data class ReadingActivitiesState(
    val readingActivities: Map<ReadingActivityParams, List<ReadingActivity>> = emptyMap(),
)
