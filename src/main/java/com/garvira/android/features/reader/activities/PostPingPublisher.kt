/*
 * Waits for the page's current sentence, then dispatches a ping for it. It does so only if that
 * page is still the activity's current page and a sentence was found.
 */
package com.garvira.android.features.reader.activities

import com.garvira.android.flux.actions.ReaderActions
import pager.SentencePage

internal class PostPingPublisher(
  private val page: SentencePage,
  private val activity: ReaderActivity
) {

  suspend fun publish() {
    val currentSentence = page.currentSentence.await()
    // let's make sure the page is still relevant
    if (page == activity.pages?.current && currentSentence != null) {
      activity.store.dispatch(ReaderActions.CreateAndPostCurrentPing(currentSentence.sentenceId))
    }
  }

}
