package app.collections;

import iteration.IteratorSequence;

import androidx.lifecycle.N_2;

import com.google.android.material.internal.F_2;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class CollectionUtilsKt extends Checks {
    public static sequences.Sequence asSequence(Iterator iterator) {
        Checks.checkNotNullParameter("<this>", iterator);
        IteratorSequence sequence = new IteratorSequence(2, iterator);
        sequences.Sequence result = sequence;
        // Wrap so the iterator-backed sequence can only be iterated once
        return !(result instanceof sequences.ConstrainedSequence) ? new sequences.ConstrainedSequence(sequence) : result;
    }

    public static sequences.Sequence generateSequence(final Object seed, final functions.NextFunction nextFunction) {
        // A null seed returns the empty sequence, and nextFunction is never called.
        return seed == null ? sequences.EmptySequence.INSTANCE : new sequences.GeneratorSequence(new N_2(4, seed), nextFunction);
    }

    /**
     * Returns a new ordered set and leaves the given set unchanged. Adding an element that is
     * already present keeps the order and size the same.
     */
    public static LinkedHashSet plus(Set set, final Object element) {
        Checks.checkNotNullParameter("<this>", set);
        LinkedHashSet result = new LinkedHashSet<>(F_2.I(set.size() + 1));
        result.addAll(set);
        result.add(element);
        return result;
    }
}
