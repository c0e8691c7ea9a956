package com.garvira.android.extensions

import android.graphics.Bitmap

class CircleCropTransformation: y9.g0_2
{
	override fun b(): String = "PicassoCircleCropTransformation"

	override fun a(source: Bitmap): Bitmap
	{
		val result = source.cropToCircle()
		// The source is recycled here, so callers must not use it afterwards.
		source.recycle()
		return result
	}

}
