package reflect

/**
 * Represents a property that has two receiver parameters.
 */
public interface TwoArgProperty<in D, in E, out V> : PropertyRef<V>, (D, E) -> V {
    /**
     * Getter taking both receivers, in the same order as get.
     */
    public val getter: Getter2<D, E, V>

    /**
     * Returns the value of the property.
     */
    public operator fun get(receiver1: D, receiver2: E): V

    /** Represents the getter of this property. */
    public interface Getter2<in D, in E, out V> : FunctionDescriptor<V>, (D, E) -> V
}
