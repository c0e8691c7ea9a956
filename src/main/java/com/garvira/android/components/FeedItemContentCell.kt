/*
 * Renders one feed item's content, read from the store by feedItemId, as linkified text with an
 * embed, or as audio with transcript controls, plus optional report details. render picks a branch
 * by content type and hides the other branches' views, because a reused view may still show an
 * earlier item's state. For audio that is still processing, the transcript button dispatches a
 * fetch request with a retry callback, and each call of that callback re-dispatches the request
 * ten seconds later through the cell's handler. Once a transcript is present, bindTranscript wires
 * the button to toggle the transcript text.
 */
package com.garvira.android.components

import android.os.Handler
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.extensions.linkifyContent
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.UserContent
import com.garvira.android.models.UserReport
import com.garvira.android.ui.AudioView
import com.garvira.android.ui.EmbedContent
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton
import tw.geothings.rekotlin.StoreType
import java.text.DateFormat

class FeedItemContentCell(
  key: CharSequence,
  owner: LifecycleOwner,
  private val feedItemId: String,
  private val userReport: UserReport? = null
) : StoreEpoxyModel<UserContentProps>(owner, ResourceIds.feedItemContentCell) {
  /**
   * Runs delayed transcript retries; it is built without a looper argument, so it uses the looper
   * of the thread that constructs the cell.
   */
  private val handler = Handler()

  init {
    id(key)
  }

  override fun onViewInflated(view: View) {
    super.onViewInflated(view)

    // Required in order to get links to work.
    view.findViewById<GarviraTextView>(ViewIds.textContent).movementMethod = LinkMovementMethod.getInstance()
  }

  /**
   * Cancels any embed load and resets the audio view, so a reused view carries no state from the
   * previous item.
   */
  override fun unbind(view: View) {
    super.unbind(view)
    view.findViewById<EmbedContent>(ViewIds.embedContent).cancelLoad()
    view.findViewById<AudioView>(ViewIds.audioContent).reset()
  }

  /**
   * A missing item or missing content gives null userContent, which render handles in its branch
   * that hides everything.
   */
  override fun mapStateToProps(state: AppState): UserContentProps =
    UserContentProps(
      state.feeds.feedItems[feedItemId]?.content
    )

  override fun render(props: UserContentProps, previousProps: UserContentProps?, view: View) {
    val text = (props.userContent as? UserContent.Text)?.value
    val audio = props.userContent as? UserContent.Audio

    // When content is null, or is neither Text nor Audio, the content views are reset and hidden.
    when {
      // The text branch also resets and hides audio and clears the transcript controls, since this
      // view may have shown audio before.
      text != null -> {
        view.findViewById<GarviraTextView>(ViewIds.textContent).apply {
          this.text = text.linkifyContent(view.context)
          visibility = View.VISIBLE
        }
        // The embed gets the raw text, not the linkified version.
        view.findViewById<EmbedContent>(ViewIds.embedContent).bindContent(text)
        view.findViewById<EmbedContent>(ViewIds.embedContent).visibility = View.VISIBLE

        view.findViewById<AudioView>(ViewIds.audioContent).apply {
          reset()
          visibility = View.GONE
        }
        bindTranscript(view, null)
      }

      audio != null -> {
        view.findViewById<GarviraTextView>(ViewIds.textContent).visibility = View.GONE
        view.findViewById<EmbedContent>(ViewIds.embedContent).visibility = View.GONE
        view.findViewById<AudioView>(ViewIds.audioContent).bindUserAudio(audio)

        // A processing clip has no transcript yet, so the button offers to request one; its label
        // stays empty until requestTranscript sets it.
        if (audio.isProcessing) {
          view.findViewById<MaterialButton>(ViewIds.transcriptButton).apply {
            visibility = View.VISIBLE
            isEnabled = true
            this.text = ""
            // The cell is passed so the companion function can reach its feedItemId, handler and
            // store.
            setOnClickListener { requestTranscript(view, this@FeedItemContentCell) }
          }
        } else {
          // A non-null transcript shows the toggle button, and a null one hides every transcript
          // view.
          bindTranscript(view, audio.transcript)
        }
      }

      else -> {
        view.findViewById<GarviraTextView>(ViewIds.textContent).visibility = View.GONE
        view.findViewById<EmbedContent>(ViewIds.embedContent).visibility = View.GONE
        view.findViewById<AudioView>(ViewIds.audioContent).apply {
          reset()
          visibility = View.GONE
        }
        bindTranscript(view, null)
      }
    }

    // Report details appear only for cells built with a userReport.
    if (userReport != null) {
      view.findViewById<TextView>(ViewIds.reportInfo).apply {
        visibility = View.VISIBLE

        val date = DateFormat.getDateInstance(DateFormat.SHORT)
          .format(userReport.created.date)
        val authorName = userReport.author?.name?.toString() ?: ""

        // A missing author name is passed to the format string as an empty string.
        this.text = context.getString(StringIds.reportDetails, date, authorName)
      }
    } else {
      view.findViewById<TextView>(ViewIds.reportInfo).visibility = View.GONE
    }
  }

  /**
   * With null, the button, text and progress are hidden and the click listener is dropped. With a
   * transcript, its text is loaded but kept GONE until the button toggles it.
   */
  private fun bindTranscript(view: View, transcript: String?) {
    when {
      transcript == null -> {
        view.findViewById<MaterialButton>(ViewIds.transcriptButton).apply {
          visibility = View.GONE
          setOnClickListener(null)
        }

        view.findViewById<TextView>(ViewIds.transcriptText).visibility = View.GONE

        view.findViewById<ProgressBar>(ViewIds.transcriptProgress).visibility = View.GONE
      }

      else -> {
        view.findViewById<ProgressBar>(ViewIds.transcriptProgress).visibility = View.GONE

        view.findViewById<MaterialButton>(ViewIds.transcriptButton).apply {
          visibility = View.VISIBLE
          isEnabled = true
          text = context.getString(StringIds.showTranscript)
          setOnClickListener { toggleTranscript(view, this) }
        }

        view.findViewById<TextView>(ViewIds.transcriptText).apply {
          text = transcript
          visibility = View.GONE
        }
      }
    }
  }

  companion object {
    /**
     * Flips the transcript text between VISIBLE and GONE, then labels the button with what the
     * next click does: hide while visible, show otherwise.
     */
    private fun toggleTranscript(view: View, button: View) {
      val transcriptVisible = view.findViewById<TextView>(ViewIds.transcriptText).run {
        visibility = if (visibility == View.VISIBLE) {
          View.GONE
        } else {
          View.VISIBLE
        }

        visibility == View.VISIBLE
      }

      val buttonText = when {
        transcriptVisible -> StringIds.hideTranscript
        else -> StringIds.showTranscript
      }

      view.findViewById<MaterialButton>(ViewIds.transcriptButton).text = button.context.getString(buttonText)
    }

    /**
     * Disables the button to stop repeated requests and shows progress; both render branches that
     * show the button set isEnabled back to true.
     */
    private fun requestTranscript(view: View, cell: FeedItemContentCell) {
      view.findViewById<MaterialButton>(ViewIds.transcriptButton).apply {
        isEnabled = false
        text = resources.getString(StringIds.fetchingTranscript)
      }

      view.findViewById<ProgressBar>(ViewIds.transcriptProgress).visibility = View.VISIBLE

      // A new fetcher is built for each click and holds only the id, handler and store, not the
      // view.
      val transcriptFetcher = TranscriptFetcher(
        cell.feedItemId,
        cell.handler,
        cell.store
      )

      cell.store.dispatch(FeedRequests.FetchFeedItemTranscript(cell.feedItemId, transcriptFetcher::retry))
    }
  }

  /**
   * Each retry call posts a dispatch of the same request 10 seconds later and passes retry again,
   * so retries repeat for as long as the request keeps calling it.
   */
  private data class TranscriptFetcher(
    private val id: String,
    private val handler: Handler,
    private val store: StoreType<AppState>
  ) {
    fun retry() {
      handler.postDelayed(
        { fetchTranscript() },
        10_000 // ms
      )
    }

    private fun fetchTranscript() {
      store.dispatch(FeedRequests.FetchFeedItemTranscript(id, this::retry))
    }
  }
}
