/*
 * Span that sets a given Typeface on the paint for both drawing and measuring. The family string
 * goes only to the parent span.
 */
package com.garvira.android.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        applyTypefaceStyle(textPaint, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        applyTypefaceStyle(textPaint, typeface);
    }

    private static void applyTypefaceStyle(Paint paint, Typeface typeface) {

        Typeface oldTypeface = paint.getTypeface();
        int oldStyle = oldTypeface == null ? 0 : oldTypeface.getStyle();
        // Style bits that the old font had and the new one lacks are faked. Example: an old
        // BOLD_ITALIC (3) with a plain new face (0) gives 3, so both fake bold and a -0.25 skew
        // are applied.
        int newStyle = oldStyle & ~typeface.getStyle();

        if ((newStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((newStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }
}
