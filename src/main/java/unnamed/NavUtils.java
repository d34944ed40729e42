/*
 * Finds the activity to navigate up to from a given activity. getParentActivityName reads the
 * parent from the manifest, first from the parentActivityName attribute and then from the
 * android.support.PARENT_ACTIVITY meta-data. The two intent builders turn that name into an
 * Intent. They use a main-activity intent when the parent has no parent of its own, and a plain
 * component intent otherwise.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.util.Log;

public abstract class NavUtils {
    public static Intent getParentActivityIntent(HostActivity activity) {
        // An intent supplied by the activity itself takes precedence over the manifest lookup.
        Intent intent = activity.getParentActivityIntent();
        if (intent != null)
            return intent;
        try {
            String parentName = getParentActivityName(activity, activity.getComponentName());
            if (parentName == null)
                return null;
            ComponentName componentName = new ComponentName(activity, parentName);
            // If the parent component cannot be found, the error is logged and null is returned.
            // If the activity's own component cannot be read, the outer handler rethrows that as
            // IllegalArgumentException.
            try {
                return (getParentActivityName(activity, componentName) == null) ? Intent.makeMainActivity(componentName) : (new Intent()).setComponent(componentName);
            } catch (PackageManager.NameNotFoundException e) {
                StringBuilder stringBuilder = new StringBuilder("getParentActivityIntent: bad parentActivityName '");
                stringBuilder.append(parentName);
                stringBuilder.append("' in manifest");
                Log.e("NavUtils", stringBuilder.toString());
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Intent getParentActivityIntentFor(HostActivity activity, ComponentName componentName) throws PackageManager.NameNotFoundException {
        String parentActivityName = getParentActivityName(activity, componentName);
        if (parentActivityName == null)
            return null;
        // The parent is resolved inside the package of the given component, and lookup failures
        // propagate to the caller.
        componentName = new ComponentName(componentName.getPackageName(), parentActivityName);
        return (getParentActivityName(activity, componentName) == null) ? Intent.makeMainActivity(componentName) : (new Intent()).setComponent(componentName);
    }

    public static String getParentActivityName(Context context, ComponentName componentName) throws PackageManager.NameNotFoundException {
        ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(componentName, (Build.VERSION.SDK_INT >= 29) ? 269222528 : 787072);
        String parentName = activityInfo.parentActivityName;
        if (parentName != null)
            return parentName;
        BaseBundle metaData = activityInfo.metaData;
        if (metaData == null)
            return null;
        String metaDataParentName = metaData.getString("android.support.PARENT_ACTIVITY");
        if (metaDataParentName == null)
            return null;
        // A leading dot marks a name relative to the app package: with package a.b and value
        // .Settings, the result is a.b.Settings.
        if (metaDataParentName.charAt(0) == '.') {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(context.getPackageName());
            stringBuilder.append(metaDataParentName);
            return stringBuilder.toString();
        }
        return metaDataParentName;
    }
}
