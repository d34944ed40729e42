/*
 * Static helpers: one maps a Status to the matching exception type, and the other rejects map
 * entries that have a null key or a null value.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public abstract class ResultUtils {
    public static StatusException fromStatus(Status status) {
        // a status with a resolution can be resolved by the user
        if (status.m != null) {
            return new ResolvableStatusException(status);
        }
        return new StatusException(status);
    }

    public static void checkEntry(Object key, Object value) {
        // The key is checked first, so when both are null the message is null key in entry:
        // null=null.
        if (key != null) {
            if (value != null) {
                return;
            }
            // Example: key a with a null value gives null value in entry: a=null.
            ErrorHelper.throwNullEntry(ErrorFactory.concat("null value in entry: ", key.toString(), "=null"));
            return;
        }
        ErrorHelper.throwNullEntry("null key in entry: null=".concat(String.valueOf(value)));
    }
}
