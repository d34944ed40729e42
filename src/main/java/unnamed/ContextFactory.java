/*
 * Builds a ContextObjectImpl for the given context, passing args when it is a Map and
 * EmptyMaps.INSTANCE otherwise, including when args is null.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

public final class ContextFactory extends ContextFactoryBase {
    @Override
    public final ContextObject create(Context context, int viewId, Object args) {
        Map map = args instanceof Map ? (Map) args : null;
        return new ContextObjectImpl(context, map == null ? EmptyMaps.INSTANCE : map);
    }
}
