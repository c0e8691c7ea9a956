package com.garvira.android.flux.states

import com.garvira.android.models.Annotation
import com.garvira.android.models.AnnotationReply

/** Annotations by id, and the replies of each annotation by its id. */
data class AnnotationsState(
    val annotations: Map<String, Annotation> = emptyMap(),
    val replies: Map<String, List<AnnotationReply>> = emptyMap(),
)
