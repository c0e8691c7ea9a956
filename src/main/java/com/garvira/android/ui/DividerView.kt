package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ReaderThemeable

class DividerView : View, ReaderThemeable {
	private var theme: ReaderTheme = ReaderTheme.WHITE

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	override fun applyTheme(readerTheme: ReaderTheme) {
		theme = readerTheme
		val color = ContextCompat.getColor(context, theme.accentColorRes)
		setBackgroundColor(color)
	}

	/**
	 * Re-applying the stored theme on attach gives the divider a background even when
	 * applyTheme was never called, using the WHITE accent.
	 */
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		applyTheme(theme)
	}
}
