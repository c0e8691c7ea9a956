package com.garvira.android.models

import app.resources.StringIds
import com.google.gson.annotations.SerializedName

/**
 * A shelf of forms. A user's own shelves have no slug; the shelves the app keeps for every user
 * are named by their slug.
 */
data class Shelf(
    val id: String = "",
    val title: String = "",
    val slug: Slug? = null,
    /** The owner. */
    val user: User? = null,
) {
    /** value is the slug in the API's paths and JSON. */
    enum class Slug(val value: String) {
        @SerializedName("all") ALL("all"),
        @SerializedName("reading") READING("reading"),
        @SerializedName("wants-to-read") WANTS_TO_READ("wants-to-read"),
        @SerializedName("read") READ("read"),
        @SerializedName("last-read") LAST_READ("last-read"),
        @SerializedName("finished-on-garvira") FINISHED_ON_GARVIRA("finished-on-garvira"),
        @SerializedName("courses-books") COURSES_BOOKS("courses-books"),
        @SerializedName("uploaded") UPLOADED("uploaded");

        /** The shelf's name as the user's library lists it. */
        val titleResId: Int
            get() = when (this) {
                ALL -> StringIds.shelfAll
                READING -> StringIds.shelfReading
                WANTS_TO_READ -> StringIds.shelfWantsToRead
                READ -> StringIds.shelfRead
                LAST_READ -> StringIds.shelfLastRead
                FINISHED_ON_GARVIRA -> StringIds.shelfFinished
                COURSES_BOOKS -> StringIds.shelfCoursesBooks
                UPLOADED -> StringIds.shelfUploaded
            }

        /** The library status of the forms this shelf holds, for the three shelves the user fills. */
        val libraryItemStatus: LibraryItemStatus?
            get() = when (this) {
                WANTS_TO_READ -> LibraryItemStatus.WANTS_TO_READ
                READING -> LibraryItemStatus.READING
                READ -> LibraryItemStatus.READ
                else -> null
            }
    }

    companion object {
        /** The shelves the app fills from the user's reading, listed under "reading activity". */
        val autoShelfSlugs = listOf(Slug.LAST_READ, Slug.FINISHED_ON_GARVIRA, Slug.COURSES_BOOKS, Slug.UPLOADED)
    }
}
