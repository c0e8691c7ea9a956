package com.garvira.android.flux.states

import app.resources.ViewIds

/** The tab bar's tabs: each opens the graph destination of its menu item. */
enum class HomeTab(val menuItemId: Int, val analyticsName: String, val requiresAuthentication: Boolean) {
    HOME(ViewIds.homeDestination, "Home", true),
    EXPLORE(ViewIds.storeDestination, "Explore", false),
    MY_BOOKS(ViewIds.myBooksDestination, "My Books", true),
    MY_STATS(ViewIds.myStatsDestination, "My Stats", true);

    companion object {
        fun fromMenuItemId(menuItemId: Int): HomeTab? = values().firstOrNull { it.menuItemId == menuItemId }
    }
}
