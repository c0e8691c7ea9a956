/*
 * Converts PageRenderer.Params to and from JSON while honouring the Kotlin default values of its
 * three optional properties. fromJson reads known names by Options index and clears one bit of a
 * mask for each optional property it sees. It then picks a constructor: the ordinary one when all
 * optional properties were present, otherwise the reflective defaults constructor cached in
 * constructorRef. That constructor receives the mask so it fills in defaults for the bits still
 * set. toJson always writes all four fields.
 */
package com.garvira.gutenberg

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

public class PageRenderer_ParamsJsonAdapter(moshi: Moshi) :
    JsonAdapter<PageRenderer.Params>() {
  private val options: Options =
      Options.of("pageIndex", "selectionStartCFI", "selectionEndCFI", "reloadImages")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "pageIndex")

  private val cfiAdapter: JsonAdapter<CFI?> = moshi.adapter(CFI::class.java, emptySet(),
      "selectionStartCFI")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "reloadImages")

  /**
   * Lazy cache of the defaults constructor. Racing threads may each look it up, but every lookup
   * yields the same declared constructor, so whichever write lands is usable.
   */
  @Volatile
  private var constructorRef: Constructor<PageRenderer.Params>? = null

  public override fun fromJson(reader: JsonReader): PageRenderer.Params {
    var pageIndex: Int? = null
    var selectionStartCFI: CFI? = null
    var selectionEndCFI: CFI? = null
    var reloadImages: Boolean = false
    // Each cleared bit marks a defaulted parameter that was present in the JSON
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> pageIndex = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("pageIndex", "pageIndex", reader)
        1 -> {
          selectionStartCFI = cfiAdapter.fromJson(reader)
          mask = mask and (1 shl 1).inv()
        }
        2 -> {
          selectionEndCFI = cfiAdapter.fromJson(reader)
          mask = mask and (1 shl 2).inv()
        }
        3 -> {
          reloadImages = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("reloadImages", "reloadImages", reader)
          mask = mask and (1 shl 3).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reading all three optional names clears the bits worth 2, 4 and 8 from -1, leaving -15. For
    // example, JSON holding only pageIndex and reloadImages leaves the mask at -9, so control
    // takes the constructor path below.
    if (mask == -15) {
      // Every defaulted parameter was read, so the primary constructor can be used
      return PageRenderer.Params(
          pageIndex = pageIndex ?: throw Util.missingProperty("pageIndex", "pageIndex", reader),
          selectionStartCFI = selectionStartCFI,
          selectionEndCFI = selectionEndCFI,
          reloadImages = reloadImages
      )
    }
    // Otherwise go through the synthetic constructor that fills in the defaults
    val localConstructor: Constructor<PageRenderer.Params> = this.constructorRef
        ?: PageRenderer.Params::class.java.getDeclaredConstructor(
            Int::class.java,
            CFI::class.java,
            CFI::class.java,
            Boolean::class.java,
            Int::class.java,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }
    // The trailing null fills the constructor-marker slot. When reloadImages is absent it is
    // passed as false, but its set mask bit makes the constructor substitute the declared default.
    return localConstructor.newInstance(
        pageIndex ?: throw Util.missingProperty("pageIndex", "pageIndex", reader),
        selectionStartCFI,
        selectionEndCFI,
        reloadImages,
        mask,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value: PageRenderer.Params?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("pageIndex")
    intAdapter.toJson(writer, value.pageIndex)
    writer.name("selectionStartCFI")
    cfiAdapter.toJson(writer, value.selectionStartCFI)
    writer.name("selectionEndCFI")
    cfiAdapter.toJson(writer, value.selectionEndCFI)
    writer.name("reloadImages")
    booleanAdapter.toJson(writer, value.reloadImages)
    writer.endObject()
  }

  public override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("PageRenderer.Params").append(')') }
}
