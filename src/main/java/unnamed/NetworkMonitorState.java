package unnamed;

/**
 * Path-stability reporting of a NetworkMonitor. When the default network path changes, the
 * listener is told FALSE (pause SIP) and awaitingResult is set; once the new path has held for a
 * while, the scheduled report tells it pendingValue (TRUE, resume). generation invalidates a
 * scheduled report that a later change or the service's teardown superseded.
 */
public final class NetworkMonitorState {
    /** Receives the path state: FALSE when it changed, TRUE when it is stable again. */
    public interface Listener {
        void onResult(Boolean stable);
    }

    public int generation;
    public Boolean pendingValue;
    public boolean scheduled;
    public boolean awaitingResult;
    public Listener listener;
}
