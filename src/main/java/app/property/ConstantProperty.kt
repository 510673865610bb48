/*
 * Read-only delegate returning, on every read, the value it was constructed with.
 */
package app.property

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

abstract class ConstantProperty<V>(private var value: V) : ReadOnlyProperty<Any?, V> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        return value
    }

}
