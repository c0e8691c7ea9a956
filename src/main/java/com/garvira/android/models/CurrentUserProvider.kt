package com.garvira.android.models

import android.view.View

/** Implemented by the application, which reads the current user from the store. */
interface CurrentUserProvider {
    val currentUser: User?

    companion object {
        /** The current user of the view's application, or null when it provides none. */
        fun find(view: View): User? = (view.context.applicationContext as? CurrentUserProvider)?.currentUser
    }
}
