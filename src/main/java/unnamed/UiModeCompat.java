package unnamed;

import android.app.UiModeManager;

/** The app's own night-mode setting (API 31+). */
public final class UiModeCompat {

    private UiModeCompat() {
    }

    /** Keeps the app in light mode, to match the white window background set after it. */
    public static void configure(UiModeManager uiModeManager) {
        uiModeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_NO);
    }
}
