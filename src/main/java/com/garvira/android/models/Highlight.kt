package com.garvira.android.models

import com.google.gson.annotations.SerializedName

/** A user's highlight of a quote in their reading activity: its colour, annotations and reactions. */
data class Highlight(
    val quoteId: String = "",
    val color: Color? = null,
    val annotationsIds: List<String>? = null,
    /** The emoji characters reacted with. */
    val reactions: List<String>? = null,
) {
    /** colorName is the colour's name in the API. */
    enum class Color(val colorName: String) {
        @SerializedName("yellow") YELLOW("yellow"),
        @SerializedName("green") GREEN("green"),
        @SerializedName("blue") BLUE("blue"),
        @SerializedName("red") RED("red");

        companion object {
            fun fromColorName(colorName: String): Color? = values().firstOrNull { it.colorName == colorName }
        }
    }
}
