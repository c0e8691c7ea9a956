package com.garvira.android.components

import android.content.Context
import com.garvira.android.extensions.navigateToHomeTab
import com.garvira.android.flux.states.HomeTab

/**
 * Action to navigate to the Explore / Bookstore tab.
 * Used by the placeholder shown to public users without recently read books.
 */
object GoToBookstoreAction : (Context) -> Unit {
    override fun invoke(context: Context) {
        // Targets the same tab as ExploreClassicsAction, so changing one does not change the
        // other.
        context.navigateToHomeTab(HomeTab.EXPLORE)
    }
}
