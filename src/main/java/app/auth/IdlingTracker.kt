/*
 * Adds increment and decrement to Espresso's IdlingResource. The counting version forwards every
 * call to a CountingIdlingResource and is idle when its count is zero. The no-op version ignores
 * counts and always reports idle.
 */
package app.auth

import androidx.test.espresso.IdlingResource
import androidx.test.espresso.idling.CountingIdlingResource

interface IdlingTracker : IdlingResource {

    fun decrement()

    fun increment()

    class CountingIdlingTracker(
        @Suppress("SameParameterValue") resourceName: String
    ) : IdlingTracker {

        // Each decrement must follow an increment; CountingIdlingResource throws if its count goes
        // negative.
        private val proxiedResource = CountingIdlingResource(resourceName)

        override fun decrement() {
            proxiedResource.decrement()
        }

        override fun getName(): String = proxiedResource.name

        override fun increment() {
            proxiedResource.increment()
        }

        override fun isIdleNow(): Boolean = proxiedResource.isIdleNow

        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {
            proxiedResource.registerIdleTransitionCallback(callback)
        }
    }

    class NoOpIdlingTracker : IdlingTracker {
        override fun decrement() { /* no-op */
        }

        override fun getName(): String = "noop"

        override fun increment() { /* no-op */
        }

        override fun isIdleNow(): Boolean = true

        /**
         * Dropping the callback is harmless because this tracker never leaves idle.
         */
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) =
            Unit
    }
}
