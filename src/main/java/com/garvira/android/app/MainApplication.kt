/*
 * Application entry point that restores crash statistics, starts logging, crash reporting and the
 * Koin graph, then wires process-wide services: analytics, the image loader, connectivity
 * monitoring and activity lifecycle tracking. onCreate runs in a fixed order: crash bookkeeping
 * from shared preferences first, then Koin, then everything that reads the store or eventReporter.
 * ActivityLifecycleTracker keeps a started-activity count shared with the spy view listener and
 * onCreate timing, so that "app start" and "app session" timings begin and end at foreground
 * transitions. Crash times written by the uncaught exception handler are read back and reported on
 * the next launch.
 */
package com.garvira.android.app

import app.analytics.AnalyticsTracker
import app.analytics.accountTypeName
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.preference.PreferenceManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import app.api.GarviraApiService
import app.api.TermsOfUseService
import com.amplitude.api.Amplitude
import com.garvira.android.R
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.features.reactions.ReadmojiLibrary
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.StoreProxy
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.flux.actions.UIActions
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.CurrentUserProvider
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.User
import com.garvira.android.tabbar.TabbarMainActivity
import com.garvira.android.ui.SpyView
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.picasso.OkHttp3Downloader
import com.squareup.picasso.Downloader
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import app.auth.AppComponent
import app.auth.AppConfig
import app.auth.AppConfig2
import app.auth.AppDependencies
import app.auth.BuildType
import core.ConnectivityReceiver
import app.auth.IdlingTracker
import app.auth.Logger
import app.auth.SignInProxy
import app.auth.StatePersistence
import app.auth.TrackingIdStore
import app.auth.middlewares
import asset.AssetsClient
import foreground.ForegroundObserver
import keys.KeyDecoder
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Protocol
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import platform.Platform
import app.reducers.appReducer
import session.SessionTracker
import timber.log.Timber
import tw.geothings.rekotlin.StoreType
import com.google.android.exoplayer2.SimpleExoPlayer
import java.util.Collections

class MainApplication : Application(), CurrentUserProvider, AppComponent {
    var tabbarActivity: TabbarMainActivity? = null
        set(value) {
            field = value
        }
    /**
     * Points at the most recently created LoginActivity and is cleared by ActivityLifecycleTracker
     * when that same instance is destroyed.
     */
    var loginActivity: LoginActivity? = null
        private set
    /**
     * Launches without a crash before the current one; reported as "prevCrashFree" in the crash
     * error and the app start timing.
     */
    private var previousCrashCount = 0
    /**
     * Activities started but not yet stopped; 0 means the app has no visible activity, so the 0→1
     * and 1→0 changes mark session start and end.
     */
    private var startedActivityCount = 0
    var imageLoader: Picasso? = null
        private set
    var memoryManager: LruCache? = null
        private set
    var sessionTracker: SessionTracker? = null
        private set
    /**
     * Ends the "app start" timing when a spy view attaches, but only after a TabbarMainActivity
     * exists, and only if the view sits outside TabbarMainActivity or the tab bar's deep link host
     * is "store" or "home".
     */
    private val spyViewListener = object : SpyView.Listener {
        override fun onSpyViewAttached(spyView: SpyView) {
            val activity = tabbarActivity ?: return

            val path = activity.deepLink.host
            if (spyView.context.findAppCompatActivity() !is TabbarMainActivity || path == "store" || path == "home") {
                sendAppStartEvent()
            }
        }
    }
    val spyViewsListener: SpyView.Listener
        get() = spyViewListener

    override val currentUser: User?
        get() = store.state.currentUser

    private val connectivityReceiver = ConnectivityReceiver()
    private var processObserver = ForegroundObserver()
    private val activityCallbacks = ActivityLifecycleTracker()

