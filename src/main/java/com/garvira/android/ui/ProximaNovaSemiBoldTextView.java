/*
 * A TextView whose three constructors each call applySemiBoldTypeface after super(). That method
 * installs FontProvider.getSemiBoldTypeface for the view's context.
 */
package com.garvira.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garvira.android.utils.FontProvider;

public class ProximaNovaSemiBoldTextView extends TextView {

    public ProximaNovaSemiBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applySemiBoldTypeface();
    }

    public ProximaNovaSemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applySemiBoldTypeface();
    }

    public ProximaNovaSemiBoldTextView(Context context) {
        super(context);
        applySemiBoldTypeface();
    }

    /**
     * This is called last in every constructor, so it wins over any typeface or textStyle that XML
     * attributes gave during construction.
     */
    private void applySemiBoldTypeface() {
        this.setTypeface(FontProvider.getSemiBoldTypeface(this.getContext()));
    }

}
