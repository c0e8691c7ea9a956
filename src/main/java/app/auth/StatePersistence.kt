/*
 * Persists the app state across launches in three places: a JSON snapshot of the whole state in
 * the cache directory, selected fields in the default SharedPreferences, and two ping maps as JSON
 * files under the files directory. At startup, loadInitialState reads the snapshot, or builds a
 * fresh state, and then overlays the SharedPreferences values and ping files on top of it. Once
 * bindStore has subscribed to the store, each new state is held in cachedState and compared with
 * the previous one, so that only the fields that changed are written back. persistCachedState
 * writes the last state it was given to the snapshot file. The middleware deletes that file on
 * login and logout.
 */
package app.auth

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.app.MainApplication
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.getEmojiList
import com.garvira.android.extensions.getObject
import com.garvira.android.extensions.getStringList
import com.garvira.android.extensions.putEmojiList
import com.garvira.android.extensions.putObject
import com.garvira.android.extensions.putStringList
import com.garvira.android.features.reader.ReaderSettings
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.PreferencesState
import com.garvira.android.models.AudioPing
import com.garvira.android.models.ReaderPing
import com.garvira.android.models.ReadingContext
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import logging.Logger
import persistence.PersistenceExcluded

/**
 * A singleton, so cachedState is shared by every caller; the file paths are resolved again on each
 * access instead of being stored.
 */
object StatePersistence : AppComponent {

    // Skips classes and fields marked with PersistenceExcluded
    private object AnnotationExclusionStrategy : ExclusionStrategy {
        /**
         * Any class annotated with PersistenceExcluded is left out entirely, both when writing
         * JSON and when reading it back; a null class is never skipped.
         */
        override fun shouldSkipClass(clazz: Class<*>?): Boolean {
            return clazz?.getAnnotation(PersistenceExcluded::class.java) != null
        }

        /**
         * A field is skipped either when its declared type carries PersistenceExcluded or when the
         * field itself does, so annotating a type hides every field of that type.
         */
        override fun shouldSkipField(f: FieldAttributes?): Boolean {
            return f?.declaredClass?.getAnnotation(PersistenceExcluded::class.java) != null
                    || f?.getAnnotation(PersistenceExcluded::class.java) != null
        }
    }

    /**
     * A new Gson is built on each call, and each load and save uses its own. Complex map-key
     * serialization writes maps with non-primitive keys as arrays of key/value pairs instead of
     * using their toString. Changing any setting here changes the on-disk format, and files
     * written earlier may then fail to parse and fall back to defaults.
     */
    fun buildGson(): Gson {
        return GsonBuilder()
            .setExclusionStrategies(AnnotationExclusionStrategy)
            .registerTypeAdapterFactory(BatchResponseAdapterFactory.create())
            .enableComplexMapKeySerialization()
            .create()
    }

    /**
     * The cache directory can be cleared by the system, so loadCachedState must handle a missing
     * file. It does so by falling back to buildInitialState.
     */
    private val cachedStateFile
        get() = File(getAppContext().cacheDir, "appState")

    /**
     * Ping files live under filesDir, apart from the snapshot; the system does not clear this
     * directory the way it can clear the cache.
     */
    private val readerPingsFile: File
        get() = File(getAppContext().filesDir, "reader/pings2")

    private val audioPingsFile: File
        get() = File(getAppContext().filesDir, "audio/pings2")

    /*
     * Persist the app state to the app cache directory so that it will be immediately available
     * on the next app startup.
     */
    private var cachedState: AppState? = null

    /**
     * connect passes the new state and the previous one to the callback. On a call where old is
     * null, only cachedState is updated and nothing is written to preferences or ping files.
     */
    fun bindStore(owner: LifecycleOwner) {
        migrateReaderPings()
        store.connect(owner, { it }, { appState, old ->
            cachedState = appState
            old?.also { saveChangedPreferences(it, appState) }
        })
    }

