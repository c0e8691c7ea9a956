package com.garvira.android.models

/**
 * How a form is cut into assets: the spine lists the asset ids in reading order (sampleSpine those
 * of the sample), resources describes each asset, chapters is the table of contents.
 */
data class Segmentation(
    val id: String = "",
    val spine: List<String> = emptyList(),
    val sampleSpine: List<String>? = null,
    val resources: Map<String, Resource> = emptyMap(),
    val chapters: List<Chapter>? = null,
    /** For audio: the length of the whole spine. */
    val totalDurationSeconds: Float? = null,
    /** For audio: where the user last stopped listening. */
    val lastPing: LastPing? = null,
) {
    /**
     * One asset: its sentences run from firstSentenceId to lastSentenceId; layout.mode is
     * "reflowable" or "pre-paginated"; audio assets have a duration.
     */
    data class Resource(
        val firstSentenceId: Int? = null,
        val lastSentenceId: Int? = null,
        val layout: Layout? = null,
        val durationSeconds: Float? = null,
        val mime: String? = null,
    )

    data class Layout(val mode: String? = null)

    /** level 0 is a top-level chapter; it starts at the beginning of the asset assetId. */
    data class Chapter(val title: String = "", val assetId: String? = null, val level: Int = 0)

    data class LastPing(val assetId: String? = null, val positionSeconds: Float = 0f)

    /** The asset of the spine that holds the sentence, or null. */
    fun assetForSentence(sentenceId: Int): String? = spine.firstOrNull { asset ->
        val resource = resources[asset]
        val first = resource?.firstSentenceId
        val last = resource?.lastSentenceId
        first != null && last != null && sentenceId in first..last
    }

    /** The audio asset to play from the sentence on: the one that holds it, else the first one. */
    fun assetForAudioSentence(sentenceId: Int): String? = assetForSentence(sentenceId) ?: spine.firstOrNull()

    /** The last top-level chapter that starts at or before the asset, or null. */
    fun topLevelChapterForAsset(assetId: String): Chapter? {
        val index = spine.indexOf(assetId).takeIf { it >= 0 } ?: return null
        return chapters?.lastOrNull { chapter ->
            chapter.level == 0 && chapter.assetId != null && spine.indexOf(chapter.assetId) in 0..index
        }
    }

    /** Null when no asset of this segmentation holds the sentence. */
    fun pseudoPageNumberForSentenceId(sentenceId: Int): Int? =
        assetForSentence(sentenceId)?.let { Companion.pseudoPageNumberForSentenceId(sentenceId) }

    /** The seconds listened when playing the asset at [index] of the spine at [positionSeconds]. */
    fun totalTimeListened(index: Int, positionSeconds: Long): Float =
        spine.take(index).sumOf { (resources[it]?.durationSeconds ?: 0f).toDouble() }.toFloat() + positionSeconds

    companion object {
        private const val SENTENCES_PER_PSEUDO_PAGE = 20

        /** A page number that depends on the sentence alone: 20 sentences make a page, from 1. */
        fun pseudoPageNumberForSentenceId(sentenceId: Int): Int = sentenceId / SENTENCES_PER_PSEUDO_PAGE + 1
    }
}
