package com.garvira.android.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageButton
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import resources.R

/**
 * Uses AVDs to animate the play icon that morphs to pause, and the reverse.
 * If a morph is still running, the other drawable is switched in once it ends.
 */

class GarviraPlayPauseImageButton(context: Context, attrs: AttributeSet?)
	: AppCompatImageButton(context, attrs) {
	/**
	 * The size comes from the XML attribute and defaults to LARGE when attrs are absent.
	 */
	private val size = PlayPauseSize.fromAttributes(context, attrs, PlayPauseSize.LARGE)
	@DrawableRes val pausePlayAnim = when (size) {
		PlayPauseSize.SMALL -> R.drawable.pause_play_small
		PlayPauseSize.LARGE -> R.drawable.pause_play_large
	}
	@DrawableRes val playPauseAnim = when (size) {
		PlayPauseSize.SMALL -> R.drawable.play_pause_small
		PlayPauseSize.LARGE -> R.drawable.play_pause_large
	}

	/**
	 * value is the integer stored in the garviraPlayPauseSize attribute: 1 is SMALL and 2 is LARGE.
	 */
	enum class PlayPauseSize(private val value: Int) {
		SMALL(1),
		LARGE(2);

		companion object {
			fun fromAttributes(context: Context, attrs: AttributeSet?, defaultSize: PlayPauseSize): PlayPauseSize {
				if (attrs == null) return defaultSize

				val typedArray = context.theme.obtainStyledAttributes(
					attrs, R.styleable.GarviraPlayPauseImageButton, 0, 0
				)
				return try {
					val id = typedArray.getInteger(
						R.styleable.GarviraPlayPauseImageButton_garviraPlayPauseSize,
						defaultSize.value
					)
					// An unknown integer falls back to the default instead of failing.
					values().firstOrNull { it.value == id } ?: defaultSize
				} finally {
					// Recycling in finally returns the TypedArray even if reading the attribute
					// throws.
					typedArray.recycle()
				}
			}
		}
	}

	/**
	 * Once the running morph ends, a fresh pause-to-play drawable is swapped in. It is not started
	 * here.
	 */
	private val pausePlayCallback = object : Animatable2Compat.AnimationCallback() {
		override fun onAnimationEnd(drawable: Drawable?) {
			super.onAnimationEnd(drawable)
			setImageDrawable(
				AnimatedVectorDrawableCompat.create(context, pausePlayAnim)
			)
		}
	}

	private val playPauseCallback = object : Animatable2Compat.AnimationCallback() {
		override fun onAnimationEnd(drawable: Drawable?) {
			super.onAnimationEnd(drawable)
			setImageDrawable(
				AnimatedVectorDrawableCompat.create(context, playPauseAnim)
			)
		}
	}

	fun animateToPausePlay() {
		// get the current animated vector drawable, if it exists
		val avTest = (drawable as? Animatable2Compat) ?: run {
			setImageDrawable(AnimatedVectorDrawableCompat.create(context, pausePlayAnim))
			return
		}

		// If it is running, make sure we don't call the other callback
		if (avTest.isRunning) {
			// Both callbacks are removed before one is re-added, so only one swap is pending when
			// the morph ends.
			avTest.unregisterAnimationCallback(playPauseCallback)
			avTest.unregisterAnimationCallback(pausePlayCallback)
			avTest.registerAnimationCallback(pausePlayCallback)
		} else {
			// When nothing is running, the target drawable is set at once and not started.
			setImageDrawable(AnimatedVectorDrawableCompat.create(context, pausePlayAnim))
		}
	}

	fun animateToPlayPause() {
		// get the current animated vector drawable, if it exists
		val avTest = (drawable as? Animatable2Compat) ?: run {
			setImageDrawable(AnimatedVectorDrawableCompat.create(context, playPauseAnim))
			return
		}

		// If it is running, make sure we don't call the other callback
		if (avTest.isRunning) {
			avTest.unregisterAnimationCallback(pausePlayCallback)
			avTest.unregisterAnimationCallback(playPauseCallback)
			avTest.registerAnimationCallback(playPauseCallback)
		} else {
			setImageDrawable(AnimatedVectorDrawableCompat.create(context, playPauseAnim))
		}
	}
}
