/*
 * Turns a failed Retrofit response into an HttpException that also carries the error body's "code"
 * and "field" entries, plus every other top-level entry as a string. fromResponse reads the error
 * body once and parses it as a JSON object. It keeps the raw text so that message can append it.
 */
package app.api

import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.extensions.readBodyAsString
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.HttpException
import retrofit2.Response

open class ApiException(
    response: Response<*>,
    val code: String?,
    val field: String?,
    val extras: Map<String, String>,
    private val responseBody: String?,
) :
    HttpException(response) {

    override val message: String
        get() = "${super.message()} ($responseBody)"

    /**
     * Checks the HTTP status and the body's code string together, so a 400 with any other code, or
     * with none, is not an auth error.
     */
    fun isAuthError() =
        code() == 400 && code in listOf("insufficient-scopes", "invalid-grant", "token-expired")

    companion object {

        fun fromResponse(response: Response<*>): ApiException {
            val extras = mutableMapOf<String, String>()
            var code: String? = null
            var field: String? = null
            val responseBody = response.errorBody()?.readBodyAsString()
            responseBody?.let {
                // A body that is not a JSON object, such as plain text, falls back to an empty
                // map, which leaves code and field null.
                val map: Map<String, Any?> =
                    try {
                        Gson().fromJson(
                            it,
                            object : TypeToken<Map<String, Any>>() {}.type,
                        )
                    } catch (e: Throwable) {
                        emptyMap()
                    }
                map.filterNonNullValues().forEach { (key, value) ->
                    when (key) {
                        "code" -> code = value.toString()
                        "field" -> field = value.toString()
                        else -> extras[key] = value.toString()
                    }
                }
            }
            return ApiException(response, code, field, extras, responseBody)
        }
    }
}
