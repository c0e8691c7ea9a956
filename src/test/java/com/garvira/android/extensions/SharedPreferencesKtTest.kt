/*
 * Tests the SharedPreferences extension helpers against a real preferences file under Robolectric.
 * One chained edit writes an object, a null object, a string list and an enum. The reads then
 * compare each key, including keys never written, against the saved value or the given default.
 */
package com.garvira.android.extensions

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Round trips through real SharedPreferences, as StatePersistence saves and restores them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SharedPreferencesKtTest {

    private data class Prefs(val volume: Int, val names: List<String>)

    private enum class Theme { LIGHT, DARK }

    private val sp = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)

    @Test
    fun objectsAndListsReadBackWhatWasSavedAndDefaultsWhenAbsent() {
        // All writes share one editor and end in apply(), which updates the in-memory preferences
        // at once, so the reads below see them without waiting.
        sp.edit()
            .putObject("prefs", Prefs(3, listOf("a", "b")))
            .putObject<Prefs>("none", null)
            .putStringList("queries", listOf("dune", "emma"))
            .putEnum("theme", Theme.DARK)
            .apply()

        assertEquals(Prefs(3, listOf("a", "b")), sp.getObject<Prefs>("prefs"))
        assertNull(sp.getObject<Prefs>("none"))
        // A key that was never written and a key written with null both read back as null.
        assertNull(sp.getObject<Prefs>("missing"))
        assertEquals(listOf("dune", "emma"), sp.getStringList("queries", emptyList()))
        assertEquals(listOf("x"), sp.getStringList("missing", listOf("x")))
        // This passes only if putEnum stored the constant's name as a plain string, since it is
        // read with getString and turned back with valueOf.
        assertEquals(Theme.DARK, Theme.valueOf(sp.getString("theme", null)!!))
    }
}
