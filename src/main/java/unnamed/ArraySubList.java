/*
 * Exposes a read-only indexed view over every second slot of a shared array, starting at offset,
 * with a fixed element count of length.
 */
package unnamed;

public final class ArraySubList extends SetViewCache {
    public final transient Object[] elements;
    public final transient int offset;
    public final transient int length;

    public ArraySubList(Object[] elements, int offset, int length) {
        super(0);
        this.elements = elements;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object get(int index) {
        IndexChecks.checkElementIndex(index, length);
        // entries are stored in pairs, so step two slots per index
        int position = index + index + offset;
        Object obj = elements[position];
        // Throws NullPointerException when the slot is null, so get never returns null.
        obj.getClass();
        return obj;
    }

    @Override
    public final int size() {
        return length;
    }
}
