/*
 * Converts Word values to and from JSON objects through Moshi, using one field adapter per value
 * type obtained at construction. fromJson reads the object's names into local variables and then
 * calls Word's constructor with named arguments. It throws when a required field is absent. toJson
 * writes the six fields back in a fixed order. This adapter tracks no defaulted parameters, so it
 * needs no bit mask and no reflective constructor lookup.
 */
package com.garvira.gutenberg

import android.graphics.RectF
import com.garvira.gutenberg.ContentElement.Word
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ContentElement_WordJsonAdapter(moshi: Moshi) : JsonAdapter<Word>(){
    /**
     * The index of each name here must match its branch in the when block of fromJson.
     */
    private val options = JsonReader.Options.of("elementId", "startCFI", "endCFI", "firstPageIndex", "lastPageIndex", "rects")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "elementId")
    private val cFIAdapter: JsonAdapter<CFI> = moshi.adapter(CFI::class.java, emptySet(), "startCFI")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "firstPageIndex")
    private val listOfRectFAdapter = moshi.adapter<List<RectF>>(Types.newParameterizedType(List::class.java, RectF::class.java), emptySet(), "rects")
    override fun fromJson(reader: JsonReader): Word {
        var elementId: String? = null
        var startCFI: CFI? = null
        var endCFI: CFI? = null
        var firstPageIndex: Int? = null
        var lastPageIndex: Int? = null
        var rects: List<RectF>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for elementId is kept; every other field rejects null with
                // unexpectedNull and, if never seen, fails with missingProperty when Word is
                // built.
                0 -> elementId = nullableStringAdapter.fromJson(reader)
                1 -> startCFI = cFIAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startCFI", "startCFI", reader)
                2 -> endCFI = cFIAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endCFI", "endCFI", reader)
                3 -> firstPageIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("firstPageIndex", "firstPageIndex", reader)
                4 -> lastPageIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastPageIndex", "lastPageIndex", reader)
                5 -> rects = listOfRectFAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rects", "rects", reader)
                -1 -> {
                    // selectName does not consume an unmatched name, so the name is skipped
                    // together with its value, and unknown properties are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Fields may arrive in any order; if a name repeats, the last value read is the one passed
        // here.
        return Word(
            elementId = elementId,
            startCFI = startCFI ?: throw Util.missingProperty("startCFI", "startCFI", reader),
            endCFI = endCFI ?: throw Util.missingProperty("endCFI", "endCFI", reader),
            firstPageIndex = firstPageIndex ?: throw Util.missingProperty("firstPageIndex", "firstPageIndex", reader),
            lastPageIndex = lastPageIndex ?: throw Util.missingProperty("lastPageIndex", "lastPageIndex", reader),
            rects = rects ?: throw Util.missingProperty("rects", "rects", reader))
    }

    override fun toJson(writer: JsonWriter, value: Word?) {
        // Writing null is refused; wrap the adapter with nullSafe() to accept null values.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("elementId")
        nullableStringAdapter.toJson(writer, value.elementId)
        writer.name("startCFI")
        cFIAdapter.toJson(writer, value.startCFI)
        writer.name("endCFI")
        cFIAdapter.toJson(writer, value.endCFI)
        writer.name("firstPageIndex")
        intAdapter.toJson(writer, value.firstPageIndex)
        writer.name("lastPageIndex")
        intAdapter.toJson(writer, value.lastPageIndex)
        writer.name("rects")
        listOfRectFAdapter.toJson(writer, value.rects)
        writer.endObject()
    }

    override fun toString(): String {
        // Capacity 41 is the exact result length: 21 prefix characters, 19 for the class name and
        // one parenthesis.
        return StringBuilder(41).append("GeneratedJsonAdapter(").append("ContentElement.Word").append(')').toString()
    }
}
