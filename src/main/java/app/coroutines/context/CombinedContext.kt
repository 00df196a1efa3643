/*
 * Implements an immutable context as a chain that leans left: each node holds one element plus
 * everything added before it in `left`, and the chain ends in a single plain element. Lookups
 * start at the newest element and walk left. `fold` visits elements oldest first. `minusKey`
 * rebuilds only the nodes above the removed element. Equality and hash ignore element order.
 */
package app.coroutines.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

internal class CombinedContext(
    private val element: Element,
    private val left: CoroutineContext
) : CoroutineContext, Serializable {
    override operator fun plus(context: CoroutineContext): CoroutineContext = super.plus(context)

    /**
     * Returns the first match found from the newest element leftward. When `left` is no longer a
     * chain node, the lookup is handed to that tail.
     */
    override operator fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let {
                return it
            }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    /**
     * Folding `left` before applying this node keeps insertion order. For A then B, the result is
     * operation(operation(initial, A), B).
     */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override fun minusKey(key: Key<*>): CoroutineContext {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Nothing was removed further down, so this node is reused without allocating.
            newLeft === left -> this
            // If only this element remains, it is returned alone, so a chain node always keeps at
            // least two elements.
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    override fun equals(other: Any?): Boolean =
        this === other || other is CombinedContext && other.size() == size() && containsAll(other)

    // Checks that every element of this chain is present in the given context.
    private fun containsAll(context: CombinedContext): Boolean {
        var cur = this
        while (true) {
            if (context[cur.element.key] != cur.element) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // This cast relies on the chain's tail being a single element, which `minusKey`
                // preserves.
                val last = next as Element
                return context[last.key] == last
            }
        }
    }

    // A combined context always holds at least two elements.
    private fun size(): Int {
        var cur = this
        var size = 2
        while (true) {
            // Counting starts at 2 (this element plus the tail) and adds one for each further
            // chain node, so three nodes give 4.
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    /**
     * Summing recursively adds up every element's hash, so the result does not depend on order,
     * matching `equals`.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String = "[" + fold("") { acc, item ->
        var accumulated = acc
        // A separator goes only before items after the first, giving "[A, B]".
        accumulated = if (accumulated.isEmpty()) accumulated else "$accumulated, "
        accumulated += item.toString()
        accumulated
    } + "]"

}
