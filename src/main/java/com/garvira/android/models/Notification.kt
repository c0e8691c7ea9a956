package com.garvira.android.models

import com.google.gson.annotations.SerializedName

/**
 * One notification of the current user. type names the event; the other fields are the ids of
 * what it is about (users, group, annotation, feed item and comment, course, school, read aloud),
 * present as the event needs them. reported is set for moderation notices.
 */
data class Notification(
    val id: String = "",
    val type: String? = null,
    val created: EpochTimestamp = EpochTimestamp(0.0),
    /** The user the notification is about, such as the author of reported content. */
    val user: String = "",
    val source: String? = null,
    val follower: String? = null,
    val requester: String? = null,
    val inviter: String? = null,
    val accepter: String? = null,
    val reporter: String? = null,
    val readingGroupId: String? = null,
    val courseId: String? = null,
    val schoolId: String? = null,
    val annotation: String? = null,
    val activity: String? = null,
    val comment: String? = null,
    val readAloudId: String? = null,
    /** The context the read aloud was made in. */
    val readingContext: ReadingContext = ReadingContext.Unknown,
    val reported: Reported? = null,
) {
    /** The reported content: its kind and id. */
    data class Reported(val type: Type? = null, val id: String = "") {
        enum class Type {
            @SerializedName("annotation") Annotation,
            @SerializedName("annotation-reply") AnnotationReply,
            @SerializedName("activity") Activity,
            @SerializedName("activity-comment") ActivityComment,
            @SerializedName("read-aloud-reply") ReadAloudReply,
            @SerializedName("review") Review,
        }
    }
}
