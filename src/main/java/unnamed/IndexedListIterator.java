/*
 * Read-only ListIterator that moves a cursor over an IndexedList; add and set throw
 * UnsupportedOperationException.
 */
package unnamed;

import java.util.ListIterator;

public final class IndexedListIterator extends AbstractImmutableList implements ListIterator {
    public final int size;
    public int cursor;
    public final IndexedList list;

    public IndexedListIterator(IndexedList list, int index) {
        super(3);
        // Size is captured once, so hasNext does not see later changes to the list's size.
        int size = list.size();
        // The start may equal size, which places the cursor after the last element; anything
        // outside 0..size goes to the index error.
        if (index < 0 || index > size) {
            ErrorHelper.throwIndexError(BoundsFormatter.indexMessage(index, size, "index"));
            throw null;
        }
        this.size = size;
        this.cursor = index;
        this.list = list;
    }

    public final Object elementAt(int index) {
        return list.get(index);
    }

    @Override
    public final void add(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return cursor < size;
    }

    @Override
    public final boolean hasPrevious() {
        return cursor > 0;
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            // Reads at cursor, then advances.
            return elementAt(cursor++);
        }
        ErrorHelper.throwNoSuchElement();
        return null;
    }

    @Override
    public final int nextIndex() {
        return cursor;
    }

    @Override
    public final Object previous() {
        if (hasPrevious()) {
            // Moves back first, then reads: with size 3 and cursor 3, previous returns element 2
            // and leaves cursor at 2.
            return elementAt(--cursor);
        }
        ErrorHelper.throwNoSuchElement();
        return null;
    }

    @Override
    public final int previousIndex() {
        // This is -1 when the cursor is at the start.
        return cursor - 1;
    }

    @Override
    public final void set(Object o) {
        throw new UnsupportedOperationException();
    }
}
