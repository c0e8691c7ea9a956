/*
 * Turns reader store state into page navigation, and publishes positions and page info taken from
 * pages back to the store. onStateChanged reacts to a changed current position, skips swipes, and
 * calls publishPosition, which starts a position coroutine and moves the pager. Swipes instead
 * reach publishPositionFromSource, which reads the current page's sentence. Each of the three jobs
 * is cancelled before it is replaced, so at most one of each kind runs, and cancelJobs clears all
 * three.
 */
package com.garvira.android.features.reader.activities

import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReaderPageInfo
import com.garvira.android.models.ReaderPosition
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pager.PageRequest
import pager.PageStack
import pager.SentencePage

class ReaderActivityNavigator(
  private val activity: ReaderActivity
) : ReaderActivity.ReaderActivityStateListener {

  private var navigationJob: Job? = null
  private var positionJob: Job? = null
  private var pageInfoJob: Job? = null

  override fun onStart() {
    super.onStart()
  }

  override fun cancelJobs() {
    navigationJob?.cancel()
    navigationJob = null
    positionJob?.cancel()
    positionJob = null
    pageInfoJob?.cancel()
    pageInfoJob = null

    super.cancelJobs()
  }

  fun publishPageInfo() {
    pageInfoJob?.cancel()
    pageInfoJob = null
    // we only support this for sentence basis pages
    val page = activity.pages?.current as? SentencePage
    if (page == null) {
      activity.store.dispatch(ReaderActions.SetCurrentPageInfo(null))
      return
    }
    pageInfoJob = activity.launch {
      // Both ends must resolve before the info is dispatched, and either id may be null.
      val start = page.firstSentence.await()?.sentenceId
      val end = page.lastSentence.await()?.sentenceId
      activity.store.dispatch(ReaderActions.SetCurrentPageInfo(ReaderPageInfo(start, end)))
    }
  }

  fun publishPositionFromSource(source: ReaderPosition.Source) {
    positionJob?.cancel()
    positionJob = null
    // we only support this for sentence basis pages
    val page = activity.pages?.current as? SentencePage ?: return
    positionJob = activity.launch {
      val current = page.currentSentence.await()
      current?.let {
        activity.store.dispatch(ReaderActions.SetCurrentPosition(
                ReaderPosition.Sentence(it.sentenceId, source)))
      }
    }
  }

  private fun publishPosition(position: ReaderPosition) {
    navigationJob?.cancel()
    activity.appIdlingResource.increment()
    // UNDISPATCHED runs the coroutine up to its first suspension right away, so it may already be
    // complete below; in that case the page move is skipped.
    val job = activity.launch(start = CoroutineStart.UNDISPATCHED) {
      GoToPositionCoroutine(activity, position, this@ReaderActivityNavigator).goToPosition()
    }
    job.invokeOnCompletion(DecrementOnError(activity)::invoke)
    navigationJob = job
    // if it's already completed, no need for anything else..
    if (!job.isCompleted) {
      val segmentation = activity.segmentationSource?.segmentation
      val request = PageRequest(position, segmentation, true, activity.supportFragmentManager)
      navigateToPage(request)
    }
  }

  /** Goes to the page that holds the request's position, once the framer has framed it. */
  private fun navigateToPage(request: PageRequest) {
    activity.framer?.locate(request.position)?.let { navigateToPage(it) }
  }

  fun navigateToPage(page: PageStack.PageItem) {
    // Selecting the page already shown does nothing. A move to an immediate neighbour is animated,
    // while longer jumps switch without animation.
    if (page == activity.pages?.current) return
    val animate = (page == activity.pages?.current?.previous
      || page == activity.pages?.current?.next)

    activity.pages?.select(page)
    activity.view_pager.setCurrentItem(page.index, animate)
  }

  override fun onStateChanged(state: AppState, previousState: AppState?) {
    val currentPosition = previousState?.reader?.navigationStack?.currentPosition
    // Only a change of current position leads to navigation. For example, an update that keeps the
    // same position returns here, as does a first state whose position is null.
    if (currentPosition == state.reader.navigationStack.currentPosition) return
    val position = state.reader.navigationStack.currentPosition ?: return
    // we ignore swipe since it's handled specifically
    if (position.source == ReaderPosition.Source.Swipe) return
    publishPosition(position)
  }
}
