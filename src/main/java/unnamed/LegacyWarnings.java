package unnamed;

import android.util.Log;

/** Logs a legacy-import entry that is skipped; the import goes on without it. */
public abstract class LegacyWarnings {
    public static void report(String message) {
        Log.w("NorveLix", message);
    }
}
