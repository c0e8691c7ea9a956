package com.garvira.android.models

/** An annotation of a quote, listed by id. */
data class AnnotationRef(val annotationId: String = "")
