package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter

/**
 * Which feed a list of feed items belongs to: the signed-in user's main feed, or the feed of a
 * user, reading group, course, school, author or book, served at "{endpoint}/{feedId}/feed".
 */
@JsonAdapter(FeedType.Adapter::class)
sealed class FeedType(val endpoint: String, val kind: String) {
    /** The id of the feed's owner; "main" for the main feed. */
    abstract val feedId: String

    object Main : FeedType("feed", "main") {
        override val feedId get() = "main"
    }

    data class User(val userId: String) : FeedType("users", "user") {
        override val feedId get() = userId
    }

    data class Group(val groupId: String) : FeedType("reading-groups", "group") {
        override val feedId get() = groupId
    }

    data class Course(val courseId: String) : FeedType("courses", "course") {
        override val feedId get() = courseId
    }

    data class School(val schoolId: String) : FeedType("schools", "school") {
        override val feedId get() = schoolId
    }

    data class Author(val authorId: String) : FeedType("authors", "author") {
        override val feedId get() = authorId
    }

    data class Book(val bookId: String) : FeedType("books", "book") {
        override val feedId get() = bookId
    }

    /**
     * Whether the signed-in user may pin an item of this feed: in their own feed, and in the feed
     * of a reading group or course they may edit, or of a school they administer.
     */
    fun canPin(state: com.garvira.android.flux.states.AppState): Boolean {
        val userId = state.auth.id ?: return false
        return when (this) {
            is User -> this.userId == userId
            is Group -> state.groups.readingGroups[groupId]?.can?.edit == true
            is Course -> state.courses.courses[courseId]?.can?.edit == true
            is School -> state.schools.schools[schoolId]?.admins?.any { it.id == userId } == true
            else -> false
        }
    }

    class Adapter : TypedJsonAdapter<FeedType>(
        "kind",
        mapOf(
            "main" to Main::class.java, "user" to User::class.java, "group" to Group::class.java,
            "course" to Course::class.java, "school" to School::class.java, "author" to Author::class.java,
            "book" to Book::class.java,
        ),
        Main::class.java,
    )
}
