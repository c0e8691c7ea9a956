/*
 * Bordered button variant that uses the light typeface at 15 sp. For XML-built instances its
 * applyTypeface runs after the parent's, replacing the regular face at 13 sp. The one-argument
 * constructor leaves the default font.
 */
package com.garvira.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garvira.android.utils.FontProvider;

public class BorderedButtonLight extends BorderedButton {

    public BorderedButtonLight(Context context) {
        super(context);
    }

    public BorderedButtonLight(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyTypeface(this, context, attrs);
    }

    public BorderedButtonLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyTypeface(this, context, attrs);
    }

    private void applyTypeface(TextView textView, Context context, AttributeSet attr) {
        this.setTypeface(FontProvider.getLightTypeface(context));
        this.setTextSize(15.0f);
    }
}
