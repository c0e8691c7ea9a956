/*
 * Get and set operators a class needs to serve as a property delegate.
 */
package app.observable

import kotlin.reflect.KProperty

interface ReadWriteProperty<in T, V> {
    operator fun getValue(thisRef: T, property: KProperty<*>): V

    operator fun setValue(thisRef: T, property: KProperty<*>, value: V)
}
