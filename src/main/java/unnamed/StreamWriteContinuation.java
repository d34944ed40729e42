/*
 * Suspension state for StreamWriteStep.process. It keeps two file streams alive across suspension.
 * invokeSuspend stores the result, sets label's sign bit and re-enters process with this
 * continuation.
 */
package unnamed;

import java.io.FileOutputStream;

public final class StreamWriteContinuation extends ContinuationBase {
    public FileOutputStream firstStream;
    public FileOutputStream secondStream;
    public Object result;
    public final StreamWriteStep owner;
    public int label;

    public StreamWriteContinuation(StreamWriteStep step, ContinuationBase continuation) {
        super(continuation);
        this.owner = step;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        this.label |= Integer.MIN_VALUE;
        return this.owner.process(null, this);
    }
}
