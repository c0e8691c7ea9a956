package com.garvira.android.features.feed.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.auth.AppComponent
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.ui.InputFieldWithReactions

/**
 * The comment field under a feed item: the text, with reactions, and a send button that posts it
 * as a comment of the item given to [bind]. A reply puts a mention of the user in the field.
 */
class CommentInputAccessoryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), AppComponent {

    private val inputField = InputFieldWithReactions(context, null)
    private val sendButton = ImageButton(context).apply { setImageResource(android.R.drawable.ic_menu_send) }

    private var feedItemId: String? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(inputField, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(sendButton)
        sendButton.setOnClickListener { post() }
    }

    /**
     * Comments go to [feedItemId]; reactions picked for the field reach it while [host]'s view
     * lives. Comments are written, not recorded, so the field offers no recording.
     */
    fun bind(host: Fragment, feedItemId: String) {
        this.feedItemId = feedItemId
        inputField.audioEnabled = false
        inputField.bindAudio(host.viewLifecycleOwner, AudioRequests.From.READER, AudioRequests.Type.REPLY)
    }

    /** Starts a reply to [username]: the field gets a mention of them and the focus. */
    fun mention(username: String) = inputField.startReply(username)

    /** Stops following the store and empties the field. */
    fun clear() {
        inputField.clearAudio()
        inputField.clearInput()
    }

    private fun post() {
        val feedItemId = feedItemId ?: return
        val text = inputField.text.trim()
        if (text.isEmpty()) return
        store.dispatch(FeedRequests.PostComment(feedItemId, text))
        inputField.clearInput()
    }
}
