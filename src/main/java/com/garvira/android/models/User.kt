package com.garvira.android.models

import java.util.concurrent.TimeUnit

/**
 * A user as the API returns it. The private fields (email, features, acceptedTermsOfUse,
 * connections, publisherCredits, stripe) come only for the current user.
 */
data class User(
    val id: String = "",
    val username: String = "",
    val name: UserName = UserName(),
    val image: String? = null,
    val cover: String? = null,
    val accountType: AccountType? = null,
    val admin: Boolean = false,
    val email: String? = null,
    val created: EpochTimestamp? = null,
    val features: List<String>? = null,
    val acceptedTermsOfUse: List<String>? = null,
    /** The linked sign-in providers, such as "google" or "microsoft". */
    val connections: List<String>? = null,
    /** Publisher-credit balances by publisher currency. */
    val publisherCredits: Map<String, Int>? = null,
    val credits: Credits? = null,
    /** True when a payment card is on file. */
    val stripe: Boolean? = null,
    val readingObjectives: ReadingObjectives? = null,
    val readingGroups: List<Group>? = null,
    val following: List<String>? = null,
    val followingCount: Long? = null,
    val followers: List<String>? = null,
    val followersCount: Long? = null,
    val friends: List<String>? = null,
    val friendsCount: Long? = null,
    val friendsRequests: List<Request>? = null,
    val friendsRequestsCount: Long? = null,
) {
    val coverUrlOrDefault: String
        get() = cover ?: Group.DEFAULT_COVER

    /** Whole days since the account was created, or null when that date is unknown. */
    fun daysOnGarvira(): Long? = created?.let {
        TimeUnit.MILLISECONDS.toDays(EpochTimestamp.now.milliseconds - it.milliseconds)
    }
}
