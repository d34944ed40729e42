/*
 * Sets up notification delegation unless a preference marks it as initialized. It reads the
 * enabled flag from application meta-data, defaulting to true. On Android Q or newer it runs an
 * InitTask at once with a fresh completion source.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public abstract class NotificationDelegation {

  public static void initNotificationDelegation(Context context) {
    SharedPreferences prefs = SharedPrefsProvider.getPreferences(context);
    // This method only reads the preference, so it repeats the setup on each call until something
    // sets it to true.
    boolean isInitialized = prefs.getBoolean("proxy_notification_initialized", false);
    if (!isInitialized) {
      boolean isEnabled = true;
      try {
        Context appContext = context.getApplicationContext();
        PackageManager pm = appContext.getPackageManager();
        if (pm != null) {
          ApplicationInfo applicationInfo =
              pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
          if (applicationInfo != null
              && applicationInfo.metaData != null
              && applicationInfo.metaData.containsKey(
                  "firebase_messaging_notification_delegation_enabled")) {
            // getBoolean without a default is reached only after containsKey has confirmed the
            // key.
            isEnabled =
                applicationInfo.metaData.getBoolean(
                    "firebase_messaging_notification_delegation_enabled");
          }
        }
      } catch (PackageManager.NameNotFoundException e) {
        // keep the default
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        TaskCompletionSource complete = new TaskCompletionSource();
        InitTask task = new InitTask(2, context, complete, isEnabled);
        task.run();
      } else {
        // Below Q no setup runs, and the completed task is discarded.
        TaskUtils.forResult(null);
      }
    }
  }
}
