package com.garvira.android.ui

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * A spinner drawable.
 *
 * It draws groups of vertical segments centered on the middle of the bounds, whose heights follow a sine wave.
 * The number of groups is the ratio of the bounds' width to their height times [arcRatio], at least one.
 * The drawn width is cut to the level of the drawable (0 to 10000).
 */
class SpinnerDrawable : Drawable() {
    private val paint = Paint()

    private val bounds = Rect()

    private var tintList: ColorStateList? = null
    private var tintMode: PorterDuff.Mode? = null

    /**
     * Every setter redraws. The ones with require throw IllegalArgumentException on out-of-range
     * values.
     */
    var startAngle = PI.toFloat() / 2 // phase of the sine wave, in radians
        set(value) {
            field = value
            invalidateSelf()
        }
    var arcRatio = 2.5f // target width / height ratio of a group
        set(value) {
            require(value > 0)
            field = value
            invalidateSelf()
        }
    var innerRadiusFraction =
        0.1f // minimum radius, as a fraction [0, 1] of the max radius (bounds.height() / 2)
        set(value) {
            require(value >= 0)
            field = value
            invalidateSelf()
        }
    var outerRadiusFraction = 1f // maximum radius, as a fraction [0, 1] of the max radius
        set(value) {
            require(value > 0)
            field = value
            invalidateSelf()
        }
    var segmentCount = 10
        set(value) {
            require(value >= 1)
            field = value
            invalidateSelf()
        }
    var segmentWidthFraction =
        0.4f // segment width, as a fraction [0, 1] of the available space between segments
        set(value) {
            require(value >= 0)
            field = value
            invalidateSelf()
        }

    init {
        // Full level draws the whole width. For example, level 5000 clips to the left half.
        level = 10000
        paint.style = Paint.Style.FILL
        // Opaque black until a tint or color filter changes it.
        paint.color = -0x1000000
        paint.isAntiAlias = true
    }

    /**
     * A tint applies only when both the list and the mode are set. States with no listed color
     * tint to transparent.
     */
    private fun applyTintColor(states: IntArray) {
        paint.colorFilter =
            if (tintList != null && tintMode != null) {
                val tintColor = tintList!!.getColorForState(states, Color.TRANSPARENT)
                PorterDuffColorFilter(tintColor, tintMode!!)
            } else {
                null
            }
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val width = getBounds().width().toFloat()
        val height = getBounds().height().toFloat()
        // Empty bounds draw nothing, which also keeps the group and slot divisions away from zero.
        if (width <= 0 || height <= 0) {
            return
        }

        val radiusHalf = height / 2
        // Bar half-heights range from inner to outer fraction of half the height. For example,
        // height 40 gives 2 to 20.
        val radiusOffset = radiusHalf * innerRadiusFraction
        val radiusRange = radiusHalf * (outerRadiusFraction - innerRadiusFraction)

        // For example, width 300 and height 40 with arcRatio 2.5 give 3 groups, a slot of 10 and
        // segments 4 wide. Width 50 would give 0.5, raised to 1 group.
        val groupCount = (width / (height * arcRatio)).coerceAtLeast(1f).roundToInt()
        val slotWidth = width / groupCount / segmentCount // space taken by one segment
        val segmentWidth = slotWidth * segmentWidthFraction
        val centerOffset = 1f / segmentCount / 2 // added to the sine argument

        copyBounds(this.bounds)
        this.bounds.right =
            this.bounds.left + (this.bounds.width().toFloat() * level.coerceIn(0, 10000) / 10000).roundToInt()

        // Use save+restore to apply overlapping clip and keep existing clip (if any)
        val n = canvas.save()

        // The clip is undone in finally, so an exception cannot leave the canvas clipped.
        canvas.clipRect(this.bounds)
        canvas.translate(this.bounds.left.toFloat(), this.bounds.top.toFloat())

        try {
            for (i in 0 until groupCount) {
                // One slot is kept back so the extra last segment starts at width minus slot and
                // still fits inside the bounds.
                val availableWidth = width - slotWidth
                val groupOffset = i * availableWidth / groupCount
                val segmentCount =
                    if (i + 1 < groupCount) {
                        this.segmentCount
                    } else {
                        // j / segmentCount * PI covers half a sine period, one hump of abs(sin),
                        // per group. The extra segment repeats the first height and closes the
                        // wave at the right edge.
                        this.segmentCount + 1 // the last group draws one more segment
                    }

                for (j in 0 until segmentCount) {
                    val heightOffset = abs(
                        sin(j.toFloat() / this.segmentCount * PI + startAngle + centerOffset).toFloat()
                    ) * radiusRange + radiusOffset
                    val segmentOffset = groupOffset + availableWidth / groupCount * j / this.segmentCount

                    canvas.drawRect(
                        segmentOffset,
                        radiusHalf - heightOffset,
                        segmentOffset + segmentWidth,
                        radiusHalf + heightOffset,
                        this.paint
                    )
                }
            }
        } finally {
            canvas.restoreToCount(n)
        }
    }

    /**
     * Copies the shape and tint properties only. Level, alpha and setColorFilter values are not
     * carried to the new drawable.
     */
    override fun getConstantState() =
        object : ConstantState() {
            override fun getChangingConfigurations() = 0

            override fun newDrawable() =
                SpinnerDrawable().apply {
                    startAngle = this@SpinnerDrawable.startAngle
                    arcRatio = this@SpinnerDrawable.arcRatio
                    innerRadiusFraction = this@SpinnerDrawable.innerRadiusFraction
                    outerRadiusFraction = this@SpinnerDrawable.outerRadiusFraction
                    segmentCount = this@SpinnerDrawable.segmentCount
                    segmentWidthFraction = this@SpinnerDrawable.segmentWidthFraction
                    tintList = this@SpinnerDrawable.tintList
                    tintMode = this@SpinnerDrawable.tintMode
                    applyTintColor(state)
                }
        }

    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun isStateful() = tintList?.isStateful == true

    override fun onLevelChange(level: Int): Boolean {
        invalidateSelf()
        return true
    }

    override fun onStateChange(state: IntArray): Boolean {
        applyTintColor(state)
        // Always true, because the tint is recomputed for every state change.
        return true
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // The tint code writes the same paint.colorFilter, so a later tint or state change
        // replaces this filter.
        paint.colorFilter = colorFilter
    }

    override fun setTintList(tint: ColorStateList?) {
        tintList = tint
        if (tintMode == null) {
            // Setting only a tint list falls back to SCREEN mode.
            tintMode = PorterDuff.Mode.SCREEN
        }
        applyTintColor(state)
    }

    override fun setTintMode(tintMode: PorterDuff.Mode?) {
        this.tintMode = tintMode
        applyTintColor(state)
    }
}
