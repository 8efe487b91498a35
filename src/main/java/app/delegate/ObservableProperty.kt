package app.delegate

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Abstract base class for observable properties in Kotlin.
 * This class implements the ReadWriteProperty interface and provides a mechanism
 * to observe changes to a property's value.
 */
abstract class ObservableProperty<T>(initialValue: T) : ReadWriteProperty<Any?, T> {

    private var value = initialValue

    protected open fun afterChange(property: KProperty<*>, oldValue: T, newValue: T) {}

    protected abstract fun beforeChange(property: KProperty<*>, oldValue: T, newValue: T): Boolean

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val oldValue    = this.value
        // A false from beforeChange vetoes the write: the stored value stays the same and
        // afterChange is not called.
        if (beforeChange(property, oldValue, value)) {
            this.value = value
            // afterChange runs after the new value is stored, so getValue inside it returns the
            // new value.
            afterChange(property, oldValue, value)
        }
    }

    override fun toString(): String {
        return "ObservableProperty(value=$value)"
    }
}
