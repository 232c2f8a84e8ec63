package reflect

import kotlin.reflect.KCallable

/**
 * Represents a property, such as a val or a var.
 */
public interface PropertyRef<out V> : KCallable<V>