    // Listens for connectivity changes only while the app is in the foreground.
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            // Paired with ON_PAUSE so each registration is undone once; unregistering a receiver
            // that is not registered would throw IllegalArgumentException.
            Lifecycle.Event.ON_RESUME -> registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            Lifecycle.Event.ON_PAUSE -> unregisterReceiver(connectivityReceiver)
            else -> {}
        }
    }

    /** Called only where the process is emulated: Koin stops, to start again with the next application. */
    override fun onTerminate() {
        stopKoin()
        super.onTerminate()
    }

    override fun onCreate() {
        // Taken before super.onCreate so the "app start" timing covers the whole of onCreate.
        val startTime = SystemClock.uptimeMillis()
        super.onCreate()

        // Set first so that code reached from the rest of onCreate can use the companion's app
        // reference.
        app = this

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The key exists only if the uncaught exception handler recorded a crash during an earlier
        // run; it is removed below so each crash is reported once.
        val crashedAt = if (sharedPrefs.contains(LAST_CRASH_TIMESTAMP_KEY)) {
            EpochTimestamp.fromMilliseconds(sharedPrefs.getLong(LAST_CRASH_TIMESTAMP_KEY, 0L))
        } else {
            null
        }

        // Counter bookkeeping, e.g. stored 5 and no crash: writes 6, previousCrashCount is 5.
        // Stored 5 with a crash marker: writes 1 for this launch and subtracts the launch that
        // crashed, so previousCrashCount is 4.
        var openedSinceCrash = sharedPrefs.getInt(OPENED_SINCE_CRASH_COUNTER_KEY, 0)
        val editor = sharedPrefs.edit()
        editor.remove(LAST_CRASH_TIMESTAMP_KEY)
        if (crashedAt != null) {
            editor.putInt(OPENED_SINCE_CRASH_COUNTER_KEY, 1)
            openedSinceCrash -= 1
        } else {
            editor.putInt(OPENED_SINCE_CRASH_COUNTER_KEY, openedSinceCrash + 1)
        }

        previousCrashCount = openedSinceCrash
        editor.apply()

        setUpLogging()
        installCrashReporting()

        // Drops persisted state after a crash; this runs before startKoin, whose store definition
        // loads its initial state from StatePersistence.
        if (null != crashedAt) {
            StatePersistence.clearCachedState()
        }

        Platform.apply {
            loadPlatform(AppConfig)
            loadIdling(AppConfig2)
        }

        startKoin {
            if (AppConfig.buildFlavor == BuildType.Debug) {
                // Koin logs its errors only.
                androidLogger(Level.ERROR)
            }
            androidContext(this@MainApplication)

            modules(koinModule())
        }

        // Tags analytics with the persisted user id, and username and account type if a user is
        // cached, before any event below is sent.
        store.state.auth.id?.let { authId ->
            eventReporter.setUserId(authId)

            store.state.currentUser?.let { user ->
                eventReporter.setUsername(user.username)
                eventReporter.setUserProperty(
                    AnalyticsTracker.UserProperty.ACCOUNT_TYPE,
                    user.accountType?.let { accountTypeName(it) }
                )
            }
        }

        // Ended by sendAppStartEvent, or cancelled by ActivityLifecycleTracker when a non-tab
        // activity is restored from saved state or every activity stops.
        eventReporter.startTiming("app start", startTime)

        StatePersistence.bindStore(ProcessLifecycleOwner.get())

        repository.refresh()

        initImageLoader()

        registerActivityLifecycleCallbacks(activityCallbacks)
        EmojiLibrary.preload()
        ReadmojiLibrary.preload()

        // Refreshes the signed-in user's profile only when an auth id was restored.
        store.state.auth.id?.let { currentUserId ->
            store.dispatch(UserRequests.Fetch(currentUserId))
        }

        sessionTracker = SessionTracker(this)
        store.dispatch(AuthRequests.FetchCountry())
        store.dispatch(FormsActions.RefreshDownloadStates())
        processObserver.bind(ProcessLifecycleOwner.get())

        // Track that the app crashed previously.
        if (null != crashedAt) {
            // Reports the previous crash with its recorded time, then zeroes the counter so the
            // later "app start" timing reports 0 crash-free launches.
            eventReporter
                .logError(
                    "app crash",
                    metrics = mapOf("prevCrashFree" to previousCrashCount),
                    timestamp = crashedAt
                )

            previousCrashCount = 0
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)

        AppDependencies.observe(ProcessLifecycleOwner.get())

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /**
     * Both callbacks empty the whole Picasso memory cache whatever the trim level; memoryManager
     * is null until initImageLoader has run.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        memoryManager?.clear()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        memoryManager?.clear()
    }

    /**
     * Default state with the contact email read from resources; passed as a function so
     * StatePersistence can call it for the initial state.
     */
    private fun buildInitialState(): AppState {
        val state = AppState()
        return state.copy(
            auth = state.auth.copy(contactEmail = getString(R.string.contact_email_us))
        )
    }

    /**
     * Definitions marked createdAtStart are built eagerly when startKoin runs; the rest are built
     * on first lookup.
     */
    private fun koinModule(): Module = module {
        val apiService = AppConfig.createRetrofit().create(GarviraApiService::class.java)

        val keyValueStore = TrackingIdStore.create(
            PreferenceManager.getDefaultSharedPreferences(
                this@MainApplication
            )
        )

        // The counting tracker exists only in test builds and is also exposed under the
        // "appIdlingResource" name below.
        val idlingTracker: IdlingTracker =
            if (AppConfig.isTestBuild) IdlingTracker.CountingIdlingTracker("App") else IdlingTracker.NoOpIdlingTracker()

        single(createdAtStart = true) {
            apiService
        }

        single(createdAtStart = true) {
            AppConfig.createAuthRetrofit().create(TermsOfUseService::class.java)
        }

        single {
            keyValueStore
        }

        // Amplitude is skipped in test builds and in non-debug builds with no recorded installer;
        // && binds tighter than ||, so debug builds get it whatever the installer. The API service
        // is handed to the tracker only in non-test release builds.
        single(createdAtStart = true) {
            val amplitudeClient =
                if (AppConfig.isTestBuild || AppConfig.buildFlavor != BuildType.Debug && queryInstallerPackageName() == null) {
                    null
                } else {
                    val analyticsKey = checkNotNull(KeyDecoder.decode(AppConfig2.encodedAnalyticsKey))
                    Amplitude.getInstance().initialize(this@MainApplication, analyticsKey).disableLocationListening()
                }
            AnalyticsTracker(
                this@MainApplication,
                if (AppConfig.isTestBuild || AppConfig.buildFlavor != BuildType.Release) null else apiService,
                keyValueStore,
                if (AppConfig.isTestBuild) null else amplitudeClient
            )
        }

        // Store built from the reducer, the persisted or default initial state, the shared
        // middlewares and the idling tracker.
        single<StoreType<AppState>> {
            StoreProxy(
                ::appReducer,
                StatePersistence.loadInitialState(this@MainApplication::buildInitialState),
                middlewares,
                idlingTracker
            )
        }

        single {
            AssetsClient(androidContext())
        }

        single {
            Logger.getLogger()
        }

        single {
            SignInProxy.getProxy()
        }

        single(named("appIdlingResource")) {
            idlingTracker
        }

        single {
            WorkManager.getInstance(this@MainApplication)
        }

        // A factory builds a new player on every lookup; the caller supplies the Context as a
        // parameter and owns the player. The load control keeps a 10 s minimum and maximum buffer,
        // starts playback after 2.5 s (5 s after a rebuffer), keeps no back buffer and targets
        // 32768 bytes, with time thresholds taking priority.
        factory { (context: Context) ->
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(10000, 10000, 2500, 5000)
                .setBackBuffer(0, false)
                .setTargetBufferBytes(32768)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
            SimpleExoPlayer.Builder(context).setLoadControl(loadControl).build()
        }
    }

    /**
     * Returns null both when no installer is recorded and when the lookup throws; callers treat
     * null as "no installer".
     */
    private fun queryInstallerPackageName(): String? {
        return try {
            return packageManager.getInstallerPackageName(packageName)
        } catch (t: Throwable) {
            Timber.e(t, "Cannot retrieve installer package name")
            null
        }
    }

    private fun setUpLogging() {
        if (AppConfig.buildFlavor == BuildType.Debug) {
            Timber.plant(Timber.DebugTree())
        }
    }

    /**
     * Ends the timing started in onCreate; route falls back to "unknown" when no tab bar activity
     * exists.
     */
    private fun sendAppStartEvent() {
        val startTime = SystemClock.uptimeMillis()

        val route = (tabbarActivity?.deepLink ?: "unknown").toString()

        eventReporter
            .endTiming(
                "app start",
                startTime,
                mapOf("route" to route),
                mapOf("prevCrashFree" to previousCrashCount),
            )
    }

    @SuppressLint("ApplySharedPref")
    private fun installCrashReporting() {
        val config = AppConfig
        // Crash collection is turned on only for non-debug builds with a recorded installer; other
        // non-test builds turn it off, and test builds leave the setting untouched.
        if (config.buildFlavor != BuildType.Debug && queryInstallerPackageName() != null) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

            // Kept so the replacement handler can hand the crash on afterwards.
            val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
            // Records the crash time so that the next launch can report it.
            Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
                try {
                    // commit() writes synchronously because the process is about to die and
                    // apply() might not finish; hence the ApplySharedPref suppression.
                    PreferenceManager.getDefaultSharedPreferences(this)
                        .edit().putLong(LAST_CRASH_TIMESTAMP_KEY, System.currentTimeMillis())
                        .commit()
                } catch (t: Throwable) {
                    Timber.e(t, "Error in app's uncaught exception handler")
                } finally {
                    // Runs even if writing the timestamp failed, so the usual crash handling still
                    // takes place.
                    crashHandler?.uncaughtException(thread, ex)
                }
            }
            return
        }
        if (!config.isTestBuild) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
        }
    }

    private fun initImageLoader() {
        // Only HTTP response failures go to analytics with the URL; other failures are just
        // logged.
        val imageLoaderErrorListener = Picasso.Listener { _, url, throwable ->
            when (throwable) {
                is Downloader.ResponseException -> eventReporter.logError(
                    "image load failure",
                    throwable,
                    metadata = mapOf("url" to url.toString(), "errorMessage" to (throwable.message ?: ""))
                )
                else -> Timber.e(throwable, "Image load failure for $url")
            }
        }
        memoryManager = LruCache(this)
        // HTTP/1.1 only, with a disk cache of 50 MiB (52,428,800 bytes) in the platform's HTTP
        // cache directory.
        val client = OkHttpClient.Builder()
            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
            .cache(Cache(Platform.environment().httpCacheDir, 50L * 1024 * 1024))
            .build()
        // Shares memoryManager as Picasso's memory cache so the low-memory callbacks can clear it.
        imageLoader = Picasso.Builder(this)
            .downloader(OkHttp3Downloader(client))
            .memoryCache(memoryManager!!)
            .listener(imageLoaderErrorListener)
            .build()
    }

    /**
     * Opens the store listing for this package, showing a toast instead if no activity handles
     * market links.
     */
    fun openPlayStoreListing() {
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")).apply {
                    // Needed because the intent is started from the application context, not an
                    // activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.msg_download_from_play_store), Toast.LENGTH_LONG).show()
        }
    }

    private inner class ActivityLifecycleTracker :
        Application.ActivityLifecycleCallbacks {

        /**
         * A saved state means a restored activity, not a cold start, so an app start timing other
         * than for the tab bar is cancelled.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (savedInstanceState != null && activity !is TabbarMainActivity) {
                eventReporter.cancelTiming("app start")
            }
            if (activity is LoginActivity) {
                this@MainApplication.loginActivity = activity
            }

            // Created runs before started, so a count of 0 here means the first activity since the
            // app was last in the background.
            if (startedActivityCount == 0) {
                eventReporter.amplitudeClient?.enableForegroundTracking(this@MainApplication)
            }
        }

        override fun onActivityStarted(activity: Activity) {
            store.dispatch(UIActions.SetCurrentActivity(activity))

            if (activity is ReaderActivity) {
                eventReporter.startTiming("reader session")
            }

            // First start after the count hit zero opens a new session: session events, session
            // timing and a terms-of-use version check.
            if (startedActivityCount == 0) {
                eventReporter.trackNamedEvent("Start Session")
                eventReporter.startTiming("app session")
                eventReporter.trackNamedEvent("session start")
                store.dispatch(AuthRequests.GetTermsOfUseVersion())
            }

            // Incremented after the check above so the first start sees 0.
            startedActivityCount++
        }

        override fun onActivityResumed(activity: Activity) {
            store.dispatch(UIActions.SetCurrentActivity(activity))
        }

        override fun onActivityStopped(activity: Activity) {
            // Decremented before the check so the last stop sees 0, ending the session timing,
            // cancelling any unfinished app start and persisting state.
            startedActivityCount--

            if (activity is ReaderActivity) {
                eventReporter.endTiming(
                    "reader session",
                    metadata = store.state.readerEventMetadata
                )
            }

            if (startedActivityCount == 0) {
                eventReporter.endTiming("app session")
                eventReporter.cancelTiming("app start")

                StatePersistence.persistCachedState()
            }
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Clears only if the destroyed activity is the one held, so destroying an older login
            // screen does not clear a newer one.
            if (activity is LoginActivity && this@MainApplication.loginActivity === activity) {
                this@MainApplication.loginActivity = null
            }
        }
    }

    companion object {
        /**
         * Shared preference keys written here and by the crash handler.
         */
        private const val LAST_CRASH_TIMESTAMP_KEY = "app_crash_timestamp"
        private const val OPENED_SINCE_CRASH_COUNTER_KEY = "app_opens_since_crash"

        /**
         * Assigned at the start of onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var app: MainApplication
    }
}
