/*
 * An EditText whose three constructors each end by setting the typeface from
 * FontProvider.getRegularTypeface. Typed text and hints then share that face whether the field is
 * inflated or built in code.
 */
package com.garvira.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.garvira.android.utils.FontProvider;

public class ProximaRegularEditText extends EditText {


    public ProximaRegularEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyRegularTypeface();
    }

    public ProximaRegularEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyRegularTypeface();
    }

    public ProximaRegularEditText(Context context) {
        super(context);
        applyRegularTypeface();
    }

    /**
     * This runs after super(), so it replaces any typeface that XML attributes set while the
     * EditText was being built.
     */
    private void applyRegularTypeface() {
        this.setTypeface(FontProvider.getRegularTypeface(this.getContext()));
    }
}
