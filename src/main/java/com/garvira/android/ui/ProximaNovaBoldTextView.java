/*
 * A TextView whose three constructors each end by setting the typeface from
 * FontProvider.getBoldTypeface for the view's context, so XML-inflated and code-built instances
 * look the same.
 */
package com.garvira.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garvira.android.utils.FontProvider;

public class ProximaNovaBoldTextView extends TextView {

    public ProximaNovaBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyBoldTypeface();
    }

    public ProximaNovaBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBoldTypeface();
    }

    public ProximaNovaBoldTextView(Context context) {
        super(context);
        applyBoldTypeface();
    }

    /**
     * This runs after super(), so it overrides any typeface that XML attributes set during
     * construction.
     */
    private void applyBoldTypeface() {
        this.setTypeface(FontProvider.getBoldTypeface(this.getContext()));
    }

}
