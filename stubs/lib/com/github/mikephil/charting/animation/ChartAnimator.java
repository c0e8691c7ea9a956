// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.animation;

import android.animation.ValueAnimator;

/** MPAndroidChart stand-in: the phases (0..1) that reveal a chart along x and y while it animates. */
public class ChartAnimator {
    private final ValueAnimator.AnimatorUpdateListener mListener;
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public ChartAnimator(ValueAnimator.AnimatorUpdateListener listener) { mListener = listener; }

    public float getPhaseX() { return mPhaseX; }
    public float getPhaseY() { return mPhaseY; }

    public void animateX(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setInterpolator(easing);
        a.setDuration(durationMillis);
        a.addUpdateListener(animation -> mPhaseX = (float) animation.getAnimatedValue());
        a.addUpdateListener(mListener);
        mPhaseX = 0f;
        a.start();
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setInterpolator(easing);
        a.setDuration(durationMillis);
        a.addUpdateListener(animation -> mPhaseY = (float) animation.getAnimatedValue());
        a.addUpdateListener(mListener);
        mPhaseY = 0f;
        a.start();
    }

    /**
     * Here the listener hears both animations, so it gets updates from each of them;
     * MPAndroidChart adds it only to the longer-running one.
     */
    public void animateXY(int durationMillisX, int durationMillisY, Easing.EasingFunction easingX, Easing.EasingFunction easingY) {
        animateX(durationMillisX, easingX);
        animateY(durationMillisY, easingY);
    }
}
