// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

/** MPAndroidChart stand-in: unit conversions. */
public final class Utils {
    private Utils() {}

    public static float convertDpToPixel(float dp) { return dp * Resources.getSystem().getDisplayMetrics().density; }
}
