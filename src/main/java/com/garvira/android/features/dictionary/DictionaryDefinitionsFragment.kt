/*
 * Renders one dictionary entry's definitions as a single styled text block, grouped under
 * part-of-speech headings, and passes taps on in-text word links to a listener. The store supplies
 * the entry for the key stored as JSON in the arguments. render then builds inline markup through
 * appendEtymologies, which calls appendDefinition recursively, and appendParagraph adds
 * hanging-indent spans; parseRichText turns that markup into styles and links. The expanded flag
 * limits the collapsed view to three top-level definitions, and tapping the show-more button flips
 * it, which triggers a fresh render.
 */
package com.garvira.android.features.dictionary

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView
import app.auth.AppConfig
import app.formatting.parseRichText
import com.garvira.android.R
import com.garvira.android.extensions.putJson
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryDefinition
import com.garvira.android.models.DictionaryEntry
import com.garvira.android.models.DictionaryEtymology
import com.garvira.android.models.DictionaryKey
import com.garvira.android.ui.base.StoreFragment
import com.google.android.material.button.MaterialButton
import com.google.gson.reflect.TypeToken

class DictionaryDefinitionsFragment : StoreFragment<DictionaryEntry?>(R.layout.fragment_dictionary_entry) {
    companion object Factory {
        fun newInstance(
            key: DictionaryKey.Dictionary,
            isExpanded: Boolean,
        ): DictionaryDefinitionsFragment {
            // The key travels as JSON under "key" and is decoded again by dictionaryKey, so both
            // sides must agree on that name and on the Gson form.
            return DictionaryDefinitionsFragment().apply {
                arguments =
                    Bundle().apply {
                        putJson("key", key)
                        putBoolean("is_expanded", isExpanded)
                    }
            }
        }
    }

    private var listener: DictionaryLinkListener? = null
    /**
     * Starts true but is overwritten in onViewCreated. Every write invalidates the store
     * subscription, so render runs again with the new cap.
     */
    private var expanded: Boolean = true
        set(value) {
            field = value
            invalidateSubscription()
        }

