/*
 * Runs two custom widgets under Robolectric with a bare Application context. The play/pause button
 * must take its two animation drawables from the size attribute and fall back to the large ones
 * when it gets no attributes. The circular progress view must hold its progress inside 0..1.
 */
package com.garvira.android.ui

import android.app.Application
import com.garvira.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UiWidgetsTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun playPauseButtonTakesItsDrawablesFromTheSizeAttribute() {
        val small = Robolectric.buildAttributeSet().addAttribute(R.attr.garviraPlayPauseSize, "small").build()
        val button = GarviraPlayPauseImageButton(context, small)
        assertEquals(R.drawable.pause_play_small, button.pausePlayAnim)
        assertEquals(R.drawable.play_pause_small, button.playPauseAnim)
        // Starting the animation must leave the button showing a drawable, so the chosen resource
        // has to load; the test does not check which drawable it is.
        button.animateToPlayPause()
        assertNotNull(button.drawable)

        // With a null attribute set the large drawables are the default.
        val plain = GarviraPlayPauseImageButton(context, null)
        assertEquals(R.drawable.pause_play_large, plain.pausePlayAnim)
    }

    @Test
    fun circularProgressStaysWithinZeroAndOne() {
        val view = CircularProgressView(context)
        // 1.4 must come back as 1 and -0.2 as 0, compared with no tolerance, so the view clamps
        // the value rather than rejecting it.
        view.setProgress(1.4f)
        assertEquals(1f, view.progress, 0f)
        view.setProgress(-0.2f)
        assertEquals(0f, view.progress, 0f)
    }
}
