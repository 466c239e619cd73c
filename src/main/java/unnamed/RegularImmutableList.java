/*
 * Immutable list view over the first length slots of an array, starting at index 0. The array is
 * stored as given, and backingArray exposes it to the base class.
 */
package unnamed;

import java.util.Objects;

public final class RegularImmutableList extends IndexedListBase {
    public static final RegularImmutableList EMPTY;
    public final transient Object[] elements;
    public final transient int length;

    public RegularImmutableList(Object[] elements
            , int length) {
        super();
        this.elements = elements;
        this.length = length;
    }

    @Override
    public final int copyInto(Object[] out) {
        Object[] elements = this.elements;
        int length = this.length;
        // out must have room for length elements; the count copied is returned.
        System.arraycopy(elements, 0, out, 0, length);
        return length;
    }

    @Override
    public final Object[] backingArray() {
        return this.elements;
    }

    @Override
    public final int arrayEnd() {
        return this.length;
    }

    @Override
    public final int arrayStart() {
        return 0;
    }

    @Override
    public final Object get(int index) {
        // The index is checked against length, not the array size, so slots past length are
        // unreachable.
        IndexChecks.checkIndex(index, this.length);
        Object element = this.elements[index];
        // Null elements are rejected when they are read.
        Objects.requireNonNull(element);
        return element;
    }

    @Override
    public final int size() {
        return this.length;
    }

    @Override
    public final boolean isPartial() {
        return false;
    }

    static {
        Object[] empty = new Object[0];
        // A shared empty instance backed by a zero-length array.
        EMPTY = new RegularImmutableList(empty, 0);
    }
}
