package com.garvira.android.features.reactions

import android.os.Handler
import android.os.Looper
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import app.auth.AppConfig
import com.garvira.android.app.MainApplication
import com.garvira.android.extensions.getDrawableResId
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.Serializable
import java.util.Locale
import java.util.concurrent.Executors
import java.util.regex.Pattern
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Readmojis are the app's own reactions: each is a private-use character (U+100001 on) that is
 * shown as an animated gif, downloaded once into the cache, with a placeholder drawable meanwhile.
 * The list is the asset `reactions/readmojis.json`.
 */
object ReadmojiLibrary {

    /**
     * Only char, name and titles are fields, so a readmoji kept in the recent reactions (Gson)
     * stores no resource id or path.
     */
    @Keep
    data class Readmoji(
        val char: String,
        val name: String,
        // Language tag to title, e.g. "en" to "Bookworm"
        val titles: Map<String, String>
    ) : Serializable {

        @get:DrawableRes
        val placeholderResId: Int
            get() = MainApplication.app.getDrawableResId("readmoji_$name")

        // Where the downloaded gif lives; it is ready once this is a file.
        val file: File
            get() = File(File(MainApplication.app.cacheDir, "readmojis"), "$name.gif")

        // Lottie animation in the app's assets
        val assetPath: String
            get() = "reactions/readmojis/$name.json"
    }

    interface GifDownloadListener {
        /** Called on the main thread with the gif file, or null when the download failed. */
        fun onGifDownloaded(file: File?)
    }

    /**
     * Fetches the gif of one readmoji into [Readmoji.file]; after [destroy] the listener is not
     * called.
     */
    class GifDownloader(private val readmoji: Readmoji) {
        private var listener: GifDownloadListener? = null
        private var call: Call? = null

        fun load(listener: GifDownloadListener) {
            this.listener = listener
            val file = readmoji.file
            if (file.isFile) {
                deliver(file)
                return
            }
            val url = AppConfig.webBaseUrl.trimEnd('/') + "/readmojis/${readmoji.name}.gif"
            val call = client.newCall(Request.Builder().url(url).build()).also { this.call = it }
            executor.execute {
                val result = try {
                    call.execute().use { response ->
                        val body = response.body()
                        if (!response.isSuccessful || body == null) {
                            null
                        } else {
                            // Written aside and renamed, so a half-written gif is never taken as
                            // ready.
                            file.parentFile?.mkdirs()
                            val part = File(file.path + ".part")
                            part.outputStream().use { body.byteStream().copyTo(it) }
                            file.takeIf { part.renameTo(it) }
                        }
                    }
                } catch (e: IOException) {
                    null
                }
                deliver(result)
            }
        }

        private fun deliver(file: File?) {
            mainHandler.post { listener?.onGifDownloaded(file) }
        }

        fun destroy() {
            listener = null
            call?.cancel()
            call = null
        }
    }

    object ReadmojiLookup {
        fun find(name: String): Readmoji? = readmojis.firstOrNull { it.char == name }

        fun findByCodePoint(codePoint: Int): Readmoji? =
            readmojis.firstOrNull { it.char.codePointAt(0) == codePoint }

        /** Matches any readmoji character; with no readmojis it matches nothing. */
        fun pattern(): Pattern = pattern
    }

    val lookup: ReadmojiLookup
        get() = ReadmojiLookup

    private val client by lazy { OkHttpClient() }
    private val executor by lazy { Executors.newSingleThreadExecutor() }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val readmojis: List<Readmoji> by lazy {
        InputStreamReader(MainApplication.app.assets.open("reactions/readmojis.json"), "UTF-8").use { reader ->
            Gson().fromJson<List<Readmoji>>(reader, object : TypeToken<List<Readmoji>>() {}.type)
        }
    }

    private val pattern: Pattern by lazy {
        if (readmojis.isEmpty()) Pattern.compile("(?!)")
        else Pattern.compile(readmojis.joinToString("|") { Pattern.quote(it.char) })
    }

    /** Reads the asset, so later lookups do not. */
    fun preload() {
        readmojis.size
    }

    // All readmojis, the picker's readmoji category
    fun getCategories(): List<Readmoji> = readmojis

    fun findByUnicode(char: String): Readmoji? = ReadmojiLookup.find(char)

    fun getReadmojiByCode(code: String): Readmoji? = ReadmojiLookup.find(code)

    fun search(request: String): List<Readmoji> {
        val term = request.lowercase(Locale.getDefault())
        return readmojis.filter { readmoji ->
            readmoji.titles.values.any { it.lowercase(Locale.getDefault()).contains(term) }
        }
    }
}
