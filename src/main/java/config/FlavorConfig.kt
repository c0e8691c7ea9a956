package config

/** Tuning values that depend on the product flavour and the build type. */
abstract class FlavorConfig {
    abstract val bufferSize: Int
    abstract val retryCount: Int
    abstract val batchSize: Int
    abstract val timeoutMillis: Int
    abstract val cacheCount: Int
}
