package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.Serializable;

/**
 * Caches the messaging auto-init setting after the first read.
 */
public final class FirebaseAutoInitState {
    public Object messaging;
    public Object reporter;
    public Serializable cachedAutoInit;
    public boolean initialized;

    /**
     * An explicit "auto_init" preference wins over the manifest meta-data flag. Returns null when
     * neither is set or the package lookup fails.
     */
    public Boolean readAutoInitPreference() {
        FirebaseApp app = ((FirebaseMessaging) this.messaging).a;
        app.a();
        Context context = app.a;
        SharedPreferences sharedPref = context.getSharedPreferences("com.google.firebase.messaging", 0);
        if (sharedPref.contains("auto_init")) {
            return sharedPref.getBoolean("auto_init", false);
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // 128 is GET_META_DATA; without it metaData stays null.
                ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 128);
                if (applicationInfo != null && applicationInfo.metaData != null && applicationInfo.metaData.containsKey("firebase_messaging_auto_init_enabled")) {
                    return applicationInfo.metaData.getBoolean("firebase_messaging_auto_init_enabled");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    public synchronized boolean isAutoInitEnabled() {
        synchronized (this) {
            // The preference is read only once, so later changes to it are not picked up here.
            if (!this.initialized) {
                this.cachedAutoInit = readAutoInitPreference();
                // A listener is subscribed only when no explicit setting exists.
                if (this.cachedAutoInit == null) {
                    Callbacks listener = new Callbacks(22);
                    ((EventDispatcher) ((EventSubscriber) this.reporter)).subscribe(listener);
                }
                this.initialized = true;
            }
            Boolean bool = (Boolean) this.cachedAutoInit;
            if (bool != null) {
                return bool.booleanValue();
            }
            // Without an explicit setting, the app's data collection default decides.
            FirebaseApp app = ((FirebaseMessaging) this.messaging).a;
            app.a();
            DataCollectionDefault dataCollection = (DataCollectionDefault) app.g.get();
            synchronized (dataCollection) {
                return dataCollection.enabled;
            }
        }
    }
}
