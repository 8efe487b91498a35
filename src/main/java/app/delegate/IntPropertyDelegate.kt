package app.delegate

import kotlin.properties.ReadWriteProperty

/** A property delegate that reads and writes a value of type T. */
interface IntPropertyDelegate<T> : ReadWriteProperty<Any?, T>
