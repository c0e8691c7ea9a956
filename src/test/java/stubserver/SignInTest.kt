// Tests the stand-in for the app's API server (stubs/server), used here because the real one can't
// be had: password sign-in as GarviraApiService sends it, then the current user with the token.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class SignInTest {
    private lateinit var server: GarviraServer
    private val client = OkHttpClient()
    private val gson = Gson()
    private val json = MediaType.get("application/json")

    @Before fun setUp() { server = GarviraServer.start(0) }

    @After fun tearDown() = server.stop()

    private fun call(request: Request.Builder): Pair<Int, JsonObject?> =
        client.newCall(request.build()).execute().use { response ->
            response.code() to response.body()?.string()?.takeIf { it.isNotEmpty() }?.let { gson.fromJson(it, JsonObject::class.java) }
        }

    private fun signIn(username: String, password: String) = call(
        Request.Builder().url(server.baseUrl + "auth/password")
            .post(RequestBody.create(json, gson.toJson(mapOf("username" to username, "password" to password))))
    )

    @Test fun signInGivesATokenThatServesTheCurrentUser() {
        val (status, result) = signIn("alice", "alice-pass1")
        assertEquals(200, status)
        val id = result!!.get("id").asString
        val token = result.get("token").asString

        val (userStatus, user) = call(Request.Builder().url(server.baseUrl + "users/$id").header("Authorization", "Bearer $token"))
        assertEquals(200, userStatus)
        assertEquals("alice", user!!.get("username").asString)
        assertEquals("alice@example.org", user.get("email").asString)

        val (noTokenStatus, noToken) = call(Request.Builder().url(server.baseUrl + "users/$id"))
        assertEquals(403, noTokenStatus)
        assertEquals("Invalid token", noToken!!.get("error").asString)
    }

    @Test fun wrongPasswordIsAnErrorOnThePasswordField() {
        val (status, error) = signIn("alice", "not-her-password")
        assertEquals(403, status)
        assertEquals("wrong-password", error!!.get("code").asString)
        assertEquals("password", error.get("field").asString)
        assertNull(error.get("token"))
    }

    @Test fun usernameLookupTellsTakenFromFreeWithoutAToken() {
        val head = { name: String -> client.newCall(Request.Builder().url(server.baseUrl + "users/lookup?username=$name").head().build()).execute().use { it.code() } }
        assertEquals(200, head("Alice"))
        assertEquals(404, head("nobody-yet"))
    }
}
