package unnamed;

import java.util.Objects;

/**
 * A pending removal of one profile's registration at the push relay: the relay host it was
 * registered with (null: pick one from the push config) and whether the removal is permanent.
 * Equal requests are one stored entry.
 */
public final class PushRequest {
    public final long profileId;
    public final String host;
    public final boolean permanent;

    public PushRequest(long profileId, String host, boolean permanent) {
        this.profileId = profileId;
        this.host = host;
        this.permanent = permanent;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PushRequest)) {
            return false;
        }
        PushRequest request = (PushRequest) other;
        return profileId == request.profileId && permanent == request.permanent && Objects.equals(host, request.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(profileId, host, permanent);
    }
}
