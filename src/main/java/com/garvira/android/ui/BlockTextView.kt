package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text view for a block of text, such as the invite screen's error and not-found messages. */
class BlockTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
