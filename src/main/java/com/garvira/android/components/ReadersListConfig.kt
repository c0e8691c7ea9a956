package com.garvira.android.components

/** What a readers' avatar strip shows: the readers its [source] selects from the state. */
data class ReadersListConfig(val source: ReaderListSource)
