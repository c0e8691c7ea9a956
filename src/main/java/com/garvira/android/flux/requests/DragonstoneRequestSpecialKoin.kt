package com.garvira.android.flux.requests

import tw.geothings.rekotlin.StoreType
import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.Qualifier

// Resolves the app store from Koin's root scope
class DragonstoneRequestSpecialKoin(qualifier: Qualifier?) : KoinComponent {
    /**
     * Resolved again for each new instance; callers pass a null qualifier.
     */
    val value: Any = getKoin().get(StoreType::class, qualifier, null)

}
