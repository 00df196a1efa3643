/*
 * Java-callable wrappers over Kotlin collection and sequence functions, with the null checks
 * inherited from Checks. Each method checks or forwards its arguments and returns a new object
 * built by the Kotlin standard library.
 */
package app.collections;

import iteration.IteratorSequence;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.ConstrainedOnceSequence;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public abstract class CollectionUtils extends Checks {
    public static Sequence asSequence(Iterator iterator) {
        Checks.checkNotNullParameter("<this>", iterator);
        // Wrap so the iterator-backed sequence can only be iterated once
        return new ConstrainedOnceSequence(new IteratorSequence(iterator));
    }

    public static Sequence generateSequence(final Object seed, final Function1 nextFunction) {
        // A null seed returns the empty sequence, and nextFunction is never called.
        return seed == null ? SequencesKt.emptySequence() : SequencesKt.generateSequence(seed, nextFunction);
    }

    /**
     * Returns a new ordered set and leaves the given set unchanged. Adding an element that is
     * already present keeps the order and size the same.
     */
    public static LinkedHashSet plus(Set set, final Object element) {
        Checks.checkNotNullParameter("<this>", set);
        // The capacity is derived from size() + 1, the most elements the result can hold.
        LinkedHashSet result = new LinkedHashSet<>(MapsKt.mapCapacity(set.size() + 1));
        result.addAll(set);
        result.add(element);
        return result;
    }

    /** The first element, or null when there is none. */
    public static Object firstOf(Iterable iterable) {
        return CollectionsKt.firstOrNull(iterable);
    }

    public static byte[] toByteArray(List bytes) {
        // Unboxes each Byte into a new array in list order; an empty list gives an empty array.
        return CollectionsKt.toByteArray(bytes);
    }
}
