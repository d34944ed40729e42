/*
 * Binder interface type whose descriptor is the given string with each '$' replaced by '.'.
 */
package unnamed;

import android.os.IInterface;

public interface EngagementSignalsCallback extends IInterface {
    String DESCRIPTOR = "android$support$customtabs$IEngagementSignalsCallback".replace('$', '.');
}
