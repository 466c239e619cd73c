/*
 * Base for immutable sorted sets ordered by a stored comparator. Each navigation method casts this
 * to RegularImmutableSortedSet and builds its view by turning elements into index bounds with
 * headIndex or tailIndex, then slicing with getSubSet. Element arguments are null-checked through
 * getClass, which throws NullPointerException. The poll methods always throw because the set
 * cannot change.
 */
package unnamed;

import java.util.Collections;
import java.util.Comparator;
import java.util.NavigableSet;
import java.util.SortedSet;

public abstract class ImmutableSortedSet extends ImmutableSetBase implements NavigableSet, Iterable {
    public static final int f;
    /**
     * Lazily filled by descendingSet and linked both ways, so reversing twice returns the original
     * instance.
     */
    public transient ImmutableSortedSet descendingSet;
    public final transient Comparator comparator;

    static {
        f = 0;
    }

    public ImmutableSortedSet(Comparator comparator) {
        this.comparator = comparator;
    }

    /**
     * Any comparator other than NATURAL_ORDER gets a fresh empty set. Natural order reuses the
     * shared NATURAL_EMPTY_SET.
     */
    public static RegularImmutableSortedSet emptySet(Comparator comparator) {
        if (ImmutableSortedSetSupport.NATURAL_ORDER != comparator) {
            return new RegularImmutableSortedSet(RegularImmutableList.EMPTY, comparator);
        }
        return RegularImmutableSortedSet.NATURAL_EMPTY_SET;
    }

    @Override
    public final Comparator comparator() {
        return comparator;
    }

    @Override
    public final NavigableSet descendingSet() {
        ImmutableSortedSet descending = this.descendingSet;
        if (descending == null) {
            RegularImmutableSortedSet set = (RegularImmutableSortedSet) this;
            Comparator comparator = Collections.reverseOrder(set.comparator);
            if (set.isEmpty()) {
                descending = emptySet(comparator);
            } else {
                descending = new RegularImmutableSortedSet(set.elements.reverse(), comparator);
            }
            this.descendingSet = descending;
            descending.descendingSet = this;
        }
        return descending;
    }

    @Override
    public final NavigableSet headSet(Object element, boolean inclusive) {
        element.getClass();
        RegularImmutableSortedSet set = (RegularImmutableSortedSet) this;
        return set.getSubSet(0, set.headIndex(element, inclusive));
    }

    @Override
    public final SortedSet headSet(Object element) {
        element.getClass();
        RegularImmutableSortedSet set = (RegularImmutableSortedSet) this;
        return set.getSubSet(0, set.headIndex(element, false));
    }

    @Override
    public final RegularImmutableSortedSet subSet(Object fromElement, boolean fromInclusive, Object toElement, boolean toInclusive) {
        fromElement.getClass();
        toElement.getClass();
        np2.t(comparator.compare(fromElement, toElement) <= 0);
        RegularImmutableSortedSet set = (RegularImmutableSortedSet) this;
        RegularImmutableSortedSet sub = set.getSubSet(set.tailIndex(fromElement, fromInclusive), set.elements.size());
        return sub.getSubSet(0, sub.headIndex(toElement, toInclusive));
    }

    @Override
    public final Object pollFirst() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object pollLast() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final SortedSet subSet(Object fromElement, Object toElement) {
        return subSet(fromElement, true, toElement, false);
    }

    @Override
    public final NavigableSet tailSet(Object element, boolean inclusive) {
        element.getClass();
        RegularImmutableSortedSet set = (RegularImmutableSortedSet) this;
        return set.getSubSet(set.tailIndex(element, inclusive), set.elements.size());
    }

    @Override
    public final SortedSet tailSet(Object element) {
        element.getClass();
        RegularImmutableSortedSet set = (RegularImmutableSortedSet) this;
        return set.getSubSet(set.tailIndex(element, true), set.elements.size());
    }
}
