package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Checks on the call attribute maps that CallResponseParser.parseCalls builds. */
public final class CallMaps {
    private CallMaps() {
    }

    /**
     * A call can join a merge when it is established or on hold (state 3 or 4), is not an
     * observed call and is not itself a leg inside a conference.
     */
    public static boolean canMerge(Map call) {
        Object state = call.get("state");
        return (Objects.equals(state, 3) || Objects.equals(state, 4))
                && !Objects.equals(call.get("observer"), Boolean.TRUE)
                && !Objects.equals(call.get("conferenceParticipant"), Boolean.TRUE);
    }

    /**
     * The remote parties of a call: the "participants" list of a conference, otherwise the one
     * remote number (an empty collection when the call has none).
     */
    public static Collection participants(Map call) {
        Object participants = call.get("participants");
        if (participants instanceof List && !((List) participants).isEmpty()) {
            return (List) participants;
        }
        Object remote = call.get("remoteNumber");
        if (remote instanceof String && ((String) remote).length() != 0) {
            return Collections.singletonList(remote);
        }
        return Collections.emptyList();
    }
}
