/*
 * Loads resources in a bare Application, then checks three things: the app name string resolves,
 * both R classes agree on its id, and ExtraResourceIds.resourceId names and loads the notification
 * drawable.
 */
package com.garvira.android

import android.app.Application
import org.robolectric.RuntimeEnvironment
import app.resources.ExtraResourceIds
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
        // getResourceName returns "package:type/entry", so dropping the part before the colon
        // keeps the check independent of the package name.
        assertEquals("drawable/ic_notification", context.resources.getResourceName(ExtraResourceIds.resourceId).substringAfter(':'))
        context.getDrawable(ExtraResourceIds.resourceId)!!
    }
}
