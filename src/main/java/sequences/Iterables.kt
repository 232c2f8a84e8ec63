package sequences

import collections.optimizeReadOnlyList

/**
 * Adapts the sequence to be lazy [Iterable].
 */
fun <T> Sequence<T>.asIterable(): Iterable<T> = object : Iterable<T> {
    // this@asIterable names the sequence; plain this would be the anonymous Iterable, which would
    // recurse forever.
    override fun iterator(): Iterator<T> = this@asIterable.iterator()
}


// --- Transformation Operations ---

/**
 * Returns a sequence containing the results of applying the given [transform] function
 * to each element in the original sequence.
 *
 * The operation is _intermediate_ and _stateless_.
 */
public fun <T, R> Sequence<T>.map(transform: (T) -> R): Sequence<R> {
    // Nothing is computed here; transform runs per element during iteration, and again on each new
    // iteration.
    return TransformingSequence(this, transform)
}


/**
 * Appends all elements to the given [destination] collection.
 */
public inline fun <T, C : MutableCollection<in T>> Sequence<T>.toCollection(destination: C): C {
    // Consumes the whole sequence; an infinite sequence never returns.
    for (item in this) {
        destination.add(item)
    }
    return destination
}

// --- To Collection Operations ---

/**
 * Returns a new [MutableList] filled with all elements of this sequence.
 */
public fun <T> Sequence<T>.toMutableList(): MutableList<T> {
    val list = ArrayList<T>()
    // ArrayList accepts duplicates and null elements, so every element is kept in order.
    return toCollection(list)
}

/**
 * Returns a read-only [List] containing all elements of this sequence.
 */
public fun <T> Sequence<T>.toList(): List<T> {
    return this.toMutableList().optimizeReadOnlyList()
}
