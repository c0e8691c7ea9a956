/*
 * Replaces the start or end compound drawable while keeping the other three. Also shows or hides
 * text depending on whether any is present, and attaches a debounced text watcher.
 */
package com.garvira.android.extensions

import android.graphics.drawable.Drawable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import app.resources.StringIds
import kotlinx.coroutines.CoroutineScope

fun TextView.setStartDrawable(drawable: Drawable?) {
    // If no relative drawables are set, the absolute left, top, right and bottom ones are used, so
    // drawables set that way survive. Indices 1 and 3 are top and bottom.
    val relativeDrawables = compoundDrawablesRelative.takeUnless { it.all { it == null } } ?: compoundDrawables
    setCompoundDrawablesRelativeWithIntrinsicBounds(
        drawable,
        relativeDrawables[1],
        relativeDrawables[2],
        relativeDrawables[3]
    )
}

fun TextView.setEndDrawable(drawable: Drawable?) {
    val relativeDrawables = compoundDrawablesRelative.takeUnless { it.all { it == null } } ?: compoundDrawables
    setCompoundDrawablesRelativeWithIntrinsicBounds(
        relativeDrawables[0],
        relativeDrawables[1],
        drawable,
        relativeDrawables[3]
    )
}

fun TextView.setTextResOrHide(@StringRes resId: Int) {
    if (resId != 0) {
        setText(resId)
        visibility = View.VISIBLE
    } else visibility = View.GONE
}

fun TextView.setTextOrHide(text: CharSequence?) {
    if (text.isNullOrBlank()) visibility = View.GONE
    else {
        setText(text)
        visibility = View.VISIBLE
    }
}

fun TextView.setTextWithFallback(text: CharSequence?, fallback: CharSequence? = resources.getString(StringIds.textFallback)) {
    setText(text ?: fallback)
    // The view is disabled whenever the fallback is shown, and enabled for any non-null text, even
    // an empty one.
    isEnabled = text != null
}

fun TextView.addDebouncedWatcher(
    coroutineScope: CoroutineScope,
    debouncePeriod: Long = 300L,
    onChanged: (CharSequence) -> Unit
): TextWatcher =
    DebouncingTextWatcher(coroutineScope, debouncePeriod, onChanged).also {
        addTextChangedListener(it)
    }
