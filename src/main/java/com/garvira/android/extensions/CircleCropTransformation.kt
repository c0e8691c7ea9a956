/*
 * Lets Picasso crop loaded images to borderless circles; the source bitmap is recycled after the
 * cropped copy is made.
 */
package com.garvira.android.extensions

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

class CircleCropTransformation: Transformation
{
	override fun key(): String = "PicassoCircleCropTransformation"

	override fun transform(source: Bitmap): Bitmap
	{
		val result = source.cropToCircle()
		source.recycle()
		return result
	}

}