    /**
     * A ReKotlin-style middleware: it takes dispatch and getState (both unused here) and returns a
     * wrapper around next. Clean-up runs before next(action), so the snapshot is already gone when
     * the reducers see the action.
     */
    val middleware: ((tw.geothings.rekotlin.Action) -> Unit, () -> AppState) -> ((tw.geothings.rekotlin.Action) -> Unit) -> (tw.geothings.rekotlin.Action) -> Unit =
        { /*dispatch*/ _, /*getState*/ _ ->
            { next ->
                fun(action: tw.geothings.rekotlin.Action) {
                    when (action) {
                        is AuthActions.SetAuth -> {
                            // A SetAuth with a null result leaves the snapshot in place; only a
                            // non-null result deletes it.
                            if (action.result != null)
                                clearCachedState()
                        }
                        is AuthActions.Logout -> {
                            // On logout the snapshot and the reader pings file are both removed. A
                            // FileNotFoundException is ignored silently, any other failure is
                            // logged, and the action is forwarded either way.
                            clearCachedState()
                            try {
                                readerPingsFile.deleteRecursively()
                            } catch (ignored: FileNotFoundException) {
                            } catch (throwable: Throwable) {
                                eventReporter.logError("reader pings delete error", throwable)
                            }
                        }
                    }
                    next(action)
                }
            }
        }

    /**
     * Only the file on disk is removed. The in-memory cachedState stays as it is, so a later
     * persistCachedState call writes whatever state it holds back to disk.
     */
    fun clearCachedState() {
        Logger.info("Deleting cached state file at $cachedStateFile")
        val file = cachedStateFile
        try {
            if (file.exists()) {
                file.delete()
            }
        } catch (throwable: Throwable) {
            eventReporter.logError("cached state clear failure", throwable)
        }
    }

    /**
     * If the path is not a regular file (missing, or a directory), deleteRecursively removes
     * whatever is there and an empty map is returned. Any Exception while opening or parsing is
     * logged and also yields an empty map, so a corrupt file starts the pings over from empty.
     */
    private fun loadAudioPings(): Map<String, AudioPing> {
        try {
            val file = audioPingsFile
            if (file.isFile) {
                InputStreamReader(BufferedInputStream(FileInputStream(file)), "UTF-8").use { reader ->
                    val tt = object : TypeToken<Map<String, AudioPing>>() {}.type
                    return buildGson().fromJson(reader, tt)
                }
            } else {
                file.deleteRecursively()
                return mapOf()
            }
        } catch (throwable: Exception) {
            eventReporter.logError("audio pings load error", throwable)
            return mapOf()
        }
    }

    /**
     * Mirrors loadAudioPings for the reader pings file, with the same fallbacks: a non-file path
     * is cleared, and a read failure gives an empty map.
     */
    private fun loadReaderPings(): Map<String, ReaderPing> {
        try {
            val file = readerPingsFile
            if (file.isFile) {
                InputStreamReader(BufferedInputStream(FileInputStream(file)), "UTF-8").use { reader ->
                    val tt = object : TypeToken<Map<String, ReaderPing>>() {}.type
                    return buildGson().fromJson(reader, tt)
                }
            } else {
                file.deleteRecursively()
                return mapOf()
            }
        } catch (throwable: Exception) {
            eventReporter.logError("reader pings load error", throwable)
            return mapOf()
        }
    }

    /**
     * On success, the load is timed and the file size is reported, or -1 if length fails. On any
     * Throwable, the timing is cancelled, the error is logged and control falls through to
     * buildInitialState. A missing file only logs an info line.
     */
    private fun loadCachedState(file: File, buildInitialState: () -> AppState): AppState {
        if (file.isFile) {
            eventReporter.startTiming("load cached state")
            try {
                val state: AppState = JsonReader(InputStreamReader(BufferedInputStream(FileInputStream(file)), "UTF-8")).use {
                    buildGson().fromJson(it, AppState::class.java)
                }
                val fileSize = try {
                    file.length()
                } catch (ignored: Throwable) {
                    -1L
                }
                eventReporter.endTiming("load cached state", additionalMetrics = mapOf("size" to fileSize))
                return state
            } catch (throwable: Throwable) {
                eventReporter.cancelTiming("load cached state")
                eventReporter.logError("cached state load failure", throwable)
            }
        } else {
            Logger.info("No cached state at $file; using default app state")
        }
        return buildInitialState()
    }

