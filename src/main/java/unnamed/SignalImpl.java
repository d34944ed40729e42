/*
 * A concrete BaseSignal that adds nothing beyond passing its owner to the base constructor.
 */
package unnamed;

public final class SignalImpl extends BaseSignal {
    public SignalImpl(final SignalOwner signalOwner) {
        super(signalOwner);
    }
}
