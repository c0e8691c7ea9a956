/*
 * Severity levels, ordered by ordinal, so DEBUG < INFO < ERROR.
 */
package logging

enum class LogLevel { DEBUG, INFO, ERROR }
