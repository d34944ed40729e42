package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * The kotlin.collections and kotlin.sequences functions the decompiled code calls. The int after
 * the real arguments of joinToString is Kotlin's default-argument mask.
 */
public final class CollectionJoiner {

    private CollectionJoiner() {
    }

    /** Size of a collection, or 10 for any other iterable (a capacity hint). */
    public static int sizeOrDefault(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }

    /** Same as sizeOrDefault. */
    public static int collectionSizeOrDefault(Iterable<?> items) {
        return sizeOrDefault(items);
    }

    /** Same as sizeOrDefault. */
    public static int collectionSize(Iterable<?> items) {
        return sizeOrDefault(items);
    }

    /** Same as sizeOrDefault. */
    public static int copy(Iterable<?> items) {
        return sizeOrDefault(items);
    }

    /** Read-only set of the elements, in iteration order. */
    public static <T> Set<T> toSet(Iterable<? extends T> items) {
        return CollectionsKt.toSet(items);
    }

    /** Read-only set of the array's elements, in order. */
    @SafeVarargs
    public static <T> Set<T> toSet(T... elements) {
        return ArraysKt.toSet(elements);
    }

    /** Read-only list of the elements, in iteration order. */
    public static <T> List<T> toList(Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }

    /** New mutable list of the elements. */
    public static <T> List<T> toMutableList(Iterable<? extends T> items) {
        return CollectionsKt.toMutableList(items);
    }

    /** Same as toMutableList. */
    public static <T> List<T> copyOf(Iterable<? extends T> items) {
        return toMutableList(items);
    }

    /**
     * The list as a read-only list: the shared empty list, a one-element list, or the list
     * itself.
     */
    public static <T> List<T> toReadOnlyList(List<T> list) {
        switch (list.size()) {
            case 0:
                return CollectionsKt.emptyList();
            case 1:
                return CollectionsKt.listOf(list.get(0));
            default:
                return list;
        }
    }

    /** Same as toReadOnlyList. */
    public static <T> List<T> freeze(List<T> list) {
        return toReadOnlyList(list);
    }

    /** New list of transform applied to each element. */
    public static List<Object> mapEach(Iterable<?> items, Function1 transform) {
        ArrayList<Object> result = new ArrayList<>(sizeOrDefault(items));
        for (Object item : items) {
            result.add(transform.invoke(item));
        }
        return result;
    }

    /** New list of the elements sorted by comparator (stable). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> List<T> sortedWith(Iterable<? extends T> items, Comparator comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }

    /** The first element; throws NoSuchElementException when there is none. */
    public static <T> T first(Iterable<? extends T> items) {
        return CollectionsKt.first(items);
    }

    /** Read-only set of the elements, in order. */
    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        return SetsKt.setOf(elements);
    }

    /** Read-only set of one element. */
    public static <T> Set<T> setOf(T element) {
        return SetsKt.setOf(element);
    }

    /** Same as setOf(element). */
    public static <T> Set<T> parse(T element) {
        return setOf(element);
    }

    /** Same as setOf(elements). */
    @SafeVarargs
    public static <T> Collection<T> collectionOf(T... elements) {
        return setOf(elements);
    }

    /** Read-only list of the elements, in order. */
    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return CollectionsKt.listOf(elements);
    }

    /** Same as listOf(elements). */
    @SafeVarargs
    public static <T> List<T> of(T... elements) {
        return listOf(elements);
    }

    /** Read-only list of one element. */
    public static <T> List<T> single(T element) {
        return CollectionsKt.listOf(element);
    }

    /** New list of the non-null elements, in order. */
    @SafeVarargs
    public static <T> ArrayList<T> listOfNotNull(T... elements) {
        ArrayList<T> result = new ArrayList<>();
        for (T element : elements) {
            if (element != null) {
                result.add(element);
            }
        }
        return result;
    }

    /** Elements of either, first's order first. */
    public static <T> Set<T> union(Iterable<? extends T> first, Iterable<? extends T> second) {
        return CollectionsKt.union(first, second);
    }

    /** Elements of first that are not in second. */
    public static <T> Set<T> subtract(Iterable<? extends T> first, Iterable<? extends T> second) {
        return CollectionsKt.subtract(first, second);
    }

    /** A sequence over the iterator; it can be iterated once. */
    public static <T> Sequence<T> asSequence(java.util.Iterator<? extends T> iterator) {
        return SequencesKt.asSequence(iterator);
    }

    /** Same as asSequence. */
    public static <T> Sequence<T> of(java.util.Iterator<? extends T> iterator) {
        return asSequence(iterator);
    }

    /** New list of the sequence's elements. */
    public static <T> List<T> toList(Sequence<? extends T> sequence) {
        return SequencesKt.toList(sequence);
    }

    /**
     * Kotlin joinToString with mask marking the defaulted arguments: 2 prefix "", 4 postfix "",
     * 8 limit -1, 16 truncated "...", 32 transform null.
     */
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function1 transform, int mask) {
        StringBuilder buffer = new StringBuilder();
        buffer.append((mask & 2) != 0 ? "" : prefix);
        int count = 0;
        for (Object element : items) {
            if (++count > 1) {
                buffer.append(separator);
            }
            appendElement(buffer, element, (mask & 32) != 0 ? null : transform);
        }
        buffer.append((mask & 4) != 0 ? "" : postfix);
        return buffer.toString();
    }

    /**
     * Kotlin ByteArray.joinToString(separator, transform) with mask as above; prefix, postfix,
     * limit and truncated are the defaults.
     */
    public static String joinToString(byte[] bytes, CharSequence separator, Function1 transform, int mask) {
        ArrayList<Byte> elements = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            elements.add(b);
        }
        return joinToString(elements, separator, "", "", transform, (mask & 32) | 6);
    }

    private static void appendElement(StringBuilder buffer, Object element, Function1 transform) {
        if (transform != null) {
            buffer.append((CharSequence) transform.invoke(element));
        } else if (element == null || element instanceof CharSequence) {
            buffer.append((CharSequence) element);
        } else if (element instanceof Character) {
            buffer.append(((Character) element).charValue());
        } else {
            buffer.append(element.toString());
        }
    }
}
