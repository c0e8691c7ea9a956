package com.garvira.android.features.audiobook

import android.os.Bundle

// The player's arguments and AudioBookService's play extras, read under the keys that the
// Bundle helpers putSegmentationId, putPosition and shouldAutoPlay use.

fun Bundle.readSegmentationId(): String? = getString("segmentation_id")

/** The position to start from, in seconds; null when none was given. */
fun Bundle.readPosition(): Float? = if (containsKey("position")) getFloat("position") else null

fun Bundle.putAutoPlay(value: Boolean) = putBoolean("autoplay", value)
