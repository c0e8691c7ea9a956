/*
 * Hides the soft keyboard for the focused view and clears its focus; with no focused view, nothing
 * is hidden.
 */
package com.garvira.android.extensions

import android.content.Context
import android.view.Window
import android.view.inputmethod.InputMethodManager

fun Window.hideKeyboard()
{
	val focusedView = currentFocus
	// The token is read before clearFocus.
	val token = focusedView?.windowToken
	currentFocus?.clearFocus()
	if (token != null)
	{
		val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
		imm?.hideSoftInputFromWindow(token, 0)
	}
}
