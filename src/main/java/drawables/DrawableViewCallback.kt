package drawables

import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View

/**
 * Lets a drawable that is drawn by a view without being one of its own (a span's drawable) redraw
 * that view and schedule its frames on it. A drawable keeps its callback only weakly, so whoever
 * sets one must also hold it.
 */
class DrawableViewCallback(private val view: View) : Drawable.Callback {

    override fun invalidateDrawable(who: Drawable) {
        view.invalidate()
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
        // `when` is on the uptimeMillis clock, like Drawable.scheduleSelf passes it.
        view.postDelayed(what, `when` - SystemClock.uptimeMillis())
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        view.removeCallbacks(what)
    }
}
