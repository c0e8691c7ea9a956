/*
 * Text view that adds emoji and readmoji spans to every text it is given. It also keeps the
 * attribute set it was inflated with.
 */
package com.garvira.android.ui

import android.content.Context
import android.text.SpannableString
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.garvira.android.extensions.addEmojiSpans
import com.garvira.android.extensions.addReadmojiSpans

class GarviraTextView : AppCompatTextView {
	val attrs: AttributeSet?

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		this.attrs = attrs
		includeFontPadding = false
	}

	override fun setText(text: CharSequence?, type: TextView.BufferType?) {
		// Null text becomes an empty string. Wrapping the text in a SpannableString gives the span
		// helpers something they can mark up.
		val newText = SpannableString(text ?: "")
		newText.addEmojiSpans(context)
		newText.addReadmojiSpans(this)
		super.setText(newText, type)
	}
}
