/*
 * Crops a bitmap to a circle whose diameter is the shorter side. The centred source is painted
 * through a clamped shader, and an optional border is stroked inside the edge.
 */
package com.garvira.android.extensions

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import kotlin.math.max
import kotlin.math.min

fun Bitmap.cropToCircle(borderWidth: Float = 0f, borderColor: Int = 0): Bitmap
{
	val size = min(this.width, this.height)
	val output = Bitmap.createBitmap(size, size, this.config)
	val radius = size.toFloat() / 2f
	val canvas = Canvas(output)
	val paint = Paint()
	paint.isAntiAlias = true
	val shader = BitmapShader(this, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
	val shaderMatrix = Matrix()
	shader.getLocalMatrix(shaderMatrix)
	// Moves the source so its centre sits on the circle's centre. A 200×100 bitmap gives size 100,
	// radius 50, and offsets -50 and 0.
	shaderMatrix.setTranslate(min(0f, radius - this.width / 2), min(0f, radius - this.height / 2))
	shader.setLocalMatrix(shaderMatrix)
	paint.shader = shader
	canvas.drawCircle(radius, radius, radius, paint)
	if (borderWidth > 0)
	{
		val strokePaint = Paint()
		strokePaint.isAntiAlias = true
		strokePaint.style = Paint.Style.STROKE
		strokePaint.strokeWidth = borderWidth
		strokePaint.color = borderColor
		// A stroke straddles its path, so taking half the width off the radius keeps the border
		// inside the output. max stops the radius going negative.
		canvas.drawCircle(radius, radius, max(0f, radius - borderWidth / 2), strokePaint)
	}
	return output
}
