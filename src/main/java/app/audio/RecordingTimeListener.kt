/*
 * Shows recording seconds as clock text on an optional view; the stop and resume hooks do nothing
 * unless overridden.
 */
package app.audio

import android.text.format.DateUtils
import android.widget.TextView

open class RecordingTimeListener(var tvRecording: TextView?) {

    fun updateTime(seconds: Long) {
        tvRecording?.text = DateUtils.formatElapsedTime(seconds)
    }

    open fun onRecordingStopped() {}

    open fun onRecordingResumed() {}
}
