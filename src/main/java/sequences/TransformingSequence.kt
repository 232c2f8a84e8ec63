package sequences

/**
 * A sequence that returns the values from the underlying [sequence] that are produced by the [transformer] function.
 */
public class TransformingSequence<T, R>
constructor(private val sequence: Sequence<T>, private val transformer: (T) -> R) : Sequence<R> {

    override fun iterator(): Iterator<R> = object : Iterator<R> {
        // A new underlying iterator per call keeps separate iterations independent.
        val iterator = sequence.iterator()
        override fun next(): R {
            // transformer runs on every next call; results are not cached.
            return transformer(iterator.next())
        }

        override fun hasNext(): Boolean {
            return iterator.hasNext()
        }
    }
}
