/*
 * TextView that sets FontProvider's Merriweather regular typeface in every constructor. Each call
 * runs after the superclass constructor has read the XML attributes, so it replaces any typeface
 * given in the layout.
 */
package com.garvira.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garvira.android.utils.FontProvider;

public class MerriweatherRegularTextView extends TextView {
    public MerriweatherRegularTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    public MerriweatherRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public MerriweatherRegularTextView(Context context) {
        super(context);
        applyFont();
    }

    private void applyFont() {
        setTypeface(FontProvider.getMerriweatherRegular(getContext()));
    }
}
