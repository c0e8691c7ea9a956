package com.garvira.android.features.reader

import com.garvira.android.models.PostingContext
import com.garvira.android.models.ReadingContext

/**
 * Where what the user makes while reading in a reading context is posted: highlights, and the
 * notes written on them, which go to the same place.
 */
data class ReaderPrivacyPostTargets(
    val asHighlightPostingContext: PostingContext,
    val asAnnotationPostingContext: PostingContext,
)

fun readerPostTargetsFor(readingContext: ReadingContext) = ReaderPrivacyPostTargets(
    asHighlightPostingContext = readingContext.asHighlightPostingContext,
    asAnnotationPostingContext = readingContext.asHighlightPostingContext,
)
