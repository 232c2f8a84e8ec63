/*
 * Tests the lazy sequence builder and its yieldAll variants, map and toList, as well as
 * ClassRef.cast, using counters and lists of seen values to show when the block and the mapping
 * actually run.
 */
package sequences

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import reflect.ClassRef
import reflect.cast

class SequencesTest {

    @Test
    fun builderYieldsLazilyInOrderAndRerunsPerIteration() {
        // Counts how many times the builder block has started.
        var runs = 0
        val numbers = sequence {
            runs++
            yield(1)
            yieldAllSequence(listOf(2, 3).asSequence())
            yieldAllIterator(emptyList<Int>().iterator())
            yieldAllIterator(listOf(4).iterator())
            yield(5)
        }
        val iterator = numbers.iterator()
        // Getting an iterator must not start the block.
        assertEquals(0, runs)
        // Five next calls give 1 to 5, and the empty iterator yields nothing between 3 and 4.
        assertEquals(listOf(1, 2, 3, 4, 5), List(5) { iterator.next() })
        assertEquals(1, runs)
        assertThrows(NoSuchElementException::class.java) { iterator.next() }
        // A second, independent iteration runs the block again, so runs reaches 2.
        assertEquals(listOf(1, 2, 3, 4, 5), numbers.asIterable().toMutableList())
        assertEquals(2, runs)
    }

    @Test
    fun exceptionInTheBlockReachesTheCaller() {
        val failing = sequence { yield(1); throw IllegalStateException("boom") }
        val iterator = failing.iterator()
        assertEquals(1, iterator.next())
        // The throw comes after the last yield, so it surfaces from hasNext rather than from next.
        assertEquals("boom", assertThrows(IllegalStateException::class.java) { iterator.hasNext() }.message)
    }

    @Test
    fun mapTransformsEachElementAsItIsIterated() {
        val seen = ArrayList<Int>()
        val doubled = sequence { yield(1); yield(2) }.map { seen.add(it); it * 2 }
        // Nothing is mapped until iteration starts.
        assertEquals(emptyList<Int>(), seen)
        val iterator = doubled.iterator()
        assertEquals(2, iterator.next())
        assertEquals(listOf(1), seen)
        assertEquals(listOf(2, 4), doubled.toList())
    }

    @Test
    fun toListOfNoneOneAndSeveral() {
        assertEquals(emptyList<Int>(), sequence<Int> {}.toList())
        assertEquals(listOf(7), sequence { yield(7) }.toList())
        assertEquals(listOf(7, 8, 9), sequence { yieldAllIterator(listOf(7, 8, 9).iterator()) }.toList())
    }

    @Test
    fun classRefCastChecksTheClass() {
        val strings = object : ClassRef<String> {
            override val simpleName = "String"
            override val qualifiedName = "kotlin.String"
            override val annotations = emptyList<Annotation>()
            override fun isInstance(value: Any?) = value is String
        }
        assertEquals("x", strings.cast("x"))
        val failure = assertThrows(ClassCastException::class.java) { strings.cast(1) }
        assertEquals("Value cannot be cast to kotlin.String", failure.message)
    }
}
