package com.garvira.android.features.reader.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A view showing one [Decoration]; acting on it (a tap) hands the decoration to [onAction]. */
abstract class DecorationView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    abstract val decoration: Decoration

    var onAction: ((Decoration) -> Unit)? = null

    fun performAction() {
        onAction?.invoke(decoration)
    }
}
