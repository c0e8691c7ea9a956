/*
 * Plays a form's audiobook from a media browser service. ExoPlayer opens each playlist item
 * through AssetDataSource, which asks loadAsset to fetch and decrypt the asset through the store.
 * Session callbacks and notification intents steer the player. The player listener pushes each
 * change into the store (report) and the media session (updateSession), and moves the service into
 * and out of the foreground as playing starts and stops. Only onPlayFromMediaId sets formId and
 * segmentation; until then report, ping and showNotification do nothing and the browse list is
 * empty.
 */
package com.garvira.android.features.audiobook

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import app.auth.AppComponent
import app.auth.ChannelType
import app.resources.DrawableIds
import app.resources.StringIds
import com.garvira.android.extensions.readFormId
import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.flux.requests.AudioBookRequest
import com.garvira.android.flux.requests.dispatchAndAwait
import com.garvira.android.flux.states.AudioBookPlayerState
import com.garvira.android.flux.states.AudioBookPlayerState.StandbyState.StandbyOption
import com.garvira.android.models.AudioPing
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Segmentation
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.ByteArrayDataSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * The media browser service that holds the audiobook player. AudioBookMediaController connects
 * to it; the session's transport controls and custom commands drive an ExoPlayer whose playlist
 * is the segmentation's spine, one item per asset. An asset is fetched (AudioBookRequest.FetchAsset)
 * and decrypted when the player opens it. Where playback stands goes to the store every second,
 * and a ping every ten seconds. While playing, the service runs in the foreground with a
 * notification whose controls go through [AudioBookAnalyticsPlayer].
 */
class AudioBookService : MediaBrowserServiceCompat(), AppComponent {

    /**
     * Created in onCreate and released in onDestroy; its token becomes the service's sessionToken.
     */
    private lateinit var session: MediaSessionCompat
    private lateinit var player: SimpleExoPlayer
    /**
     * Used only by onStartCommand, so only the notification's buttons go through it.
     */
    private val controlDispatcher = AudioBookAnalyticsPlayer()
    /**
     * Runs the ticker on the main thread; onDestroy clears every callback it holds.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var formId: String? = null
    private var segmentation: Segmentation? = null

    /** While the user drags the seek slider, positions are not reported, so the slider stays put. */
    private var trackingTouch = false
    /**
     * Never reset, so the ten-tick count carries across pauses: paused at 7 ticks, the next ping
     * comes 3 seconds after playing resumes.
     */
    private var ticks = 0

