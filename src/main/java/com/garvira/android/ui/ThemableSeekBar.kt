/*
 * Shows a seek bar whose track is tinted for the current reader theme and whose thumb is the
 * current user's image cropped to a circle. applyTheme stores the theme, tints the track
 * background with a color chosen from style and theme, and then starts an asynchronous image load.
 * The load's callback builds a two-state thumb, and its inactive border reuses that same theme
 * color. onAttachedToWindow re-applies the stored theme, so an unthemed view still gets the WHITE
 * colors when shown.
 */
package com.garvira.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import app.auth.AppDependencies
import com.garvira.android.extensions.cropToCircle
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ReaderThemeable
import com.garvira.android.models.CurrentUserProvider
import images.ImageUrls
import app.resources.ColorIds
import app.resources.DimenIds
import app.resources.StyleableIds
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class ThemableSeekBar constructor(context: Context, attrs: AttributeSet?) : AppCompatSeekBar(context, attrs),
    ReaderThemeable {

    /**
     * Last theme given to applyTheme, WHITE until then; the thumb callback reads it when the load
     * finishes, so a theme change made during a load also changes the inactive border.
     */
    private var readerTheme: ReaderTheme = ReaderTheme.WHITE

    /**
     * Read once at construction; READING_PROGRESS when there are no attributes or the value is
     * unknown.
     */
    private val style = SeekBarStyle.fromAttributes(context, attrs, SeekBarStyle.READING_PROGRESS)

    /**
     * Recomputed on every read from style and the current readerTheme, e.g. READING_PROGRESS with
     * SEPIA gives the sepia stroke color; used both as a color state list and as a plain color.
     */
    private val progressBackgroundTintListId: Int get() {
        return when (style) {
            SeekBarStyle.READING_PROGRESS -> {
                when (readerTheme) {
                    ReaderTheme.WHITE -> ColorIds.progress_seekbar_white_theme_stroke
                    ReaderTheme.SEPIA -> ColorIds.progress_seekbar_sepia_theme_stroke
                    ReaderTheme.GRAY -> ColorIds.progress_seekbar_gray_theme_stroke
                    ReaderTheme.BLACK -> ColorIds.progress_seekbar_black_theme_stroke
                }
            }
        }
    }

    private val userImageThumbBorderSize: Float get() =  resources.getDimension(DimenIds.user_profile_thumb_border_size)

    private val userImageThumbSize: Int get() =  resources.getDimensionPixelSize(DimenIds.user_profile_thumb_size)

    /**
     * Receives the loaded bitmap; failures and placeholders are ignored, so the thumb keeps
     * whatever drawable it had before.
     */
    private val thumbCallback = object : Target {

        override fun onBitmapFailed(placeholder: Drawable?) {
            // Unused
        }

        override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: Picasso.LoadedFrom?) {
            // A null bitmap leaves the thumb unchanged.
            bitmap?.let {
                // Both crops use the same border width, but the enabled thumb always has the fixed
                // active border color while the other follows the theme.
                val activeThumb = it.cropToCircle(userImageThumbBorderSize, ContextCompat.getColor(context, ColorIds.user_profile_thumb_border_active))
                val inactiveThumb = it.cropToCircle(userImageThumbBorderSize, ContextCompat.getColor(context, progressBackgroundTintListId))
                val stateDrawable = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_enabled), BitmapDrawable(resources, activeThumb))
                    // The empty state set matches any state, and StateListDrawable uses the first
                    // match, so this entry must come after the enabled one or the active thumb
                    // would never show.
                    addState(intArrayOf(), BitmapDrawable(resources, inactiveThumb))
                }

                thumb = stateDrawable
            }
        }

        override fun onPrepareLoad(placeholder: Drawable?) {
            // Unused
        }

    }

    /**
     * Quietly does nothing when there is no current user or the user has no image; the image is
     * requested at the thumb's pixel size, and every applyTheme call starts a new load.
     */
    private fun loadUserThumb() {
        val currentUser = CurrentUserProvider.find(this) ?: return
        val userImage = currentUser.image ?: return
        AppDependencies.requireUserSession()
            .load(ImageUrls.resize(userImage, userImageThumbSize))
            .into(thumbCallback)
    }

    override fun applyTheme(readerTheme: ReaderTheme) {
        this.readerTheme = readerTheme

        // If the color resource resolves to null, the track tint stays as it was; SRC_IN paints
        // the tint over the track while keeping its alpha.
        ContextCompat.getColorStateList(context, progressBackgroundTintListId)?.let {
            progressBackgroundTintList = it
            progressBackgroundTintMode = PorterDuff.Mode.SRC_IN
        }

        loadUserThumb()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        applyTheme(readerTheme)
    }

    /**
     * value is the integer that the seekBarStyle XML attribute must hold to select an entry.
     */
    private enum class SeekBarStyle(private val value: Int) {
        READING_PROGRESS(1);

        companion object {
            fun fromAttributes(context: Context, attrs: AttributeSet?, default: SeekBarStyle): SeekBarStyle {
                attrs ?: return default

                val array = context.theme.obtainStyledAttributes(
                    attrs,
                    StyleableIds.ThemableSeekBar,
                    0, 0
                )
                try {
                    // The theme's seekBarStyle (AppCompat's, a style reference) is none of these values.
                    if (array.getType(StyleableIds.ThemableSeekBar_seekBarStyle) == android.util.TypedValue.TYPE_REFERENCE) return default
                    // An absent attribute gives default.value; e.g. 1 selects READING_PROGRESS,
                    // and any other integer falls back to default.
                    val rawValue = array.getInteger(
                        StyleableIds.ThemableSeekBar_seekBarStyle,
                        default.value
                    )
                    return values().firstOrNull { style -> style.value == rawValue } ?: default
                } finally {
                    // Done in finally so the array is recycled on every return path, including the
                    // early return for a reference value.
                    array.recycle()
                }
            }
        }
    }
}
