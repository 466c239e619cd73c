/*
 * Bidirectional iterator over an AbstractReadOnlyList that moves both ways but rejects add and set
 * with UnsupportedOperationException.
 */
package unnamed;

import java.util.ListIterator;

public final class ReadOnlyListIterator extends ReadOnlyIterator implements ListIterator {
    public final AbstractReadOnlyList list;

    public ReadOnlyListIterator(AbstractReadOnlyList list, int index) {
        super(list, 0);
        this.list = list;
        ListIndexChecks checks = AbstractReadOnlyList.Companion;
        int size = list.size();
        checks.getClass();
        // The start index is checked against the list size before it replaces the 0 given to the
        // superclass, so construction fails on an out-of-range start.
        ListIndexChecks.checkPositionIndex(index, size);
        this.index = index;
    }

    @Override
    public final void add(Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean hasPrevious() {
        return index > 0;
    }

    @Override
    public final int nextIndex() {
        return index;
    }

    @Override
    public final Object previous() {
        if (hasPrevious()) {
            // The pre-decrement moves the cursor back before reading. From index 2 it returns
            // element 1 and leaves nextIndex() and the cursor at 1.
            int i = --index;
            return list.get(i);
        }
        Validation.throwNoSuchElement();
        return null;
    }

    @Override
    public final int previousIndex() {
        return index - 1;
    }

    @Override
    public final void set(Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
