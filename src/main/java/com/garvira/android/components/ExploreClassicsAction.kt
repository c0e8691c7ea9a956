package com.garvira.android.components

import android.content.Context
import com.garvira.android.extensions.navigateToHomeTab
import com.garvira.android.flux.states.HomeTab

/**
 * A action that opens the Explore tab (bookstore).
 */
object ExploreClassicsAction : (Context) -> Unit {
    override fun invoke(context: Context) {
        // Opens the same tab as GoToBookstoreAction, but is wired to the education button.
        context.navigateToHomeTab(HomeTab.EXPLORE)
    }
}
