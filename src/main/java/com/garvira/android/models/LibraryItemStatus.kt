package com.garvira.android.models

import app.resources.DrawableIds
import app.resources.StringIds
import com.google.gson.annotations.SerializedName

/** Which of the user's own shelves holds a form, with the icon and short label that show it. */
enum class LibraryItemStatus(val iconResId: Int, val shortLabelResId: Int) {
    @SerializedName("wants-to-read") WANTS_TO_READ(DrawableIds.libraryStatusWantsToRead, StringIds.libraryStatusWantsToRead),
    @SerializedName("reading") READING(DrawableIds.libraryStatusReading, StringIds.libraryStatusReading),
    @SerializedName("read") READ(DrawableIds.libraryStatusRead, StringIds.libraryStatusRead),
}