    /**
     * The JSON goes first to a temporary file created in the same directory as the target, so the
     * rename stays within one filesystem. The old file is deleted only after the write has
     * finished. On any Exception the temporary file is removed, on a best-effort basis.
     */
    private fun saveAudioPings(pings: Map<String, AudioPing>) {
        var tmp: File? = null
        try {
            audioPingsFile.parentFile?.mkdirs()
            tmp = File.createTempFile("pings", ".tmp", audioPingsFile.parentFile)
            OutputStreamWriter(BufferedOutputStream(FileOutputStream(tmp)), "UTF-8").use { writer ->
                val gson = buildGson()
                gson.toJson(pings, writer)
            }
            if (audioPingsFile.isFile) {
                audioPingsFile.delete()
            }
            tmp.renameTo(audioPingsFile)
        } catch (throwable: Exception) {
            eventReporter.logError("audio pings save error", throwable)
            try {
                tmp?.delete()
            } catch (ignored: Exception) {
                // Ignored, it's best effort.
            }
        }
    }

    /**
     * Same write-to-temp, delete, then rename sequence as saveAudioPings, used for the reader
     * pings file.
     */
    private fun saveReaderPings(pings: Map<String, ReaderPing>) {
        var tmp: File? = null
        try {
            readerPingsFile.parentFile?.mkdirs()
            tmp = File.createTempFile("pings", ".tmp", readerPingsFile.parentFile)
            OutputStreamWriter(BufferedOutputStream(FileOutputStream(tmp)), "UTF-8").use { writer ->
                val gson = buildGson()
                gson.toJson(pings, writer)
            }
            if (readerPingsFile.isFile) {
                readerPingsFile.delete()
            }
            tmp.renameTo(readerPingsFile)
        } catch (throwable: Exception) {
            eventReporter.logError("reader pings save error", throwable)
            try {
                tmp?.delete()
            } catch (ignored: Exception) {
                // Ignored, it's best effort.
            }
        }
    }

    /**
     * Writes state.pruned rather than the full state. The inner catch deletes the temporary file
     * and rethrows, so the outer catch still cancels the timing and logs the error. The size is
     * measured after the rename.
     */
    private fun saveCachedState(state: AppState, file: File) {
        eventReporter.startTiming("save cached state")
        try {
            file.parentFile?.mkdirs()
            val gson = buildGson()
            val tmpFile = File.createTempFile("cached-state", ".tmp", file.parentFile)
            try {
                OutputStreamWriter(BufferedOutputStream(FileOutputStream(tmpFile)), "UTF-8").use { writer ->
                    gson.toJson(state.pruned, writer)
                }
                file.delete()
                tmpFile.renameTo(file)
            } catch (throwable: Throwable) {
                tmpFile.delete()
                throw throwable
            }
            val fileSize = try {
                file.length()
            } catch (ignored: Throwable) {
                -1L
            }
            eventReporter.endTiming("save cached state", additionalMetrics = mapOf("size" to fileSize))
        } catch (throwable: Throwable) {
            eventReporter.cancelTiming("save cached state")
            eventReporter.logError("cached state save failure", throwable)
        }
    }

