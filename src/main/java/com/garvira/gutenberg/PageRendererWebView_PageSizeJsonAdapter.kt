/*
 * Converts PageRendererWebView.PageSize to and from a JSON object with float fields pageWidth and
 * pageHeight. fromJson matches names against a prebuilt Options table by index, reads each value
 * with a shared Float adapter and skips unknown fields. toJson writes both fields in a fixed
 * order.
 */
package com.garvira.gutenberg

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PageRendererWebView_PageSizeJsonAdapter(moshi: Moshi) :
    JsonAdapter<PageRendererWebView.PageSize>() {
  private val options: Options = Options.of("pageWidth", "pageHeight")

  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java,
      emptySet(), "pageWidth")

  /**
   * Both fields are required. A JSON null throws unexpectedNull as soon as it is read, and a field
   * still absent after the whole object is consumed throws missingProperty. If a name repeats, its
   * last value wins.
   */
  public override fun fromJson(reader: JsonReader): PageRendererWebView.PageSize {
    var pageWidth: Float? = null
    var pageHeight: Float? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> pageWidth = floatAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("pageWidth", "pageWidth", reader)
        1 -> pageHeight = floatAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("pageHeight", "pageHeight", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return PageRendererWebView.PageSize(
        pageWidth = pageWidth ?: throw Util.missingProperty("pageWidth", "pageWidth", reader),
        pageHeight = pageHeight ?: throw Util.missingProperty("pageHeight", "pageHeight", reader)
    )
  }

  /**
   * A null value throws instead of writing JSON null, so callers that need null support must wrap
   * this adapter with nullSafe().
   */
  public override fun toJson(writer: JsonWriter, value: PageRendererWebView.PageSize?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("pageWidth")
    floatAdapter.toJson(writer, value.pageWidth)
    writer.name("pageHeight")
    floatAdapter.toJson(writer, value.pageHeight)
    writer.endObject()
  }

  public override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("PageRendererWebView.PageSize").append(')') }
}
