package unnamed;

import android.os.SystemClock;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class AuthRequestHelper {
    public final int clockType;

    /**
     * With no values this returns the shared empty set. Otherwise it returns an unmodifiable copy,
     * with duplicates collapsed.
     */
    public static Set setOf(String... values) {
        if (values.length == 0) {
            return Collections.EMPTY_SET;
        } else {
            return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
        }
    }

    /**
     * A null map gives an empty map. Null keys or values fail, and any key found in set fails.
     * Order is kept.
     */
    public static Map filterAdditionalParameters(Map map, Set set) {
        if (map == null) {
            return Collections.EMPTY_MAP;
        } else {
            Map filtered = new LinkedHashMap<>();
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                Checks.checkNotNull(key, "additional parameter keys cannot be null");
                Checks.checkNotNull(value, "additional parameter values cannot be null");
                if (!set.contains(key)) {
                    filtered.put(key, value);
                    continue;
                }
                ErrorHelper.fail(StringHelper.concat("Parameter ", key, " is directly supported via the authorization request builder, use the builder method instead"));
                return null;
            }
            return Collections.unmodifiableMap(filtered);
        }
    }
    public AuthRequestHelper(int clockType) {
        this.clockType = clockType;
    }
    /**
     * clockType 0 uses the nanosecond clock. Other values scale milliseconds, so 1500 ms becomes
     * 1,500,000,000 ns, with millisecond resolution only.
     */
    public final long elapsedNanos() {
        switch (this.clockType) {
            case 0:
                return SystemClock.elapsedRealtimeNanos();
            default:
                return SystemClock.elapsedRealtime() * 1000000;
        }
    }
}
