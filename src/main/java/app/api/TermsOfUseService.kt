package app.api

import bf.b_2
import com.garvira.android.network.models.TermsOfUseVersion
import df.f_2
import df.s_2

interface TermsOfUseService {

    /**
     * {product} in the path is filled from the product argument.
     */
    @f_2("apps/{product}/terms-of-use-version")
    fun getTermsOfUseVersion(@s_2("product") product: String): b_2<TermsOfUseVersion>
}
