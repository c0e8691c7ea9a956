/*
 * Runs real OkHttp calls through RetryInterceptor or ErrorInterceptor, ending in an interceptor
 * that answers without the network, and counts its calls in attempts to tell how many times each
 * request was sent.
 */
package app.http.interceptors

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import java.io.IOException

class InterceptorsTest {
    /**
     * JUnit makes a fresh instance for each test, so this starts at 0; a test that runs a second
     * call resets it by hand.
     */
    private var attempts = 0

    /** Stands for the network: fails [failures] times in transit, then answers [code] with [body]. */
    private fun network(failures: Int, code: Int = 200, body: String = "") = Interceptor { chain ->
        if (++attempts <= failures) throw IOException("connection reset")
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("")
            .body(ResponseBody.create(MediaType.parse("application/json"), body)).build()
    }

    /**
     * Application interceptors run in the order given, so the one under test wraps the answering
     * one and can call proceed on it again.
     */
    private fun call(request: Request, vararg interceptors: Interceptor): Response =
        OkHttpClient.Builder().apply { interceptors.forEach { addInterceptor(it) } }.build().newCall(request).execute()

    private val get = Request.Builder().url("http://api.test/users/1").build()

    @Test
    fun `a GET that fails in transit is sent again, at most twice more`() {
        assertEquals(200, call(get, RetryInterceptor(), network(failures = 2)).code())
        assertEquals(3, attempts)

        attempts = 0
        try {
            // Three failures exceed the two resends, so the third IOException reaches the caller.
            call(get, RetryInterceptor(), network(failures = 3))
            fail()
        } catch (e: IOException) {
            assertEquals(3, attempts)
        }
    }

    @Test
    fun `a POST is sent once`() {
        val post = get.newBuilder().post(RequestBody.create(MediaType.parse("application/json"), "{}")).build()
        try {
            call(post, RetryInterceptor(), network(failures = 1))
            fail()
        } catch (e: IOException) {
            assertEquals(1, attempts)
        }
    }

    @Test
    fun `an error answer reaches the request with its whole body`() {
        // A 402 comes back as a response, not an exception, and its body can still be read in
        // full.
        val response = call(get, ErrorInterceptor(), network(failures = 0, code = 402, body = """{"code":"no-subscription"}"""))
        assertEquals(402, response.code())
        assertEquals("""{"code":"no-subscription"}""", response.body()!!.string())
    }
}
