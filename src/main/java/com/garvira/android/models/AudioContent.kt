package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter

/**
 * A recording the user is making, what it is for (an annotation of a sentence, a read aloud of a
 * passage, a feed post, a feed comment, a reply to a read aloud) and how far it got. filename is
 * the recorded file once there is one.
 */
@JsonAdapter(AudioContent.Adapter::class)
sealed class AudioContent(val kind: String) {
    abstract val state: State
    abstract val filename: String?

    enum class State {
        RECORDED, UPLOADING, UPLOAD_ERROR;

        /** The recording is being sent; the reader keeps it when the selection changes. */
        val isRecordActive: Boolean
            get() = this == UPLOADING
    }

    /** An annotation of the sentence sentenceId. */
    data class Annotation(
        override val state: State = State.RECORDED,
        override val filename: String? = null,
        val sentenceId: Int? = null,
    ) : AudioContent("annotation") {
        /** The sentence in the given form and segmentation, or null when any of them is unknown. */
        fun selectedQuoteRef(formId: String?, segmentationId: String?): QuoteRef? =
            if (formId == null || segmentationId == null || sentenceId == null) null
            else QuoteRef(formId, segmentationId, sentenceId)
    }

    /**
     * A read aloud from startSentenceId to endSentenceId of a form (the quotes startQuoteId to
     * endQuoteId), with the reader's notes, posted in postingContext (by default seen by the user
     * alone).
     */
    data class ReadAloud(
        override val state: State = State.RECORDED,
        override val filename: String? = null,
        val formId: String? = null,
        val startSentenceId: Int? = null,
        val endSentenceId: Int? = null,
        val text: String? = null,
        val startQuoteId: String? = null,
        val endQuoteId: String? = null,
        val postingContext: PostingContext = PostingContext.Global(PrivacyValue.ME),
    ) : AudioContent("read-aloud")

    data class FeedPost(
        override val state: State = State.RECORDED,
        override val filename: String? = null,
    ) : AudioContent("feed-post")

    data class FeedComment(
        override val state: State = State.RECORDED,
        override val filename: String? = null,
    ) : AudioContent("feed-comment")

    data class ReadAloudReply(
        override val state: State = State.RECORDED,
        val audioPath: String? = null,
    ) : AudioContent("read-aloud-reply") {
        override val filename: String?
            get() = audioPath
    }

    class Adapter : TypedJsonAdapter<AudioContent>(
        "kind",
        mapOf(
            "annotation" to Annotation::class.java, "read-aloud" to ReadAloud::class.java,
            "feed-post" to FeedPost::class.java, "feed-comment" to FeedComment::class.java,
            "read-aloud-reply" to ReadAloudReply::class.java,
        ),
        FeedPost::class.java,
    )
}
