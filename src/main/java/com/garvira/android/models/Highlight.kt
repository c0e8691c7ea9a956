package com.garvira.android.models

import app.resources.StringIds
import com.google.gson.annotations.SerializedName

/** A user's highlight of a quote in their reading activity: its colour, annotations and reactions. */
data class Highlight(
    val quoteId: String = "",
    val color: Color? = null,
    val annotationsIds: List<String>? = null,
    /** The emoji characters reacted with. */
    val reactions: List<String>? = null,
) {
    /** colorName is the colour's name in the API; colorNameResId the name users read. */
    enum class Color(val colorName: String, val colorNameResId: Int) {
        @SerializedName("yellow") YELLOW("yellow", StringIds.highlightColorYellow),
        @SerializedName("green") GREEN("green", StringIds.highlightColorGreen),
        @SerializedName("blue") BLUE("blue", StringIds.highlightColorBlue),
        @SerializedName("red") RED("red", StringIds.highlightColorRed);

        companion object {
            fun fromColorName(colorName: String): Color? = values().firstOrNull { it.colorName == colorName }
        }
    }
}
