/*
 * A TextView whose three constructors all end by calling applyLightTypeface, which sets the
 * typeface returned by FontProvider.getLightTypeface for this view's context.
 */
package com.garvira.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garvira.android.utils.FontProvider;

public class ProximaNovaLightTextView extends TextView {

    public ProximaNovaLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyLightTypeface();
    }

    public ProximaNovaLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyLightTypeface();
    }

    public ProximaNovaLightTextView(Context context) {
        super(context);
        applyLightTypeface();
    }

    /**
     * This call comes after super(), so it replaces any typeface or text style that XML attributes
     * applied.
     */
    private void applyLightTypeface() {
        this.setTypeface(FontProvider.getLightTypeface(this.getContext()));
    }

}
