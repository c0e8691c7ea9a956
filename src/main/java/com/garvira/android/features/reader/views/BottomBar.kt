/*
 * A reader's bottom bar that shows a progress label and a seek bar and reports the user's seek-bar
 * moves to a ProgressListener. The layout is inflated at construction, and child views are found
 * through a per-view cache. Attaching to a window wires up the seek-bar listener and reapplies the
 * last stored theme. The inner listener treats moves during a drag as scrubs once a 100 ms delay
 * has passed, and reports a commit on release or for any user change made outside a drag.
 */
package com.garvira.android.features.reader.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ReaderThemeable
import com.garvira.android.ui.ThemableImageButton
import com.garvira.android.ui.ThemableSeekBar
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BottomBar(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), ReaderThemeable {

  init {
    inflate(context, ResourceIds.bottomBarLayout, this)
  }

  override fun applyTheme(readerTheme: ReaderTheme) {
    // The theme is stored so that onAttachedToWindow can reapply it.
    this.readerTheme = readerTheme
    setBackgroundColor(ContextCompat.getColor(context, readerTheme.dividerColorRes))
  }

  // Looks up a child view by id and caches it once found.
  private val viewCache = mutableMapOf<Int, View>()
  @Suppress("UNCHECKED_CAST")
  fun <T : View> findCachedView(@IdRes id: Int): T? {
    // The non-local return skips getOrPut's insert, so a missing id is not cached and is searched
    // again on every call.
    return (viewCache.getOrPut(id) { findViewById<View>(id) ?: return null }) as T
  }

  private var readerTheme: ReaderTheme = ReaderTheme.WHITE

  var progressText: String
    get() = findCachedView<TextView>(ViewIds.progressText)!!.text.toString()
    set(value) { findCachedView<TextView>(ViewIds.progressText)!!.text = value }

  /**
   * This is a fraction of the seek bar's max. For example, progress 250 with max 1000 gives 0.25,
   * and setting 0.25 rounds back to 250.
   */
  var progressValue: Double
    get() = findCachedView<ThemableSeekBar>(ViewIds.progressSeekBar)!!.progress.toDouble() / findCachedView<ThemableSeekBar>(ViewIds.progressSeekBar)!!.max
    set(value) { findCachedView<ThemableSeekBar>(ViewIds.progressSeekBar)!!.progress = (value * findCachedView<ThemableSeekBar>(ViewIds.progressSeekBar)!!.max).roundToInt() }

  private val progressSeekBarListener = ProgressSeekBarListener()

  var listener: ProgressListener? = null

  interface ProgressListener {
    fun onProgressScrubbed(progress: Double)
    fun onProgressCommitted(progress: Double)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    // The seek-bar listener is attached here rather than in init.
    findCachedView<ThemableSeekBar>(ViewIds.progressSeekBar)!!.setOnSeekBarChangeListener(progressSeekBarListener)
    applyTheme(readerTheme)
  }

  // Consumes every touch so it doesn't reach the views below.
  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    return true
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    // Disabling the bar also disables its seek bar and button.
    findCachedView<ThemableSeekBar>(ViewIds.progressSeekBar)!!.isEnabled = enabled
    findCachedView<ThemableImageButton>(ViewIds.bottomBarButton)!!.isEnabled = enabled
  }

  inner class ProgressSeekBarListener : SeekBar.OnSeekBarChangeListener {
    private var tracking = false
    private var delayElapsed = false
    private var scrubJob : Job? = null

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
      if (!fromUser) {
        return
      }

      // Once the delay has passed in a drag, every user move is a scrub. With no drag in progress
      // (tracking false), the change is committed at once. Moves in the first 100 ms of a drag
      // report nothing.
      if (delayElapsed) {
        listener?.onProgressScrubbed(progressValue)
      } else if (!tracking) {
        listener?.onProgressCommitted(progressValue)
      }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
      // A repeated start during an active drag is ignored, so its timer is not restarted.
      if (tracking) {
        return
      }

      scrubJob?.cancel()
      // The job runs on the main thread, like the other callbacks that read and write these
      // fields. It sends a first scrub only if the drag is still going when the 100 ms delay ends.
      scrubJob = GlobalScope.launch(Dispatchers.Main) {
        delay(100)
        delayElapsed = true
        if (tracking) {
          listener?.onProgressScrubbed(progressValue)
        }
      }
      tracking = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
      if (!tracking) {
        return
      }

      // All drag state is reset, so the next drag waits its own delay before scrubbing.
      tracking = false
      scrubJob?.cancel()
      scrubJob = null
      delayElapsed = false
      listener?.onProgressCommitted(progressValue)
    }
  }
}
