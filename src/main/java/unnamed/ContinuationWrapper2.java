/*
 * Adds nothing to BaseSignal; it only passes its owner to the constructor.
 */
package unnamed;

public final class ContinuationWrapper2 extends BaseSignal {
    public ContinuationWrapper2(SignalOwner owner) {
        super(owner);
    }
}
