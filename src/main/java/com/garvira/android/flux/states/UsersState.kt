package com.garvira.android.flux.states

import com.garvira.android.models.AuthorStats
import com.garvira.android.models.Course
import com.garvira.android.models.GrantableCourse
import com.garvira.android.models.Profile
import com.garvira.android.models.PurchaseItem
import com.garvira.android.models.ReadingCategoryPreferences
import com.garvira.android.models.ReadingHourPreferences
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.Request
import com.garvira.android.models.Result
import com.garvira.android.models.User

/**
 * Users by id, and what is known of each: [statistics] holds a user's reading statistics by day
 * key (ReadingStatistics.getTodayKey...). Lists fetched a page at a time ([classmates], [reviews],
 * [schools]: ids, "" where a page is missing) are kept by user id with their totals.
 * [lookups] tells whether a username is taken. [showPurchaseLegalRetraction] is kept across starts.
 */
data class UsersState(
    val objects: Map<String, User> = emptyMap(),
    val statistics: Map<String, Statistics> = emptyMap(),
    val profiles: Map<String, Profile> = emptyMap(),
    val lookups: Map<String, Boolean> = emptyMap(),
    val readingGroupsInvitations: Map<String, List<Request>> = emptyMap(),
    val classmates: Map<String, List<String>> = emptyMap(),
    val classmatesCounts: Map<String, Int> = emptyMap(),
    val reviews: Map<String, List<String>> = emptyMap(),
    val reviewsCounts: Map<String, Int> = emptyMap(),
    val schools: Map<String, List<String>> = emptyMap(),
    val schoolCounts: Map<String, Int> = emptyMap(),
    val sortedCourses: Map<String, Map<Course.Sort, PagedData<String>>> = emptyMap(),
    val grantableCourses: Map<String, Result<List<GrantableCourse>>> = emptyMap(),
    val purchaseItems: Map<String, PagedData<PurchaseItem>> = emptyMap(),
    val showPurchaseLegalRetraction: Boolean = true,
) {
    data class Statistics(
        val readingStatistics: Map<String, ReadingStatistics> = emptyMap(),
        val allTimeAuthorsStats: List<AuthorStats>? = null,
        val readingHoursPreferences: List<ReadingHourPreferences>? = null,
        val readingPreferencesCategory: List<ReadingCategoryPreferences>? = null,
    )
}
