/*
 * A TextView whose three constructors each finish by setting the typeface from
 * FontProvider.getRegularTypeface. Inflated and hand-built instances therefore match.
 */
package com.garvira.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garvira.android.utils.FontProvider;

public class ProximaNovaRegularTextView extends TextView {

    public ProximaNovaRegularTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyRegularTypeface();
    }

    public ProximaNovaRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyRegularTypeface();
    }

    public ProximaNovaRegularTextView(Context context) {
        super(context);
        applyRegularTypeface();
    }

    /**
     * Because this runs after super() returns, it overrides whatever typeface the layout
     * attributes chose.
     */
    private void applyRegularTypeface() {
        this.setTypeface(FontProvider.getRegularTypeface(this.getContext()));
    }
}
