package com.garvira.android.flux.states

import com.garvira.android.models.Form
import com.garvira.android.models.ReadingContext

/**
 * Forms by id, and what is known of each: the reading contexts it can be read in, the forms
 * recommended with it, its readers (user ids, "" where a page is missing) and their total, and
 * what of it is downloaded on this device.
 */
data class FormsState(
    val objects: Map<String, Form> = emptyMap(),
    val readingContexts: Map<String, List<ReadingContext>> = emptyMap(),
    val recommendations: Map<String, List<String>> = emptyMap(),
    val readers: Map<String, List<String>> = emptyMap(),
    val readersCount: Map<String, Int> = emptyMap(),
    val downloadStates: Map<String, DownloadState> = emptyMap(),
) {
    /**
     * What of one form is on the device: the downloaded asset ids by segmentation id, and each
     * downloaded asset's size in bytes by asset id.
     */
    data class DownloadState(
        val assets: Map<String, Set<String>> = emptyMap(),
        val assetSizesInBytes: Map<String, Long> = emptyMap(),
    )
}
