/*
 * The ring shows a single progress value. setProgress changes it at once, animateTo moves it over
 * time, and each path redraws. onDraw fits the ring into the padded area, leaving room for the
 * stroke or the indicator, whichever is larger. It draws the track, then the arc, then the
 * indicator at the arc's end. The one animator is cancelled by every new setProgress or animateTo
 * and on detach, so a stale animation never overwrites a newer value.
 */
package com.garvira.android.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A ring that fills clockwise from the top with the progress (0 to 1), in the theme's accent
 * colour over a faint track, with an optional indicator drawable at the end of the arc.
 */
class CircularProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

	private val strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
	/**
	 * The theme's accent colour is used when the attribute resolves; otherwise the colour is
	 * opaque grey.
	 */
	private val accentColor = TypedValue().let {
		if (context.theme.resolveAttribute(android.R.attr.colorAccent, it, true)) it.data else 0xFF808080.toInt()
	}
	private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		strokeWidth = this@CircularProgressView.strokeWidth
		color = accentColor
		// This follows the colour because setting a colour also resets the alpha. 0x33 of 255
		// gives the track about 20% opacity.
		alpha = 0x33
	}
	private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		strokeWidth = this@CircularProgressView.strokeWidth
		strokeCap = Paint.Cap.ROUND
		color = accentColor
	}
	private val oval = RectF()
	private var indicator: Drawable? = null
	private var animator: ValueAnimator? = null

	/** The filled part of the ring, kept within 0 to 1. */
	var progress: Float = 0f
		private set

	fun setProgress(value: Float) {
		// Cancelling first stops a running animation's later updates from replacing the value set
		// here.
		animator?.cancel()
		progress = value.coerceIn(0f, 1f)
		invalidate()
	}

	fun animateTo(value: Float, duration: Long) {
		animator?.cancel()
		// The animation starts from the current progress, even partway through an earlier
		// animation. Only the target is clamped, so animateTo(1.5f, 300) from 0.2 runs 0.2 to 1
		// over 300 ms.
		animator = ValueAnimator.ofFloat(progress, value.coerceIn(0f, 1f)).apply {
			this.duration = duration
			addUpdateListener {
				progress = it.animatedValue as Float
				invalidate()
			}
			start()
		}
	}

	fun setIndicatorResource(@DrawableRes resId: Int) {
		indicator = ContextCompat.getDrawable(context, resId)
		invalidate()
	}

	/**
	 * The animator stops so it no longer invalidates a detached view.
	 */
	override fun onDetachedFromWindow() {
		animator?.cancel()
		super.onDetachedFromWindow()
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		val indicatorSize = indicator?.let { maxOf(it.intrinsicWidth, it.intrinsicHeight, 0) } ?: 0
		// Half of the larger of the stroke and the indicator is kept inside the padding. For
		// example, 100 px of content with a 24 px indicator gives inset 12 and radius 50 - 12 =
		// 38.
		val inset = maxOf(strokeWidth, indicatorSize.toFloat()) / 2f
		val radius = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom) / 2f - inset
		// A view too small for the ring draws nothing, not even the track.
		if (radius <= 0f) return
		val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
		val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius)
		canvas.drawOval(oval, trackPaint)
		val sweep = 360f * progress
		// An angle of -90 is the top. Progress 0.25 sweeps 90 degrees and ends at the right-hand
		// side.
		if (sweep > 0f) canvas.drawArc(oval, -90f, sweep, false, progressPaint)
		indicator?.let {
			// The indicator uses the same angle as the arc's end. At progress 0.25 the angle is 0,
			// so the indicator is centred at (cx + radius, cy).
			val angle = Math.toRadians((sweep - 90f).toDouble())
			val x = (cx + radius * cos(angle)).toInt()
			val y = (cy + radius * sin(angle)).toInt()
			val half = indicatorSize / 2
			it.setBounds(x - half, y - half, x + half, y + half)
			it.draw(canvas)
		}
	}
}