    /**
     * The lint suppression covers the editor, which is created lazily and only applied at the end
     * of the method.
     */
    @SuppressLint("CommitPrefEdits")
    private fun saveChangedPreferences(lastState: AppState, thisState: AppState) {
        // getEditor creates an editor on the first changed field and then reuses it. If nothing
        // changed, no editor exists and apply is never called. Every check uses equals, so for
        // example a token that changes from "a" to "b" writes only auth_token and leaves every
        // other key untouched.
        val sp = PreferenceManager.getDefaultSharedPreferences(MainApplication.app)
        var editor: SharedPreferences.Editor? = null
        val getEditor = { editor ?: sp.edit().also { editor = it } }
        if (thisState.auth.token != lastState.auth.token) {
            getEditor().putString("auth_token", thisState.auth.token)
        }
        if (thisState.auth.id != lastState.auth.id) {
            getEditor().putString("user_id", thisState.auth.id)
        }
        if (thisState.preferences != lastState.preferences) {
            getEditor().putObject("preferences_state", thisState.preferences)
        }
        // Ping files are not written in test builds. This matches loadInitialState, which reads
        // empty maps there.
        if (!AppConfig.isTestBuild
            && thisState.reader.archivedPings != lastState.reader.archivedPings
        ) {
            saveReaderPings(thisState.reader.archivedPings)
        }
        if (thisState.reader.readingContext != lastState.reader.readingContext) {
            getEditor().putObject("reader.reading_context", thisState.reader.readingContext)
        }
        if (thisState.reader.search.recentQueries != lastState.reader.search.recentQueries) {
            getEditor().putStringList("reader.search_queries", thisState.reader.search.recentQueries)
        }
        if (thisState.search.recentQueries != lastState.search.recentQueries) {
            getEditor().putStringList("search_queries", thisState.search.recentQueries)
        }
        if (thisState.reactions.recentEmojis != lastState.reactions.recentEmojis) {
            getEditor().putEmojiList("recent_emojis_v2", thisState.reactions.recentEmojis)
        }
        if (thisState.reader.settings != lastState.reader.settings) {
            // Writes keys under the "reader.settings." prefix. ReaderSettings.load in
            // loadInitialState reads the same prefix, so the two must stay equal.
            thisState.reader.settings.saveTo(getEditor(), "reader.settings.")
        }
        if (thisState.users.showPurchaseLegalRetraction != lastState.users.showPurchaseLegalRetraction) {
            getEditor().putBoolean(
                "purchase.show_legal_retraction",
                thisState.users.showPurchaseLegalRetraction
            )
        }
        // A null value removes the key. loadInitialState reads this key with a default of 0L, so a
        // removed value comes back as 0 after a restart.
        if (thisState.ui.latestDailyGoalSuccess != lastState.ui.latestDailyGoalSuccess) {
            thisState.ui.latestDailyGoalSuccess?.also {
                getEditor().putLong("latest_daily_goal_success_displayed", it)
            } ?: run {
                getEditor().remove("latest_daily_goal_success_displayed")
            }
        }
        if (thisState.ui.yesterdayDailyGoalSuccess != lastState.ui.yesterdayDailyGoalSuccess) {
            thisState.ui.yesterdayDailyGoalSuccess?.also {
                getEditor().putLong("yesterday_daily_goal_success_displayed", it)
            } ?: run {
                getEditor().remove("yesterday_daily_goal_success_displayed")
            }
        }
        // The key download_wifi must match the one read in loadInitialState, which defaults to
        // false.
        if (thisState.audioBookPlayer.downloadOnlyOnWify != lastState.audioBookPlayer.downloadOnlyOnWify) {
            getEditor().putBoolean(
                "download_wifi",
                thisState.audioBookPlayer.downloadOnlyOnWify
            )
        }
        if (!AppConfig.isTestBuild
            && thisState.audioBookPlayer.archivedPings != lastState.audioBookPlayer.archivedPings
        ) {
            saveAudioPings(thisState.audioBookPlayer.archivedPings)
        }
        // apply commits every queued change in one batch and writes to disk asynchronously.
        editor?.apply()
    }

    /**
     * Runs from bindStore before the store subscription starts. Any Exception is logged and never
     * stops the binding.
     */
    private fun migrateReaderPings() {
        try {
            if (readerPingsFile.exists()) {
                return
            } else {
                val file = File(getAppContext().filesDir, "reader/pings2")
                if (file.isFile) {
                    file.delete()
                }
            }
        } catch (throwable: Exception) {
            eventReporter.logError("reader pings migration error", throwable)
        }
    }

    /**
     * Does nothing in test builds, or before the first store callback has set cachedState.
     * Otherwise it writes the most recent state delivered to the subscription.
     */
    fun persistCachedState() {
        if (AppConfig.isTestBuild) return

        val state = cachedState ?: return
        saveCachedState(state, cachedStateFile)
    }


