/*
 * A read-only view of a range of another immutable list, sharing its storage and shifting indexes
 * by offset.
 */
package unnamed;

public final class SubList extends ImmutableList {
    public final ImmutableList delegate;
    public final transient int offset;
    public final transient int length;

    public SubList(ImmutableList delegate, int fromIndex, int toIndex) {
        super(0);
        this.delegate = delegate;
        this.offset = fromIndex;
        // The view's size is taken straight from the toIndex argument.
        this.length = toIndex;
    }

    @Override
    public final Object[] d() {
        return this.delegate.d();
    }

    @Override
    public final int e() {
        // Adds offset to the delegate's e() value; f() adds length on top of that.
        return this.delegate.e() + this.offset;
    }

    @Override
    public final int f() {
        return this.delegate.e() + this.offset + this.length;
    }

    /**
     * The index is checked against this view's length before being shifted onto the delegate.
     */
    @Override
    public final Object get(int index) {
        BoundsFormatter.checkIndex(index, this.length);
        return this.delegate.get(index + this.offset);
    }

    /**
     * The range is checked against this view, then mapped onto the delegate, so sublists do not
     * nest. For example, with offset 2, subList(1, 3) becomes delegate.subList(3, 5).
     */
    @Override
    public final ImmutableList subList(int fromIndex, int toIndex) {
        BoundsFormatter.checkRange(fromIndex, toIndex, this.length);
        int move = fromIndex + this.offset;
        return delegate.subList(move, toIndex + this.offset);
    }

    @Override
    public final int size() {
        return this.length;
    }
}
