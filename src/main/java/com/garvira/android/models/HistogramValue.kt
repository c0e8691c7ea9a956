package com.garvira.android.models

/** One bar of a book's rating histogram: how many ratings gave [value]. */
data class HistogramValue(val value: Int = 0, val count: Int = 0)
