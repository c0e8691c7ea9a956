package com.garvira.android.features.quote.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.auth.AppComponent
import com.garvira.android.extensions.requestFocusAndShowKeyboard
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.requests.dispatchAndAwait
import com.garvira.android.models.AudioContent
import com.garvira.android.models.PostingContext
import com.garvira.android.models.QuoteRef
import com.garvira.android.ui.AudioView
import com.garvira.android.ui.InputFieldWithReactions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The note field under a quote: the text (with reactions and, where allowed, a recording) and a
 * send button that posts it as an annotation of the quote in [postingContext], or as a reply to
 * the annotation given with [setDraftText]. Posts go through the offline queue.
 */
class InputAccessoryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), AppComponent {

    /** Who sees the notes posted here; nothing is posted while it is null. */
    var postingContext: PostingContext? = null

    /** Called after a note is posted. */
    var onPostAnnotation: (() -> Unit)? = null

    private val inputField = InputFieldWithReactions(context, null)
    private val sendButton = ImageButton(context).apply { setImageResource(android.R.drawable.ic_menu_send) }

    private var quoteId: String? = null
    private var quoteRef: QuoteRef? = null
    private var formId: String? = null
    private var sessionId: String? = null
    private var replyToId: String? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(inputField, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(sendButton)
        sendButton.setOnClickListener { post() }
    }

    /** The screen's scope, in which a recording is uploaded and then posted. */
    private var scope: CoroutineScope? = null

    /** A recording made here is kept as the quote's audio note, uploaded with the send button. */
    private val recordListener = object : AudioView.RecordListener {
        override fun onRecordSaved(fileName: String) = inputField.showUploadButton(AudioContent.Annotation(filename = fileName)) { sendAudio(it) }

        override fun cancel() = inputField.collapseInput()
    }

    /** The screen the field sits on: the recorder lives as long as its view. */
    fun setHost(host: Fragment?) {
        host ?: return
        scope = host.viewLifecycleOwner.lifecycleScope
        inputField.bindAudio(host.viewLifecycleOwner, AudioRequests.From.READER, AudioRequests.Type.ANNOTATION, recordListener)
    }

    fun setQuoteId(quoteId: String?) {
        this.quoteId = quoteId
    }

    /** Used to find the quote when it has no id yet. */
    fun setQuoteRef(quoteRef: QuoteRef?) {
        this.quoteRef = quoteRef
    }

    fun setFormId(formId: String?) {
        this.formId = formId
    }

    fun setSessionId(sessionId: String?) {
        this.sessionId = sessionId
        inputField.sessionId = sessionId
    }

    fun setAudioEnabled(enabled: Boolean) {
        inputField.audioEnabled = enabled
    }

    /** An archived course takes no more notes. */
    fun setArchived(archived: Boolean) {
        inputField.isEnabled = !archived
        sendButton.isEnabled = !archived
    }

    /** Puts [text] in the field; with [replyToId], sending replies to that annotation. */
    fun setDraftText(text: String?, replyToId: String?) {
        this.replyToId = replyToId
        text?.let { inputField.setText(it) }
        focus()
    }

    fun focus() = inputField.requestFocusAndShowKeyboard()

    fun clearInput() = inputField.clearInput()

    /** Clears the field and forgets the annotation being replied to. */
    fun resetInput() {
        replyToId = null
        inputField.clearInput()
        inputField.collapseInput()
    }

    /** Uploads the recording, then posts it as a note of the quote, or as a reply to the annotation being replied to. */
    private fun sendAudio(audioContent: AudioContent) {
        val postingContext = postingContext ?: return
        val quoteId = quoteId
        val quoteRef = quoteRef
        if (quoteId == null && quoteRef == null) return
        val replyToId = replyToId
        scope?.launch {
            val upload = try { store.dispatchAndAwait(AudioRequests.UploadAudio(audioContent, AudioRequests.From.READER, sessionId)) } catch (e: Exception) { return@launch }
            // A quote known only by its ref is fetched for its id first, as a text note's is.
            store.dispatch(replyToId?.let { AnnotationsRequests.PostAudioReply(it, upload.uuid, sessionId) }
                ?: AnnotationsRequests.PostAudio(quoteId ?: try {
                    store.dispatchAndAwait(QuotesRequests.FetchByRef(requireNotNull(quoteRef), postingContext.asReadingContext, sessionId)).id
                } catch (e: Exception) { null } ?: return@launch, postingContext, upload.uuid))
            resetInput()
            onPostAnnotation?.invoke()
        }
    }

    private fun post() {
        val text = inputField.text.trim()
        val postingContext = postingContext
        if (text.isEmpty() || postingContext == null || (quoteId == null && quoteRef == null)) return
        store.dispatch(
            replyToId?.let { AnnotationsRequests.PostReply(it, text, sessionId) }
                ?: OfflineActions.Enqueue(AnnotationsRequests.Post.Params(quoteId, quoteRef, text, postingContext))
        )
        resetInput()
        onPostAnnotation?.invoke()
    }
}
