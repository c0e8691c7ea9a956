/*
 * Collects Unit ticks from a flow and, on each one, dispatches a ping for the reader's current
 * sentence. Missing state, or a position that is not a sentence, sends nothing.
 */
package com.garvira.android.features.reader.activities

import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.models.ReaderPosition
import kotlinx.coroutines.flow.FlowCollector

internal class PingEmitter(private val activity: ReaderActivity) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        val current = activity.currentState?.reader?.navigationStack?.currentPosition
        val sentence = current as? ReaderPosition.Sentence ?: return
        activity.store.dispatch(ReaderActions.CreateAndPostCurrentPing(sentence.sentenceId))
    }
}
