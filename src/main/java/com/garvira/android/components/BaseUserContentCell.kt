/*
 * Renders one user content item into a shared cell layout. Unknown content hides the whole cell;
 * otherwise render fills the avatar and username link, then the text and embed for text items or
 * the player and transcript for audio items, then the report divider, revision line, timestamp and
 * popup menu. Subclasses supply the menu items, menu handling and the transcript fetch. The
 * transcript button flips transcriptVisible and may start a coroutine that calls fetchTranscript
 * every 10 seconds, and render reads both fields to choose the transcript text and spinner state.
 * bind resets the toggle, and unbind clears listeners, loads and the job so a recycled view starts
 * empty.
 */
package com.garvira.android.components

import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.view.iterator
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.auth.AppDependencies
import app.auth.RichTextSpanProvider
import com.garvira.android.R
import com.garvira.android.extensions.CircleCropTransformation
import com.garvira.android.extensions.linkifyContent
import com.garvira.android.extensions.openUser
import com.garvira.android.models.AccountType
import com.garvira.android.models.UserContent
import com.garvira.android.ui.AudioView
import com.garvira.android.ui.EmbedContent
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton
import formatting.parseRichText
import images.ImageUrls
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import reporting.logWarning
import java.text.DateFormat
import java.util.concurrent.CancellationException

/**
 * Epoxy model base for showing a piece of user content.
 */
