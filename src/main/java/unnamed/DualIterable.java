/*
 * Returns an iterator over source. Kind 0 gives a fresh iterator of an IntProgression. Any other
 * kind casts source itself to Iterator, so every call hands out that same iterator.
 */
package unnamed;

import java.util.Iterator;

import kotlin.ranges.IntProgression;

public final class DualIterable implements IterableSource {
	public final int kind;
	public final Object source;

	public DualIterable(int kind, Object source) {
		this.kind = kind;
		this.source = source;
	}

	@Override
	public final Iterator iterator() {
		switch (kind) {
			case 0:
				return ((IntProgression) source).iterator();
		}
		return (Iterator) source;
	}
}
