package com.garvira.android.flux

/** A screen's link to the store: [invalidate] renders again, [terminate] ends the link. */
interface StoreConnection {
    fun invalidate()

    fun terminate()
}
