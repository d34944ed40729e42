/*
 * Pairs matched text with its index range as a value type. Equality needs both value and range
 * equal, and hashCode is 31 times the value hash plus the range hash, consistent with equals.
 */
package unnamed;

import kotlin.ranges.IntProgression;

public final class MatchGroup {
	public final String value;
	public final IntProgression range;

	public MatchGroup(String value, IntProgression range) {
		this.value = value;
		this.range = range;
	}

	@Override
	public final boolean equals(Object o) {
		if (this != o) {
			if (o instanceof MatchGroup) {
				MatchGroup that = (MatchGroup) o;
				if (!value.equals(that.value) || !range.equals(that.range)) return false;
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		return range.hashCode() + (value.hashCode() * 31);
	}

	@Override
	public final String toString() {
		return "MatchGroup(value=" + value + ", range=" + range + ")";
	}
}
