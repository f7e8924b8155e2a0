/*
 * Holds one link of an immutable, left-leaning chain of coroutine context elements, where each
 * node pairs the rest of the chain with one element and the chain ends in a context that is not a
 * CombinedContext. Lookup, size and equality walk leftward in loops, while fold and minusKey
 * recurse leftward. minusKey rebuilds only the nodes to the right of a removed element and shares
 * the untouched left part. Equality and hashing treat the chain as an unordered set of elements
 * matched by key.
 */
package k.m

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

/**
 * A context chain node. e holds the rest of the chain and f holds one element.
 */
class CombinedContext(
    left: CoroutineContext,
    element: Element
) : CoroutineContext, Serializable {
    @JvmField
    val e: CoroutineContext = left

    @JvmField
    val f: Element = element

    /**
     * Checks f first, then walks e in a loop rather than by recursion.
     */
    override fun <E : Element> get(key: Key<E>): E? {
        // Each pass checks one node's element. For [a, b, d], a lookup of a checks d, then b, then
        // reaches the left end a and delegates to it.
        var cur = this
        while (true) {
            cur.f[key]?.let { return it }
            val next = cur.e
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    /**
     * Folds e before f, so elements are visited from the leftmost to f.
     */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(e.fold(initial, operation), f)

    override fun minusKey(key: Key<*>): CoroutineContext {
        // If f matches the key, the rest of the chain is kept as it is.
        f[key]?.let { return e }
        // Otherwise the key is removed recursively from the left part, and only this node is
        // rebuilt around the result.
        val newLeft = e.minusKey(key)
        return when {
            // Returns this when nothing was removed, and collapses to the bare element when only f
            // remains.
            newLeft === e -> this
            newLeft === EmptyCoroutineContext -> f
            else -> CombinedContext(newLeft, f)
        }
    }

    // Number of elements in this chain of contexts.
    fun size(): Int {
        var cur = this
        // Starts at 2 because this node's f and the final left element are both counted. For
        // example, CombinedContext(CombinedContext(a, b), d) gives 3.
        var size = 2
        while (true) {
            // Each further CombinedContext on the left adds one element, and the loop ends at the
            // first left part that is not one.
            cur = cur.e as? CombinedContext ?: return size
            size++
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Lengths are compared first, then each element is looked up by key, so the order of
        // elements does not matter.
        if (other !is CombinedContext || other.size() != size()) return false
        // Every element of this chain must be present in the other one.
        var cur = this
        while (true) {
            if (other.get(cur.f.key) != cur.f) return false
            val next = cur.e
            if (next is CombinedContext) {
                cur = next
            } else {
                // The left end is compared as a single element by looking up its key in the other
                // chain.
                val last = next as Element
                return other.get(last.key) == last
            }
        }
    }

    /**
     * The sum does not depend on element order, which matches equals.
     */
    override fun hashCode(): Int {
        return e.hashCode() + f.hashCode()
    }

    /**
     * Elements appear from left to right, so CombinedContext(CombinedContext(a, b), d) prints [a,
     * b, d].
     */
    override fun toString(): String {
        return "[" + fold("") { acc, element ->
            if (acc.isEmpty()) element.toString() else "$acc, $element"
        } + "]"
    }
}
