package sequences

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * The iterator that buildIterator returns. It is also the scope the block yields through and the
 * completion that receives the block's end. hasNext() resumes the block until it yields or ends.
 */
internal class SequenceBuilderIterator<T> : SequenceScope<T>(), Iterator<T>, Continuation<Unit> {
    private var state = NOT_READY
    private var nextValue: T? = null
    private var nextIterator: Iterator<T>? = null
    var nextStep: Continuation<Unit>? = null

    override fun hasNext(): Boolean {
        while (true) {
            when (state) {
                READY -> return true
                DONE -> return false
                MANY -> if (nextIterator!!.hasNext()) return true else nextIterator = null
            }
            state = NOT_READY
            val step = nextStep!!
            nextStep = null
            // Runs the block on the caller's thread; an exception thrown in it comes out here.
            step.resumeWith(Result.success(Unit))
        }
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        if (state == MANY) return nextIterator!!.next()
        state = NOT_READY
        @Suppress("UNCHECKED_CAST")
        val value = nextValue as T
        nextValue = null
        return value
    }

    override suspend fun yield(value: T) {
        nextValue = value
        state = READY
        suspendStep()
    }

    override suspend fun yieldAllIterator(iterator: Iterator<T>) {
        if (!iterator.hasNext()) return
        nextIterator = iterator
        state = MANY
        suspendStep()
    }

    private suspend fun suspendStep() = suspendCoroutineUninterceptedOrReturn<Unit> { c ->
        nextStep = c
        COROUTINE_SUSPENDED
    }

    // The block has ended: a failure is rethrown to the caller of hasNext() or next().
    override fun resumeWith(result: Result<Unit>) {
        result.getOrThrow()
        state = DONE
    }

    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    private companion object {
        const val NOT_READY = 0
        const val READY = 1
        const val MANY = 2
        const val DONE = 3
    }
}
