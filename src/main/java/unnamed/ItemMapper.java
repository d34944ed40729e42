package unnamed;

import android.net.LinkAddress;
import android.net.RouteInfo;

import kotlin.jvm.functions.Function1;

/** Turns one network detail into its text: kind 3 a LinkAddress, any other kind a RouteInfo. */
public final class ItemMapper implements Function1 {
    public final int kind;

    public ItemMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 3:
                return ((LinkAddress) value).toString();
            default:
                return ((RouteInfo) value).toString();
        }
    }
}
