/*
 * Binder interface that declares only its descriptor, with every '$' turned into a dot.
 */
package unnamed;

import android.os.IInterface;

public interface ICustomTabsService extends IInterface {
    public static final String DESCRIPTOR =
            "android$support$customtabs$ICustomTabsService".replace('$', '.');
}
