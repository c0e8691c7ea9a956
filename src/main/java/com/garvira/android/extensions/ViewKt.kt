/*
 * View helpers for focus, the soft keyboard, alpha fades and a themed ripple background. The
 * keyboard calls go through the InputMethodManager system service, and the focus helpers chain
 * into them.
 */
package com.garvira.android.extensions

import android.content.Context.INPUT_METHOD_SERVICE
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT
import android.view.animation.AccelerateInterpolator
import android.view.animation.Interpolator

fun View.clearFocusAndHideKeyboard() {
    clearFocus()
    hideKeyboard()
}

fun View.fadeAlpha(
    startAlpha: Float = 0.0f,
    endAlpha: Float = 1.0f,
    duration: Long = 220,
    startDelay: Long = 0,
    interpolator: Interpolator = AccelerateInterpolator(2.0f)
) {
    // Alpha is set before animating so the fade always starts from startAlpha, and cancel drops
    // any fade already running on this view; with the defaults it goes from 0 to 1 over 220 ms.
    alpha = startAlpha
    animate().run {
        cancel()
        setDuration(duration)
        setInterpolator(interpolator)
        alpha(endAlpha)
        this.startDelay = startDelay
        start()
    }
}

fun View.hideKeyboard() {
    val imm = context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun View.requestFocusAndShowKeyboard() {
    if (requestFocus())
        // Shows the keyboard for whichever view actually took focus, which may be a descendant.
        findFocus()?.showKeyboard()
}

fun View.setSelectableBackground() {
    isClickable = true
    TypedValue().let { outValue ->
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }
}

fun View.showKeyboard() {
    val imm = context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(this, SHOW_IMPLICIT)
}

/** Fades the view in from transparent, starting after [endDelayInMillis]. */
fun View.animateAlpha(endDelayInMillis: Long = 0) = fadeAlpha(startDelay = endDelayInMillis)
