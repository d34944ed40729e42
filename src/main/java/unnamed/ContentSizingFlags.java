/*
 * Reads the application meta-data flag that enables content sizing. It returns false when the flag
 * is absent, when the metadata bundle is missing, or when the package lookup fails; that failure
 * is logged.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.util.Log;

public abstract class ContentSizingFlags {

  public static boolean isContentSizingEnabled(Context context) {
    Context appContext = context.getApplicationContext();
    BaseBundle metaData = null;
    try {
      metaData =
          appContext
              .getPackageManager()
              .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA)
              .metaData;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("ContentSizingFlag", "Could not get metadata", e);
    }

    if (metaData != null) {
      // The default covers a bundle that lacks the key.
      return metaData.getBoolean("io.flutter.embedding.android.EnableContentSizing", false);
    }

    return false;
  }
}
