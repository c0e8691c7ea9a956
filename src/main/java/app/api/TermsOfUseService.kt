/*
 * Retrofit interface that fetches the terms-of-use version for the product given as a path
 * segment.
 */
package app.api

import com.garvira.android.network.models.TermsOfUseVersion
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface TermsOfUseService {

    @GET("apps/{product}/terms-of-use-version")
    fun getTermsOfUseVersion(@Path("product") product: String): Call<TermsOfUseVersion>
}
