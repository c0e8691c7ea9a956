/*
 * A form's medium, carried in JSON under the lowercase names given below.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

enum class FormType {
    @SerializedName("epub") EPUB,
    @SerializedName("pdf") PDF,
    @SerializedName("audio") AUDIO,
    @SerializedName("unknown") UNKNOWN,
}