    private val ticker = object : Runnable {
        override fun run() {
            report()
            // A ping every ten seconds while playing.
            if (++ticks % PING_EVERY_TICKS == 0) ping()
            // Reschedules itself each second; only onIsPlayingChanged or onDestroy removes it.
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Every item the player opens is read through loadAsset, so the URI built in
        // onPlayFromMediaId must be what loadAsset parses.
        val dataSourceFactory = DataSource.Factory { AssetDataSource(::loadAsset) }
        player = SimpleExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
        player.addListener(playerListener)
        session = MediaSessionCompat(this, TAG).apply {
            setCallback(sessionCallback)
            isActive = true
        }
        // Publishing the token is what lets a media controller connect to this session.
        sessionToken = session.sessionToken
    }

    override fun onDestroy() {
        // Stops the ticker before the final ping and the release, so no tick touches a released
        // player.
        handler.removeCallbacksAndMessages(null)
        // Records the last place listened to; it must run while the player is still alive to read
        // its position.
        ping()
        player.removeListener(playerListener)
        player.release()
        session.isActive = false
        session.release()
        // Tells the store that no player exists any more.
        store.dispatch(AudioBookPlayerActions.Close)
        super.onDestroy()
    }

    /**
     * Every client gets the same root, and onLoadChildren does not check parentId.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
        BrowserRoot(CONTENT_ID, null)

    /** The children of [CONTENT_ID] are the chapters (spine items) of the book playing. */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // A local copy lets the lambda use the non-null value; with no book loaded the result is
        // an empty list.
        val segmentation = segmentation
        result.sendResult(
            segmentation?.spine?.map { assetId ->
                MediaBrowserCompat.MediaItem(
                    MediaDescriptionCompat.Builder()
                        .setMediaId(assetId)
                        .setTitle(segmentation.topLevelChapterForAsset(assetId)?.title)
                        .build(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                )
            }?.toMutableList() ?: mutableListOf()
        )
    }

    /** The notification's buttons start the service with one of the ACTION_ intents. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> controlDispatcher.dispatchSetPlayWhenReady(player, true)
            ACTION_PAUSE -> controlDispatcher.dispatchSetPlayWhenReady(player, false)
            ACTION_NEXT -> controlDispatcher.dispatchNext(player)
            ACTION_PREVIOUS -> controlDispatcher.dispatchPrevious(player)
            ACTION_FAST_FORWARD -> controlDispatcher.dispatchFastForward(player)
            ACTION_REWIND -> controlDispatcher.dispatchRewind(player)
        }
        // The system will not recreate the service after killing it just to rerun one of these
        // commands.
        return START_NOT_STICKY
    }

    private val sessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            // After stop or an error the player is idle, and play has no effect until it is
            // prepared again.
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
            player.play()
        }

        override fun onPause() {
            player.pause()
        }

        // Stopping also drops the foreground notification and ends the service, which leads to
        // onDestroy and its final ping.
        override fun onStop() {
            player.stop()
            stopForeground(true)
            stopSelf()
        }

        override fun onSkipToNext() {
            player.next()
        }

        override fun onSkipToPrevious() {
            player.previous()
        }

        override fun onSeekTo(pos: Long) {
            player.seekTo(pos)
        }

        /** The queue id is the spine index (the table of contents). */
        override fun onSkipToQueueItem(id: Long) {
            // For example, queue id 3 seeks to the start of the fourth spine asset.
            player.seekTo(id.toInt(), 0L)
        }

        /**
         * Plays [mediaId] (an asset id) of the segmentation and form the extras name, from the
         * position in seconds they give. The spine becomes the playlist when the segmentation
         * changes.
         */
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            val formId = extras?.readFormId() ?: return
            val segmentationId = extras.readSegmentationId() ?: return
            val segmentation = store.state.segmentations.objects[segmentationId] ?: return
            // A null or unknown media id starts at the first asset.
            val index = segmentation.spine.indexOf(mediaId).takeIf { it >= 0 } ?: 0
            // Converts seconds to ms, for example 12.5 gives 12500; with no position given it
            // starts at 0.
            val positionMs = ((extras.readPosition() ?: 0f) * 1000L).toLong()
            // The playlist is rebuilt only when the form or segmentation differs, compared with
            // !=; the same book only seeks within the items already set.
            if (formId != this@AudioBookService.formId || segmentation != this@AudioBookService.segmentation) {
                this@AudioBookService.formId = formId
                this@AudioBookService.segmentation = segmentation
                player.setMediaItems(
                    segmentation.spine.map { assetId ->
                        MediaItem.Builder()
                            .setUri(Uri.parse("$ASSET_SCHEME://$formId/$segmentationId/$assetId"))
                            .setMediaId(assetId)
                            .build()
                    },
                    index,
                    positionMs
                )
                // Tells browser clients that the chapter list under CONTENT_ID has changed.
                notifyChildrenChanged(CONTENT_ID)
            } else {
                player.seekTo(index, positionMs)
            }
            // Prepare runs in both branches, so a player left idle by stop can play again.
            player.prepare()
            player.play()
        }

        override fun onCommand(command: String, extras: Bundle?, cb: ResultReceiver?) {
            when (command) {
                SPEED_COMMAND -> {
                    // Missing extras give normal speed, 1.
                    val speed = extras?.getFloat(SPEED_PARAM) ?: 1f
                    player.setPlaybackParameters(PlaybackParameters(speed))
                }
                STANDBY_COMMAND -> {
                    // Missing extras, or a value that is not a StandbyOption, turn the sleep timer
                    // off.
                    val standby = extras?.getSerializable(STANDBY_PARAM) as? StandbyOption ?: StandbyOption.DISABLED
                    store.dispatch(AudioBookPlayerActions.SetStandby(standby, null))
                }
                START_TRACKING_TOUCH_COMMAND -> trackingTouch = true
                STOP_TRACKING_TOUCH_COMMAND -> {
                    trackingTouch = false
                    // The slider's final position, in ms, is applied once when the drag ends; with
                    // no extras there is no seek.
                    extras?.let { player.seekTo(it.getLong(STOP_TRACKING_TOUCH_PARAM)) }
                }
            }
            // Result code 0 is sent for every command, unknown ones included. report then pushes
            // the new state, so positions show again once trackingTouch is false.
            cb?.send(0, null)
            report()
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Any batch of player events refreshes both the store and the session.
            report()
            updateSession()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Removing the ticker first keeps at most one of it pending.
            handler.removeCallbacks(ticker)
            if (isPlaying) {
                handler.postDelayed(ticker, 1000L)
                // Starting to play makes the service a foreground service, with its notification.
                startInForeground()
            } else {
                // On leaving the playing state, the place is pinged once. stopForeground(false)
                // keeps the notification, which is rebuilt so it shows the play button.
                ping()
                stopForeground(false)
                showNotification()
            }
        }

