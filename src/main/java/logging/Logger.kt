/*
 * Base logger with a threshold level. Subclasses decide what log does with each message.
 */
package logging

abstract class Logger(val level: LogLevel) {

    abstract fun log(level: LogLevel, msg: String)

    /**
     * Compares by ordinal, e.g. level INFO gives true for ERROR and false for DEBUG.
     */
    infix fun isEnabled(lvl: LogLevel) = level <= lvl

    /**
     * These call log directly without checking isEnabled.
     */
    fun debug(msg: String) = log(LogLevel.DEBUG, msg)
    fun info(msg: String) = log(LogLevel.INFO, msg)
    fun error(msg: String) = log(LogLevel.ERROR, msg)

    /**
     * The static calls (`Logger.error(t, msg)`, `Logger.info(msg)`, `Logger.i(msg)`,
     * `Logger.log(msg)`, `Logger.warn(msg)`) go to Timber.
     */
    companion object {
        fun error(t: Throwable, msg: String) = timber.log.Timber.e(t, msg)
        fun info(msg: String) = timber.log.Timber.i(msg)
        fun i(msg: String) = timber.log.Timber.i(msg)
        fun log(msg: String) = timber.log.Timber.d(msg)
        fun warn(msg: String) = timber.log.Timber.w(msg)
    }

}
