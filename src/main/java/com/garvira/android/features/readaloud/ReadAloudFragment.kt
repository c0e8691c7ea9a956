/*
 * Shows one read-aloud and its replies from the store. mapStateToProps builds the cell's props
 * from the read-aloud id in the arguments, and looks up each reply id listed for that read-aloud
 * in the replies map. render then rebinds only what changed since the last props. onViewCreated
 * asks for the read-aloud and its replies, and render asks for the start and end quotes once a new
 * read-aloud without a start sentence arrives. argsFor in the companion writes the bundle that the
 * getters read back.
 */
package com.garvira.android.features.readaloud

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import com.garvira.android.R
import com.garvira.android.extensions.putReadingContext
import com.garvira.android.extensions.readReadingContext
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.requests.ReadAloudsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadAloudReply
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.UserContent
import com.garvira.android.ui.AudioView
import com.garvira.android.ui.base.StoreFragment

/**
 * One read-aloud, the destination of openReadAloud: its cell, then its replies. Both are fetched
 * when the view is created; openComments scrolls down to the replies once they show.
 */
class ReadAloudFragment : StoreFragment<ReadAloudFragment.Props>(R.layout.fragment_read_aloud) {

  data class Props(val cell: ReadAloudCell.Props, val replies: List<ReadAloudReply>)

  /**
   * Read from the arguments on each access; requireArguments throws if the fragment has no bundle,
   * and orEmpty turns a missing id into an empty string instead of null.
   */
  private val readAloudId: String
    get() = requireArguments().getString(ARG_READ_ALOUD_ID).orEmpty()

  private val readingContext: ReadingContext?
    get() = arguments?.readReadingContext()

  /**
   * Set once the scroll to the replies is posted, so later changes to the reply list do not scroll
   * again; it is a plain field, so a recreated fragment starts at false and scrolls once more.
   */
  private var scrolledToComments = false

  /**
   * mapNotNull drops reply ids whose reply is not in repliesById yet, so fewer replies than ids
   * may show; a read-aloud with no reply entry maps to an empty list.
   */
  override fun mapStateToProps(state: AppState): Props = Props(
    // The cell is this screen, so it offers no action to open it again.
    ReadAloudCell.Props.create(state, readAloudId, readingContext, showOpenAction = false),
    state.readAlouds.repliesForReadAloud[readAloudId]?.items.orEmpty().mapNotNull { state.readAlouds.repliesById[it] }
  )

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    view.findViewById<Toolbar>(R.id.toolbar).setToolbarBackNavigation(this)
    store.dispatch(ReadAloudsRequests.BatchFetchByIds(listOf(readAloudId), readingContext))
    // Only the first REPLIES_LIMIT (50) replies from offset 0 are requested; nothing here asks for
    // more.
    store.dispatch(ReadAloudsRequests.FetchRepliesForReadAloud(readAloudId, 0, REPLIES_LIMIT))
  }

  override fun onPause() {
    super.onPause()
    // Stops the cell's playback when the fragment leaves the foreground.
    view?.findViewById<ReadAloudCell>(R.id.readAloudCell)?.stopAudio()
  }

  override fun render(props: Props, oldProps: Props?) {
    // render may be called while no view exists; then nothing is drawn.
    val view = view ?: return
    if (props.cell != oldProps?.cell) {
      view.findViewById<ReadAloudCell>(R.id.readAloudCell).bind(props.cell)
    }
    // The cell's page button needs the quotes the read-aloud starts and ends at.
    val readAloud = props.cell.readAloud
    // Runs once per read-aloud id, because the id must differ from the previous props, and only
    // while the cell has no start sentence. distinct keeps one id when both quotes are the same,
    // e.g. [q1, q1] becomes [q1].
    if (readAloud != null && readAloud.readAloudId != oldProps?.cell?.readAloud?.readAloudId && props.cell.startSentenceId == null) {
      store.dispatch(QuotesRequests.BatchFetchById(listOfNotNull(readAloud.startQuoteId, readAloud.endQuoteId).distinct(), readingContext))
    }
    // Any change to the list rebuilds every reply view, since all views are removed and added
    // again; the title is hidden while there are no replies.
    if (props.replies != oldProps?.replies) {
      val list = view.findViewById<LinearLayout>(R.id.readAloudReplies)
      list.removeAllViews()
      props.replies.forEach { reply -> list.addView(replyView(list, reply)) }
      view.findViewById<View>(R.id.readAloudRepliesTitle).isVisible = props.replies.isNotEmpty()
      // Scrolls only if the arguments asked to open comments, only once, and only after at least
      // one reply exists, since the title stays hidden until then.
      if (arguments?.getBoolean(ARG_OPEN_COMMENTS) == true && !scrolledToComments && props.replies.isNotEmpty()) {
        scrolledToComments = true
        // post waits until the new rows are laid out, so the title's top is its final place below
        // the cell.
        view.findViewById<NestedScrollView>(R.id.readAloudScroll).post {
          view.findViewById<NestedScrollView>(R.id.readAloudScroll).smoothScrollTo(0, view.findViewById<View>(R.id.readAloudRepliesTitle).top)
        }
      }
    }
  }

  /** A reply is a recording or a text. */
  private fun replyView(parent: LinearLayout, reply: ReadAloudReply): View =
    when (val content = reply.content) {
      is UserContent.Audio -> AudioView(parent.context).apply { bindUserAudio(content) }
      is UserContent.Text -> TextView(parent.context).apply { text = content.value.joinToString("") { it.text } }
      else -> TextView(parent.context)
    }

  companion object {
    private const val ARG_READ_ALOUD_ID = "read_aloud_id"
    private const val ARG_AUTOPLAY = "autoplay"
    private const val ARG_OPEN_COMMENTS = "open_comments"
    private const val REPLIES_LIMIT = 50

    /**
     * openComments defaults to false; putReadingContext adds the reading context to the same
     * bundle, and readingContext reads it back with readReadingContext.
     */
    fun argsFor(readAloudId: String, readingContext: ReadingContext?, autoplay: Boolean, openComments: Boolean = false): Bundle =
      bundleOf(ARG_READ_ALOUD_ID to readAloudId, ARG_AUTOPLAY to autoplay, ARG_OPEN_COMMENTS to openComments).apply {
        putReadingContext(readingContext)
      }
  }
}
