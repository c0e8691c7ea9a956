package com.garvira.android.flux.requests

import ff.g_2
import le.c_2
import te.a_2

// Resolves the app store from Koin's root scope
class DragonstoneRequestSpecialKoin(qualifier: a_2?) : c_2 {
    /**
     * Resolved again for each new instance; callers pass a null qualifier.
     */
    val value: Any = getKoin().b().d(g_2::class, qualifier, null)

}
