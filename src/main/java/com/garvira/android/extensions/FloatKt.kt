package com.garvira.android.extensions

import kotlin.math.max
import kotlin.math.min

fun Float.clampWithThreshold(minimumValue: Float, maximumValue: Float, threshold: Float): Float {
    require(minimumValue <= maximumValue)
    require(threshold >= 0f)

    // First clamp the lower bound
    val lowerBound = max(minimumValue, min(this, maximumValue))
    // Within threshold snaps to a bound, lower checked first; e.g. 0..10, threshold 1: 0.5→0,
    // 9.5→10, 5→5.
    if (lowerBound - minimumValue < threshold) {
        return minimumValue
    }

    // Else: try to clamp the upper bound
    if (maximumValue - lowerBound < threshold) {
        return maximumValue
    }

    return lowerBound
}
