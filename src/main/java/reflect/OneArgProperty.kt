package reflect

/**
 * Represents a property that has a single receiver parameter.
 */
public interface OneArgProperty<in T, out V> : PropertyRef<V>, (T) -> V {
    /**
     * The getter of the property, providing access to reflection facilities.
     */
    public val getter: Getter<T, V>

    /**
     * Returns the value of the property.
     */
    public operator fun get(receiver: T): V

    /**
     * Represents the getter of this property.
     */
    public interface Getter<in D, out V> : FunctionDescriptor<V>, (D) -> V
}
