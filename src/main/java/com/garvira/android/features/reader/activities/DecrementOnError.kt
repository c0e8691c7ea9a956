/*
 * Error callback that decrements the activity's idling resource; the throwable is not read.
 */
package com.garvira.android.features.reader.activities

class DecrementOnError(private val activity: ReaderActivity) {

    operator fun invoke(e: Throwable?) {
        activity.idlingResource.decrement()
    }
}
