package unnamed;

import android.content.Context;

import java.util.Map;

public final class ContextFactory extends ContextFactoryBase {
    @Override
    public final ContextObject create(Context context, int i, Object obj) {
        // Non-map arguments, including null, fall back to the shared empty map.
        Map map = obj instanceof Map ? (Map) obj : null;
        return new ContextObjectImpl(context, map == null ? EmptyMaps.INSTANCE : map);
    }
}
