package app.formatting

import android.content.Context
import android.content.res.Resources
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import androidx.fragment.app.Fragment

/**
 * Parses rich text markup into a Spanned object with appropriate spans.
 *
 * Supports:
 * - {{link:linkId:text}} - Clickable link. Links are REFS/IDs that the developer
 *   should maintain in their RichTextDelegate implementation to provide custom
 *   implementations (e.g., open calendar, show dialog, perform action, etc.)
 * - {{style:styleName:text}} - Styled text. Styles are style REFS/IDs that the
 *   developer defines in their RichTextDelegate implementation (e.g., "heading",
 *   "quote", "bold-red", etc.)
 * - {{color:colorValue:text}} - Colored text. Colors are color REFS/IDs that the
 *   developer maintains in their RichTextDelegate implementation (e.g., "primary",
 *   "error", "#FF0000", etc.)
 * - {{emoji:unicodeValue}} - Emoji span. The unicodeValue is a hex unicode value
 *   that is a valid unicode emoji.
 * - {{image:imageResId}} - Image span from a drawable resource ID.
 *
 * @param delegate Optional delegate for custom implementations of links, styles, colors, and emojis
 * @return Spanned object with applied text styling
 */
fun CharSequence.parseRichText(delegate: RichTextDelegate?): Spanned {
    // Edits happen in place on this copy. Spans already on the receiver are carried over and shift
    // with the replaced text.
    val builder = SpannableStringBuilder(this)
    var i = 0

    while (i >= 0 && i < builder.length) {
        val tagStart = builder.indexOf("{{", i)
        if (tagStart < 0) break

        // Find the outermost closing tag by counting nesting levels
        var searchPos = tagStart + 2
        // depth counts inner "{{" not yet closed. In "{{color:c:a {{link:x:b}} d}}" the first "}}"
        // closes the link and the second is tagEnd.
        var depth = 0
        var tagEnd = -1

        while (true) {
            val nextOpen = builder.indexOf("{{", searchPos)
            val nextClose = builder.indexOf("}}", searchPos)

            // No more closing tags found
            if (nextClose < 0) break

            // If we find an opening tag before next closing tag, we're going deeper
            if (nextOpen in searchPos..<nextClose) {
                depth++
                searchPos = nextOpen + 2
                continue
            }

            // Found a closing tag
            if (depth < 1) {
                // This is what we're looking for
                tagEnd = nextClose
                break
            } else {
                // This closes a nested tag, decrease depth
                depth--
                searchPos = nextClose + 2
                continue
            }
        }

        // An unmatched "{{" stops parsing, so it and everything after it stay as plain text.
        if (tagEnd < 0) break

        val content = builder.subSequence(tagStart + 2, tagEnd)
        // limit 3 keeps colons inside the text, so "{{link:id:a:b}}" gives the text "a:b". This
        // split returns CharSequences, so spans in the text survive.
        val parts = content.split(":", limit = 3)
        // Every replacement is shorter than its tag, which has four brace characters, so an
        // unchanged length means nothing was replaced.
        val lengthBefore = builder.length

        // Unknown kinds are left as written. Non-hex emoji values and non-decimal image ids throw
        // NumberFormatException out of this function.
        when (parts.getOrNull(0)?.toString()) {
            // Sentence: {{color:colorValue:sentence}}
            "color" -> applyColorSpan(builder, tagStart, tagEnd + 2, parts.getOrNull(1)?.toString(), parts.getOrNull(2) ?: "", delegate)
            // Sentence: {{link:linkId:sentence}}
            "link" -> applyLinkSpan(builder, tagStart, tagEnd + 2, parts.getOrNull(1)?.toString() ?: "", parts.getOrNull(2) ?: "", delegate)
            // Sentence: {{style:styleName:sentence}}
            "style" -> applyStyleSpan(builder, tagStart, tagEnd + 2, parts.getOrNull(1)?.toString(), parts.getOrNull(2) ?: "", delegate)
            // Sentence: {{emoji:unicodeValue}}
            "emoji" -> applyEmojiSpan(builder, tagStart, tagEnd + 2, parts.getOrNull(1)?.toString()?.toInt(16), delegate)
            // Sentence: {{image:imageResId}}
            "image" -> applyImageSpan(builder, tagStart, tagEnd + 2, parts.getOrNull(1)?.toString()?.toInt(), delegate)
        }

        // Continue from the replaced tag so nested tags in its text are parsed too;
        // a tag left unchanged is skipped so it is not found again
        i = if (builder.length == lengthBefore) tagEnd + 2 else tagStart
    }

    return SpannedString(builder)
}

