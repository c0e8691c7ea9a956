package com.garvira.android.flux.requests

import bf.b_2
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import app.api.TermsOfUseService

abstract class QueensgateRequest<T> : RequestAction<T>() {
    /**
     * Subclasses build the call from the TermsOfUseService client; the parameterless override
     * resolves it and delegates here.
     */
    protected abstract fun buildRequestCall(client: TermsOfUseService): b_2<T?>

    override fun buildRequestCall(): b_2<T?> {
        // The client is resolved from Koin eagerly, when the object is created
        val team: TermsOfUseService = object : KoinComponent {
            val client: TermsOfUseService = get()
        }.client
        return buildRequestCall(team)
    }
}
