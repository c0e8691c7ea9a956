/*
 * Shows the player's store state in a compact bar and sends play/pause taps to AudioBookService.
 * bind first releases any earlier binding. It then opens a media controller to the service and a
 * store connection that maps AppState to Props and renders each Props it is given. unbind releases
 * both. render keeps the last Props, so a tap chooses pause or play from the status on screen, and
 * a tap before the first render does nothing.
 */
package com.garvira.android.features.audiobook

import android.content.ComponentName
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.auth.AppComponent
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AudioBookPlayerState

/**
 * The bar above the tab bar while an audiobook plays: its title, its progress and a play/pause
 * button. TabbarMainActivity binds it on start and unbinds it on stop.
 */
class AudioBookMiniPlayer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), AppComponent {

  /**
   * Holds only what the bar shows; a missing position or duration becomes 0, so the progress bar
   * always gets a number.
   */
  data class Props(
    val title: String?,
    val status: AudioBookPlayerState.Status?,
    val positionMs: Long,
    val durationMs: Long,
  ) {
    companion object {
      /**
       * The title is null when the playing form is not in the store's forms.
       */
      fun fromState(state: AppState) = Props(
        title = state.forms.objects[state.audioBookPlayer.formId]?.title,
        status = state.audioBookPlayer.status,
        positionMs = state.audioBookPlayer.positionMs ?: 0L,
        durationMs = state.audioBookPlayer.playerDurationMs ?: 0L,
      )
    }
  }

  private var mediaController: AudioBookMediaController? = null
  private var connection: StoreConnection? = null
  /**
   * The last rendered Props, read by onPlayPauseClick; null until the first render.
   */
  private var props: Props? = null

  init {
    inflate(context, LayoutIds.audioBookMiniPlayer, this)
    findViewById<ImageButton>(ViewIds.miniPlayerPlayPause).setOnClickListener { onPlayPauseClick() }
  }

  fun bind(activity: AppCompatActivity) {
    // Calling bind twice still leaves one controller and one connection, because the old ones are
    // released first.
    unbind()
    mediaController = AudioBookMediaController(
      activity,
      ComponentName(activity, AudioBookService::class.java),
      AudioBookMediaController.PlayerSource.MINI_PLAYER
    )
    connection = store.connect(activity, { state: AppState -> Props.fromState(state) }) { props, _ -> render(props) }
  }

  fun unbind() {
    connection?.terminate()
    connection = null
    mediaController?.disconnect()
    mediaController = null
  }

  private fun render(props: Props) {
    this.props = props
    findViewById<TextView>(ViewIds.miniPlayerTitle).text = props.title
    findViewById<ProgressBar>(ViewIds.miniPlayerProgress).apply {
      // ProgressBar takes an Int, so the duration in ms is clamped to 0..Int.MAX_VALUE; an unknown
      // duration (0) gives max 0.
      max = props.durationMs.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
      // Clamped to max, so a position of 5000 ms with a duration of 4000 ms shows a full bar at
      // 4000.
      progress = props.positionMs.coerceIn(0L, max.toLong()).toInt()
    }
    findViewById<ImageButton>(ViewIds.miniPlayerPlayPause).setImageResource(
      if (props.status == AudioBookPlayerState.Status.PLAYING) DrawableIds.miniPlayerPause else DrawableIds.miniPlayerPlay
    )
  }

  /** Plays or pauses what the player has loaded; other states have nothing to resume here. */
  private fun onPlayPauseClick() {
    when (props?.status) {
      AudioBookPlayerState.Status.PLAYING -> mediaController?.pause()
      AudioBookPlayerState.Status.PAUSED -> mediaController?.play()
      else -> {}
    }
  }
}
