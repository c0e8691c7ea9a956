package com.garvira.android.components

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyController as BaseEpoxyController
import com.garvira.android.R
import com.garvira.android.extensions.linkifyContent
import com.garvira.android.models.AnnotationReply
import com.garvira.android.models.UserContent
import com.garvira.android.models.UserReport
import com.garvira.android.ui.base.ViewEpoxyModel

/** A reply under an annotation: its author, its text and when it was written. A reported reply shows in orange. */
class ReplyItem(
    private val reply: AnnotationReply,
    private val isReported: Boolean,
) : ViewEpoxyModel(R.layout.annotation_reply_item) {

    init {
        id("ReplyItem", reply.id)
    }

    override val tag: Any?
        get() = reply

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<TextView>(R.id.replyAuthor).text = reply.user.name.toString()
        view.findViewById<TextView>(R.id.replyText).apply {
            // Non-text replies (audio) show no text.
            text = (reply.content as? UserContent.Text)?.value?.linkifyContent(view.context) ?: ""
            setTextColor(ContextCompat.getColor(view.context, if (isReported) R.color.orange500 else R.color.textPrimary))
        }
        view.findViewById<TextView>(R.id.replyTimestamp).text = reply.created.elapsedTimeString
    }

    /**
     * The replies of one annotation, in order. The annotation view also hands over its session id
     * and edit callback; the reply cells use neither.
     */
    class EpoxyController(
        private val owner: LifecycleOwner,
        private val replies: List<AnnotationReply>,
        private val sessionId: String?,
        private val userReport: UserReport?,
        private val onEdit: ((text: String) -> Unit)?,
    ) : BaseEpoxyController() {
        override fun buildModels() {
            for (reply in replies) {
                ReplyItem(reply, reply.id == userReport?.contentId).addTo(this)
            }
        }
    }
}
