package com.garvira.android.models

import com.google.gson.annotations.SerializedName

/**
 * One item of a feed. itemType says what happened; the other fields are the ids and content the
 * type needs (targetId is the user, reading group, course or school a post was made to).
 */
data class FeedItem(
    val id: String = "",
    val itemType: FeedItemType = FeedItemType.HIGHLIGHTS,
    val created: EpochTimestamp = EpochTimestamp(0.0),
    val userId: String? = null,
    val creator: String? = null,
    val userIds: List<String>? = null,
    val friendIds: List<String>? = null,
    val targetId: String? = null,
    val readingGroupId: String? = null,
    val courseId: String? = null,
    val schoolId: String? = null,
    val bookId: String? = null,
    val formId: String? = null,
    val reviewId: String? = null,
    val readAloudIds: List<String>? = null,
    val highlights: List<Highlight>? = null,
    val readingContext: ReadingContext? = null,
    val content: UserContent? = null,
    val acl: Acl? = null,
) {
    /** canReactAndComment is false for the items that only announce something. */
    enum class FeedItemType(val canReactAndComment: Boolean) {
        @SerializedName("highlights") HIGHLIGHTS(true),
        @SerializedName("friends") FRIENDS(false),
        @SerializedName("groups") GROUPS(false),
        @SerializedName("group-creation") GROUP_CREATION(false),
        @SerializedName("course-creation") COURSE_CREATION(false),
        @SerializedName("review-creation") REVIEW_CREATION(true),
        @SerializedName("read-alouds") READ_ALOUDS(true),
        @SerializedName("post-user") POST_USER(true),
        @SerializedName("post-reading-group") POST_READING_GROUP(true),
        @SerializedName("post-course") POST_COURSE(true),
        @SerializedName("post-school") POST_SCHOOL(true);

        /** The type as analytics names it: its serialized name. */
        val analyticsName: String get() = name.lowercase().replace('_', '-')
    }
}

/**
 * The context the item's read alouds were made in: the item's own, else its course's or school's,
 * else the default one.
 */
fun FeedItem.getReadingContext(): ReadingContext =
    readingContext
        ?: acl?.courseId?.let { ReadingContext.Course(it) }
        ?: acl?.schoolId?.let { ReadingContext.School(it) }
        ?: ReadingContext.DEFAULT
