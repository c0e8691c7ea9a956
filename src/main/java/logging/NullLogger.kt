/*
 * Logger fixed at ERROR level whose log discards every message.
 */
package logging

internal class NullLogger : Logger(LogLevel.ERROR) {
    override fun log(level: LogLevel, msg: String) {
        //no-op
    }
}
