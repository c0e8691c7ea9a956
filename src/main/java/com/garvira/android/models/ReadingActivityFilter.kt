package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter

/** The filters of a reading-activity list: highlight colours, annotation kinds and activity types. */
sealed class ReadingActivityFilter {
    /** value is the colour's name in the API ("yellow"), name its label. */
    data class Color(val value: String, val name: String) : ReadingActivityFilter()

    /** value is the kind in the API ("audio", "text"), name its label. */
    data class AnnotationKind(val value: String, val name: String) : ReadingActivityFilter()

    /** serializedName is the type's value in the API's types parameter. */
    @JsonAdapter(Type.Adapter::class)
    sealed class Type(val serializedName: String) : ReadingActivityFilter() {
        data object Highlights : Type("highlights")
        data object Annotations : Type("annotations")
        data object Reactions : Type("reactions")
        data object ReadAlouds : Type("read_alouds")

        class Adapter : TypedJsonAdapter<Type>(
            "serializedName",
            mapOf(
                "highlights" to Highlights::class.java, "annotations" to Annotations::class.java,
                "reactions" to Reactions::class.java, "read_alouds" to ReadAlouds::class.java,
            ),
            Highlights::class.java,
        )
    }
}
