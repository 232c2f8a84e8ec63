package sequences

import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

/**
 * Creates a lazy [Iterator] in the specified [builderAction] to produce values inside this collection
 * and then iterate over them.
 *
 * For every value requested from the returned iterator, the block will be executed until the corresponding
 * call of [SequenceScope.yield] providing the requested value. The iterator can be stateful and may produce different
 * values on each request.
 *
 * **The iterator returned by this method and all its steps _must_ be used sequentially -- from the same thread in the
 * same "happens-before" context.**
 */
public fun <T> buildIterator(builderAction: suspend SequenceScope<T>.() -> Unit): Iterator<T> {
    // The iterator is both the scope the block yields through and the completion that receives its
    // final result.
    val iterator = SequenceBuilderIterator<T>()
    // createCoroutineUnintercepted does not start the block, so nothing runs until nextStep is
    // resumed. Being unintercepted, each step runs on the caller's thread, hence the
    // sequential-use rule.
    iterator.nextStep = builderAction.createCoroutineUnintercepted(receiver = iterator, completion = iterator)
    return iterator
}

/**
 * Creates a lazy sequence in the specified [builderAction] to produce values inside this collection and then iterate over them.
 *
 * For every iterator requested from the returned sequence,
 * the block will be executed until the corresponding call of [SequenceScope.yield] providing each requested value.
 *
 * The iterators returned by the returned sequence and all their steps _must_ be used sequentially.
 */
public fun <T> sequence(builderAction: suspend SequenceScope<T>.() -> Unit): Sequence<T> =
    object : Sequence<T> {
        // Each call builds a new coroutine, so every iteration reruns builderAction from the
        // start.
        override fun iterator(): Iterator<T> = buildIterator(builderAction)
    }
