package sequences

/**
 * A scope for [Sequence] builder.
 * 
 * @see Sequence
 * @see sequence
 */
public abstract class SequenceScope<in T> internal constructor() {
    /**
     * Yields a value to the [Iterator] being built
     * and suspends until the next value is requested.
     *
     * This function can only be used from coroutine that was passed to the [sequence] function.
     * @see sequence
     */
    public abstract suspend fun yield(value: T)

    /**
     * Yields all values of the given [sequence] to the [Iterator] being built
     * and suspends until the next value is requested.
     *
     * This function can only be used from coroutine that was passed to the [sequence] function.
     * @see sequence
     */
    public suspend fun yieldAllSequence(sequence: Sequence<T>) {
        // Takes a fresh iterator on every call, so the given sequence is iterated again each time;
        // a sequence that allows one iteration can be passed only once.
        yieldAllIterator(sequence.iterator())
    }

    /**
     * Yields all values to the [Iterator] being built
     * and suspends until the next value is requested.
     * The sequence of values to yield is specified using an instance of [Iterator].
     *
     * This function can only be used from coroutine that was passed to the [sequence] function.
     * @see sequence
     */
    public abstract suspend fun yieldAllIterator(iterator: Iterator<T>)
}
