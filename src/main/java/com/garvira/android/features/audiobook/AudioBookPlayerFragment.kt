/*
 * Runs the full-screen audiobook player: it turns app state into a Props snapshot, redraws the
 * screen from it, and drives playback through a media controller bound to AudioBookService. Each
 * state change goes through Props.create and then render. render compares the new props with the
 * previous ones so it only touches widgets whose inputs changed. It then calls updatePlayback,
 * which stops playback, starts from a bookmarked sentence, or resumes from the newest saved ping.
 * User actions go to the media controller or are dispatched to the store. Several pieces of state
 * live across renders: the started flag that gates resuming, the snackbarShown/snackbar pair for
 * the Wi-Fi notice, and a standby timer that repaints every second until it is cancelled.
 */
package com.garvira.android.features.audiobook

import app.analytics.formMetadata
import android.content.ComponentName
import android.os.Bundle
import android.os.Handler
import android.support.v4.media.MediaBrowserCompat
import android.text.format.DateUtils
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.garvira.android.R
import com.garvira.android.extensions.formatDuration
import com.garvira.android.extensions.openAppSettings
import com.garvira.android.extensions.putFormId
import com.garvira.android.extensions.putPosition
import com.garvira.android.extensions.putSegmentationId
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.extensions.shouldAutoPlay
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AudioBookPlayerState
import com.garvira.android.models.AudioPing
import com.garvira.android.models.Form
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.Segmentation
import com.garvira.android.ui.CircularProgressView
import com.garvira.android.ui.GarviraPlayPauseImageButton
import com.garvira.android.ui.PlaybackSpeedBottomSheet
import com.garvira.android.ui.StandbyBottomSheet
import com.garvira.android.ui.base.StoreFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.google.android.material.snackbar.Snackbar
import app.auth.AppDependencies.imageLoader
import images.ImageUrls
import java.text.DecimalFormat
import java.text.NumberFormat
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Props is rebuilt from AppState for every store update, and render receives both the new and the
 * previous snapshot. The base StoreFragment supplies the store and eventReporter.
 */
class AudioBookPlayerFragment : StoreFragment<AudioBookPlayerFragment.Props>(R.layout.fragment_audio_book_player) {

    /**
     * The controller is built lazily on first use, and requireContext throws if that happens while
     * the fragment is detached. It is tagged as the full player so that it can tell its requests
     * apart from other player surfaces.
     */
    private val mediaController: AudioBookMediaController by lazy {
        AudioBookMediaController(
            requireContext(),
            ComponentName(requireContext(), AudioBookService::class.java),
            AudioBookMediaController.PlayerSource.FULL_PLAYER
        )
    }

    /**
     * Becomes true only inside startPlayback's action, after playFromMediaId has been issued.
     * Until then, every render retries the resume-from-ping path.
     */
    private var started = false
    private var currentSpineItem: String? = null
    /**
     * Non-null only while a clock-based standby is counting down. render replaces it when the
     * target time changes. The CHAPTERS_END and DISABLED branches, onStop and onDestroyView cancel
     * it and clear it.
     */
    private var standbyTimer: StandbyTimer? = null
    /**
     * Set as soon as the Wi-Fi-only snackbar is requested, so later renders do not dispatch it
     * again. The snackbar callback clears it on dismissal.
     */
    private var snackbarShown = false
    /**
     * Set only from the snackbar's onShown callback, so dismissal is possible only once the bar is
     * on screen.
     */
    private var snackbar: Snackbar? = null



