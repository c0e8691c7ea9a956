/*
 * Moshi adapter that reads and writes ContentElement.Anchor as a JSON object with six named
 * fields. Each field's value is handed to a typed adapter obtained once from the Moshi instance at
 * construction. While reading, names are matched by position in options; an explicit null in a
 * required field fails at once, and a missing required field fails after the whole object is
 * consumed. Only elementId may be null or absent. Writing emits all six fields in a fixed order.
 */
package com.garvira.gutenberg

import android.graphics.RectF

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ContentElement_AnchorJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ContentElement.Anchor>() {
  /**
   * The position of each name here is the index selectName returns, so the branches in fromJson
   * must keep this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("elementId", "startCFI",
      "endCFI", "firstPageIndex", "lastPageIndex", "rects")

  /**
   * Nullable String adapter, since elementId is the only optional field.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "elementId")

  private val cFIAdapter: JsonAdapter<CFI?> = moshi.adapter(CFI::class.java, emptySet(), "startCFI")

  /**
   * Uses the primitive int type; a JSON null passed to this adapter fails, and the required-field
   * checks below also reject null.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "firstPageIndex")

  private val listOfRectFAdapter: JsonAdapter<List<RectF>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, RectF::class.java), emptySet(),
      "rects")

  /**
   * Locals start as null so that after the loop a null means the key never appeared; a repeated
   * key simply overwrites the earlier value.
   */
  override fun fromJson(reader: JsonReader): ContentElement.Anchor {
    var elementId: String? = null
    var startCFI: CFI? = null
    var endCFI: CFI? = null
    var firstPageIndex: Int? = null
    var lastPageIndex: Int? = null
    var rects: List<RectF>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Returns -1 for any name not in options.
      when (reader.selectName(options)) {
        0 -> elementId = stringAdapter.fromJson(reader)
        1 -> startCFI = cFIAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startCFI",
            "startCFI", reader)
        2 -> endCFI = cFIAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endCFI", "endCFI",
            reader)
        3 -> firstPageIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("firstPageIndex",
            "firstPageIndex", reader)
        4 -> lastPageIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastPageIndex",
            "lastPageIndex", reader)
        5 -> rects = listOfRectFAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rects",
            "rects", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its value must be skipped to keep the reader aligned on the next
          // key.
          reader.skipValue()
        }
      }
    }
    // The object is closed before the required-field checks, so the missing-property errors come
    // only after every key has been read.
    reader.endObject()
    return ContentElement.Anchor(
        elementId = elementId,
        startCFI = startCFI ?: throw Util.missingProperty("startCFI", "startCFI", reader),
        endCFI = endCFI ?: throw Util.missingProperty("endCFI", "endCFI", reader),
        firstPageIndex = firstPageIndex ?: throw Util.missingProperty("firstPageIndex",
            "firstPageIndex", reader),
        lastPageIndex = lastPageIndex ?: throw Util.missingProperty("lastPageIndex",
            "lastPageIndex", reader),
        rects = rects ?: throw Util.missingProperty("rects", "rects", reader))
  }

  override fun toJson(writer: JsonWriter, value_: ContentElement.Anchor?) {
    // This adapter does not accept null; a nullable Anchor needs the nullSafe wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // elementId is written through the nullable adapter, so a null value is handed to it like any
    // other.
    writer.name("elementId")
    stringAdapter.toJson(writer, value_.elementId)
    writer.name("startCFI")
    cFIAdapter.toJson(writer, value_.startCFI)
    writer.name("endCFI")
    cFIAdapter.toJson(writer, value_.endCFI)
    writer.name("firstPageIndex")
    intAdapter.toJson(writer, value_.firstPageIndex)
    writer.name("lastPageIndex")
    intAdapter.toJson(writer, value_.lastPageIndex)
    writer.name("rects")
    listOfRectFAdapter.toJson(writer, value_.rects)
    writer.endObject()
  }

  /**
   * 43 is exactly the length of "GeneratedJsonAdapter(ContentElement.Anchor)": 21 + 21 + 1
   * characters.
   */
  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("ContentElement.Anchor").append(')') }
}
