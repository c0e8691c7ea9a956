package com.garvira.android.extensions

import kotlin.reflect.KClass
import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.Qualifier

/** Resolves the Koin binding of [clazz]; a null qualifier picks the unqualified one. */
class KoinInjectedHolder<T : Any>(private val clazz: KClass<T>, private val qualifier: Qualifier?) : KoinComponent {
    fun get(): T = getKoin().get(clazz, qualifier, null)
}

/** The form callers use: `KoinInjectedHolder<AnalyticsTracker>(null).get()`. */
@Suppress("FunctionName")
inline fun <reified T : Any> KoinInjectedHolder(qualifier: Qualifier?) = KoinInjectedHolder(T::class, qualifier)
