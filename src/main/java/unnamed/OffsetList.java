/*
 * Presents count consecutive elements of a backing SetViewCache, starting at offset, as a list of
 * its own without copying. Every position is shifted by offset before it reaches the backing list.
 */
package unnamed;

public final class OffsetList extends SetViewCache {
	public final SetViewCache backing;
	public final transient int offset;
	public final transient int count;

	public OffsetList(SetViewCache backing, int offset, int count) {
		super(0);
		this.backing = backing;
		this.offset = offset;
		this.count = count;
	}

	@Override
	public final int arrayEnd() {
		// Example: backing arrayOffset 2, offset 3 and count 4 span internal array slots 5 to 8,
		// so the end is 9.
		return backing.arrayOffset() + offset + count;
	}

	@Override
	public final int arrayOffset() {
		return backing.arrayOffset() + offset;
	}

	@Override
	public final Object[] internalArray() {
		return backing.internalArray();
	}

	@Override
	public final SetViewCache subList(int fromIndex, int toIndex) {
		// Bounds are checked against this view and then shifted, so the new view is taken straight
		// from the backing list.
		IndexChecks.checkPositionIndexes(fromIndex, toIndex, count);
		return backing.subList(fromIndex + offset, toIndex + offset);
	}

	@Override
	public final Object get(int index) {
		IndexChecks.checkElementIndex(index, count);
		return backing.get(index + offset);
	}

	@Override
	public final int size() {
		return count;
	}
}
