package com.garvira.android.models

/** A course's contributions over one period starting at [time], by kind, each with per-user counts. */
data class CourseContributionItem(
    val time: EpochTimestamp = EpochTimestamp(0.0),
    val comments: List<Totals> = emptyList(),
    val highlights: List<Totals> = emptyList(),
    val notes: List<Totals> = emptyList(),
) {
    data class Totals(val users: List<UserCount>? = null)

    data class UserCount(val userId: String? = null, val count: Int? = null)
}
