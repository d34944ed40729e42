package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;

/** Iterator of a MappedSequence: each element of the source, passed through the transformer. */
public final class MappedSequenceIterator implements Iterator<Object> {
    public final Iterator source;
    public final Function1 transformer;

    public MappedSequenceIterator(MappedSequence sequence) {
        this.source = sequence.sequence.iterator();
        this.transformer = sequence.transformer;
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public Object next() {
        return transformer.invoke(source.next());
    }
}