    /**
     * The subscription keeps the browser connection interested in the content. The loaded children
     * are ignored, and only errors are reported.
     */
    private val subscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
            // no-op
        }

        override fun onError(parentId: String, options: Bundle) {
            super.onError(parentId, options)
            eventReporter.logError("audio book player subscription error")
        }
    }

    /**
     * The mapping lives entirely in Props.create, so render never reads AppState directly.
     */
    override fun mapStateToProps(state: AppState): Props {
        return Props.create(state)
    }

    /**
     * Runs before super so that view is still available for cancelling the pending cover request.
     * Disconnecting here means a new view creates its subscription again through onStart.
     */
    override fun onDestroyView() {
        mediaController.disconnect()
        imageLoader().cancelRequest(view?.findViewById<ImageView>(R.id.iv_form_cover))
        standbyTimer?.cancel()
        standbyTimer = null
        super.onDestroyView()
    }

    /**
     * The subscription is renewed on every start and dropped in onStop, so it only exists while
     * the screen is visible.
     */
    override fun onStart() {
        super.onStart()
        invalidateSubscription()
        mediaController.subscribe("content_id", subscriptionCallback)
    }

    override fun onStop() {
        super.onStop()
        mediaController.unsubscribe("content_id", subscriptionCallback)

        // Dismissing the bar fires its callback, which resets snackbarShown, so the notice can
        // appear again after the next start.
        snackbar?.dismiss()
        snackbar = null

        standbyTimer?.cancel()
        standbyTimer = null
    }

    /**
     * Listeners that do not depend on props are installed once here. The ones that need the latest
     * props are reattached on every render.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(activity, view)
        view.findViewById<GarviraPlayPauseImageButton>(R.id.btn_play_pause)
            .setImageDrawable(AnimatedVectorDrawableCompat.create(view.context, R.drawable.avd_play_pause))
        // While the thumb is dragged, the controller is told to stop moving it. On release, the
        // slider's millisecond value is passed on as the seek target.
        view.findViewById<Slider>(R.id.sl_time).addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                mediaController.startTrackingTouch()
            }

            override fun onStopTrackingTouch(slider: Slider) {
                mediaController.stopTrackingTouch(slider.value.toLong())
            }
        })
        // Slider values are in milliseconds
        view.findViewById<Slider>(R.id.sl_time).setLabelFormatter {
            // Example: a value of 90500 ms becomes 90 seconds and is labelled 01:30.
            DateUtils.formatElapsedTime(it.toLong() / 1000L)
        }
        view.findViewById<MaterialButton>(R.id.btn_standby).setOnClickListener {
            showStandbySheet()
        }
        // Auto-play is queued on the controller's pendingActions instead of calling play directly,
        // so it waits for the controller rather than failing before it is connected.
        lifecycleScope.launchWhenStarted {
            if (arguments?.shouldAutoPlay() == true) {
                mediaController.pendingActions.add { mediaController.play() }
            }
        }
    }

    /**
     * The back-navigation helper is only wired when the host is an AppCompatActivity. Otherwise
     * the toolbar is left untouched.
     */
    private fun setupToolbar(activity: FragmentActivity?, view: View) {
        if (activity !is AppCompatActivity) {
            return
        }
        view.findViewById<Toolbar>(R.id.toolbar).setToolbarBackNavigation(this)
    }

    override fun render(props: Props, prevProps: Props?) {
        // Props is a data class, so an equal snapshot means nothing on screen or in playback needs
        // to change.
        if (props == prevProps) {
            return
        }
        val view = view ?: return

        // The notice appears when the current chapter is not downloaded, downloads are restricted
        // to Wi-Fi, and the device is off Wi-Fi. The else-if below dismisses it as soon as any one
        // of those three conditions stops holding.
        if (!snackbarShown &&
            !props.currentAssetIsDownloaded &&
            props.downloadOnlyOnWifi &&
            !props.isOnWifi
            ) {
            // The flag is set before the dispatch because the snackbar is shown asynchronously.
            // Without it, intermediate renders would queue duplicate snackbars.
            snackbarShown = true

                store.dispatch(
                    FeedbackAction.ShowSnackbar(
                        R.string.audiobook_download_wifi_only,
                        duration = FeedbackAction.ShowSnackbar.Duration.Indefinite,
                        actionResId = R.string.settings,
                        action = {
                            view.context.openAppSettings()
                        },
                        callback = object : Snackbar.Callback() {
                            // Clearing both fields lets the notice be shown again the next time
                            // the condition arises.
                            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                                super.onDismissed(transientBottomBar, event)
                                snackbarShown = false
                                snackbar = null
                            }

                            override fun onShown(transientBottomBar: Snackbar?) {
                                super.onShown(transientBottomBar)
                                snackbarShown = true
                                snackbar = transientBottomBar
                            }
                        }
                    )
                )

        } else if (snackbarShown &&
            (props.currentAssetIsDownloaded ||
                    !props.downloadOnlyOnWifi ||
                    props.isOnWifi)
            ) {
            // This only has an effect once onShown has stored the bar. Until then, snackbar is
            // null.
            snackbar?.dismiss()
        }

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // The listener is rebound on every render so that menu actions read the current props,
        // such as position and chapter.
        toolbar?.setOnMenuItemClickListener {
            onToolbarItemClick(props, it)
        }
        val tvStandby = view.findViewById<MaterialButton>(R.id.btn_standby)
        // Branch order matters. CHAPTERS_END wins over a clock timer. A timer is only rebuilt when
        // its target time differs from the one already running, so repeated renders with the same
        // target leave the countdown ticking. DISABLED clears everything.
        when {
            props.standby == AudioBookPlayerState.StandbyState.StandbyOption.CHAPTERS_END -> {
                // This is the time left in the current chapter, in whole seconds. Example:
                // assetDuration 600.0 and positionMs 125000 give 600 - 125 = 475, shown as 07:55.
                // It is clamped so it never goes below zero.
                val timer = (props.assetDuration.toLong() - (props.positionMs / 1000L)).coerceAtLeast(0L)
                tvStandby.text = DateUtils.formatElapsedTime(timer)
                view.findViewById<MaterialButton>(R.id.btn_standby)?.iconTint =
                    ContextCompat.getColorStateList(view.context, R.color.colorAccent)
                standbyTimer?.cancel()
                standbyTimer = null
            }
            // The new timer's first repaint happens a second after scheduling. Until then, the
            // button keeps its previous text.
            props.standbyTimeMillis != null &&
                    props.standbyTimeMillis != standbyTimer?.timeMillis -> {
                standbyTimer?.cancel()
                standbyTimer = StandbyTimer(props.standbyTimeMillis)
                standbyTimer?.schedule()

            }
            // An empty label and a neutral tint mark standby as off.
            props.standby == AudioBookPlayerState.StandbyState.StandbyOption.DISABLED -> {
                tvStandby.text = ""
                view.findViewById<MaterialButton>(R.id.btn_standby)?.iconTint =
                    ContextCompat.getColorStateList(view.context, R.color.base0B00)
                standbyTimer?.cancel()
                standbyTimer = null
            }
        }

        // This runs on every changed render, not only on the first one. It is what starts or stops
        // playback when the Wi-Fi or download conditions change.
        updatePlayback(props)

        if (props.title != prevProps?.title) {
            view.findViewById<TextView>(R.id.tv_title)?.text = props.title
            // The title is selected after each change. Its text is only rewritten when the title
            // differs from the previous snapshot.
            view.findViewById<TextView>(R.id.tv_title)?.isSelected = true
        }

        // formMetadata is computed for both snapshots and compared, so the controller's
        // extraParams is only reassigned when the metadata it produces changes.
        if (props.form?.let { formMetadata(it) } != prevProps?.form?.let { formMetadata(it) }) {
            mediaController.extraParams = props.form?.let { formMetadata(it) }
        }

        val imageUrl = props.form?.imageUrlOrDefault
        // The cover is reloaded only when the URL changes. Any request still in flight for the old
        // URL is cancelled first, so the two loads cannot race.
        if (imageUrl != null && imageUrl != prevProps?.form?.imageUrlOrDefault) {
            imageLoader().cancelRequest(view.findViewById<ImageView>(R.id.iv_form_cover))
            val layout = view.findViewById<ConstraintLayout>(R.id.bookCoverHolder)
            when {
                // A measured holder with no layout pending is loaded right away. Otherwise the
                // load waits for the next layout pass, so the resize uses real dimensions instead
                // of 0.
                layout.width > 0 && layout.height > 0 && !layout.isLayoutRequested -> {
                    val w = layout.width
                    val h = layout.height
                    // The image is resized along the longer side. Example: a 1080×720 holder
                    // requests width 1080, and a 720×1080 holder requests height 1080.
                    val request = if (w > h) {
                        imageLoader().load(ImageUrls.resize(imageUrl, w))
                    } else {
                        imageLoader().load(ImageUrls.resize(imageUrl, height = h))
                    }
                    request.into(view.findViewById<ImageView>(R.id.iv_form_cover))
                }
                else -> layout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // The listener removes itself on its first call, so the cover is requested
                        // once per URL change and not on every later layout.
                        v.removeOnLayoutChangeListener(this)
                        val w = v.width
                        val h = v.height
                        val request = if (w > h) {
                            imageLoader().load(ImageUrls.resize(imageUrl, w))
                        } else {
                            imageLoader().load(ImageUrls.resize(imageUrl, height = h))
                        }
                        request.into(view.findViewById<ImageView>(R.id.iv_form_cover))
                    }
                })
            }


        }

        // Shown one-based. Example: index 0 in a 12-item spine yields the arguments 1 and 12. The
        // text is also refreshed when the spine length changes while the index stays the same.
        if (props.currentPlayingIndex != null &&
            (props.currentPlayingIndex != prevProps?.currentPlayingIndex ||
                    props.segmentation?.spine?.size != prevProps?.segmentation?.spine?.size)) {
            view.findViewById<TextView>(R.id.tv_chapter)?.text =
                getString(
                    R.string.audiobook_chapter_index,
                    props.currentPlayingIndex + 1,
                    props.segmentation?.spine?.size
                )
            view.findViewById<TextView>(R.id.tv_chapter)?.isSelected = true
        }

        // The bar's scale is the whole book in seconds, matching the listened seconds written into
        // progress below.
        if (props.totalDurationSeconds != null &&
            props.totalDurationSeconds != prevProps?.totalDurationSeconds) {
            view.findViewById<ProgressBar>(R.id.pb_total_duration)?.max = props.totalDurationSeconds
        }

        if (props.totalTimeListened != null &&
            props.totalTimeListened != prevProps?.totalTimeListened &&
            props.totalDurationSeconds != null) {
            view.findViewById<ProgressBar>(R.id.pb_total_duration)?.progress = props.totalTimeListened.toInt()
            // Example: 1800 listened seconds of a 7200-second book give 0.25, formatted as a
            // locale percent such as 25%, with 5400 seconds left passed to formatDuration.
            val percent = props.totalTimeListened.toFloat() / props.totalDurationSeconds
            view.findViewById<TextView>(R.id.tv_listened_duration)?.text =
                getString(
                    R.string.audiobook_listened_progress,
                    NumberFormat.getPercentInstance().format(percent),
                    formatDuration(view.resources, props.totalDurationSeconds - props.totalTimeListened)
                )
        }

        // assetDuration is in seconds as a Float, so this product is a Float in milliseconds,
        // matching the slider's units. A duration of 0 means the chapter's length is unknown, and
        // the range is left alone in that case.
        val assetDurationMs = props.assetDuration * 1000L
        if (props.assetDuration != prevProps?.assetDuration && props.assetDuration != 0f) {
            val currentValue = view.findViewById<Slider>(R.id.sl_time)?.value ?: 0f
            // The value is pulled back to 0 before shrinking valueTo, so that it never lies beyond
            // the new end of the Material Slider's range, which the slider does not accept.
            if (assetDurationMs < currentValue) {
                view.findViewById<Slider>(R.id.sl_time)?.value = 0f
            }
            view.findViewById<Slider>(R.id.sl_time)?.valueTo = assetDurationMs
        }

        // Positions at or past the chapter's end are skipped, which keeps the slider value inside
        // its range.
        if (prevProps?.positionMs != props.positionMs &&
                assetDurationMs > props.positionMs) {
            view.findViewById<Slider>(R.id.sl_time)?.value = props.positionMs.toFloat()
            view.findViewById<TextView>(R.id.tv_current_time)?.text =
                DateUtils.formatElapsedTime(props.positionMs / 1000L)
            // The remaining time is shown with a leading minus. Example: asset 600 s at 125000 ms
            // shows -07:55.
            val duration = props.assetDuration.toLong() - (props.positionMs / 1000L)
            view.findViewById<TextView>(R.id.tv_asset_duration)?.text =
                "-${DateUtils.formatElapsedTime(duration)}"
        }
        // The speed is shown with one decimal digit. Example: 1.5 shows as 1.5, and 1.25 shows as
        // 1.2 under DecimalFormat's default half-even rounding.
        if (props.playbackSpeed != prevProps?.playbackSpeed) {
            view.findViewById<MaterialButton>(R.id.btn_options)?.text =
                getString(
                    R.string.audiobook_playback_speed,
                    DecimalFormat("0.0").format(props.playbackSpeed)
                )
        }

        // These listeners are replaced on every render so that rewind and fast-forward compute
        // from the newest position.
        view.findViewById<ImageButton>(R.id.btn_previous)?.setOnClickListener {
            onSkipToPrevious()
        }
        view.findViewById<ImageButton>(R.id.btn_next)?.setOnClickListener {
            onSkipToNext()
        }
        view.findViewById<MaterialButton>(R.id.btn_options)?.setOnClickListener {
            showOptionsSheet()
        }
        view.findViewById<ImageButton>(R.id.btn_rewind)?.setOnClickListener {
            rewind(props)
        }
        view.findViewById<ImageButton>(R.id.btn_fast_forward)?.setOnClickListener {
            fastForward(props)
        }

        // A null percent, meaning no spine or an empty spine, or a fully downloaded book at 1.0
        // hides the download indicators. Anything below 1 shows them with the fraction as a locale
        // percent.
        if (props.downloadPercent != null && props.downloadPercent < 1.0f) {
            view.findViewById<CircularProgressView>(R.id.pb_downloadProgress).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv_form_downloading).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.iv_downloaded).visibility = View.VISIBLE

            view.findViewById<CircularProgressView>(R.id.pb_downloadProgress).setProgress(props.downloadPercent)
            view.findViewById<TextView>(R.id.tv_form_downloading).text =
                getString(
                    R.string.audiobook_downloading_progress,
                    NumberFormat.getPercentInstance().format(props.downloadPercent)
                )
        } else {
            view.findViewById<CircularProgressView>(R.id.pb_downloadProgress).visibility = View.GONE
            view.findViewById<TextView>(R.id.tv_form_downloading).visibility = View.GONE
            view.findViewById<ImageView>(R.id.iv_downloaded).visibility = View.GONE
        }

        // The button animation is only triggered on a status change, so repeated renders in the
        // same status do not replay it. While loading, the button is hidden in favour of the
        // spinner.
        if (props.playerStatus != prevProps?.playerStatus) {
            when (props.playerStatus) {
                AudioBookPlayerState.Status.LOADING -> {
                    view.findViewById<GarviraPlayPauseImageButton>(R.id.btn_play_pause)?.visibility = View.INVISIBLE
                    view.findViewById<ProgressBar>(R.id.pb_loading)?.visibility = View.VISIBLE
                }
                AudioBookPlayerState.Status.PAUSED,
                AudioBookPlayerState.Status.IDLE -> {
                    view.findViewById<ProgressBar>(R.id.pb_loading)?.visibility = View.GONE
                    view.findViewById<GarviraPlayPauseImageButton>(R.id.btn_play_pause)?.visibility = View.VISIBLE
                    view.findViewById<GarviraPlayPauseImageButton>(R.id.btn_play_pause)?.animateToPausePlay()
                }
                AudioBookPlayerState.Status.PLAYING -> {
                    view.findViewById<ProgressBar>(R.id.pb_loading)?.visibility = View.GONE
                    view.findViewById<GarviraPlayPauseImageButton>(R.id.btn_play_pause)?.visibility = View.VISIBLE
                    view.findViewById<GarviraPlayPauseImageButton>(R.id.btn_play_pause)?.animateToPlayPause()
                }
                AudioBookPlayerState.Status.STOPPED -> {
                    view.findViewById<ProgressBar>(R.id.pb_loading)?.visibility = View.GONE
                    view.findViewById<GarviraPlayPauseImageButton>(R.id.btn_play_pause)?.visibility = View.VISIBLE
                    view.findViewById<GarviraPlayPauseImageButton>(R.id.btn_play_pause)?.animateToPausePlay()
                }
                else -> {
                }
            }
        }

        // The listener is rebound so that the click handler sees the current status and position.
        view.findViewById<GarviraPlayPauseImageButton>(R.id.btn_play_pause)?.setOnClickListener {
            onPlayPauseClick(props, view, it)
        }
    }

    /**
     * This decides what the controller should do for the current props. Blocked streaming stops
     * it. A pending start sentence always restarts from that sentence. Otherwise, the first
     * renders before started is set try to resume from the newest saved position.
     */
    private fun updatePlayback(props: Props) {

        // Streaming is refused off Wi-Fi when downloads are restricted to Wi-Fi and the chapter is
        // not stored locally. stop is only sent if the controller is connected.
        if (props.downloadOnlyOnWifi && !props.isOnWifi && !props.currentAssetIsDownloaded) {
            if (mediaController.isConnected) mediaController.stop()
            return
        }

        currentSpineItem = props.segmentation?.spine?.firstOrNull()
        // Both the start sentence and the start position must be present. The sentence is resolved
        // to the asset that contains it, and the position is passed through as given.
        if (props.startSentenceId != null && props.startPosition != null) {
            startPlayback(
                props.form?.id,
                props.segmentation,
                props.segmentation?.assetForAudioSentence(props.startSentenceId),
                props.startPosition
            )
        }
        // The resume position is restored until startPlayback's action has run, because started
        // only flips to true inside that action; a start sentence (a bookmark) wins over it.
        else if (!started) {
            val lastPing = props.form?.libraryItem?.pings?.last

            val position: Float?
            val assetId: String?
            val archivedPing = props.archivedPing
            // The archived ping wins when the library item has no timestamped last ping, or when
            // the archived ping is at least as recent. A tie also goes to the archived ping.
            if (archivedPing != null && (lastPing?.at == null || archivedPing.timestamp >= lastPing.at)) {
                position = archivedPing.position.toFloat()
                assetId = archivedPing.assetId
            } else if (props.segmentation != null) {
                val segmentationLastPing = props.segmentation.lastPing
                // Without its own last ping, the segmentation resumes at 0 seconds. Because its
                // asset id is then null, startPlayback falls back to the first spine item.
                position = segmentationLastPing?.positionSeconds ?: 0f
                assetId = props.segmentation.lastPing?.assetId
            } else {
                position = null
                assetId = null
            }
            // A null position only happens when there is neither an archived ping nor a
            // segmentation, and then nothing is started.
            if (position != null) {
                startPlayback(props.form?.id, props.segmentation, assetId, position)
            }
        }
    }



    // region PLAYBACK EVENTS
    private fun onSkipToPrevious() {
        mediaController.skipToPreviousChapter()
    }

    private fun onSkipToNext() {
        mediaController.skipToNextChapter()
    }

    /**
     * In a non-playing status, a click starts playback again at the current position. While
     * playing or paused, it runs the button's animated drawable and toggles between pause and
     * play.
     */
    private fun onPlayPauseClick(props: Props, view: View, it: View) {
        when (props.playerStatus) {
            AudioBookPlayerState.Status.IDLE,
            AudioBookPlayerState.Status.STOPPED,
            AudioBookPlayerState.Status.LOADING -> {
                // The position is truncated to whole seconds. Example: 125900 ms restarts at 125.0
                // seconds in the chapter at currentPlayingIndex.
                val lastPing = (props.positionMs / 1000L).toFloat()
                startPlayback(
                    props.form?.id,
                    props.segmentation,
                    props.currentPlayingIndex?.let { index -> props.segmentation?.spine?.get(index) },
                    lastPing
                )
            }
            // The drawable's animation is started directly. The status-driven animate call in
            // render follows once the new status arrives.
            AudioBookPlayerState.Status.PLAYING -> {
                val drawable = view.findViewById<GarviraPlayPauseImageButton>(R.id.btn_play_pause)?.drawable
                (drawable as? Animatable2Compat)?.start()

                mediaController.pause()
            }
            AudioBookPlayerState.Status.PAUSED -> {
                val drawable = view.findViewById<GarviraPlayPauseImageButton>(R.id.btn_play_pause)?.drawable
                (drawable as? Animatable2Compat)?.start()

                mediaController.play()
            }
            else -> {

            }
        }
    }

    private fun showOptionsSheet() {
        PlaybackSpeedBottomSheet().show(childFragmentManager, null)
    }

    private fun showStandbySheet() {
        StandbyBottomSheet().show(childFragmentManager, null)
    }

    /**
     * The jump is 30 seconds back, clamped at the chapter start. Example: at 12000 ms the target
     * is -18000 ms, which becomes 0.
     */
    private fun rewind(props: Props) {
        val thirtySecondsInMillis = 30000L
        val rewindedTo = (props.positionMs - thirtySecondsInMillis)
        mediaController.seekTo(rewindedTo.coerceAtLeast(0L), AudioBookMediaController.SeekSource.REWIND)
    }

    /**
     * The jump is 30 seconds forward, clamped to playerDurationMs. Props sets that to 0 when the
     * state holds no duration, and then the target clamps to 0.
     */
    private fun fastForward(props: Props) {
        val thirtySecondsInMillis = 30000L
        val fastForwardTo = (props.positionMs + thirtySecondsInMillis)
        mediaController.seekTo(fastForwardTo.coerceAtMost(props.playerDurationMs), AudioBookMediaController.SeekSource.FAST_FORWARD)
    }

    /**
     * The form id and segmentation are both required. Without them the call silently does nothing.
     * position is in seconds and travels in the Bundle alongside the segmentation and form ids.
     */
    private fun startPlayback(item: String?, segmentation: Segmentation?, assetId: String?, position: Float) {
        if (item.isNullOrEmpty() || segmentation == null) {
            return
        }
        // With a null assetId, the first spine item is played. spine.first() throws on an empty
        // spine.
        fun action() {
            mediaController.playFromMediaId(
                assetId ?: segmentation.spine.first(),
                Bundle().apply {
                    putSegmentationId(segmentation.id)
                    putFormId(item)
                    putPosition(position)
                }
            )
            // This is set only when the request is actually issued, so a queued start does not
            // block the resume path from retrying on later renders.
            started = true
        }

        // When the controller is not connected yet, the request is appended to its pendingActions
        // instead of being sent.
        if (mediaController.isConnected) {
            action()
        } else {
            mediaController.pendingActions.add { action() }
        }
    }

    /**
     * Returns true for the two handled items, including the early returns inside the quote branch.
     * Returns false for any other menu item.
     */
    private fun onToolbarItemClick(props: Props, menuItem: MenuItem): Boolean {
        var handledItem = true
        when {
            menuItem.itemId == R.id.menu_item_show_chapters -> {
                props.form?.id?.let {
                    AudioBookTocActivity.start(requireContext(), it)
                }
            }
            menuItem.itemId == R.id.menu_item_quote -> {
                // A quote needs both a segmentation id and a form id. If either is missing, the
                // click is consumed without doing anything.
                val segmentationId = props.segmentation?.id ?: return true
                val formId = props.form?.id ?: return true
                val item = props.currentPlayingIndex?.let {
                    props.segmentation.spine[it]
                }
                // The quote points at the current spine item and the playback position in whole
                // seconds. Example: 125900 ms records 125.
                val quoteRef =
                    QuoteRef(
                        formId,
                        segmentationId,
                        0,
                        item,
                        props.positionMs / 1000L
                    )
                val action = OfflineActions.Enqueue(
                    BookmarksRequests.FetchQuoteAndPost.Params(
                        quoteRef,
                        null
                    )
                )
                // A signed-in user gets the enqueue action dispatched right away, with a
                // confirmation toast. A guest has playback paused and a login requested, with the
                // same action passed along.
                when {
                    props.isUserConnected -> {
                        store.dispatch(action)
                        store.dispatch(FeedbackAction.ShowToast(textResId = R.string.quote_saved))
                    }
                    else -> {
                        mediaController.pause()
                        store.dispatch(AuthActions.RequestLogin(action))
                    }
                }
                // The quote item is swapped for the unquote item for 10 seconds. The delayed block
                // looks up the view again, so nothing happens if the view is gone by then.
                view?.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.menu_item_unquote)?.isVisible = true
                menuItem.isVisible = false
                view?.postDelayed({
                    view?.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.menu_item_unquote)?.isVisible = false
                    menuItem.isVisible = true
                }, 10000L)
            }
            else -> {
                handledItem = false
            }
        }
        return handledItem
    }
    // endregion PLAYBACK EVENTS

    // region Props
    data class Props(
        val form: Form?,
        val segmentation: Segmentation?,
        val fetching: Set<String>,
        val downloadPercent: Float?,
        val startSentenceId: Int?,
        val startPosition: Float?,
        val archivedPing: AudioPing?,
        val title: String?,
        val chapter: String?,
        val playerStatus: AudioBookPlayerState.Status,
        val playerDurationMs: Long,
        val assetDuration: Float,
        val positionMs: Long,
        val currentPlayingIndex: Int?,
        val playbackSpeed: Float,
        val totalDurationSeconds: Int?,
        val totalTimeListened: Long?,
        val standby: AudioBookPlayerState.StandbyState.StandbyOption,
        val standbyTimeMillis: Long?,
        val isOnWifi: Boolean,
        val downloadOnlyOnWifi: Boolean,
        val currentAssetIsDownloaded: Boolean,
        val isUserConnected: Boolean
    ) {

        companion object {

            /**
             * Builds one snapshot from the player, forms, segmentations, auth and UI slices.
             * Missing values fall back to 0, 1 or null, so render can compare snapshots field by
             * field.
             */
            fun create(state: AppState): Props {
                val form = state.forms.objects[state.audioBookPlayer.formId]
                val segmentationId = state.audioBookPlayer.segmentationId
                val segmentation = state.segmentations.objects[segmentationId]

                // A missing position counts as 0 ms and a missing index as chapter 0. The rest of
                // this method relies on these defaults.
                val position = state.audioBookPlayer.positionMs ?: 0L
                val duration = state.segmentations.objects[segmentationId]?.totalDurationSeconds
                val currentIndex = state.audioBookPlayer.currentPlayingIndex ?: 0

                // The position is handed to the segmentation in whole seconds. Example: 125900 ms
                // is passed as 125.
                val listened = segmentation?.totalTimeListened(currentIndex, position / 1000L)?.toLong()

                // This counts the downloaded assets of this segmentation. Missing download state
                // counts as 0.
                val downloadedCount = state.forms.downloadStates[state.audioBookPlayer.formId]?.assets?.get(segmentationId)
                    ?.size?.toFloat() ?: 0f
                val spine = state.getSpine(form?.id, segmentationId)
                // The index is bounds-checked, so an index past the spine's end yields no current
                // asset rather than throwing.
                val asset = when {
                    spine != null && spine.size > currentIndex -> spine[currentIndex]
                    else -> null
                }
                val assetCount = spine?.size?.toFloat()

                // The fraction of spine assets downloaded, capped at 1. Example: 3 of 12 gives
                // 0.25. With no spine or an empty spine, the result is null rather than a division
                // by zero.
                val downloadPercent = assetCount?.takeIf { it > 0f }?.let {
                    min(downloadedCount / it, 1f)
                }

                val fetching = state.segmentations.fetching
                val startSentenceId = state.audioBookPlayer.startSentenceId
                val startPosition = state.audioBookPlayer.startPosition
                val archivedPing = state.audioBookPlayer.archivedPings[segmentationId]
                val title = form?.title
                // Falls back to the first chapter's title when the index has no matching chapter.
                val chapter = segmentation?.chapters?.let { chapters ->
                    (chapters.getOrNull(currentIndex) ?: chapters.firstOrNull())?.title
                }
                val playerStatus = state.audioBookPlayer.status
                val playerDurationMs = state.audioBookPlayer.playerDurationMs ?: 0L
                val totalDurationSeconds = duration?.roundToInt()
                // An unknown asset or a missing duration gives 0, which render treats as a
                // duration that is not yet known.
                val assetDurationSeconds = segmentation?.resources?.get(asset)?.durationSeconds ?: 0f
                val playbackSpeed = state.audioBookPlayer.playbackSpeed ?: 1f
                val standby = state.audioBookPlayer.standby
                val standbyTimeMillis = state.audioBookPlayer.standbyTimeMillis
                val isOnWifi = state.ui.isOnWifi
                val downloadOnlyOnWifi = state.audioBookPlayer.downloadOnlyOnWify
                // This is false whenever the form, its download state, the segmentation's asset
                // set or the current asset is missing.
                val isCurrentAssetDownloaded = state.forms.downloadStates[form?.id]?.assets?.get(segmentationId)?.contains(asset) == true

                // A user counts as connected whenever the auth slice holds an id.
                val isUserConnected = state.auth.id != null
                return Props(
                    form = form,
                    segmentation = segmentation,
                    fetching = fetching,
                    downloadPercent = downloadPercent,
                    startSentenceId = startSentenceId,
                    startPosition = startPosition,
                    archivedPing = archivedPing,
                    title = title,
                    chapter = chapter,
                    playerStatus = playerStatus,
                    playerDurationMs = playerDurationMs,
                    assetDuration = assetDurationSeconds,
                    positionMs = position,
                    currentPlayingIndex = currentIndex,
                    playbackSpeed = playbackSpeed,
                    totalDurationSeconds = totalDurationSeconds,
                    totalTimeListened = listened,
                    standby = standby,
                    standbyTimeMillis = standbyTimeMillis,
                    isOnWifi = isOnWifi,
                    downloadOnlyOnWifi = downloadOnlyOnWifi,
                    currentAssetIsDownloaded = isCurrentAssetDownloaded,
                    isUserConnected =isUserConnected
                )
            }
        }
    }

    // endregion

    // region StandbyTimer
    private inner class StandbyTimer(
        val timeMillis: Long
    ) : Runnable {

        /**
         * Each timer owns its own Handler, so cancelling one timer removes only that timer's
         * posts.
         */
        private val handler = Handler()

        /**
         * The first tick comes one second after scheduling, not immediately.
         */
        fun schedule() {
            handler.postDelayed(this, 1000L)
        }

        /**
         * Removes every callback and message on this handler, which here means the next pending
         * tick.
         */
        fun cancel() {
            handler.removeCallbacksAndMessages(null)
        }

        /**
         * Repaints the countdown and then reposts itself every second until cancel is called. If
         * the view is gone, it skips the repaint but keeps ticking.
         */
        override fun run() {
            val view = view
            if (view != null) {
                // timeMillis is a wall-clock target compared against currentTimeMillis, clamped at
                // 0. Example: 90500 ms remaining gives 90 seconds, shown as 01:30.
                val millisecondUntilStandby = (timeMillis - System.currentTimeMillis()).coerceAtLeast(0L)
                view.findViewById<TextView>(R.id.btn_standby)?.text =
                    DateUtils.formatElapsedTime(millisecondUntilStandby / 1000L)
                view.findViewById<MaterialButton>(R.id.btn_standby)?.iconTint =
                    ContextCompat.getColorStateList(view.context, R.color.colorAccent)
            }

            // Rescheduling happens whether or not the view exists. Only cancel, from render,
            // onStop or onDestroyView, ends the loop.
            handler.postDelayed(this, 1000L)
        }

    }

    // endregion
}
