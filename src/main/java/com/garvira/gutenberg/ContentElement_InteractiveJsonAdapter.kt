/*
 * Converts ContentElement.Interactive to and from a JSON object with six keys, the same layout as
 * Hyperlink without url. Reading walks the object once, matches keys against options and passes
 * each value to an adapter taken from the Moshi instance at construction. Results are held in
 * nullable locals until endObject, when the Interactive is built. Writing emits the same keys in a
 * fixed order through the same adapters.
 */
package com.garvira.gutenberg

import android.graphics.RectF
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ContentElement_InteractiveJsonAdapter(moshi: Moshi) : JsonAdapter<ContentElement.Interactive>() {

    /**
     * These positions drive the when in fromJson; with no url, firstPageIndex is 3 and rects is 5.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("elementId", "startCFI",
      "endCFI", "firstPageIndex", "lastPageIndex", "rects")
    /**
     * elementId is the only nullable field; an explicit null and an absent key both leave it null.
     */
    private val elementIdAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "elementId")
    /**
     * startCFI and endCFI share this adapter, and both page indexes share intAdapter.
     */
    private val cfiAdapter: JsonAdapter<CFI> = moshi.adapter(CFI::class.java, emptySet(),
      "startCFI")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "firstPageIndex")
    private val rectsAdapter: JsonAdapter<List<RectF>> = moshi.adapter(Types.newParameterizedType(List::class.java,
        `RectF`::class.java), emptySet(), "rects")

    /**
     * Keys may come in any order, a repeated key keeps its last value, and unknown keys are
     * skipped with their values. An explicit null on a required field throws at once via
     * unexpectedNull. A missing required field throws via missingProperty only after the whole
     * object has been read.
     */
    override fun fromJson(reader: JsonReader): ContentElement.Interactive {
        var elementId: String? = null
        var startCFI: CFI? = null
        var endCFI: CFI? = null
        var firstPageIndex: Int? = null
        var lastPageIndex: Int? = null
        var rects: List<RectF>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> elementId = elementIdAdapter.fromJson(reader)
                1 -> startCFI = cfiAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startCFI",
                    "startCFI", reader)
                2 -> endCFI = cfiAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endCFI",
                    "endCFI", reader)
                3 -> firstPageIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("firstPageIndex",
                    "firstPageIndex", reader)
                4 -> lastPageIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastPageIndex",
                    "lastPageIndex", reader)
                5 -> rects = rectsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rects",
                    "rects", reader)
            }
        }
        reader.endObject()
        return ContentElement.Interactive(
                elementId = elementId,
                startCFI = startCFI ?: throw Util.missingProperty("startCFI", "startCFI", reader),
                endCFI = endCFI ?: throw Util.missingProperty("endCFI", "endCFI", reader),
                firstPageIndex = firstPageIndex ?: throw Util.missingProperty("firstPageIndex",
                    "firstPageIndex", reader),
                lastPageIndex = lastPageIndex ?: throw Util.missingProperty("lastPageIndex",
                    "lastPageIndex", reader),
                rects = rects ?: throw Util.missingProperty("rects", "rects", reader)
        )
    }

    /**
     * Writes all six keys, elementId included, in options order. A null value throws
     * NullPointerException rather than writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value: ContentElement.Interactive?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("elementId")
        elementIdAdapter.toJson(writer, value.elementId)
        writer.name("startCFI")
        cfiAdapter.toJson(writer, value.startCFI)
        writer.name("endCFI")
        cfiAdapter.toJson(writer, value.endCFI)
        writer.name("firstPageIndex")
        intAdapter.toJson(writer, value.firstPageIndex)
        writer.name("lastPageIndex")
        intAdapter.toJson(writer, value.lastPageIndex)
        writer.name("rects")
        rectsAdapter.toJson(writer, value.rects)
        writer.endObject()
    }

    override fun toString(): String {
        return buildString(48) {
            append("GeneratedJsonAdapter(").append("ContentElement.Interactive").append(')')
        }
    }
}
