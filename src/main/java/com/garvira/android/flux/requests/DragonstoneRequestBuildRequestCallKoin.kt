package com.garvira.android.flux.requests

import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.Qualifier
import app.api.GarviraApiService

// Resolves the API client from Koin's root scope
class DragonstoneRequestBuildRequestCallKoin(qualifier: Qualifier?) : KoinComponent {
    /**
     * Resolved again for each new instance; callers pass a null qualifier.
     */
    val value: Any = getKoin().get(GarviraApiService::class, qualifier, null)

}
