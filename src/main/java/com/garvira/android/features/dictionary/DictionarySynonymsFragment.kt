/*
 * Shows a dictionary entry's synonyms as tappable links grouped by part of speech. mapStateToProps
 * looks up the entry by a key that newInstance stores as JSON in the fragment arguments. render
 * builds rich-text markup from that entry, and parseRichText turns the markup into styled text
 * with link spans. Tapping a link decodes the synonym and passes a new key with the same language
 * tag to listener, if one is set. The arguments must be set before state is mapped or a link is
 * clicked, because parseDictionaryArgument throws when they are missing.
 */
package com.garvira.android.features.dictionary

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView
import app.auth.AppConfig
import app.formatting.parseRichText
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.extensions.putJson
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryEntry
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.DictionaryPosTag
import com.garvira.android.ui.base.StoreFragment
import com.google.gson.reflect.TypeToken

class DictionarySynonymsFragment : StoreFragment<DictionaryEntry?>(ResourceIds.fragmentDictionarySynonyms) {

    var listener: DictionaryLinkListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.setBackgroundResource(0)
        // LinkMovementMethod lets the link spans created in render react to taps.
        view.findViewById<TextView>(ViewIds.dictionarySynonymsText).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * The lookup gives null when the state holds no entry for the key, and render then shows empty
     * text.
     */
    override fun mapStateToProps(state: AppState) = state.dictionary.entries[parseDictionaryArgument()]

    override fun render(state: DictionaryEntry?, previousState: DictionaryEntry?) {
        // No view means nothing to draw, so the render is skipped.
        val view = view ?: return

        // Synonyms grouped by part of speech, written as rich-text markup with one link per synonym
        val rawText = SpannableStringBuilder()

        if (state != null)
            state.etymologies?.let {
                val posTags = mutableListOf<DictionaryPosTag>()
                // Part-of-speech tags from every etymology are put into one list in order, and a
                // null tag list adds nothing.
                it.forEach { posTags += it.posTags ?: listOf() }
                // Tags with null or empty synonyms are dropped, so no heading is shown without
                // bullets under it.
                posTags.filter { it.synonyms?.isNotEmpty() ?: false }.forEach {
                    // The small break is added only before the second and later groups, never
                    // above the first heading.
                    if (rawText.isNotBlank())
                        rawText.appendLineBreak(0.2f)

                    val posLabel = DictionaryEntryFragment.getPosLabel(view.context, it.name)
                    rawText.append("{{style:b:${posLabel}}}")
                            .append('\n')
                            .appendLineBreak(0.2f)

                    it.synonyms?.forEach { synonym ->
                        val encoded = Uri.encode(synonym)
                        // The link id is the percent-encoded synonym, which onLinkClicked decodes
                        // back, while the visible text is the raw synonym.
                        rawText.append("• ")
                                .append("{{link:${encoded}:${synonym}}}").append('\n')
                    }
                }
            }

        // Each bullet ends with a newline, so the last one is removed to avoid a trailing empty
        // line.
        if (rawText.endsWith('\n'))
            rawText.replace(rawText.length - 1, rawText.length, "")

        view.findViewById<TextView>(ViewIds.dictionarySynonymsText).text = rawText.parseRichText(DictionaryLinkMovement(this, view.context))
    }

    private fun SpannableStringBuilder.appendLineBreak(
            relativeSize: Float): SpannableStringBuilder = this.apply {
        append("\n")
        // The span covers only the newline just appended, so a size of 0.2 makes that break a
        // small gap rather than a full blank line.
        setSpan(RelativeSizeSpan(relativeSize), length - 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // The dictionary key is stored in the arguments as JSON
    private fun parseDictionaryArgument(): DictionaryKey.Dictionary = this.arguments?.let {
        // Reads the JSON that newInstance wrote under "key"; a missing value ends in
        // IllegalStateException.
        val dictionaryJson = it.getString("key", null)
        dictionaryJson?.let { json ->
            AppConfig.gson.create().fromJson<DictionaryKey.Dictionary>(
                    json, object : TypeToken<DictionaryKey.Dictionary>() {}.type)
        }
    } ?: throw IllegalStateException()

    class DictionaryLinkMovement(
            fragment: DictionarySynonymsFragment,
            context: Context) : DictionaryLinkSpanBuilder(context) {

        // The language tag is read again from the arguments at click time, so the new lookup stays
        // in the current entry's language.
        override val onLinkClicked: (linkId: String) -> Unit = { linkId ->
            fragment.listener?.let { listener ->
                val word = Uri.decode(linkId)
                val languageTag = fragment.parseDictionaryArgument().languageTag
                listener.onLinkClick(DictionaryKey.Dictionary(word, languageTag))
            }
        }
    }

    companion object {

        fun newInstance(key: DictionaryKey.Dictionary): DictionarySynonymsFragment {
            val fragment = DictionarySynonymsFragment()
            val bundle = Bundle()
            // The key is stored as JSON under "key", which is the name parseDictionaryArgument
            // reads.
            bundle.putJson("key", key)
            fragment.arguments = bundle
            return fragment
        }
    }
}
