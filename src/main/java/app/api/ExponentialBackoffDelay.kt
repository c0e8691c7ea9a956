/*
 * Holds a retry delay; next() multiplies it by backoffFactor, capped at maxDelayMs.
 */
package app.api

import kotlin.math.min
import kotlin.math.roundToLong

data class ExponentialBackoffDelay(val delayMs: Long, val maxDelayMs: Long, val backoffFactor: Double = 1.5) {

    fun next() = copy(delayMs = min((delayMs * backoffFactor).roundToLong(), maxDelayMs))
}
