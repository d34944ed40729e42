package unnamed;

import android.content.Context;

/** The Firebase push token saved on each token refresh (prefs "norvelix_push"). */
public final class PushTokenStore {
    private PushTokenStore() {
    }

    public static void saveFcmToken(Context context, String token) {
        context.getSharedPreferences("norvelix_push", Context.MODE_PRIVATE).edit().putString("fcmToken", token).apply();
    }

    /** The saved token, or null when none was saved. */
    public static String getFcmToken(Context context) {
        return context.getSharedPreferences("norvelix_push", Context.MODE_PRIVATE).getString("fcmToken", null);
    }
}
