// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

/** MPAndroidChart stand-in: easing functions of chart animations. */
public class Easing {
    public interface EasingFunction extends TimeInterpolator {
        @Override
        float getInterpolation(float input);
    }

    public static final EasingFunction Linear = input -> input;
}
