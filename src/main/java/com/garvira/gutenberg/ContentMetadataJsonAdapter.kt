/*
 * Reads and writes ContentMetadata as a JSON object with Moshi, handing each property to a Moshi
 * adapter made once in the constructor. fromJson walks the object's names, fills a nullable local
 * per property and builds the object only after the whole object is read, throwing if any property
 * was null or absent. Unknown names are skipped. toJson writes all seven properties in a fixed
 * order and rejects a null value.
 */
package com.garvira.gutenberg

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ContentMetadataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ContentMetadata>() {
    /**
     * selectName returns a name's position in this list, so the when branches in fromJson depend
     * on this exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("pageWidth", "pageHeight", "pageCount", "sentences", "hyperlinks", "interactives", "anchors")
    /**
     * One float adapter serves both pageWidth and pageHeight; the last argument only names the
     * property in Moshi's error messages.
     */
    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java, emptySet(), "pageWidth")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "pageCount")
    private val sentencesAdapter: JsonAdapter<List<ContentElement.Sentence>> = moshi.adapter(Types.newParameterizedType(List::class.java,
        ContentElement.Sentence::class.java), emptySet(), "sentences")
    private val hyperlinksAdapter: JsonAdapter<List<ContentElement.Hyperlink>> = moshi.adapter(Types.newParameterizedType(List::class.java,
        ContentElement.Hyperlink::class.java), emptySet(), "hyperlinks")
    private val interactivesAdapter: JsonAdapter<List<ContentElement.Interactive>> = moshi.adapter(Types.newParameterizedType(List::class.java,
        ContentElement.Interactive::class.java), emptySet(), "interactives")
    private val anchorsAdapter: JsonAdapter<List<ContentElement.Anchor>> = moshi.adapter(Types.newParameterizedType(List::class.java,
        ContentElement.Anchor::class.java), emptySet(), "anchors")

    override fun toString(): String {
        return "GeneratedJsonAdapter(ContentMetadata)"
    }

    /**
     * If a name appears twice, the later value overwrites the earlier one; an explicit JSON null
     * fails at once with unexpectedNull, while an absent name fails only in the constructor call
     * below.
     */
    override fun fromJson(reader: JsonReader): ContentMetadata {
        var pageWidth: Float? = null
        var pageHeight: Float? = null
        var pageCount: Int? = null
        var sentences: List<ContentElement.Sentence>? = null
        var hyperlinks: List<ContentElement.Hyperlink>? = null
        var interactives: List<ContentElement.Interactive>? = null
        var anchors: List<ContentElement.Anchor>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // -1 means the name is not in options, so both the name and its whole value
                    // are consumed to keep the reader aligned.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> pageWidth = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pageWidth",
                    "pageWidth", reader)
                1 -> pageHeight = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pageHeight",
                    "pageHeight", reader)
                2 -> pageCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pageCount",
                    "pageCount", reader)
                3 -> sentences = sentencesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sentences",
                    "sentences", reader)
                4 -> hyperlinks = hyperlinksAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hyperlinks",
                    "hyperlinks", reader)
                5 -> interactives = interactivesAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("interactives", "interactives", reader)
                6 -> anchors = anchorsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("anchors", "anchors",
                    reader)
            }
        }
        reader.endObject()
        // Each required property is checked here after endObject, so a missing one is reported
        // only once the whole object has been consumed.
        return ContentMetadata(
            pageWidth = pageWidth ?: throw Util.missingProperty("pageWidth", "pageWidth", reader),
            pageHeight = pageHeight ?: throw Util.missingProperty("pageHeight", "pageHeight", reader),
            pageCount = pageCount ?: throw Util.missingProperty("pageCount", "pageCount", reader),
            sentences = sentences ?: throw Util.missingProperty("sentences", "sentences", reader),
            hyperlinks = hyperlinks ?: throw Util.missingProperty("hyperlinks", "hyperlinks", reader),
            interactives = interactives ?: throw Util.missingProperty("interactives", "interactives", reader),
            anchors = anchors ?: throw Util.missingProperty("anchors", "anchors", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ContentMetadata?) {
        // The adapter does not write null; wrapping it with nullSafe() makes Moshi write a JSON
        // null before this method is reached.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Keys are written in declaration order, matching the options list, and the transient
        // index fields are never written.
        writer.name("pageWidth")
        floatAdapter.toJson(writer, value.pageWidth)
        writer.name("pageHeight")
        floatAdapter.toJson(writer, value.pageHeight)
        writer.name("pageCount")
        intAdapter.toJson(writer, value.pageCount)
        writer.name("sentences")
        sentencesAdapter.toJson(writer, value.sentences)
        writer.name("hyperlinks")
        hyperlinksAdapter.toJson(writer, value.hyperlinks)
        writer.name("interactives")
        interactivesAdapter.toJson(writer, value.interactives)
        writer.name("anchors")
        anchorsAdapter.toJson(writer, value.anchors)
        writer.endObject()
    }
}
