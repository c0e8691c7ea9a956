package com.garvira.android.models

import com.google.gson.annotations.SerializedName

/**
 * A pending request or invitation (friend, reading group, course, school), answered by its
 * token.
 */
data class Request(
    val token: String = "",
    val type: Type = Type.UNKNOWN,
    val requester: User? = null,
    val readingGroupId: String? = null,
    val courseId: String? = null,
) {
    enum class Type {
        @SerializedName("group-request") GROUP_REQUEST,
        @SerializedName("group-invitation") GROUP_INVITATION,
        /** Any other kind; the API sends "unknown" for kinds this app doesn't handle. */
        @SerializedName("unknown") UNKNOWN,
    }
}
