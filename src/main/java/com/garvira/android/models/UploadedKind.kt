package com.garvira.android.models

import com.google.gson.annotations.SerializedName

/** What a user uploaded a form as. */
enum class UploadedKind {
    @SerializedName("article") ARTICLE,
}
