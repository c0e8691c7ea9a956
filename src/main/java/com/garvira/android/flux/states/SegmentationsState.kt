package com.garvira.android.flux.states

import com.garvira.android.models.Segmentation

/** Segmentations by id, and the ids of the forms whose segmentation is being fetched. */
data class SegmentationsState(
    val objects: Map<String, Segmentation> = emptyMap(),
    val fetching: Set<String> = emptySet(),
)
