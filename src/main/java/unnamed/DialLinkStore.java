package unnamed;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

/**
 * Dial links waiting for the UI, oldest first. The activity queues them, the UI takes them one at
 * a time, and a reset clears them.
 */
public final class DialLinkStore {
    public static final DialLinkStore INSTANCE = new DialLinkStore();

    public final ArrayDeque<DialLink> pendingLinks = new ArrayDeque<>();

    private DialLinkStore() {
    }

    /**
     * The oldest link as {uri, callNow}, or null when none waits. Without consent the links stay
     * queued and null is returned, so the UI can ask again later.
     */
    public Map<String, Object> take(boolean consent) {
        if (!consent) {
            return null;
        }
        DialLink link = pendingLinks.pollFirst();
        if (link == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>(MapsKt.mapCapacity(2));
        map.put("uri", link.uri);
        map.put("callNow", link.callNow);
        return map;
    }
}
