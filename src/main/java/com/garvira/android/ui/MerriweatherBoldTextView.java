/*
 * TextView that sets FontProvider's Merriweather bold typeface in each of its three constructors.
 * The font applies whether the view is built in code or from XML; size and colour are left to the
 * layout.
 */
package com.garvira.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garvira.android.utils.FontProvider;

public class MerriweatherBoldTextView extends TextView {
	public MerriweatherBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont();
	}

	public MerriweatherBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont();
	}

	public MerriweatherBoldTextView(Context context) {
		super(context);
		applyFont();
	}

	private void applyFont() {
		setTypeface(FontProvider.getMerriweatherBold(getContext()));
	}
}
