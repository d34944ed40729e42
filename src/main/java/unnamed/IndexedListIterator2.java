/*
 * A read-only list iterator over an IndexedList, with a cursor that moves between 0 and the size
 * taken at construction. next returns the element at the cursor and then advances, while previous
 * steps back and then returns, so the cursor always sits between elements. add and set always
 * throw UnsupportedOperationException.
 */
package unnamed;

import java.util.ListIterator;

public final class IndexedListIterator2 extends AbstractImmutableList implements ListIterator {
    public final IndexedList list;
    public int position;
    public final int size;

    public final Object elementAt(int index) {
        return this.list.get(index);
    }

    public IndexedListIterator2(IndexedList list, int start) {
        super(1);
        this.list = list;
        int size = this.list.size();
        // The start may equal the size, which places the iterator at the end. For a size of 3,
        // starts 0..3 are accepted and -1 or 4 fail.
        if (start < 0 || start > size) {
            Failures.failIndex(IndexMessages.describe(start, size, "index"));
            throw null;
        }
        // The size is read once, so hasNext does not follow later changes to the list length.
        this.size = size;
        this.position = start;
    }

    @Override // java.util.ListIterator
    public void add(Object e) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.ListIterator
    public boolean hasNext() {
        return this.position < this.size;
    }

    @Override // java.util.ListIterator
    public boolean hasPrevious() {
        return this.position > 0;
    }

    @Override // java.util.ListIterator, java.util.Iterator
    public Object next() {
        if (hasNext()) {
            // At position 2 of 3, next returns element 2 and leaves the position at 3, where
            // hasNext turns false.
            int i = this.position;
            this.position = i + 1;
            return elementAt(i);
        }
        // This is reached only when the cursor is already at the size.
        Failures.failNoSuchElement();
        return null;
    }

    @Override // java.util.ListIterator
    public int nextIndex() {
        return this.position;
    }

    @Override // java.util.ListIterator
    public Object previous() {
        if (hasPrevious()) {
            // At position 1, previous moves to 0 and returns element 0, after which hasPrevious is
            // false.
            int i = this.position - 1;
            this.position = i;
            return elementAt(i);
        }
        Failures.failNoSuchElement();
        return null;
    }

    @Override // java.util.ListIterator
    public int previousIndex() {
        // At position 0 this returns -1.
        return this.position - 1;
    }

    @Override // java.util.ListIterator
    public void set(Object e) {
        throw new UnsupportedOperationException();
    }
}
