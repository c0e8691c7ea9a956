/*
 * Span helpers for editable text. One turns tag-marked ranges into styled ranges by deleting the
 * tags, and the others add or remove emoji and readmoji spans. addEmojiSpans scans greedily using
 * EmojiLibrary match types, while addReadmojiSpans gathers ReadmojiLibrary pattern matches and
 * then spans every occurrence of each.
 */
package com.garvira.android.extensions

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.features.reactions.ReadmojiLibrary

// Removes each openTag/closeTag pair and applies the built spans to the text they enclosed
fun SpannableStringBuilder.applySpansBetweenTags(
    openTag: String,
    closeTag: String,
    spanBuilder: () -> Iterable<Pair<Any, Int>>,
): SpannableStringBuilder {
    var index = 0

    while (index < length) {
        val openTagStart = indexOf(openTag, index, ignoreCase = false)
        if (openTagStart < 0) break
        val openTagEnd = openTagStart + openTag.length

        val closeTagStart = indexOf(closeTag, openTagEnd, ignoreCase = false)
        // An open tag with no close tag after it ends the loop and stays in the text.
        if (closeTagStart < 0) break
        val closeTagEnd = closeTagStart + closeTag.length

        // The close tag is deleted first so that openTagStart and openTagEnd still point at the
        // open tag.
        replace(closeTagStart, closeTagEnd, "")

        replace(openTagStart, openTagEnd, "")
        // The enclosed text now ends at the close tag's start minus the open tag's length. For
        // example, "a<em>b</em>c" becomes "abc" with index = 6 - 4 = 2, so the spans cover 1..2
        // and scanning resumes there.
        index = closeTagStart - openTag.length

        // The builder runs once per pair, so each range gets its own span objects.
        spanBuilder().forEach {
            setSpan(it.first, openTagStart, index, it.second)
        }
    }

    return this
}

fun Spannable.removeEmojiSpans() {
    val emojiSpans = getSpans(0, length, EmojiSpan::class.java)
    for (span in emojiSpans) {
        removeSpan(span)
    }
}

fun Spannable.removeReadmojiSpans() {
    val readmojiSpans = getSpans(0, length, ReadmojiSpan::class.java)
    for (span in readmojiSpans) {
        removeSpan(span)
    }
}

fun Spannable.addEmojiSpans(context: Context) {
    var idx = 0
    while (idx < length) {
        val next = idx + 1
        // End of the longest exact emoji match starting at idx
        var to = -1
        if (next <= length) {
            // Keeps the last end that gives an exact match, so the longest emoji wins. The scan
            // stops at the first impossible match.
            for (end in next..length) {
                val string = subSequence(idx, end).toString()
                val matchType = EmojiLibrary.matchType(string)
                if (matchType == EmojiLibrary.MatchType.EXACT_MATCH) {
                    to = end
                } else if (matchType == EmojiLibrary.MatchType.IMPOSSIBLE_MATCH) {
                    break
                }
            }
        }
        if (to != -1) {
            val string = subSequence(idx, to).toString()
            val emoji = EmojiLibrary.findByChar(string)
            if (emoji != null) {
                val span = EmojiSpan(context, emoji)
                setSpan(span, idx, to, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            // Skips past the whole match even when findByChar returns null, so no shorter emoji
            // inside it is tried.
            idx = to
        } else {
            idx = next
        }
    }
}

fun Spannable.addReadmojiSpans(view: View) {
    val matches = HashSet<String>()
    val regex = ReadmojiLibrary.lookup.pattern().matcher(this)
    while (regex.find()) {
        regex.group(0)?.let { matches.add(it) }
    }

    // Each distinct matched string is spanned at every plain-text occurrence. Searching resumes
    // after each occurrence, so overlapping occurrences are skipped.
    for (codeAndAlias in matches) {
        var from = 0
        while (true) {
            val where = indexOf(codeAndAlias, startIndex = from, ignoreCase = false)
            if (where <= -1) break
            val span = ReadmojiSpan(codeAndAlias, view)
            setSpan(span, where, where + codeAndAlias.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            from = where + codeAndAlias.length
        }
    }
}
