/*
 * Renders a throwable's full stack trace as a string through a StringWriter.
 */
package com.garvira.android.extensions

import java.io.PrintWriter
import java.io.StringWriter

fun Throwable.stackTraceToString(): String {
    val w = StringWriter()
    printStackTrace(PrintWriter(w, true))
    return w.toString()
}
