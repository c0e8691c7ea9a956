/*
 * Publishes the current page's sentence as the reader position, marked as coming from a swipe.
 */
package com.garvira.android.features.reader.activities

import com.garvira.android.models.ReaderPosition

internal class SwipeScrollHandler(private val activity: ReaderActivity) {

    fun handle() {
        activity.navigator.publishPositionFromSource(ReaderPosition.Source.Swipe)
    }
}
