/*
 * Delegate holding one value with hooks around writes: beforeChange can veto a new value, keeping
 * the old one, and afterChange runs only after the value is stored.
 */
package app.observable

import kotlin.reflect.KProperty

abstract class ObservableProperty<V>(private var value: V) : ReadWriteProperty<Any?, V> {

    override operator fun getValue(thisRef: Any?, property: KProperty<*>) = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        val oldValue = this.value

        if (!beforeChange(property, oldValue, value)) return

        this.value = value
        afterChange(property, oldValue, value)
    }

    protected open fun afterChange(property: KProperty<*>, oldValue: V, newValue: V) {
    }

    protected open fun beforeChange(property: KProperty<*>, oldValue: V, newValue: V): Boolean {
        return true
    }
}
