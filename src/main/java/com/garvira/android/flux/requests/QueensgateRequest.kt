package com.garvira.android.flux.requests

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import app.api.TermsOfUseService
import retrofit2.Call

abstract class QueensgateRequest<T> : RequestAction<T>() {
    /**
     * Subclasses build the call from the TermsOfUseService client; the parameterless override
     * resolves it and delegates here.
     */
    protected abstract fun buildRequestCall(client: TermsOfUseService): Call<T>?

    override fun buildRequestCall(): Call<T>? {
        // The client is resolved from Koin eagerly, when the object is created
        val team: TermsOfUseService = object : KoinComponent {
            val client: TermsOfUseService = get()
        }.client
        return buildRequestCall(team)
    }
}
