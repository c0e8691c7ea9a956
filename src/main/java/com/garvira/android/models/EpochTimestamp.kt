package com.garvira.android.models

import android.text.format.DateUtils
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.util.Date

/**
 * A moment as seconds since the Unix epoch. In JSON it is that number of seconds, the form the
 * request bodies send.
 */
@JsonAdapter(EpochTimestamp.Adapter::class)
data class EpochTimestamp(val seconds: Double) : Comparable<EpochTimestamp> {

    val milliseconds: Long
        get() = (seconds * 1000).toLong()

    val date: Date
        get() = Date(milliseconds)

    /** How long ago this was, as a short relative text ("5 minutes ago"). */
    val elapsedTimeString: CharSequence
        get() = DateUtils.getRelativeTimeSpanString(milliseconds, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)

    fun plusSeconds(seconds: Long) = EpochTimestamp(this.seconds + seconds)

    override fun compareTo(other: EpochTimestamp) = seconds.compareTo(other.seconds)

    companion object {
        /** Each read gives the current time. */
        val now: EpochTimestamp
            get() = fromMilliseconds(System.currentTimeMillis())

        fun fromMilliseconds(milliseconds: Long) = EpochTimestamp(milliseconds / 1000.0)
    }

    class Adapter : TypeAdapter<EpochTimestamp>() {
        override fun write(writer: JsonWriter, value: EpochTimestamp?) {
            if (value == null) writer.nullValue() else writer.value(value.seconds)
        }

        override fun read(reader: JsonReader): EpochTimestamp? =
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                null
            } else EpochTimestamp(reader.nextDouble())
    }
}
