package unnamed;

import java.util.Set;

import org.json.JSONObject;

/** A provisioned section, its keys and its name, as parseCallSettings walks them. */
public final class ManagedEntry {
    public final JSONObject section;
    public final Set keys;
    public final String name;

    public ManagedEntry(JSONObject section, Set keys, String name) {
        this.section = section;
        this.keys = keys;
        this.name = name;
    }
}
