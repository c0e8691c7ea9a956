package com.garvira.android.flux.requests

import le.c_2
import te.a_2
import app.api.GarviraApiService

// Resolves the API client from Koin's root scope
class DragonstoneRequestBuildRequestCallKoin(qualifier: a_2?) : c_2 {
    /**
     * Resolved again for each new instance; callers pass a null qualifier.
     */
    val value: Any = getKoin().b().d(GarviraApiService::class, qualifier, null)

}