    /**
     * Produce an initial app state from the cached state, the values saved in SharedPreferences
     * and the provided [buildInitialState] method.
     */
    fun loadInitialState(buildInitialState: () -> AppState): AppState {
        // Load the cached state, or build a fresh one
        var appState: AppState = if (AppConfig.isTestBuild) {
            // Test builds skip the snapshot and ping files entirely and start from
            // buildInitialState.
            buildInitialState()
        } else {
            loadCachedState(cachedStateFile, buildInitialState)
        }

        // Restore auth token if present
        val sp = PreferenceManager.getDefaultSharedPreferences(MainApplication.app)
        // Both values are needed. If either one is missing from the default preferences, both are
        // read again from the legacy "garviraPref" file, which replaces even the one that was
        // present. Example: user_id is set but auth_token is missing, and the legacy file is
        // empty. Both become null, and the auth values from the snapshot are kept.
        var localId: String? = sp.getString("user_id", null)
        var accessToken: String? = sp.getString("auth_token", null)
        if (localId == null || accessToken == null) {
            // Migrate values stored under older names
            val oldSp = MainApplication.app.getSharedPreferences("garviraPref", Context.MODE_PRIVATE)
            localId = oldSp.getString("localId", null)
            accessToken = oldSp.getString("accessToken", null)
            // The migration copies the values and clears the legacy keys only when both exist in
            // the old file. A half-filled legacy file is left as it is.
            if (localId != null && accessToken != null) {
                sp.edit().putString("user_id", localId).putString("auth_token", accessToken).apply()
                oldSp.edit().remove("localId").remove("accessToken").apply()
            }
        }
        if (localId != null && accessToken != null) {
            appState =
                    appState.copy(auth = appState.auth.copy(id = localId, token = accessToken))
        }

        // Restore saved preferences
        val preferencesState =
                sp.getObject<PreferencesState>("preferences_state")
                        ?: appState.preferences // else, keep the default

        // Restore saved reader state
        val readerState = appState.reader
        val pings = if (AppConfig.isTestBuild) emptyMap() else loadReaderPings()
        // A stored ReadingContext.Unknown is treated the same as a missing value and becomes null.
        val readingContext = sp.getObject<ReadingContext>("reader.reading_context").let {
            if (it != null && it != ReadingContext.Unknown) it else null
        }
        // The snapshot's list is passed as the fallback, so the recent queries from the snapshot
        // survive when nothing was saved under this key.
        val readerSearchState = appState.reader.search.copy(
            recentQueries = sp.getStringList("reader.search_queries", appState.reader.search.recentQueries)
        )

        // Restore book search state
        val bookSearchState =
                appState.search.copy(
                        recentQueries =
                                sp.getStringList(
                                        "search_queries",
                                        appState.search.recentQueries
                                )
                )

        // Restore reaction state
        val reactionsState =
                appState.reactions.copy(
                        recentEmojis =
                                sp.getEmojiList(
                                        "recent_emojis_v2",
                                        appState.reactions.recentEmojis
                                )
                )

        // Restore dismissed dialogs
        val users =
                appState.users.copy(
                showPurchaseLegalRetraction =
                        sp.getBoolean(
                                "purchase.show_legal_retraction",
                                appState.users.showPurchaseLegalRetraction
                        )
                )

        // Both daily-goal values are taken from preferences with a default of 0L. The values in
        // the snapshot are always replaced, even when the keys are absent.
        val ui = appState.ui.copy(
                latestDailyGoalSuccess = sp.getLong("latest_daily_goal_success_displayed", 0L),
                yesterdayDailyGoalSuccess = sp.getLong("yesterday_daily_goal_success_displayed", 0L),
        )

        // downloadOnlyOnWify defaults to false, not to the snapshot's value, when the key is
        // missing.
        val audioBookPlayer = appState.audioBookPlayer.copy(
            archivedPings = if (AppConfig.isTestBuild) emptyMap() else loadAudioPings(),
            downloadOnlyOnWify = sp.getBoolean("download_wifi", false)
        )

        // Reader settings are read under the same "reader.settings." prefix that
        // saveChangedPreferences writes with saveTo. Values restored from preferences take
        // precedence over those in the snapshot.
        return appState.copy(
                users = users,
                reader =
                        readerState.copy(
                                archivedPings = pings,
                                settings =
                                        ReaderSettings.load(
                                                sp,
                                                "reader.settings."
                                        ),
                                search = readerSearchState,
                                readingContext = readingContext,
                        ),
                search = bookSearchState,
                reactions = reactionsState,
                ui = ui,
                audioBookPlayer = audioBookPlayer,
                preferences = preferencesState
        )
    }
}
