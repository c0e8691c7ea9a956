/*
 * Groups the store actions that set or clear the audio content and update its state or filename.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.AudioContent

import tw.geothings.rekotlin.Action

class AudioActions {
	data class SetAudioContent(val content: AudioContent): Action

	/**
	 * A plain class rather than a data class, so two separate instances never compare equal.
	 */
	class ClearAudioContent: Action

	data class SetAudioContentFilename(
		val audioContentState: AudioContent.State,
		val filename: String
	): Action

	data class SetAudioContentState(val audioContentState: AudioContent.State): Action

	data class SetQuoteIdToAudioAnnotationState(val quoteId: String): Action
}
