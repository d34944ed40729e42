package unnamed;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

/**
 * The "is the caller known" answer for IncomingPolicy.rejectsCallAt. The global (kind 0) and the
 * account (kind 1) rule checks both read the same lazy lookup, so it runs at most once per call.
 */
public final class PolicyCheck implements Function0 {
    public final Lazy known;

    public PolicyCheck(Lazy known, int kind) {
        this.known = known;
    }

    @Override
    public Object invoke() {
        return known.getValue();
    }
}
