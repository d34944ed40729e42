/*
 * Holds preference values in insertion order, keyed by StringWrapper, and copies byte arrays on
 * the way in and out so stored arrays stay private. Writes go through setValue or remove, which
 * first consult a guard flag. Reads come from get or from the unmodifiable snapshot of asMap.
 * Equality and hashing compare byte arrays by content, so two instances with equal contents match.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class MutablePreferences {
	public final LinkedHashMap map;
	public final ThrottledConverter guard;

	public MutablePreferences(LinkedHashMap preferencesMap, boolean mutable) {
		this.map = preferencesMap;
		this.guard = new ThrottledConverter(mutable);
	}

	public MutablePreferences(boolean mutable) {
		this(new LinkedHashMap(), mutable);
	}

	public final Map asMap() {
		Iterable entries = map.entrySet();
		int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10));
		// Sizes the copy for the entry count, with a floor of 16 buckets.
		int n = capacity < 16 ? 16 : capacity;

		Map result = new LinkedHashMap(n);
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Object e = it.next();
			Map.Entry entry = (Map.Entry) e;
			Object value = entry.getValue();
			Object copy;
			// Byte arrays are copied, so changes to the snapshot's arrays never reach stored data.
			if (value instanceof byte[]) {
				byte[] bytes = (byte[]) value;
				copy = Arrays.copyOf(bytes, bytes.length);
			} else {
				copy = entry.getValue();
			}
			Pair pair = new Pair(entry.getKey(), copy);
			result.put(pair.getFirst(), pair.getSecond());
		}

		Map unmodifiableMap = Collections.unmodifiableMap(result);
		unmodifiableMap.getClass();
		return unmodifiableMap;
	}

	public final void ensureMutable() {
		// When the flag is set, the mutation is not stopped: a warning goes through DebugHelper
		// and the caller continues.
		AtomicBoolean flag = (AtomicBoolean) guard.flag;
		if (!flag.get()) {
			return;
		}
		String message = "Do mutate preferences once returned to DataStore.";
		DebugHelper.warn(message);
	}

	public final Object get(StringWrapper key) {
		Object result;
		key.getClass();
		result = map.get(key);
		// Returns a copy of a stored byte array, so the caller cannot change the stored one.
		if (result instanceof byte[]) {
			byte[] bytes = (byte[]) result;
			result = Arrays.copyOf(bytes, bytes.length);
		}
		return result;
	}

	public final void remove(StringWrapper key) {
		key.getClass();
		ensureMutable();
		map.remove(key);
	}

	public final void putValue(StringWrapper key, Object value) {
		key.getClass();
		setValue(key, value);
	}

	@Override
	public final boolean equals(Object other) {
		if (other instanceof MutablePreferences) {
			LinkedHashMap otherMap = ((MutablePreferences) other).map;
			// Equal when sizes match and every entry of the other map has an equal, non-null value
			// here. A key missing here fails the match.
			if (otherMap != map) {
				if (otherMap.size() != map.size()) {
					return false;
				}
				if (!otherMap.isEmpty()) {
					Iterator iterator = otherMap.entrySet().iterator();
					boolean allEqual = true;
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						Object otherValue = map.get(entry.getKey());
						if (otherValue != null) {
							Object entryValue = entry.getValue();
							if (entryValue instanceof byte[]) {
								if (otherValue instanceof byte[] && Arrays.equals((byte[]) entryValue, (byte[]) otherValue)) {
									allEqual = true;
								} else {
									allEqual = false;
								}
							} else {
								allEqual = Objects.equals(entryValue, otherValue);
							}
						} else {
							allEqual = false;
						}
						if (!allEqual) return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	public final void setValue(StringWrapper key, Object value) {
		key.getClass();
		ensureMutable();
		// A null value removes the key instead of storing null.
		if (value == null) {
			remove(key);
			return;
		}

		boolean isSet = value instanceof Set;
		if (isSet) {
			// Sets are stored as an unmodifiable copy, so later changes to the caller's set do not
			// show up.
			Set set = Collections.unmodifiableSet(CollectionsKt.toSet((Set) value));
			set.getClass();
			map.put(key, set);
		} else if (value instanceof byte[]) {
			byte[] bytes = (byte[]) value;
			byte[] copy = Arrays.copyOf(bytes, bytes.length);
			map.put(key, copy);
		} else {
			map.put(key, value);
		}
	}

	@Override
	public final int hashCode() {
		// Sums only the value hashes, with byte arrays hashed by content to agree with equals. The
		// sum does not depend on iteration order.
		Iterator iterator = map.entrySet().iterator();
		int total = 0;
		while (iterator.hasNext()) {
			Object next = iterator.next();
			Map.Entry entry = (Map.Entry) next;
			Object value = entry.getValue();
			int hash;
			if (value instanceof byte[]) {
				hash = Arrays.hashCode((byte[]) value);
			} else {
				hash = value.hashCode();
			}
			total += hash;
		}
		return total;
	}

	@Override
	public final String toString() {
		Iterable<Map.Entry> entries = map.entrySet();
		// Prints entries separated by a comma and newline inside braces, each formatted by
		// EntryFormatter.FORMAT. A limit of -1 means no entry is cut off.
		return CollectionsKt.joinToString(entries, ",\n", "{\n", "\n}", -1, "...", EntryFormatter.FORMAT);
	}
}
