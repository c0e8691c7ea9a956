/*
 * Pages read per book category; Gson maps each Category constant to and from the lowercase,
 * hyphenated name in its SerializedName.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

/** The pages a user read in one category of books. */
data class ReadingCategoryPreferences(
    val category: Category = Category.UNKNOWN,
    val pagesRead: Int = 0,
) {
    enum class Category {
        @SerializedName("arts") ARTS,
        @SerializedName("children-teens") CHILDREN_TEENS,
        @SerializedName("current-issues") CURRENT_ISSUES,
        @SerializedName("history") HISTORY,
        @SerializedName("humanities") HUMANITIES,
        @SerializedName("literature") LITERATURE,
        @SerializedName("money") MONEY,
        @SerializedName("nature") NATURE,
        @SerializedName("personal-development") PERSONAL_DEVELOPMENT,
        @SerializedName("science") SCIENCE,
        /**
         * UNKNOWN is also the category when the field is missing from the JSON, as it is the
         * constructor default.
         */
        @SerializedName("unknown") UNKNOWN,
    }
}
