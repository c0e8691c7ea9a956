package com.garvira.android.models

data class School(
    val id: String = "",
    val name: String = "",
    val image: String? = null,
    val cover: String? = null,
    val codes: SchoolCodes? = null,
    val admins: List<User>? = null,
    val subscription: Subscription? = null,
    val opendata: Opendata? = null,
    /** True when the school has turned audio annotations off. */
    val audioDeactivated: Boolean = false,
    /** True when students may ask for forms to be bought for them. */
    val formRequestActivated: Boolean? = null,
    val me: Me? = null,
    /** Credits the school's admins can spend on books. */
    val credits: Credits? = null,
) {
    data class Me(val member: Boolean = false)

    /** The school's subscription, which ends at [end] (never when null). */
    data class Subscription(val end: EpochTimestamp? = null) {
        fun isExpired(now: EpochTimestamp = EpochTimestamp.now) = end != null && end <= now
    }

    /** Public registry data; academy is the code of the school's académie. */
    data class Opendata(val academy: String? = null)

    val imageUrlOrDefault: String
        get() = image ?: DEFAULT_IMAGE

    val coverUrlOrDefault: String
        get() = cover ?: Group.DEFAULT_COVER

    companion object {
        const val DEFAULT_IMAGE = "https://assets.example/defaults/avatar-school.png"
    }
}
