/*
 * Creates a full-width spacer row. Its background, height and margins are applied on bind from the
 * constructor arguments. For height and top or bottom margins, a dp value wins over a pixel or
 * resource value. When no height is given, the height already in the layout params is kept. Start
 * and end margins are always applied, in dp.
 */
package com.garvira.android.components

import android.view.View
import android.widget.FrameLayout
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import com.garvira.android.extensions.dpToPx
import com.garvira.android.ui.base.ViewEpoxyModel
import logging.Logger
import app.resources.ResourceIds
import app.resources.ViewIds
import java.util.UUID
import kotlin.math.roundToInt

class SpacerCell(
    key: CharSequence = UUID.randomUUID().toString(),
    private val heightDp: Float? = null,
    private val heightPx: Int? = null,
    @DimenRes private val heightResId: Int = 0,
    @DrawableRes private val backgroundResId: Int = 0,
    private val marginStartDp: Float = 0.0f,
    private val marginEndDp: Float = 0.0f,
    private val marginTopDp: Float? = null,
    @DimenRes private val marginTopResId: Int = 0,
    private val marginBottomDp: Float? = null,
    @DimenRes private val marginBottomResId: Int = 0,
) : ViewEpoxyModel(ResourceIds.verticalSpacerCell) {
    init {
        id(key)
        // The spacer always takes up the whole row.
        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    override fun bind(view: View) {
        super.bind(view)

        view.findViewById<View>(ViewIds.spacer).apply {
            // A backgroundResId of 0 removes the background instead of keeping the recycled one.
            setBackgroundResource(backgroundResId)

            val layoutParams = layoutParams as FrameLayout.LayoutParams

            // Height precedence is heightDp, then heightPx, then heightResId. If none is set, the
            // height is left as it is.
            when {
                heightDp != null -> {
                    layoutParams.height = view.context.dpToPx(heightDp).roundToInt()
                }
                heightPx != null -> {
                    layoutParams.height = heightPx
                }
                heightResId != 0 -> {
                    layoutParams.height = view.resources.getDimensionPixelSize(heightResId)
                }
            }

            // This only logs. For example, heightPx = 0 still produces an invisible row.
            if (layoutParams.height == 0) {
                Logger.info("Zero-height VerticalSpacer alert!")
            }

            // If neither a dp value nor a resource is given, the margin is 0.
            val topMargin = when {
                marginTopDp != null -> view.context.dpToPx(marginTopDp).roundToInt()
                marginTopResId != 0 -> view.resources.getDimensionPixelSize(marginTopResId)
                else -> 0
            }
            val bottomMargin = when {
                marginBottomDp != null -> view.context.dpToPx(marginBottomDp).roundToInt()
                marginBottomResId != 0 -> view.resources.getDimensionPixelSize(marginBottomResId)
                else -> 0
            }
            // setMargins zeroes left and right. Start and end are set afterwards, so they decide
            // the horizontal margins.
            layoutParams.setMargins(0, topMargin, 0, bottomMargin)

            layoutParams.setMarginStart(view.context.dpToPx(marginStartDp).roundToInt())
            layoutParams.setMarginEnd(view.context.dpToPx(marginEndDp).roundToInt())

            setLayoutParams(layoutParams)
        }
    }
}
