/*
 * Carries a user, year and month, plus two optional callbacks taking a Context.
 */
package com.garvira.android.features.stats

import android.content.Context

data class StatsRequest(
    val userId: String,
    val year: Int,
    val month: Int
) {
    var primaryAction: ((Context) -> Unit)? = null
    var secondaryAction: ((Context) -> Unit)? = null
}
