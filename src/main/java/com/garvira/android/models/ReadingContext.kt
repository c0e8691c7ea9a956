package com.garvira.android.models

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Whose reading a form is shown with: the user alone, friends, everybody, or a reading group,
 * course or school. In JSON it is an object with a "type" ("me", "friends", "everybody", "group",
 * "course", "school") and, for the last three, the id under groupId, courseId or schoolId; any
 * other type reads as Unknown.
 */
@JsonAdapter(ReadingContext.Adapter::class)
sealed class ReadingContext(val type: String) {

    object Me : ReadingContext("me")
    object Friends : ReadingContext("friends")
    object Everybody : ReadingContext("everybody")
    object Unknown : ReadingContext("unknown")
    data class Group(override val groupId: String) : ReadingContext("group")
    data class Course(override val courseId: String) : ReadingContext("course")
    data class School(override val schoolId: String) : ReadingContext("school")

    open val groupId: String? get() = null
    open val courseId: String? get() = null
    open val schoolId: String? get() = null

    /** The value of the reading-context header: the type, then ":" and the id where there is one. */
    val headerValue: String
        get() = listOfNotNull(type, groupId ?: courseId ?: schoolId).joinToString(":")

    /** The privacy a post made in this context gets, for the contexts that are one. */
    val privacyValue: PrivacyValue?
        get() = when (this) {
            Me -> PrivacyValue.ME
            Friends -> PrivacyValue.FRIENDS
            Everybody -> PrivacyValue.EVERYBODY
            else -> null
        }

    /** Where a highlight made while reading in this context is posted. */
    val asHighlightPostingContext: PostingContext
        get() = when (this) {
            is Course -> PostingContext.Course(courseId)
            is School -> PostingContext.School(schoolId)
            Me -> PostingContext.EducationSolo
            Friends -> PostingContext.Global(PrivacyValue.FRIENDS)
            else -> PostingContext.Global(PrivacyValue.EVERYBODY)
        }

    companion object {
        val DEFAULT: ReadingContext get() = Everybody
    }

    class Adapter : TypeAdapter<ReadingContext>() {
        override fun write(writer: JsonWriter, value: ReadingContext?) {
            if (value == null) {
                writer.nullValue()
                return
            }
            writer.beginObject().name("type").value(value.type)
            value.groupId?.let { writer.name("groupId").value(it) }
            value.courseId?.let { writer.name("courseId").value(it) }
            value.schoolId?.let { writer.name("schoolId").value(it) }
            writer.endObject()
        }

        override fun read(reader: JsonReader): ReadingContext? {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            val json = JsonParser.parseReader(reader) as? JsonObject ?: return Unknown
            fun string(name: String) = json.get(name)?.takeIf { it.isJsonPrimitive }?.asString
            return when (string("type")) {
                "me" -> Me
                "friends" -> Friends
                "everybody" -> Everybody
                "group" -> string("groupId")?.let { Group(it) }
                "course" -> string("courseId")?.let { Course(it) }
                "school" -> string("schoolId")?.let { School(it) }
                else -> null
            } ?: Unknown
        }
    }
}