    private val dictionaryKey: DictionaryKey.Dictionary
        get() {
            // Decoded from the arguments on every access, including each mapStateToProps call and
            // each link tap. Throws IllegalStateException when the fragment was built without the
            // key argument.
            return arguments?.getString("key", null)?.let {
                AppConfig.gson.create().fromJson<DictionaryKey.Dictionary>(
                    it,
                    object : TypeToken<DictionaryKey.Dictionary>() {}.type,
                )
            } ?: throw IllegalStateException()
        }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // When arguments exist but lack the flag, getBoolean reads false; the true fallback
        // applies only when arguments are null. This assignment already goes through the setter
        // and invalidates the subscription.
        expanded = arguments?.getBoolean("is_expanded") ?: true
        view.setBackgroundResource(0)
        // Without LinkMovementMethod, the link spans produced by parseRichText would not respond
        // to taps.
        view.findViewById<TextView>(R.id.dictionaryEntryText).movementMethod = LinkMovementMethod.getInstance()
    }

    fun getListener(): DictionaryLinkListener? = listener

    override fun mapStateToProps(state: AppState): DictionaryEntry? {
        // A null result means the entry is not in the store yet. render then produces empty text
        // and hides the show-more button.
        return state.dictionary.entries[dictionaryKey]
    }

    override fun render(
        entry: DictionaryEntry?,
        previousEntry: DictionaryEntry?,
    ) {
        // Renders that arrive before the view exists, or after it is destroyed, are ignored.
        val view = this.view ?: return
        val markup = SpannableStringBuilder()
        val showedFewEntries = appendEtymologies(view.context, entry?.etymologies, markup)
        // Every non-empty build ends with the newline that closes its last heading or definition
        // line, so that character is dropped. Empty markup contains no newline and is skipped,
        // which also keeps the replace range from going negative.
        if (markup.contains('\n')) {
            markup.replace(markup.length - 1, markup.length, "")
        }

        val textView = view.findViewById<TextView>(R.id.dictionaryEntryText)
        textView.text =
            markup.parseRichText(
                object : DictionaryLinkSpanBuilder(view.context) {
                    // hrefs were Uri-encoded when appendDefinition built the link markup, so they
                    // are decoded here. The new key keeps this entry's language tag, and taps are
                    // dropped while no listener is set.
                    override val onLinkClicked: (String) -> Unit = onLinkClicked@{ href ->
                        val listener = this@DictionaryDefinitionsFragment.getListener() ?: return@onLinkClicked
                        listener.onLinkClick(
                            DictionaryKey.Dictionary(
                                Uri.decode(href),
                                dictionaryKey.languageTag,
                            ),
                        )
                    }
                },
            )

        // The button appears only while the view is collapsed and appendEtymologies actually left
        // something out. Tapping it sets expanded, whose setter re-renders with every definition.
        if (!expanded && showedFewEntries) {
            view.findViewById<MaterialButton>(R.id.showMoreButton).setOnClickListener { expanded = true }
            view.findViewById<MaterialButton>(R.id.showMoreButton).visibility = View.VISIBLE
        } else {
            view.findViewById<MaterialButton>(R.id.showMoreButton).setOnClickListener(null)
            view.findViewById<MaterialButton>(R.id.showMoreButton).visibility = View.GONE
        }
    }

    fun setListener(value: DictionaryLinkListener?) {
        listener = value
    }

    private fun SpannableStringBuilder.appendSmallNewline(fontScale: Float): SpannableStringBuilder {
        // The RelativeSizeSpan covers only the newline character, so the line it ends is drawn at
        // that fraction of the text size, giving a thinner gap than a full blank line.
        return append("\n").apply {
            setSpan(
                RelativeSizeSpan(fontScale),
                length - 1,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }

    // Returns true when the collapsed view left out some definitions.
    private fun appendEtymologies(
        context: Context,
        etymologies: List<DictionaryEtymology>?,
        markup: SpannableStringBuilder,
    ): Boolean {
        // Null etymologies produce no markup and report that nothing was hidden.
        val etymologies = etymologies ?: return false
        // Tag names are gathered across all etymologies and de-duplicated in first-seen order, so
        // a part of speech shared by several etymologies gets one heading.
        val uniqueTagNames =
            etymologies
                .flatMap { etymology -> (etymology.posTags ?: emptyList()).map { it.name } }
                .distinct()
        // count runs across all headings. It numbers top-level definitions 1, 2, 3 continuously
        // and also serves as the collapse cap; sub-definitions are not counted. Example,
        // collapsed, with noun having 2 definitions and verb 2: noun shows 1 and 2, then the verb
        // heading, then verb shows 3, and the fourth definition returns true. With three noun
        // definitions, the verb heading is not even started.
        var count = 0
        uniqueTagNames.forEach { uniqueExpandableTagLabel ->
            if (!expanded && count >= 3) return true
            // The small gap only separates groups, so the first heading gets none.
            if (markup.isNotBlank()) {
                markup.appendSmallNewline(0.4f)
            }
            markup
                .append(
                    "{{style:b:${
                        DictionaryEntryFragment.getPosLabel(
                            context,
                            uniqueExpandableTagLabel,
                        )
                    }}}",
                )
                .append('\n')
            // Each etymology contributes the definitions of its first tag with this name, in
            // etymology order.
            etymologies
                .mapNotNull { e ->
                    e.posTags?.find { it.name == uniqueExpandableTagLabel }
                }
                .forEach { posTag ->
                    (posTag.definitions ?: emptyList()).forEach { definition ->
                        if (!expanded && count >= 3) return true
                        markup.appendDefinition(definition, index = count, depth = 0)
                        ++count
                    }
                }
        }

        return false
    }

    private fun SpannableStringBuilder.appendDefinition(
        definition: DictionaryDefinition,
        index: Int,
        depth: Int,
    ): SpannableStringBuilder {
        // Top-level bullets are 1-based numbers taken from index. Every deeper level uses letters,
        // and each level restarts at a because sub-definitions are indexed from 0 under their
        // parent.
        val bulletText =
            if (depth == 0) {
                (index + 1).toString()
            } else {
                // Letter bullets: 0 -> a, 25 -> z, 26 -> aa
                var remaining: Int? = index
                // Emits base-26 digits from the least significant end, subtracting one on each
                // carry so there is no zero digit, and stops once remaining becomes null. Example
                // 27: digit 1 with remaining 0, then digit 0 with remaining null; reversed, [0, 1]
                // gives ab.
                generateSequence {
                    remaining?.let { value ->
                        val digit = value % 26
                        remaining = (value / 26 - 1).takeIf { it >= 0 }
                        digit
                    }
                }.toList().reversed()
                    .joinToString("") { (it + 'a'.code).toChar().toString() }
            }
        val bulletMarkup = "{{color:text_color_medium2:${bulletText}.}} "
        // Blank text is treated as absent, so a definition made only of links still gets a
        // bulleted line.
        val text = definition.text?.takeUnless { it.isBlank() } ?: ""
        // Each link becomes markup whose target is the Uri-encoded word and whose label is the raw
        // word; onLinkClicked in render decodes the target back.
        val linksSubheading =
            if (definition.links?.any() == true) {
                requireContext().getString(
                    R.string.dictionary_links_format,
                    definition.links.joinToString(", ") { "{{link:${Uri.encode(it)}:${it}}}" },
                )
            } else {
                ""
            }

        // When text is present, the links line follows as a separate paragraph aligned with the
        // text column. With only links, the links take the bullet line. When both are empty,
        // nothing is written for this definition, but its sub-definitions still are.
        if (text.isNotBlank()) {
            appendSmallNewline(0.2f)
            appendParagraph(SpannableStringBuilder().append(bulletMarkup).append(text), depth = depth)
            append('\n')
            if (linksSubheading.isNotBlank()) {
                appendParagraph(linksSubheading, depth = depth, firstParagraph = false)
                append('\n')
            }
        } else if (linksSubheading.isNotBlank()) {
            appendSmallNewline(0.2f)
            appendParagraph(SpannableStringBuilder().append(bulletMarkup).append(linksSubheading), depth = depth)
            append('\n')
        }

        if (definition.subDefinitions?.any() == true) {
            // Each nesting level recurses one depth deeper and restarts indices at 0.
            definition.subDefinitions.onEachIndexed { childIndex, childDefinition ->
                appendDefinition(definition = childDefinition, index = childIndex, depth = depth + 1)
            }
        }

        return this
    }

    private fun SpannableStringBuilder.appendParagraph(
        content: CharSequence,
        depth: Int,
        firstParagraph: Boolean = true,
    ): SpannableStringBuilder {
        val indentSpacing = requireContext().resources.getDimensionPixelSize(R.dimen.dictionary_definition_indent)
        return append(content).apply {
            // LeadingMarginSpan.Standard(first, rest) gives a hanging indent: the bullet line
            // starts at depth*indent and wrapped lines start at (depth+1)*indent. For example,
            // with a 16px indent at depth 1, that is 16px then 32px. A continuation paragraph uses
            // (depth+1)*indent for every line, so it lines up with the text after the bullet. The
            // span covers only the content just appended.
            setSpan(
                if (firstParagraph) {
                    LeadingMarginSpan.Standard(depth * indentSpacing, (depth + 1) * indentSpacing)
                } else {
                    LeadingMarginSpan.Standard((depth + 1) * indentSpacing)
                },
                length - content.length,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }
}