abstract class BaseUserContentCell<P : UserContentProps>(
  lifecycleOwner: LifecycleOwner
) : StoreEpoxyModel<P>(lifecycleOwner, R.layout.cell_user_content) {
  /**
   * Per-model toggle for the transcript panel, reset to hidden on each bind and flipped by the
   * transcript button.
   */
  private var transcriptVisible = false
  /**
   * Polling job from startTranscriptFetchJob; it is null whenever no fetch is running, and render
   * uses that to hide the spinner.
   */
  private var transcriptJob: Job? = null

  override fun render(props: P, oldProps: P?, view: View) {
    val content = props.content

    // Unknown content hides the root layout and returns before any other view is touched.
    if (content is UserContent.Unknown) {
      view.findViewById<ConstraintLayout>(R.id.rootLayout).isVisible = false
      return
    }

    view.findViewById<ConstraintLayout>(R.id.rootLayout).isVisible = true

    val avatarFrame = view.findViewById<ConstraintLayout>(R.id.avatarFrame)
    val ctx = view.context
    // Teachers get teacher_tint on the avatar frame; every other account type gets member_tint.
    avatarFrame.backgroundTintList =
      ContextCompat.getColorStateList(
        ctx,
        if (props.accountType == AccountType.TEACHER) R.color.teacher_tint else R.color.member_tint
      )

    // Reload the avatar only when its URL changed
    val avatarUrl = props.avatarUrl
    if (avatarUrl != oldProps?.avatarUrl) {
      val button = view.findViewById<ImageButton>(R.id.avatar)
      // Before a new URL is handled, the button is cleared and any layout listener saved in its
      // tag for an earlier URL is removed, so that pending listener can't load the old image
      // later.
      AppDependencies.requireUserSession().clear(button)
      (button.getTag(R.id.avatar) as? View.OnLayoutChangeListener)?.let { button.removeOnLayoutChangeListener(it) }
      button.setTag(R.id.avatar, null)
      if (avatarUrl != null) {
        // The URL is resized to the button's pixel size, so it loads at once only when the button
        // has a nonzero size and no pending layout. Otherwise ButtonImageLayoutListener waits for
        // the next layout and is kept in the tag so it can be removed.
        if (button.width > 0 && button.height > 0 && !button.isLayoutRequested) {
          AppDependencies.requireUserSession()
            .load(ImageUrls.resize(avatarUrl, button.width, button.height))
            .transform(CircleCropTransformation())
            .into(button)
        } else {
          button.addOnLayoutChangeListener(ButtonImageLayoutListener(avatarUrl, button).also { button.setTag(R.id.avatar, it) })
        }
      } else {
        // A null URL shows the bundled default avatar.
        button.setImageResource(R.drawable.default_avatar)
      }
    }

    view.findViewById<ImageButton>(R.id.avatar).let { button ->
      val userId = props.userId
      // The avatar opens the user only when a userId exists; otherwise any listener left by an
      // earlier binding is dropped.
      if (userId != null) {
        button.setOnClickListener { onAvatarClick(button, userId, it) }
      } else {
        button.setOnClickListener(null)
      }
    }

    // The username becomes a rich-text user link, which both the text and audio branches use.
    val textContent =
      parseRichText(
        "{{link:user:${props.username}}}",
        LinkTextView(ctx, props.userId)
      )

    when (content) {
      is UserContent.Text -> {
        // Text items show the username link, a space, then the linkified body, so a post by ana
        // saying hi reads as the link ana followed by hi.
        view
          .findViewById<GarviraTextView>(R.id.text)
          .text =
          SpannableStringBuilder().apply {
            append(textContent)
            append(' ')
            append(linkifyContent(content.value, ctx))
          }

        view.findViewById<EmbedContent>(R.id.embed).bindContent(content.value)
      }

      else -> {
        // Any non-text content cancels an embed load left from a previous binding.
        view.findViewById<EmbedContent>(R.id.embed).cancelLoad()
      }
    }

    if (content is UserContent.Audio) {
      // Audio items show only the username link in the text view.
      view.findViewById<GarviraTextView>(R.id.text).let { textView -> textView.text = textContent }

      view.findViewById<AudioView>(R.id.audio).bindUserAudio(content)

      // Polling ends once the audio is no longer processing. A job started while it was processing
      // is cancelled on the first render that sees isProcessing false.
      if (!content.isProcessing) {
        cancelTranscriptJob()
      }

      view.findViewById<TextView>(R.id.audioTranscript).let { textView ->
        if (transcriptVisible != false) {
          // Processing audio shows an italic loading note, and finished audio shows its
          // transcript. Finished audio without a transcript shows an italic not-found note.
          val newText: CharSequence? =
            when {
              content.isProcessing ->
                parseRichText(
                  "{{style:i:${textView.context.getString(R.string.transcript_loading)}}}",
                  RichTextSpanProvider(ctx)
                )
              content.transcript != null -> content.transcript
              else ->
                parseRichText(
                  "{{style:i:${textView.context.getString(R.string.transcript_not_found)}}}",
                  RichTextSpanProvider(ctx)
                )
            }

          textView.text = newText
          textView.isVisible = true
        } else {
          textView.isVisible = false
        }
      }

      view.findViewById<MaterialButton>(R.id.audioTranscriptButton).let { button ->
        button.setText(
          if (transcriptVisible != false) R.string.hide_transcript else R.string.show_transcript
        )
        button.setOnClickListener { onTranscriptButtonClick(props, it) }
      }

      // The spinner shows only while the panel is open and a fetch job is running.
      view.findViewById<ProgressBar>(R.id.transcriptSpinner).let { progress ->
        progress.isVisible = transcriptVisible != false && transcriptJob != null
      }

      view.findViewById<ConstraintLayout>(R.id.audioContentContainer).isVisible = true
    } else {
      // Non-audio content resets the player, stops polling and detaches the transcript button, so
      // nothing from an earlier audio item stays active.
      view.findViewById<AudioView>(R.id.audio).reset()
      cancelTranscriptJob()

      view.findViewById<MaterialButton>(R.id.audioTranscriptButton).setOnClickListener(null)

      view.findViewById<ConstraintLayout>(R.id.audioContentContainer).isVisible = false
    }

    // Any report tints and shows the divider; the revision line below also needs the report to
    // have an author.
    view.findViewById<View>(R.id.divider).let { divider ->
      if (props.report != null) {
        divider.backgroundTintList = ContextCompat.getColorStateList(view.context, R.color.report_tint)
        divider.isVisible = true
      } else {
        divider.isVisible = false
      }
    }

    view.findViewById<TextView>(R.id.revision).let { textView ->
      val report = props.report
      if (report?.author != null) {
        // The revision text combines the report's creation date, formatted by the locale's date
        // formatter, with the author's name.
        textView.text =
          view.context.getString(
            R.string.last_edit_by_user_text,
            DateFormat.getDateInstance(3).format(report.created.date),
            report.author.name
          )
        textView.isVisible = true
      } else {
        textView.isVisible = false
      }
    }

    // A missing timestamp sets an empty string instead of leaving a recycled value.
    view.findViewById<TextView>(R.id.timestamp).text =
      props.timestamp?.elapsedTimeString ?: ""
    val menuContext = view.context
    // A new PopupMenu anchored on the menu button is built on every render and filled by the
    // subclass.
    val popupMenu = PopupMenu(menuContext, view.findViewById<ImageButton>(R.id.menu))
    buildMenu(props, popupMenu)

    // Only show the menu button when at least one item is visible
    if (popupMenu.menu.iterator().asSequence().any { it.isVisible }) {
      // Selections go to onMenuItemSelected together with the props of this render.
      popupMenu.setOnMenuItemClickListener { props.onMenuItemSelectedInternal(it) }
      view.findViewById<ImageButton>(R.id.menu).let { button ->
        button.setOnClickListener { button.showPopupMenu(popupMenu, it) }
        button.isVisible = true
      }
    } else {
      view.findViewById<ImageButton>(R.id.menu).let { button ->
        button.setOnClickListener(null)

        button.isVisible = false
      }
    }
  }

  override fun onViewInflated(view: View) {
    super.onViewInflated(view)

    // LinkMovementMethod is set once per inflated view so that taps on the link spans in the text
    // view take effect.
    view.findViewById<GarviraTextView>(R.id.text).movementMethod = LinkMovementMethod.getInstance()
  }

  override fun bind(view: View) {
    // Reset before super.bind so that each binding starts with the transcript hidden.
    transcriptVisible = false

    super.bind(view)
  }

  override fun unbind(view: View) {
    // unbind repeats render's cleanup: the avatar load and layout listener, click listeners, the
    // embed load, the audio player and the polling job, so none of them keeps acting on the
    // recycled view.
    AppDependencies.requireUserSession().let { c ->
      view.findViewById<ImageButton>(R.id.avatar).let { button ->
        c.clear(button)
        (button.getTag(R.id.avatar) as? View.OnLayoutChangeListener)?.let { button.removeOnLayoutChangeListener(it) }
        button.setTag(R.id.avatar, null)
        button.setOnClickListener(null)
      }
    }

    view.findViewById<EmbedContent>(R.id.embed).cancelLoad()

    view
      .findViewById<AudioView>(R.id.audio)
      .reset()

    view.findViewById<MaterialButton>(R.id.audioTranscriptButton).setOnClickListener(null)

    cancelTranscriptJob()

    view.findViewById<ImageButton>(R.id.menu).setOnClickListener(null)

    super.unbind(view)
  }

  /**
   * The default returns false for every item, so no item counts as handled; subclasses override it
   * to act on the items they add in buildMenu.
   */
  protected open fun onMenuItemSelected(props: P, menuItem: MenuItem): Boolean {
    return false
  }

  /**
   * Used to set up the popup menu in the upper right area of the Cell.
   */
  protected abstract fun buildMenu(props: P, popupMenu: PopupMenu)

  /** Fetches the transcript for the given props. */
  protected abstract suspend fun fetchTranscript(props: P)

  /**
   * Does nothing when transcriptJob is already null, and always leaves the field null.
   */
  private fun cancelTranscriptJob() {
    transcriptJob?.cancel()
    transcriptJob = null
  }

  private fun startTranscriptFetchJob(props: P) {
    // Any running job is cancelled first, so a model has at most one polling loop at a time.
    cancelTranscriptJob()

    transcriptJob =
      lifecycleOwner.lifecycleScope.launch {
        while (true) {
          try {
            fetchTranscript(props)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Throwable) {
            // Any other failure is logged and the loop continues, so a single failed fetch doesn't
            // end polling.
            eventReporter.logWarning("user content transcript fetch failure", e)
          }

          // Waits 10 * 1000 ms, which is 10 seconds, between fetches, whether the last one
          // succeeded or failed.
          delay(10 * 1000)
        }
      }
  }

  private fun onTranscriptToggled(props: P) {
    transcriptVisible = !transcriptVisible

    if (transcriptVisible) {
      // Opening the panel starts polling only when the audio has no transcript yet; closing it
      // always stops polling.
      if ((props.content as? UserContent.Audio)?.transcript == null) {
        startTranscriptFetchJob(props)
      }
    } else {
      cancelTranscriptJob()
    }

    // Called after both fields are updated, so whatever it triggers sees the new toggle and job
    // state.
    invalidateSubscription()
  }

  private fun onTranscriptButtonClick(props: P, view: View) {
    onTranscriptToggled(props)
  }

  private fun ImageButton.showPopupMenu(popupMenu: PopupMenu, view: View) {
    popupMenu.show()
  }

  private fun P.onMenuItemSelectedInternal(menuItem: MenuItem): Boolean {
    return onMenuItemSelected(this, menuItem)
  }

  private fun onAvatarClick(button: ImageButton, userId: String, view: View) {
    button.context.openUser(userId)
  }
}
