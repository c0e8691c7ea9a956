/*
 * Loads the emoji catalogue from a bundled JSON asset, split into a fixed list of categories, and
 * answers lookups against it. loadEmojis parses each listed category once, normalizes every emoji
 * and its skins, then builds a list of all emojis and skins sorted by char, which findByChar and
 * search read. findByChar and search see an empty list until loadEmojis or preload has run, while
 * charIndex calls loadEmojis itself on first use.
 */
package com.garvira.android.features.reactions

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import com.garvira.android.app.MainApplication
import com.garvira.android.extensions.getDrawableResId
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import app.auth.AppComponent
import java.io.InputStreamReader
import java.io.Serializable
import java.util.Locale

object EmojiLibrary : AppComponent {

    @Keep
    data class Emoji(
        val char: String,
        @SerializedName("jp_filename")
        val filename: String,
        val meta: Map<String, EmojiMeta>? = null,
        val skins: List<Emoji>? = null,
        @SerializedName("selected_variant_char")
        val selectedVariantChar: String? = null
    ) : Serializable {

        val emoji: String
            get() = selectedVariantChar ?: char

        @DrawableRes
        fun getDrawableResId(context: Context): Int = context.getDrawableResId("emoji_$filename")
    }

    @Keep
    data class EmojiMeta(
        val name: String,
        val aliases: List<String>? = null
    ) : Serializable

    @Keep
    data class ComplexEmoji(
        @SerializedName("emoji")
        val emoji: Emoji? = null,
        @SerializedName("readmoji")
        val readmoji: ReadmojiLibrary.Readmoji? = null
    )

    // Characters of all emojis and their skins, grouped by their first char
    private val charIndex by lazy {
        /**
         * Keys are the first Char of each string, so emojis whose first Char is the same UTF-16
         * unit share one bucket.
         */
        loadEmojis()
            .values
            .flatten()
            .flatMap { emoji -> listOf(emoji.char) + (emoji.skins ?: emptyList<Emoji>()).map { it.char } }
            .groupBy { it.first() }
    }

    private val categories = listOf(
        "smileys-people",
        "animals-nature",
        "food-drink",
        "activities",
        "travel-places",
        "objects",
        "symbols",
        "flags"
    )

    enum class MatchType {
        EXACT_MATCH,
        POSSIBLE_MATCH,
        IMPOSSIBLE_MATCH
    }

    // Skins always take the parent emoji's meta
    private fun normalized(emoji: Emoji): Emoji {
        // Hyphens become underscores in emoji and skin filenames, so "a-b" turns into "a_b", which
        // is the name getDrawableResId looks up after the "emoji_" prefix.
        return emoji.copy(
            filename = emoji.filename.replace('-', '_'),
            skins = emoji.skins?.map { 
                val skin = it.copy(
                    filename = it.filename.replace('-', '_'),
                    meta = emoji.meta
                )
                skin
            }
        )
    }

    fun findByChar(char: String): Emoji? {
        // The binary search is only valid because sortedEmojis is ordered by char with the same
        // String comparison. It returns null before loading or when the char is absent.
        val index = sortedEmojis.binarySearch { it.char.compareTo(char) }
        return if (index < 0) { null } else { sortedEmojis[index] }
    }

    fun matchType(request: String): MatchType {
        var matchType = MatchType.IMPOSSIBLE_MATCH
        // An empty request has no first char, so it finds no bucket and stays IMPOSSIBLE_MATCH.
        charIndex[request.firstOrNull()]?.forEach {
            when {
                // An exact hit ends the scan at once. A request that is only a prefix of some
                // char, such as a base emoji that starts a skin char, gives POSSIBLE_MATCH.
                it == request -> {
                    return MatchType.EXACT_MATCH
                }
                it.startsWith(request) -> {
                    matchType = MatchType.POSSIBLE_MATCH
                }
            }
        }
        return matchType
    }

    private val emojisByCategory = HashMap<String, List<Emoji>>()
    private var sortedEmojis = emptyList<Emoji>()

    fun loadEmojis(): Map<String, List<Emoji>> {
        // The map doubles as the loaded flag, so if none of the categories is in the asset, each
        // call parses the file again.
        if (emojisByCategory.isEmpty()) {
            InputStreamReader(MainApplication.app.assets.open("reactions/emojis.json"), "UTF-8").use { reader ->
                val rootObject = JsonParser().parse(reader).asJsonObject
                val type = object : TypeToken<List<Emoji>>() {}.type
                
                categories.forEach { category ->
                    rootObject[category]?.let { element ->
                        val emojis = Gson().fromJson<List<Emoji>>(element, type)
                        emojisByCategory[category] = emojis.map { normalized(it) }
                    }
                }
            }
            // Skins go in as separate entries, so findByChar resolves a skin char as well as a
            // base char.
            sortedEmojis = emojisByCategory
                .values
                .flatten()
                .flatMap { listOf(it) + (it.skins ?: emptyList<Emoji>()) }
                .sortedBy { it.char }
        }
        
        return emojisByCategory
    }

    /** Reads the asset now, so the first lookup does not. */
    fun preload() {
        loadEmojis()
    }

    fun search(request: String): List<Emoji> {
        val term = request.lowercase(Locale.getDefault())
        // Skins carry their parent's meta, so a term that matches a base emoji also returns each
        // of its skins.
        return sortedEmojis.filter { emoji ->
            emoji.meta?.values.orEmpty().any { meta ->
                meta.name.contains(term) || meta.aliases.orEmpty().any { alias ->
                    alias.contains(term)
                }
            }
        }
    }
}
