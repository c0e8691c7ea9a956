/*
 * Displays one read aloud: the author's image and name, its title and age, a page-number link into
 * the reader, a menu of actions, a privacy control and an audio player. Props.create resolves
 * everything bind needs from AppState, including the sentence ids of the start and end quotes.
 * bind always clears the views first and then fills them only when a read aloud is present. This
 * way a recycled cell never keeps earlier text, listeners or image loads. User actions leave the
 * cell either as navigation or as requests dispatched to the store.
 */
package com.garvira.android.features.readaloud

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.iterator
import app.auth.AppComponent
import app.auth.AppDependencies
import com.garvira.android.R
import com.garvira.android.components.PrivacyIndicator
import com.garvira.android.extensions.CircleCropTransformation
import com.garvira.android.extensions.openUser
import com.garvira.android.extensions.openReadAloud
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.requests.ReadAloudsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Acl
import com.garvira.android.models.ReadAloud
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Segmentation
import com.garvira.android.ui.AudioView
import com.google.android.material.button.MaterialButton
import images.ImageUrls

class ReadAloudCell(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), AppComponent {

  init {
    LayoutInflater.from(context).inflate(R.layout.read_aloud_cell, this, true)
  }

  /**
   * Snapshot of the state one cell shows; a null readAloud makes bind leave the cell empty.
   */
  data class Props(
    val readingContext: ReadingContext?,
    val readAloud: ReadAloud?,
    val privacyIndicatorProps: PrivacyIndicator.Props,
    val startSentenceId: Int?,
    val endSentenceId: Int?,
    val showOpenAction: Boolean,
    val showDeleteAction: Boolean
  ) {

    companion object {
      fun create(
        state: AppState,
        readAloudId: String,
        readingContext: ReadingContext?,
        showOpenAction: Boolean = true,
        showDeleteAction: Boolean = true
      ): Props {
        // An unknown id gives a null readAloud, which bind treats as nothing to show.
        val readAloud = state.readAlouds.byId[readAloudId]
        val startQuote = state.quotes.ns(readingContext).quotesById[readAloud?.startQuoteId]
        val endQuote = state.quotes.ns(readingContext).quotesById[readAloud?.endQuoteId]
        return Props(
          readingContext,
          readAloud,
          PrivacyIndicator.Props.create(state, readAloud?.acl),
          startQuote?.sentenceId,
          endQuote?.sentenceId,
          showOpenAction,
          showDeleteAction
        )
      }
    }
  }

  fun stopAudio() {
    findViewById<AudioView>(R.id.audioView).pause()
  }

  fun bind(props: Props?) {
    // Clearing first keeps a recycled cell from showing the previous read aloud's data or firing
    // its listeners.
    resetViews()

    if (props?.readAloud == null) return
    props.readAloud.apply {
      findViewById<ImageButton>(R.id.author_image_button).let {
        // Without a measured size the image is loaded after the next layout pass.
        if (it.width > 0 && it.height > 0 && !it.isLayoutRequested) {
          AppDependencies.requireUserSession().run {
            load(ImageUrls.resize(this@apply.user.imageUrl, it.width, it.height))
              .transform(CircleCropTransformation())
              .into(it)
          }
        } else {
          // The listener is kept in the view's tag so resetViews can remove it if the cell is
          // rebound before layout happens.
          it.addOnLayoutChangeListener(ReadAloudCellLayoutListener(props, it).also { listener -> it.setTag(R.id.author_image_button, listener) })
        }
        it.setOnClickListener { _ -> openUserProfile(it, props) }
      }

      findViewById<MaterialButton>(R.id.author_name_button).apply {
        text = props.readAloud.user.name.toString()
        setOnClickListener { _ -> openAuthorProfile(this, props) }
      }

      findViewById<TextView>(R.id.read_aloud_title_text_view).text = title
      findViewById<TextView>(R.id.timestamp_text_view).text = created.elapsedTimeString

      // The page button stays hidden unless a start sentence is known. A distinct end sentence
      // shows a range of pseudo page numbers; an end that is null or equal to the start shows a
      // single page.
      if (props.startSentenceId != null) {
        findViewById<MaterialButton>(R.id.page_number_button).apply {
          text = if ((props.endSentenceId != null) && props.endSentenceId != props.startSentenceId) {
            context.getString(
              R.string.read_aloud_page_number_text_view_range_value,
              Segmentation.pseudoPageNumberForSentenceId(props.startSentenceId),
              Segmentation.pseudoPageNumberForSentenceId(props.endSentenceId)
            )
          } else {
            context.getString(R.string.read_aloud_page_number_text_view_value, Segmentation.pseudoPageNumberForSentenceId(props.startSentenceId))
          }
          setOnClickListener { openReaderAtSentence(this, props) }
          isVisible = true
        }
      }

      findViewById<ImageButton>(R.id.more_button).let {
        val menu = PopupMenu(it.context, it).apply {
          inflate(R.menu.read_aloud_more_menu)
        }

        // A menu item missing from the resource is skipped.
        menu.menu.findItem(R.id.action_view_reactions)?.let { item ->
          item.isVisible = props.showOpenAction
        }

        // Delete needs both the prop and an ACL that grants delete; a null ACL or a null can hides
        // it.
        menu.menu.findItem(R.id.action_delete_read_aloud)?.let { item ->
          item.isVisible = props.showDeleteAction && props.readAloud.acl?.can?.delete == true
        }

        // The more button is only shown when at least one action is available.
        if (menu.menu.iterator().asSequence().any { item -> item.isVisible }) {
          menu.setOnMenuItemClickListener { item -> onMenuItemSelected(props, item) }
          it.setOnClickListener { showPopupMenu(menu) }
          // Re-enables the button that resetViews disabled.
          it.isEnabled = true
          it.isVisible = true
        } else {
          it.setOnClickListener(null)
          it.isVisible = false
        }
      }

      findViewById<PrivacyIndicator>(R.id.privacyIndicator).apply {
        listener = object : PrivacyIndicator.Listener {
          override fun onAclChanged(acl: Acl) {
            // An ACL without a value dispatches nothing.
            acl.value?.let {
              store.dispatch(ReadAloudsRequests.UpdatePrivacy(props.readAloud.readAloudId, it, props.readingContext))
            }
          }
        }
        updateProps(props.privacyIndicatorProps)
      }

      findViewById<AudioView>(R.id.audioView).bindUserAudio(this.content)
    }
  }

