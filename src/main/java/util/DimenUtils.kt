package util

import kotlin.math.roundToInt

/** Number helpers for the values the screens show: a stepper's value, a duration's minutes. */
object DimenUtils {

    /** Rounds to the nearest whole number, halves up: 1.5 gives 2, -0.5 gives 0. */
    fun round(value: Double): Int = value.roundToInt()

    /** A count of minutes as the whole number a counter shows, e.g. 59.6 gives 60. */
    fun formatMinutes(minutes: Float): Int = minutes.roundToInt()
}
