/*
 * Queues a PendingCall on the client manager's handler as message 4, wrapping it in a
 * ResultCallback inside an ApiCallTask along with the manager's current sequence value, and
 * returns the same call.
 */
package unnamed;

import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class PendingResultSubmitter {
    public static final Set liveCallbacks = Collections.newSetFromMap(new WeakHashMap<>());
    public final ApiClient client;

    public PendingResultSubmitter(ApiClient client) {
        this.client = client;
    }

    public final PendingCall submit(PendingCall pendingCall) {
        // Once set, chained stays true; otherwise it takes the value read from
        // BasePendingResult.j.
        pendingCall.chained = pendingCall.chained || (Boolean) BasePendingResult.j.get();
        ApiClient apiClient = this.client;
        ClientManager clientManager = apiClient.manager;
        ResultCallback resultCallback = new ResultCallback(pendingCall);
        clientManager.handler.sendMessage(clientManager.handler.obtainMessage(4, new ApiCallTask(resultCallback, clientManager.sequence.get(), apiClient)));
        return pendingCall;
    }
}
