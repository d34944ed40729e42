package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Caller details of hosted call pushes, kept briefly for the call that follows: call id to
 * PendingCall, oldest first. Guarded by INSTANCE.
 */
public final class AttentionState {
    public static final AttentionState INSTANCE = new AttentionState();
    public static final Map<String, PendingCall> pendingCalls = new LinkedHashMap<>();

    private AttentionState() {
    }
}
