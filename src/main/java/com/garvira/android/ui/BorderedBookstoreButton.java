/*
 * Bordered button variant that uses the regular typeface at 10 sp. For XML-built instances its
 * applyTypeface runs after the parent's, so 10 replaces the parent's 13. The one-argument
 * constructor applies neither size.
 */
package com.garvira.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garvira.android.utils.FontProvider;

public class BorderedBookstoreButton extends BorderedButton {

    public BorderedBookstoreButton(Context context) {
        super(context);
    }

    public BorderedBookstoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyTypeface(this, context, attrs);
    }

    public BorderedBookstoreButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyTypeface(this, context, attrs);
    }

    private void applyTypeface(TextView textView, Context context, AttributeSet attr) {
        this.setTypeface(FontProvider.getRegularTypeface(context));
        this.setTextSize(10.0f);
    }
}
