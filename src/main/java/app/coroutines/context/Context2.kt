package app.coroutines.context

/** A key that finds one element in a context chain. */
interface ContextKey

/** An immutable chain of elements, each found by its key. */
interface Context2 {
    operator fun get(key: ContextKey): ContextElement?

    fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R

    fun minusKey(key: ContextKey): Context2

    /** Adds each element of context, replacing any element with the same key. */
    operator fun plus(context: Context2): Context2 =
        if (context === EmptyContext) this else context.fold(this) { acc, element ->
            val removed = acc.minusKey(element.key)
            if (removed === EmptyContext) element else CombinedContext(element, removed)
        }
}

/** A context of one element, which is its own chain. */
interface ContextElement : Context2 {
    val key: ContextKey

    override operator fun get(key: ContextKey): ContextElement? = if (this.key == key) this else null

    override fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R = operation(initial, this)

    override fun minusKey(key: ContextKey): Context2 = if (this.key == key) EmptyContext else this
}

object EmptyContext : Context2, java.io.Serializable {
    override fun get(key: ContextKey): ContextElement? = null

    override fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R = initial

    override fun plus(context: Context2): Context2 = context

    override fun minusKey(key: ContextKey): Context2 = this

    override fun toString(): String = "EmptyContext"
}
