/*
 * Draws an emoji as a square drawable within text. Its size and vertical offset come from ratios
 * of the text size read from resources.
 */
package com.garvira.android.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import com.garvira.android.features.reactions.EmojiLibrary
import kotlin.math.roundToInt
import app.resources.DimenIds

@Keep class EmojiSpan(
	private val context: Context,
	private val emoji: EmojiLibrary.Emoji
): DrawableReplacementSpan()
{
	private val sizeRatio = context.getFloatResource(DimenIds.emojiSizeRatio)

	override val verticalOffsetRatio = context.getFloatResource(DimenIds.emojiVerticalOffsetRatio)

	override fun getDrawable(textSize: Float): Drawable?
	{
		// With a 20 px text size and a ratio of 1.2, each side is 24 px.
		val size = (textSize * this.sizeRatio).roundToInt()
		val drawable = ContextCompat.getDrawable(context, this.emoji.getDrawableResId(this.context))
		drawable?.setBounds(0, 0, size, size)
		return drawable
	}
}
