/*
 * Views a CborListFactory in reverse order without copying. Position i maps to original position
 * size-1-i, and reversing again returns the original.
 */
package unnamed;

public final class ReversedList extends CborListFactory {
	public final transient CborListFactory original;

	public ReversedList(CborListFactory original) {
		super(1);
		this.original = original;
	}

	@Override
	public final boolean contains(Object element) {
		return original.contains(element);
	}

	@Override
	public final Object get(int index) {
		CborListFactory item = original;
		ListChecks.checkElementIndex(index, item.size());
		// Example: with size 5, get(0) reads original index 4.
		return item.get(item.size() - 1 - index);
	}

	@Override
	public final int indexOf(Object element) {
		CborListFactory item = original;
		// The first match in reverse order is the last match in the original, and the index is
		// mapped back.
		int position = item.lastIndexOf(element);
		if (position >= 0) {
			return item.size() - 1 - position;
		}
		return -1;
	}

	@Override
	public final CborListFactory reverse() {
		return original;
	}

	@Override
	public final CborListFactory subList(int fromIndex, int toIndex) {
		CborListFactory item = original;
		ListChecks.checkPositionIndexes(fromIndex, toIndex, item.size());
		// Reversed range [from, to) is original range [size-to, size-from), reversed. With size 5,
		// subList(1, 3) takes original indexes 2 and 3 and yields index 3, then 2.
		return item.subList(item.size() - toIndex, item.size() - fromIndex).reverse();
	}

	@Override
	public final int lastIndexOf(Object element) {
		CborListFactory item = original;
		int position = item.indexOf(element);
		if (position >= 0) {
			return item.size() - 1 - position;
		}
		return -1;
	}

	@Override
	public final int size() {
		return original.size();
	}
}
