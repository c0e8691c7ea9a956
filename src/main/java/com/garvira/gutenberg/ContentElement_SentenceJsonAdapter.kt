/*
 * Converts Sentence values to and from JSON objects through Moshi, using field adapters obtained
 * from the Moshi instance at construction. fromJson collects each named value into a local
 * variable. It then builds the Sentence with its primary constructor when "text" was present.
 * Otherwise it uses the Kotlin defaults constructor, found by reflection and cached in
 * constructorRef. toJson writes all eight fields in a fixed order.
 */
package com.garvira.gutenberg

import android.graphics.RectF
import com.garvira.gutenberg.ContentElement.Sentence
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ContentElement_SentenceJsonAdapter(moshi: Moshi) : JsonAdapter<Sentence>(){
    @Volatile
    private var constructorRef: Constructor<Sentence>? = null
    /**
     * The order of these names fixes the indexes selectName returns in fromJson, so reordering
     * them must be matched in the when branches.
     */
    private val options = JsonReader.Options.of("elementId", "startCFI", "endCFI", "sentenceId", "firstPageIndex", "lastPageIndex", "rects", "text")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "elementId")
    private val cFIAdapter: JsonAdapter<CFI> = moshi.adapter(CFI::class.java, emptySet(), "startCFI")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "sentenceId")
    private val listOfRectFAdapter = moshi.adapter<List<RectF>>(Types.newParameterizedType(List::class.java, RectF::class.java), emptySet(), "rects")
    override fun fromJson(reader: JsonReader): Sentence {
        // A cleared bit marks a parameter with a default value that was read from the JSON
        var mask = -1
        var elementId: String? = null
        var startCFI: CFI? = null
        var endCFI: CFI? = null
        var sentenceId: Int? = null
        var firstPageIndex: Int? = null
        var lastPageIndex: Int? = null
        var rects: List<RectF>? = null
        var text: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // elementId is nullable, so an explicit JSON null is kept as is; the required
                // fields below throw unexpectedNull on a null value and missingProperty later if
                // they never appear.
                0 -> elementId = nullableStringAdapter.fromJson(reader)
                1 -> startCFI = cFIAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startCFI", "startCFI", reader)
                2 -> endCFI = cFIAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endCFI", "endCFI", reader)
                3 -> sentenceId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sentenceId", "sentenceId", reader)
                4 -> firstPageIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("firstPageIndex", "firstPageIndex", reader)
                5 -> lastPageIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastPageIndex", "lastPageIndex", reader)
                6 -> rects = listOfRectFAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rects", "rects", reader)
                7 -> {
                    text = nullableStringAdapter.fromJson(reader)
                    // Clears bit 7 because text is the eighth constructor parameter (index 7); an
                    // explicit null still counts as read.
                    mask = mask and (1 shl 7).inv()
                }
                -1 -> {
                    // selectName leaves an unmatched name unconsumed, so both the name and its
                    // value are skipped, and the property is ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // ~(1 shl 7) is -129, which mask holds only when text was read; for example, JSON that
        // omits "text" leaves mask at -1 and falls through to the reflective path.
        if (mask == (1 shl 7).inv()) {
            // Every defaulted parameter was read, so the primary constructor can be called directly
            return Sentence(
                elementId = elementId,
                startCFI = startCFI ?: throw Util.missingProperty("startCFI", "startCFI", reader),
                endCFI = endCFI ?: throw Util.missingProperty("endCFI", "endCFI", reader),
                sentenceId = sentenceId ?: throw Util.missingProperty("sentenceId", "sentenceId", reader),
                firstPageIndex = firstPageIndex ?: throw Util.missingProperty("firstPageIndex", "firstPageIndex", reader),
                lastPageIndex = lastPageIndex ?: throw Util.missingProperty("lastPageIndex", "lastPageIndex", reader),
                rects = rects ?: throw Util.missingProperty("rects", "rects", reader),
                text = text)
        }
        // Otherwise the synthetic defaults constructor fills in the missing values
        val localConstructor: Constructor<Sentence> = this.constructorRef
            ?: Sentence::class.java.getDeclaredConstructor(
                String::class.java,
                CFI::class.java,
                CFI::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                List::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Set bits in mask tell the constructor to use Sentence's own default for those
        // parameters; the trailing null fills the marker parameter that only sets this
        // constructor's signature apart.
        return localConstructor.newInstance(
            elementId,
            startCFI ?: throw Util.missingProperty("startCFI", "startCFI", reader),
            endCFI ?: throw Util.missingProperty("endCFI", "endCFI", reader),
            sentenceId ?: throw Util.missingProperty("sentenceId", "sentenceId", reader),
            firstPageIndex ?: throw Util.missingProperty("firstPageIndex", "firstPageIndex", reader),
            lastPageIndex ?: throw Util.missingProperty("lastPageIndex", "lastPageIndex", reader),
            rects ?: throw Util.missingProperty("rects", "rects", reader),
            text,
            mask,
            null)
    }

    override fun toJson(writer: JsonWriter, value: Sentence?) {
        // A null value is rejected rather than written; callers that need null support wrap this
        // adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("elementId")
        // Whether a null elementId or text appears in the output depends on the writer's
        // serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.elementId)
        writer.name("startCFI")
        cFIAdapter.toJson(writer, value.startCFI)
        writer.name("endCFI")
        cFIAdapter.toJson(writer, value.endCFI)
        writer.name("sentenceId")
        intAdapter.toJson(writer, value.sentenceId)
        writer.name("firstPageIndex")
        intAdapter.toJson(writer, value.firstPageIndex)
        writer.name("lastPageIndex")
        intAdapter.toJson(writer, value.lastPageIndex)
        writer.name("rects")
        listOfRectFAdapter.toJson(writer, value.rects)
        writer.name("text")
        nullableStringAdapter.toJson(writer, value.text)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity 45 is the exact length of the result: 21 characters of prefix, 23 of class
        // name and one closing parenthesis.
        return StringBuilder(45).append("GeneratedJsonAdapter(").append("ContentElement.Sentence").append(')').toString()
    }
}
