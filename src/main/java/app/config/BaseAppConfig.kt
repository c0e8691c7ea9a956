package app.config

import android.app.Application
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import java.io.File

/** What the app's network and storage layers need to know about the build they run in. */
abstract class BaseAppConfig {
    abstract val networkInterceptors: List<Interceptor>
    abstract val application: Application
    abstract val clientIdValue: String
    abstract fun getFeatureFlags(): Array<String>
    abstract val authToken: String?
    abstract val publisherKey: String
    abstract val cacheDirectory: File
    abstract val gson: GsonBuilder
    abstract val signingKeys: Array<String>
    abstract val userAgentValue: String
    abstract val connectTimeout: Int
    abstract val readTimeout: Int
}
