/*
 * Maps each sort option to the string it is serialized as and to the string resource that labels
 * it; both getters are exhaustive whens.
 */
package com.garvira.android.models

import androidx.annotation.StringRes
import app.resources.StringIds

enum class ReadingActivitySortKey {
    FORM, LATEST, POPULARITY;

    val serializedName: String
        get() = when (this) {
            FORM -> "sentence"
            LATEST -> "-last_change"
            POPULARITY -> "-score"
        }

    @get:StringRes
    val nameResId: Int
        get() = when (this) {
            FORM -> StringIds.sortByForm
            LATEST -> StringIds.sortByLatest
            POPULARITY -> StringIds.sortByPopularity
        }
}
