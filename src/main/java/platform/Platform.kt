package platform

import app.config.AppConfigHolder
import app.config.BaseAppConfig
import config.FlavorConfig
import java.io.File

/** Installs the build's configs at start-up, and tells where the platform keeps its files. */
object Platform {
    lateinit var flavorConfig: FlavorConfig
        private set

    fun loadPlatform(config: BaseAppConfig) {
        AppConfigHolder.config = config
    }

    fun loadIdling(config: FlavorConfig) {
        flavorConfig = config
    }

    fun environment() = Environment(File(AppConfigHolder.config.cacheDirectory, "http"))

    class Environment(val httpCacheDir: File)
}
