package com.garvira.android

import android.app.Application
import android.view.ContextThemeWrapper
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavGraphNavigator
import androidx.navigation.NavInflater
import androidx.navigation.NavigatorProvider
import androidx.navigation.fragment.DialogFragmentNavigator
import androidx.navigation.fragment.FragmentNavigator
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import app.resources.ExtraResourceIds
import app.resources.MiscResourceIds
import app.resources.StyleIds
import app.resources.ViewIds
import com.garvira.android.flux.states.HomeTab
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BuildResourcesTest {

    @Test
    fun resourcesMadeByAaptAreFoundThroughRAndPinnedIdsKeepTheirValues() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Garvira", context.getString(R.string.app_name))
        assertEquals(R.string.app_name, app.resources.R.string.app_name)
        assertEquals(0x7f0f0000, ExtraResourceIds.resourceId)
        assertEquals("drawable/ic_notification", context.resources.getResourceName(ExtraResourceIds.resourceId).substringAfter(':'))
        context.getDrawable(ExtraResourceIds.resourceId)!!
    }

    @Test
    fun theMainGraphInflatesAndEachTabOfTheBottomNavigationOpensOneOfItsDestinations() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val navigators = NavigatorProvider().apply {
            addNavigator(NavGraphNavigator(this))
            addNavigator(FragmentNavigator(activity, activity.supportFragmentManager, ViewIds.navHostFragment))
            addNavigator(DialogFragmentNavigator(activity, activity.supportFragmentManager))
        }
        assertEquals(MiscResourceIds.resourceIdFirst, MiscResourceIds.navGraph)
        val graph = NavInflater(activity, navigators).inflate(MiscResourceIds.navGraph)
        assertEquals(ViewIds.homeDestination, graph.startDestination)
        assertNotNull(graph.findNode(ViewIds.storeDestination))

        val tabs = BottomNavigationView(ContextThemeWrapper(activity, StyleIds.Theme_Garvira)).apply { inflateMenu(R.menu.bottom_navigation) }.menu
        assertEquals(4, tabs.size())
        for (i in 0 until tabs.size()) {
            assertNotNull(graph.findNode(tabs.getItem(i).itemId))
            assertEquals(tabs.getItem(i).itemId, HomeTab.fromMenuItemId(tabs.getItem(i).itemId)?.menuItemId)
        }
    }
}
