/*
 * Builds the layered icons for text highlights and markers: a background shape tinted with a color
 * resource, with a number drawn on top. Each function picks the background tint and the counter's
 * text color from its inputs, then stacks the two layers into one LayerDrawable.
 */
package com.garvira.android.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import androidx.core.content.ContextCompat
import com.garvira.android.extensions.tintDrawableRes
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.models.Highlight
import resources.R

fun Context.createHighlightDrawable(
    readerTheme: ReaderTheme,
    color: Highlight.Color?,
    counter: Int
): Drawable {
    // Layers are drawn in list order, so the background is added first and the counter text paints
    // over it.
    val layers = mutableListOf<Drawable>()

    // If the background resource cannot be loaded, nothing is added here and the result holds only
    // the counter layer.
    ContextCompat.getDrawable(
        this,
        R.drawable.highlight_background
    )?.let { drawable ->
        drawable.tintDrawableRes(
            this,
            if (color != null) {
                readerTheme.getHighlightColorRes(color)
            } else {
                R.color.counter_background
            }
        )
    }?.let { tintedDrawable ->
        layers.add(tintedDrawable)
    }

    layers.add(
        TextCounterDrawable.create(
            this,
            counter,
            when {
                // With no highlight color the background uses counter_background. In that case,
                // and on a dark theme, the text uses counter_text; only a light theme with a color
                // switches to counter_text_inverse.
                color == null -> R.color.counter_text
                !readerTheme.isDark -> R.color.counter_text_inverse
                else -> R.color.counter_text
            },
            0.5f
        )
    )

    return LayerDrawable(layers.toTypedArray())
}

fun Context.createMarkerDrawable(
    isMine: Boolean,
    counter: Int
): Drawable {
    val layers = mutableListOf<Drawable>()

    // Markers of the current user get the accent tint, and all others get the plain counter
    // background.
    ContextCompat.getDrawable(this, R.drawable.marker_background)
        ?.let { drawable ->
            drawable.tintDrawableRes(
                this,
                if (isMine) {
                    R.color.accent
                } else {
                    R.color.counter_background
                }
            )
        }
        ?.let { tintedDrawable ->
            layers.add(tintedDrawable)
        }

    // The inverse text color goes with the accent background so the number stays readable on it.
    layers.add(
        TextCounterDrawable.create(
            this,
            counter,
            if (isMine) {
                R.color.counter_text_inverse
            } else {
                R.color.counter_text
            },
            -1f
        )
    )

    return LayerDrawable(layers.toTypedArray())
}
