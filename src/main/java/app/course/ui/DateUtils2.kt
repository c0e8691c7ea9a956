/*
 * Formats dates either as a short month-day pattern in the default locale or as a medium-style
 * date from epoch milliseconds, where null gives an empty string.
 */
package app.course.ui

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each call returns a new formatter.
 */
fun getDateFormat(): DateFormat = createShortDateFormat()

fun formatDate(timestamp: Long?): String = if (timestamp != null) createMediumDateFormat().format(Date(timestamp)) else ""

private fun createShortDateFormat() = SimpleDateFormat("MMM dd", Locale.getDefault())

private fun createMediumDateFormat() = DateFormat.getDateInstance(DateFormat.MEDIUM)
