/*
 * Groups the store actions for annotations. PostAnnotation asks to post a new annotation on a
 * quote, and the Set actions carry annotations or replies to put into state.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.Annotation
import com.garvira.android.models.AnnotationReply
import com.garvira.android.models.PostedAnnotation
import com.garvira.android.models.PostingContext

import tw.geothings.rekotlin.Action

class AnnotationsActions {
	/**
	 * localId defaults to null, so callers may leave it out.
	 */
	data class PostAnnotation(
		val quoteId: String,
		val annotation: PostedAnnotation,
		val postingContext: PostingContext,
		val localId: String? = null
	): Action

	data class SetAnnotation(val annotation: Annotation): Action
	data class SetBatch(val annotations: List<Annotation>): Action
	/**
	 * Carries the whole reply list for one annotationId, whereas SetReply carries a single reply.
	 */
	data class SetAnnotationReplies(
		val annotationId: String,
		val annotationsReplies: List<AnnotationReply>
	): Action

	data class SetReply(val annotationId: String, val reply: AnnotationReply): Action
}
