package app.oauth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.content.Intent

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthResultParserTest {

    @Test fun theRedirectParametersComeBackFromTheResultIntent() {
        val intent = AuthResultParser(mapOf("code" to "c-1", "state" to "s", "access_token" to "t-1")).toIntent()
        val parsed = AuthResultParser.parse(intent)
        assertEquals("c-1", parsed.authorizationCode)
        assertEquals("t-1", parsed.accessToken)
    }

    @Test fun anIntentWithoutParametersHasNoCode() {
        val parsed = AuthResultParser.parse(Intent())
        assertNull(parsed.authorizationCode)
        assertNull(parsed.accessToken)
    }
}