        /** With the sleep timer set to the chapter's end, playback pauses when a chapter ends. */
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Only automatic transitions, at the end of an item, count; a skip by the user does
            // not pause.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO &&
                store.state.audioBookPlayer.standby == StandbyOption.CHAPTERS_END) {
                player.pause()
                // The chapter-end timer fires once and is then turned off.
                store.dispatch(AudioBookPlayerActions.SetStandby(StandbyOption.DISABLED, null))
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            eventReporter.logError("audio book player error", error)
        }
    }

    /**
     * READY with playWhenReady false is PAUSED; IDLE and any other state map to IDLE.
     */
    private val status: AudioBookPlayerState.Status
        get() = when (player.playbackState) {
            Player.STATE_BUFFERING -> AudioBookPlayerState.Status.LOADING
            Player.STATE_READY ->
                if (player.playWhenReady) AudioBookPlayerState.Status.PLAYING else AudioBookPlayerState.Status.PAUSED
            Player.STATE_ENDED -> AudioBookPlayerState.Status.STOPPED
            else -> AudioBookPlayerState.Status.IDLE
        }

    /** Tells the store where playback stands. */
    private fun report() {
        // Nothing is reported before a book is loaded.
        val segmentation = segmentation ?: return
        // positionMs is null while the slider is dragged. ExoPlayer's negative duration for
        // unknown becomes null.
        store.dispatch(
            AudioBookPlayerActions.SetPlayback(
                segmentationId = segmentation.id,
                status = status,
                currentPlayingIndex = player.currentWindowIndex,
                positionMs = if (trackingTouch) null else player.currentPosition,
                playerDurationMs = player.duration.takeIf { it >= 0 },
                playbackSpeed = player.playbackParameters.speed,
                formId = formId,
            )
        )
    }

    /** Keeps the place listened to in the store and queues it for the server. */
    private fun ping() {
        val segmentation = segmentation ?: return
        // Skips the ping when the player's index lies outside the spine.
        val assetId = segmentation.spine.getOrNull(player.currentWindowIndex) ?: return
        // The position goes from ms to seconds, for example 83500 ms gives 83.5.
        val ping = AudioPing(assetId, player.currentPosition / 1000.0, EpochTimestamp.now)
        // The ping is archived in the store first, then the request to post it is dispatched.
        store.dispatch(AudioBookPlayerActions.ArchivePing(segmentation.id, ping))
        store.dispatch(AudioBookRequest.PostPing(ping))
    }

    private fun updateSession() {
        // The same actions are advertised in every state.
        val actions = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
            PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM or
            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
        val state = when (status) {
            AudioBookPlayerState.Status.LOADING -> PlaybackStateCompat.STATE_BUFFERING
            AudioBookPlayerState.Status.PLAYING -> PlaybackStateCompat.STATE_PLAYING
            AudioBookPlayerState.Status.PAUSED -> PlaybackStateCompat.STATE_PAUSED
            AudioBookPlayerState.Status.STOPPED -> PlaybackStateCompat.STATE_STOPPED
            AudioBookPlayerState.Status.IDLE -> PlaybackStateCompat.STATE_NONE
        }
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, player.currentPosition, player.playbackParameters.speed)
                .setActiveQueueItemId(player.currentWindowIndex.toLong())
                .build()
        )
        // Empty when no item is current.
        val assetId = player.currentMediaItem?.mediaId.orEmpty()
        session.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, assetId)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, player.currentMediaItem?.playbackProperties?.uri?.toString().orEmpty())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, store.state.forms.objects[formId]?.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, segmentation?.topLevelChapterForAsset(assetId)?.title)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.duration.coerceAtLeast(0L))
                .build()
        )
    }

    /**
     * Rebuilt from the current state on each call, so the title, the chapter and the play/pause
     * button follow the player.
     */
    private fun buildNotification() =
        NotificationCompat.Builder(this, ChannelType.AUDIO_BOOKS.getChannelId())
            .setSmallIcon(DrawableIds.ic_notification)
            .setContentTitle(store.state.forms.objects[formId]?.title)
            .setContentText(segmentation?.topLevelChapterForAsset(player.currentMediaItem?.mediaId.orEmpty())?.title)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .addAction(DrawableIds.audiobookPrevious, getString(StringIds.audiobookPreviousChapter), controlIntent(ACTION_PREVIOUS))
            .addAction(DrawableIds.audiobookRewind, getString(StringIds.audiobookRewind), controlIntent(ACTION_REWIND))
            .apply {
                // The actions go previous, rewind, play/pause, fast forward, next, so compact view
                // indices 1, 2, 3 show rewind, play/pause and fast forward.
                if (player.isPlaying) addAction(DrawableIds.ic_pause_vector, getString(StringIds.audiobookPause), controlIntent(ACTION_PAUSE))
                else addAction(DrawableIds.ic_play_vector, getString(StringIds.audiobookPlay), controlIntent(ACTION_PLAY))
            }
            .addAction(DrawableIds.audiobookFastForward, getString(StringIds.audiobookFastForward), controlIntent(ACTION_FAST_FORWARD))
            .addAction(DrawableIds.audiobookNext, getString(StringIds.audiobookNextChapter), controlIntent(ACTION_NEXT))
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(session.sessionToken)
                    .setShowActionsInCompactView(1, 2, 3)
            )
            .build()

    /**
     * Using the action's hashCode as request code keeps a separate PendingIntent for each action;
     * FLAG_IMMUTABLE is set only from Android M.
     */
    private fun controlIntent(action: String): PendingIntent =
        PendingIntent.getService(
            this,
            action.hashCode(),
            Intent(this, AudioBookService::class.java).setAction(action),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )

    /** Keeps the service running, unbound, while the book plays. */
    private fun startInForeground() {
        // The channel must exist before the foreground notification is posted on it.
        ChannelType.AUDIO_BOOKS.createNotificationChannel(this)
        // Starts the service as well as binding it, so it keeps running when clients unbind;
        // startForeground follows at once.
        ContextCompat.startForegroundService(this, Intent(this, AudioBookService::class.java))
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    private fun showNotification() {
        // There is nothing to show before a book is loaded.
        if (segmentation == null) return
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification())
    }

    /**
     * Decrypted bytes of the asset the player opens, fetched first when it is not on disk yet;
     * null when it can't be had (e.g. off Wi-Fi in Wi-Fi-only mode). Runs on the player's loading
     * thread, so it may wait for the fetch, which runs on the main thread.
     */
    private fun loadAsset(uri: Uri): ByteArray? {
        val segments = uri.pathSegments
        val formId = uri.host ?: return null
        val segmentationId = segments.getOrNull(0) ?: return null
        val assetId = segments.getOrNull(1) ?: return null
        // Blocks the loading thread until the fetch on the main thread returns. Any exception
        // becomes null, which the data source turns into an IOException.
        val asset = runBlocking(Dispatchers.Main) {
            try {
                store.dispatchAndAwait(AudioBookRequest.FetchAsset(assetId, segmentationId, formId))
            } catch (e: Throwable) {
                null
            }
        }
        val buffer = asset?.readDecrypted() ?: return null
        // Copies the bytes from the buffer's position to its limit.
        return ByteArray(buffer.remaining()).also { buffer.get(it) }
    }

    /** Serves one asset's bytes to the player. */
    private class AssetDataSource(private val load: (Uri) -> ByteArray?) : DataSource {
        /**
         * Set by open; read fails before open and after close.
         */
        private var source: ByteArrayDataSource? = null

        /**
         * Transfer listeners are ignored, so no transfer events are reported.
         */
        override fun addTransferListener(transferListener: TransferListener) {}

        override fun open(dataSpec: DataSpec): Long {
            // An asset that can't be had fails the load with an IOException, which reaches
            // onPlayerError.
            val bytes = load(dataSpec.uri) ?: throw IOException("audio book asset unavailable: ${dataSpec.uri}")
            // ByteArrayDataSource applies the requested position and length to the bytes.
            return ByteArrayDataSource(bytes).also { source = it }.open(dataSpec)
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            source?.read(buffer, offset, length) ?: throw IOException("not opened")

        override fun getUri(): Uri? = source?.uri

        override fun close() {
            source?.close()
            source = null
        }
    }

    companion object {
        private const val TAG = "AudioBookService"
        /**
         * startForeground and notify share this id, so each call replaces the one notification.
         */
        private const val NOTIFICATION_ID = 4201
        /**
         * With the 1-second ticker, 10 ticks make ten seconds.
         */
        private const val PING_EVERY_TICKS = 10
        private const val ASSET_SCHEME = "garvira-asset"
        /**
         * Both the browse root and the only parent that notifyChildrenChanged signals.
         */
        const val CONTENT_ID = "content_id"
        const val SPEED_COMMAND = "speed_command"
        const val SPEED_PARAM = "speed_param"
        const val STANDBY_COMMAND = "standby_command"
        const val STANDBY_PARAM = "standby_param"
        const val START_TRACKING_TOUCH_COMMAND = "start_tracking_touch_command"
        const val STOP_TRACKING_TOUCH_COMMAND = "stop_tracking_touch_command"
        const val STOP_TRACKING_TOUCH_PARAM = "stop_tracking_touch_param"
        private const val ACTION_PLAY = "com.garvira.android.audiobook.PLAY"
        private const val ACTION_PAUSE = "com.garvira.android.audiobook.PAUSE"
        private const val ACTION_NEXT = "com.garvira.android.audiobook.NEXT"
        private const val ACTION_PREVIOUS = "com.garvira.android.audiobook.PREVIOUS"
        private const val ACTION_FAST_FORWARD = "com.garvira.android.audiobook.FAST_FORWARD"
        private const val ACTION_REWIND = "com.garvira.android.audiobook.REWIND"
    }
}
