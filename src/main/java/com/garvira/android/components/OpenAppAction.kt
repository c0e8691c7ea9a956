package com.garvira.android.components

import android.content.Context
import com.garvira.android.extensions.openDownloadedBooks

/**
 * Action of the offline section header: opens the downloaded books.
 */
object OpenAppAction : (Context) -> Unit {
    /**
     * A stateless singleton, so one shared instance can serve as the click handler.
     */
    override fun invoke(context: Context) {
        context.openDownloadedBooks()
    }
}
