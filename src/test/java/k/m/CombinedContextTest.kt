/*
 * Verifies the context chain on the three elements a, b and d, built as
 * CombinedContext(CombinedContext(a, b), d). Named elements are keyed by the data class Name, so
 * two keys made from the same string are equal and find the same element.
 */
package k.m

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.CoroutineContext

class CombinedContextTest {
    data class Name(val name: String) : CoroutineContext.Key<Named>

    data class Named(val name: String) : CoroutineContext.Element {
        override val key get() = Name(name)
        override fun toString() = name
    }

    private val a = Named("a")
    private val b = Named("b")
    private val d = Named("d")
    private val chain = CombinedContext(CombinedContext(a, b), d)

    @Test
    fun chainLooksUpFoldsAndCounts() {
        assertSame(a, chain[Name("a")])
        assertSame(d, chain[Name("d")])
        assertNull(chain[Name("x")])
        assertEquals("[a, b, d]", chain.toString())
        assertEquals(listOf(a, b, d), chain.fold(listOf<Named>()) { acc, e -> acc + (e as Named) })
        assertEquals(3, chain.size())
        assertEquals(2, CombinedContext(a, b).size())
    }

    @Test
    fun minusKeyKeepsChainOrRestOrLoneElement() {
        // assertSame checks identity. A missing key returns the same chain, removing the rightmost
        // element returns e itself, and removing from a two-element chain leaves the bare
        // remaining element.
        assertSame(chain, chain.minusKey(Name("x")))
        assertSame(chain.e, chain.minusKey(Name("d")))
        assertEquals("[a, d]", chain.minusKey(Name("b")).toString())
        assertSame(b, CombinedContext(a, b).minusKey(Name("a")))
    }

    @Test
    fun equalsAndHashCodeIgnoreOrder() {
        // Here d is the left end and a is the outer element, yet the two chains are equal and hash
        // alike because both compare by key.
        val reversed = CombinedContext(CombinedContext(d, b), a)
        assertEquals(chain, reversed)
        assertEquals(chain.hashCode(), reversed.hashCode())
        assertNotEquals(chain, CombinedContext(CombinedContext(a, b), Named("e")))
        assertNotEquals(chain, CombinedContext(a, b))
    }
}
