package com.garvira.android.models

import com.google.gson.annotations.SerializedName

/**
 * One item of a feed. itemType says what happened; the other fields are the ids and content the
 * type needs (targetId is the user, reading group, course or school a post was made to).
 */
data class FeedItem(
    val id: String = "",
    val itemType: FeedItemType? = null,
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
    enum class FeedItemType {
        @SerializedName("highlights") HIGHLIGHTS,
        @SerializedName("friends") FRIENDS,
        @SerializedName("groups") GROUPS,
        @SerializedName("group-creation") GROUP_CREATION,
        @SerializedName("course-creation") COURSE_CREATION,
        @SerializedName("review-creation") REVIEW_CREATION,
        @SerializedName("read-alouds") READ_ALOUDS,
        @SerializedName("post-user") POST_USER,
        @SerializedName("post-reading-group") POST_READING_GROUP,
        @SerializedName("post-course") POST_COURSE,
        @SerializedName("post-school") POST_SCHOOL,
    }
}
