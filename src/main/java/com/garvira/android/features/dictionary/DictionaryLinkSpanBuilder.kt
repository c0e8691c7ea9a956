/*
 * Styles every rich-text link the same way, whatever its id. Each link gets a light-font span when
 * that font resource loads, plus a span that paints the text in the provider's textColor.
 */
package com.garvira.android.features.dictionary

import android.content.Context
import android.text.TextPaint
import android.text.style.CharacterStyle
import androidx.core.content.res.ResourcesCompat
import com.garvira.android.R
import com.garvira.android.extensions.CustomTypefaceSpan
import app.auth.RichTextSpanProvider

open class DictionaryLinkSpanBuilder(context: Context) : RichTextSpanProvider(context) {
    override fun resolveLinkSpans(linkId: String): List<Any> = buildList {
        ResourcesCompat.getFont(context, R.font.mundo_san_light)?.also { typeface ->
            add(CustomTypefaceSpan("", typeface))
        }
        // The colour is read each time the text is drawn, not when the span is built.
        add(object : CharacterStyle() {
            override fun updateDrawState(tp: TextPaint?) {
                tp?.also {
                    it.color = this@DictionaryLinkSpanBuilder.textColor
                }
            }
        })
    }
}
