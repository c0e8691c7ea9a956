package com.garvira.android.components

import android.content.Context
import com.garvira.android.extensions.navigateToHomeTab
import com.garvira.android.flux.states.HomeTab

/**
 * A action that tries to open the My Books tab.
 */
object OpenMyBooksAction : (Context) -> Unit {
    override fun invoke(context: Context) {
        // The widget attaches this to the online section header when recent books exist.
        context.navigateToHomeTab(HomeTab.MY_BOOKS)
    }
}
