package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Kotlin's TransformingSequence (Sequence.map): the elements of sequence, each passed through
 * transformer. kind is the tag of the merged sequence class (0 for this one).
 */
public final class MappedSequence implements Sequence<Object> {
    public final Sequence sequence;
    public final Function1 transformer;
    public final int kind;

    public MappedSequence(Sequence sequence, Function1 transformer, int kind) {
        this.sequence = sequence;
        this.transformer = transformer;
        this.kind = kind;
    }

    @Override
    public Iterator<Object> iterator() {
        return new MappedSequenceIterator(this);
    }
}
