package unnamed;

import java.util.Set;

import org.json.JSONObject;

/** A provisioned section, its keys and its name, as parseCallSettings walks them. */
public final class ManagedEntry {
    public final JSONObject first;
    public final Set second;
    public final String third;

    public ManagedEntry(JSONObject first, Set second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
