/*
 * Mutable option holder: enabled defaults to true and visible to false, while the list, listener
 * and name stay null until set.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public final class ConfigBuilder {

    public final Context context;
    public boolean enabled = true;
    public boolean visible = false;
    public List items;
    public ConfigCallback listener;
    public String name;

    public ConfigBuilder(HostContext context) {
        this.context = context;
    }
}