/**
 * Extension function to get a localized string with rich text formatting from the resource ID.
 *
 * @param resId The string resource ID
 * @param delegate Optional delegate for custom implementations
 * @param formatArgs Optional format arguments
 * @return CharSequence with rich text formatting applied
 */
fun Context.getRichText(resId: Int, delegate: RichTextDelegate?, vararg formatArgs: Any): CharSequence {
    // Format arguments are inserted before parsing, so markup inside an argument is parsed too.
    // getString returns a String, so any styling in the resource is dropped.
    return getString(resId, *formatArgs).parseRichText(delegate)
}

/**
 * Extension function to get a localized string with rich text formatting from the resource ID.
 *
 * @param resId The string resource ID
 * @param delegate Optional delegate for custom implementations
 * @param formatArgs Optional format arguments
 * @return CharSequence with rich text formatting applied
 */
fun Resources.getRichText(resId: Int, delegate: RichTextDelegate?, vararg formatArgs: Any): CharSequence {
    return getString(resId, *formatArgs).parseRichText(delegate)
}

/**
 * Extension function to get a localized string with rich text formatting from the resource ID.
 *
 * @param resId The string resource ID
 * @param delegate Optional delegate for custom implementations
 * @param formatArgs Optional format arguments
 * @return CharSequence with rich text formatting applied
 */
fun Fragment.getRichText(resId: Int, delegate: RichTextDelegate?, vararg formatArgs: Any): CharSequence {
    return getString(resId, *formatArgs).parseRichText(delegate)
}

// ============================================================================
// Helper Functions for Span Application
// ============================================================================

private fun applyColorSpan(
    builder: SpannableStringBuilder,
    start: Int,
    end: Int,
    colorValue: String?,
    text: CharSequence,
    delegate: RichTextDelegate?
) {
    // The tag is replaced even when the color is missing or unresolved, which leaves plain text.
    // After the replace, the text begins at start.
    builder.replace(start, end, text)
    if (colorValue != null) {
        val colorInt = delegate?.resolveColor(colorValue)
        if (colorInt != null) {
            builder.setSpan(
                ForegroundColorSpan(colorInt),
                start,
                start + text.length,
                SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
}

private fun applyLinkSpan(
    builder: SpannableStringBuilder,
    start: Int,
    end: Int,
    linkId: String,
    text: CharSequence,
    delegate: RichTextDelegate?
) {
    // A missing linkId arrives as an empty string. The LinkSpan below is still set, even with no
    // delegate.
    builder.replace(start, end, text)
    val spanEnd = start + text.length  // Calculate the actual end position

    // Apply custom spans from delegate
    delegate?.resolveLinkSpans(linkId)?.forEach { span ->
        builder.setSpan(span, start, spanEnd, SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // Always apply the default LinkSpan with click handler
    builder.setSpan(
        LinkSpan(linkId, delegate?.onLinkClicked),
        start,
        spanEnd,
        SPAN_EXCLUSIVE_EXCLUSIVE
    )
}

private fun applyStyleSpan(
    builder: SpannableStringBuilder,
    start: Int,
    end: Int,
    styleName: String?,
    text: CharSequence,
    delegate: RichTextDelegate?
) {
    // {{style}} with no name stays unchanged and is later skipped. {{style:x}} has a name and
    // empty text, so it is removed.
    if (styleName == null) return
    builder.replace(start, end, text)
    delegate?.resolveStyle(styleName)?.forEach { span ->
        builder.setSpan(span, start, start + text.length, SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

private fun applyEmojiSpan(
    builder: SpannableStringBuilder,
    start: Int,
    end: Int,
    unicodeValue: Int?,
    delegate: RichTextDelegate?
) {
    if (unicodeValue == null) return

    // Code points above 0xFFFF become a surrogate pair of two chars, so the span end uses
    // emoji.length. Invalid code points make toChars throw.
    val emoji = String(Character.toChars(unicodeValue))
    builder.replace(start, end, emoji)

    // Apply custom spans from delegate
    delegate?.resolveEmoji(emoji)?.let { span ->
        builder.setSpan(span, start, start + emoji.length, SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

private fun applyImageSpan(
    builder: SpannableStringBuilder,
    start: Int,
    end: Int,
    imageResId: Int?,
    delegate: RichTextDelegate?
) {
    // Replace the tag with a single space character
    builder.replace(start, end, " ")

    // The tag is already one space even when the id or the context is missing. Any ImageSpan
    // covers exactly that one char.
    if (imageResId == null) return

    // Apply ImageSpan
    delegate?.context?.let { context ->
        builder.setSpan(
            ImageSpan(context, imageResId),
            start,
            start + 1,
            SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
}
