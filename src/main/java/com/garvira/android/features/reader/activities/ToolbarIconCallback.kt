/*
 * Picasso target that puts the loaded images onto the reader toolbar's pill menu item.
 * ChromeHandler starts every load into one instance. The placeholder arrives through onPrepareLoad
 * and the final bitmap through onBitmapLoaded, and both look up the pill item afresh each time. A
 * failure is only logged and leaves the current icon in place.
 */
package com.garvira.android.features.reader.activities

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.garvira.android.R
import com.garvira.android.extensions.cropToCircle
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import timber.log.Timber

class ToolbarIconCallback(private val activity: ReaderActivity) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap?, e: Picasso.LoadedFrom?) {
        // A null bitmap leaves the icon unchanged.
        if (bitmap != null) {
            val menuItem =
                activity.menuItems.find { it.itemId == R.id.action_pill } ?: return
            // The bitmap is cropped to a circle before being wrapped as a drawable with the
            // activity's resources.
            val icon = bitmap.cropToCircle(0.0f, 0)
            menuItem.icon = BitmapDrawable(activity.resources, icon)
        }
    }

    override fun onBitmapFailed(drawable: Drawable?) {
        // The icon keeps whatever placeholder onPrepareLoad set.
        Timber.e("Failed to load image for group in reader toolbar!")
    }

    override fun onPrepareLoad(drawable: Drawable?) {
        // A null placeholder leaves the current icon in place.
        if (drawable != null) {
            val menuItem =
                activity.menuItems.find { it.itemId == R.id.action_pill } ?: return
            menuItem.icon = drawable
        }
    }
}
