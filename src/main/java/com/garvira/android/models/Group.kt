package com.garvira.android.models

/** A reading group. */
data class Group(
    val id: String = "",
    val name: String = "",
    val description: String? = null,
    val public: Boolean = false,
    val image: String? = null,
    val cover: String? = null,
    /** The ids of the group's forms. */
    val forms: List<String>? = null,
    val can: Can? = null,
    /** The current user's standing in the group; null when the API doesn't say. */
    val me: Me? = null,
) {
    data class Can(val edit: Boolean = false)

    /** invitation and request are the tokens of the pending invitation or join request. */
    data class Me(val member: Boolean = false, val invitation: String? = null, val request: String? = null)

    val imageUrlOrDefault: String
        get() = image ?: DEFAULT_IMAGE

    val coverUrlOrDefault: String
        get() = cover ?: DEFAULT_COVER

    companion object {
        const val DEFAULT_IMAGE = "https://assets.example/defaults/avatar-reading-group.png"
        const val DEFAULT_COVER = "https://assets.example/defaults/cover.jpg"
    }
}
