/*
 * Every getter returns a platform typeface chosen by family name or Typeface.SERIF, plus a style.
 * The context argument is never used and no font file is loaded.
 */
package com.garvira.android.utils;

import android.content.Context;
import android.graphics.Typeface;

/** The typefaces of the Java views: the platform's sans-serif family, and its serif one for Merriweather. */
public final class FontProvider {

    private FontProvider() {
    }

    public static Typeface getRegularTypeface(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getLightTypeface(Context context) {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    /**
     * Semi-bold is served by the medium-weight sans-serif family.
     */
    public static Typeface getSemiBoldTypeface(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getBoldTypeface(Context context) {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    public static Typeface getMerriweatherRegular(Context context) {
        return Typeface.create(Typeface.SERIF, Typeface.NORMAL);
    }

    /**
     * This is the same serif family as the regular getter, with only the bold style added.
     */
    public static Typeface getMerriweatherBold(Context context) {
        return Typeface.create(Typeface.SERIF, Typeface.BOLD);
    }
}
