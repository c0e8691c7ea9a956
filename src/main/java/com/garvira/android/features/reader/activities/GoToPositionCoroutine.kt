/*
 * Suspending navigation to a stored reader position, which returns silently when there is no
 * framer or when the framer cannot locate the position.
 */
package com.garvira.android.features.reader.activities

import com.garvira.android.models.ReaderPosition

class GoToPositionCoroutine(private val activity: ReaderActivity, private val position: ReaderPosition, private val navigator: ReaderActivityNavigator) {

    suspend fun goToPosition() {
        val framer = activity.framer ?: return

        val location = framer.locate(position) ?: return

        navigator.navigateToPage(location)
    }
}