  private fun onMenuItemSelected(props: Props, it: MenuItem): Boolean {
    // The !! holds because bind attaches this handler only after checking readAloud for null.
    return handleMenuItem(props.readAloud!!, props.readingContext, it)
  }

  private fun showPopupMenu(it: PopupMenu) {
    it.show()
  }

  private fun openUserProfile(it: ImageButton, props: Props) {
    it.context.openUser(props.readAloud!!.user.userId)
  }

  private fun openAuthorProfile(it: MaterialButton, props: Props) {
    it.context.openUser(props.readAloud!!.user.userId)
  }

  private fun openReaderAtSentence(it: MaterialButton, props: Props) {
    // startSentenceId is non-null here, because bind wires this button only inside its null check.
    ReaderActivity.start(it.context, props.readAloud!!.formId, ReaderPosition.Sentence(props.startSentenceId!!, ReaderPosition.Source.Navigation), props.readingContext)
  }

  /**
   * Returns true for handled items; false leaves the click unhandled.
   */
  private fun handleMenuItem(readAloud: ReadAloud, readingContext: ReadingContext?, item: MenuItem): Boolean =
    when (item.itemId) {
      R.id.action_view_reactions -> {
        context.openReadAloud(readAloud.readAloudId, readingContext)
        true
      }
      R.id.action_delete_read_aloud -> {
        confirmDelete(readAloud)
        true
      }
      else -> false
    }

  /**
   * Deletion happens only from the positive button; cancel just closes the dialog.
   */
  private fun confirmDelete(readAloud: ReadAloud) {
    AlertDialog.Builder(context).run {
      setTitle(R.string.read_aloud_delete_alert_title)
      setMessage(context.getString(R.string.read_aloud_delete_alert_message, readAloud.title))
      setPositiveButton(R.string.read_aloud_delete_alert_button_delete) { _, _ ->
        deleteReadAloud(readAloud)
      }
      setNegativeButton(R.string.common_dialog_button_cancel, null)
      // run returns the built dialog, which is then shown.
      create()
    }.show()
  }

  private fun deleteReadAloud(readAloud: ReadAloud) {
    // Only dispatches the request; the cell itself is left unchanged.
    store.dispatch(ReadAloudsRequests.Delete(readAloud.readAloudId))
  }

  private fun resetViews() {
    findViewById<ImageButton>(R.id.author_image_button).apply {
      // Cancels an image load started for a previous binding so it cannot land in this button.
      AppDependencies.requireUserSession().cancelRequest(this@apply)
      (getTag(R.id.author_image_button) as? ReadAloudCellLayoutListener)?.let { removeOnLayoutChangeListener(it) }
      setTag(R.id.author_image_button, null)
      setImageResource(R.drawable.content_smiling_face)
      setOnClickListener(null)
    }

    findViewById<MaterialButton>(R.id.author_name_button).apply {
      text = ""
      setOnClickListener(null)
    }

    findViewById<TextView>(R.id.read_aloud_title_text_view).text = ""

    findViewById<TextView>(R.id.timestamp_text_view).text = ""

    findViewById<MaterialButton>(R.id.page_number_button).apply {
      text = ""
      setOnClickListener(null)
      // Gone rather than invisible, so a cell without a start sentence leaves no gap for the
      // button.
      isGone = true
    }

    findViewById<ImageButton>(R.id.more_button).apply {
      setOnClickListener(null)
      // Only disabled here; bind decides whether it is visible.
      isEnabled = false
    }

    findViewById<PrivacyIndicator>(R.id.privacyIndicator).apply {
      // The listener is dropped so the cleared indicator holds no reference to the old read aloud.
      listener = null
      updateProps(null)
    }

    findViewById<AudioView>(R.id.audioView).reset()
  }
}
