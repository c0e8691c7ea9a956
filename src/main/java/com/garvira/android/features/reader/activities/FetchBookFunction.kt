/*
 * Adapts ReaderActivity.fetchBook to a two-argument function type, passing both props through
 * unchanged and in order.
 */
package com.garvira.android.features.reader.activities

class FetchBookFunction internal constructor(private val receiver: ReaderActivity) :
    Function2<FetchBookProps, FetchBookProps?, Unit> {
    override fun invoke(
        p1: FetchBookProps,
        p2: FetchBookProps?
    ) {
        receiver.fetchBook(
            p1,
            p2,
        )
    }
}
