package app.config

/** The config that platform.Platform.loadPlatform installed at start-up. */
object AppConfigHolder {
    lateinit var config: BaseAppConfig
}
