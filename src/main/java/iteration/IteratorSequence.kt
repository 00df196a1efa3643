/*
 * Every iterator() call returns the same iterator, so a second pass sees only what the first left
 * over.
 */
package iteration

/** A sequence over an iterator that it hands out as is. */
class IteratorSequence(val iterator: Iterator<Any?>) : Sequence<Any?> {
    override fun iterator(): Iterator<Any?> = iterator
}
