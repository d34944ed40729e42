package unnamed;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Auto-answer bookkeeping of the call service. Ids in seenCallIds are never auto-answered: the
 * service adds every call it has polled once, the engine adds calls it answered or ended
 * (endedCallIds) and the UI adds calls whose auto-answer was cancelled (cancelledIds); all three
 * names are the same set. pendingCallId is due at pendingDeadline (elapsedRealtime ms), scheduled
 * under call-settings revision.
 */
public final class CallIdTracker {
    public final Set<String> seenCallIds = Collections.synchronizedSet(new LinkedHashSet<>());
    public final Set<String> endedCallIds = seenCallIds;
    public final Set<String> cancelledIds = seenCallIds;
    public volatile String pendingCallId;
    public long pendingDeadline;
    public long revision;
}
