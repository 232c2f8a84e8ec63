package reflect

/**
 * Represents a property that does not have a receiver parameter.
 */
public interface ZeroArgProperty<out V> : PropertyRef<V>, () -> V {

    /**
     * Returns the value of the property.
     */
    public fun get(): V
}
