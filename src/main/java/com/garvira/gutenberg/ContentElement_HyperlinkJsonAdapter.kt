/*
 * Converts ContentElement.Hyperlink to and from a JSON object with seven keys. Reading walks the
 * object once and matches each key against options. Each value goes to a per-type adapter taken
 * from the Moshi instance at construction and is held in a nullable local. The Hyperlink is built
 * only after endObject. Writing emits the same keys in a fixed order through the same adapters.
 */
package com.garvira.gutenberg

import android.graphics.RectF
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ContentElement_HyperlinkJsonAdapter(moshi: Moshi) : JsonAdapter<ContentElement.Hyperlink>() {

    /**
     * Order matters: selectName returns the position of the matched key in this list, and the when
     * branches in fromJson depend on those positions; for example, "url" is 3 and "rects" is 6.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("elementId", "startCFI",
      "endCFI", "url", "firstPageIndex", "lastPageIndex", "rects")
    /**
     * Only elementId is typed nullable, so it alone accepts an explicit JSON null or an absent
     * key.
     */
    private val elementIdAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "elementId")
    /**
     * Fields of the same type share one adapter: startCFI and endCFI both use this one, and the
     * two page indexes share intAdapter.
     */
    private val cfiAdapter: JsonAdapter<CFI> = moshi.adapter(CFI::class.java, emptySet(), "startCFI")
    private val urlAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "url")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "firstPageIndex")
    /**
     * Handles rects as a JSON array of RectF values, looked up as the parameterized type
     * List<RectF>.
     */
    private val rectsAdapter: JsonAdapter<List<RectF>> = moshi.adapter(Types.newParameterizedType(List::class.java, `RectF`::class.java), emptySet(), "rects")

    /**
     * Fields are filled as their keys appear, in any order, and a repeated key overwrites the
     * earlier value. A required field fails in two ways: an explicit null throws at that value,
     * and an absent key throws after the object ends. So {"url":null} fails while reading url, and
     * an object lacking lastPageIndex fails only after endObject.
     */
    override fun fromJson(reader: JsonReader): ContentElement.Hyperlink {
        var elementId: String? = null
        var startCFI: CFI? = null
        var endCFI: CFI? = null
        var url: String? = null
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
                // There is no null check here, so a JSON null leaves elementId null.
                0 -> elementId = elementIdAdapter.fromJson(reader)
                1 -> startCFI = cfiAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startCFI",
                    "startCFI", reader)
                2 -> endCFI = cfiAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endCFI",
                    "endCFI", reader)
                3 -> url = urlAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url",
                    reader)
                4 -> firstPageIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("firstPageIndex",
                    "firstPageIndex", reader)
                5 -> lastPageIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastPageIndex",
                    "lastPageIndex", reader)
                6 -> rects = rectsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rects",
                    "rects", reader)
            }
        }
        reader.endObject()
        return ContentElement.Hyperlink(
                elementId = elementId,
                startCFI = startCFI ?: throw Util.missingProperty("startCFI", "startCFI", reader),
                endCFI = endCFI ?: throw Util.missingProperty("endCFI", "endCFI", reader),
                url = url ?: throw Util.missingProperty("url", "url", reader),
                firstPageIndex = firstPageIndex ?: throw Util.missingProperty("firstPageIndex",
                    "firstPageIndex", reader),
                lastPageIndex = lastPageIndex ?: throw Util.missingProperty("lastPageIndex",
                    "lastPageIndex", reader),
                rects = rects ?: throw Util.missingProperty("rects", "rects", reader)
        )
    }

    /**
     * Writes every key, elementId included, in the order of the options list. A null value throws
     * instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value: ContentElement.Hyperlink?) {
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
        writer.name("url")
        urlAdapter.toJson(writer, value.url)
        writer.name("firstPageIndex")
        intAdapter.toJson(writer, value.firstPageIndex)
        writer.name("lastPageIndex")
        intAdapter.toJson(writer, value.lastPageIndex)
        writer.name("rects")
        rectsAdapter.toJson(writer, value.rects)
        writer.endObject()
    }

    override fun toString(): String {
        return buildString(46) {
            append("GeneratedJsonAdapter(").append("ContentElement.Hyperlink").append(')')
        }
    }
}
