/*
 * Robolectric tests, run on the JVM with Android classes supplied, fix the behaviour of shared
 * pieces: the coroutine context chain, the once-only and seeded sequences, the ordered set copy,
 * the rounded outline providers and the image color filter. Each test builds its subject directly
 * and checks it only through public calls, so no screen or device is involved.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Outline;
import android.widget.ImageView;

import androidx.constraintlayout.utils.widget.ImageFilterButton;
import androidx.constraintlayout.utils.widget.ImageFilterView;

import app.collections.CollectionUtils;
import app.coroutines.context.CombinedContext;
import app.ui.effects.ImageColorFilter;
import app.ui.effects.ImageFilterButtonOutlineProvider;
import app.ui.effects.ImageFilterViewOutlineProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlin.sequences.Sequence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPiecesTest {
    /**
     * The Robolectric application context, needed to build the views in the outline and filter
     * tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A minimal context element that carries a name, so fold can show which elements a chain holds
     * and in what order.
     */
    private static final class Element extends AbstractCoroutineContextElement {
        final String name;

        Element(CoroutineContext.Key<CoroutineContext.Element> key, String name) {
            super(key);
            this.name = name;
        }
    }

    /**
     * Joins the names in fold order, starting from an empty string; every element must be an
     * Element or the cast fails.
     */
    private static String names(CoroutineContext context) {
        return context.fold("", (names, element) -> names + ((Element) element).name);
    }

    @Test
    public void theContextChainReplacesByKeyRemovesAndComparesWithoutOrder() {
        // Anonymous keys compare by identity, so first and second are distinct keys, while a and c
        // share first.
        CoroutineContext.Key<CoroutineContext.Element> first = new CoroutineContext.Key<CoroutineContext.Element>() {};
        CoroutineContext.Key<CoroutineContext.Element> second = new CoroutineContext.Key<CoroutineContext.Element>() {};
        Element a = new Element(first, "a");
        Element b = new Element(second, "b");
        Element c = new Element(first, "c");

        // The test expects the second constructor argument to fold first, so (b, a) yields "ab".
        CoroutineContext chain = new CombinedContext(b, a);
        assertEquals("ab", names(chain));
        assertSame(b, chain.get(second));

        // Adding c replaces a, the element with the same key, and c then folds after b, giving
        // "bc".
        CoroutineContext replaced = chain.plus(c);
        assertEquals("bc", names(replaced));
        assertSame(c, replaced.get(first));
        // Removing the first key leaves only b, and the result is b itself, not a chain of one.
        assertSame(b, replaced.minusKey(first));
        // Equality and hashCode ignore order: (a, b) equals (b, a) and hashes the same.
        assertEquals(new CombinedContext(a, b), chain);
        assertEquals(new CombinedContext(a, b).hashCode(), chain.hashCode());
    }

    private static List<Object> toList(Sequence sequence) {
        List<Object> list = new ArrayList<>();
        sequence.iterator().forEachRemaining(list::add);
        return list;
    }

    @Test
    public void sequencesRunOnceAndANullSeedGivesNone() {
        Iterator<Integer> iterator = Arrays.asList(1, 2).iterator();
        // The first toList drains the wrapped iterator.
        Sequence once = CollectionUtils.asSequence(iterator);
        assertEquals(Arrays.asList(1, 2), toList(once));
        // A second iterator() call throws IllegalStateException even though nothing is left to
        // read.
        try {
            once.iterator();
            fail("a second iteration must fail");
        } catch (IllegalStateException expected) {
        }

        // Generation stops when the function returns null: 1, 2, then 3, since 3 < 3 is false.
        assertEquals(Arrays.asList(1, 2, 3), toList(CollectionUtils.generateSequence(1, n -> (Integer) n < 3 ? (Integer) n + 1 : null)));
        // A null seed gives an empty sequence, and the function throws if called, which proves it
        // is not.
        assertTrue(toList(CollectionUtils.generateSequence(null, n -> {
            throw new AssertionError("never called");
        })).isEmpty());
    }

    @Test
    public void plusMakesANewOrderedSet() {
        LinkedHashSet<Object> set = new LinkedHashSet<>(Arrays.asList("x", "y"));
        assertEquals(Arrays.asList("x", "y", "z"), new ArrayList<>(CollectionUtils.plus(set, "z")));
        // Adding an element already present keeps x then y and a size of 2.
        assertEquals(Arrays.asList("x", "y"), new ArrayList<>(CollectionUtils.plus(set, "x")));
        // The source set still has two elements after both calls.
        assertEquals(2, set.size());
    }

    @Test
    public void outlinesRoundByPercentOfTheShortSideOrByRadius() {
        ImageFilterButton button = new ImageFilterButton(context);
        button.layout(0, 0, 100, 40);
        // Round percent 1.0 on a 100 by 40 view should give a radius of 20, half the 40-pixel
        // short side.
        button.setRoundPercent(1.0f);
        Outline outline = new Outline();
        new ImageFilterButtonOutlineProvider(button, 0).getOutline(button, outline);
        assertEquals(20f, outline.getRadius(), 0.001f);

        // The same Outline object is reused, and getOutline overwrites its radius.
        ImageFilterView view = new ImageFilterView(context);
        view.layout(0, 0, 100, 40);
        // An absolute radius of 8 is used as given, whatever the view's size.
        view.setRound(8f);
        new ImageFilterViewOutlineProvider(view, 1).getOutline(view, outline);
        assertEquals(8f, outline.getRadius(), 0.001f);
    }

    @Test
    public void theColorFilterIsClearedWhenNothingChangesAndSetOtherwise() {
        ImageView view = new ImageView(context);
        ImageColorFilter filter = new ImageColorFilter();
        // Saturation 0 changes colors, so apply must leave a color filter on the view.
        filter.saturation = 0f;
        filter.apply(view);
        assertNotNull(view.getColorFilter());

        // Saturation 1 with nothing else changed leaves colors as they are, so apply removes the
        // filter.
        filter.saturation = 1f;
        filter.apply(view);
        assertNull(view.getColorFilter());
    }

    @Test
    public void aCoolerWarmthLowersRedAndGreenAndRaisesBlue() {
        ImageColorFilter filter = new ImageColorFilter();
        filter.warmth = 0.5f;
        filter.apply(new ImageView(context));
        float[] m = filter.colorMatrix.getArray();
        // ColorMatrix is a row-major 4 by 5 array, so indices 0, 6 and 12 are the red, green and
        // blue scale factors: red below green below 1, and blue above 1.
        assertTrue(m[0] < m[6] && m[6] < 1f && m[12] > 1f);
    }
}
