package com.garvira.android.features.quote.views

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.garvira.android.models.Highlight
import com.garvira.android.models.getFeedHighlightBackgroundColorId
import com.garvira.android.ui.LineHighlightSpan

/**
 * The sentence at the top of the quote screen. [highlight] colours the whole sentence the way the
 * user highlighted it; [clearSelection] takes the colour off again.
 */
class QuoteSentenceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    fun highlight(color: Highlight.Color) {
        val sentence = SpannableString(text.toString())
        sentence.setSpan(
            LineHighlightSpan(ContextCompat.getColor(context, getFeedHighlightBackgroundColorId(color))),
            0,
            sentence.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        text = sentence
    }

    fun clearSelection() {
        text = text.toString()
    }
}
