/*
 * Casts a value to a ClassRef's type, throwing ClassCastException on mismatch.
 */
package reflect

public fun <T : Any> ClassRef<T>.cast(value: Any?): T =
    if (isInstance(value)) value as T
    else throw ClassCastException("Value cannot be cast to $qualifiedName")
