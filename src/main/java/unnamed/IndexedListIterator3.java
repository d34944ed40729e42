/*
 * Read-only ListIterator over an IndexedList, moving one cursor between 0 and the list size taken
 * at construction. next reads at the cursor and then advances it, while previous steps back and
 * then reads, so both directions share the index field. add and set always throw
 * UnsupportedOperationException.
 */
package unnamed;

import java.util.ListIterator;

public final class IndexedListIterator3 extends AbstractImmutableList implements ListIterator {
  public final int size;
  public int index;
  public final IndexedList list;

  public IndexedListIterator3(IndexedList list, int index) {
    super(2);
    int size = list.size();
    // The start may equal size, which puts the cursor after the last item: for size 3 and index 3,
    // hasNext is false and previous returns item 2, leaving index at 2.
    if (index >= 0 && index <= size) {
      this.size = size;
      this.index = index;
      this.list = list;
    } else {
      Preconditions.indexError(RangeMessages.outOfRange(index, size, "index"));
      throw null;
    }
  }

  public final Object getItem(int position) {
    return this.list.get(position);
  }

  @Override
  public final void add(Object object) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean hasNext() {
    if (this.index < this.size)
      return true;
    return false;
  }

  @Override
  public final boolean hasPrevious() {
    if (this.index > 0)
      return true;
    return false;
  }

  @Override
  public final Object next() {
    if (hasNext())
      return getItem(this.index++);
    Preconditions.noSuchElement();
    return null;
  }

  @Override
  public final int nextIndex() {
    return this.index;
  }

  @Override
  public final Object previous() {
    if (hasPrevious())
      return getItem(--this.index);
    Preconditions.noSuchElement();
    return null;
  }

  @Override
  public final int previousIndex() {
    return this.index - 1;
  }

  @Override
  public final void set(Object element) {
    throw new UnsupportedOperationException();
  }
}
