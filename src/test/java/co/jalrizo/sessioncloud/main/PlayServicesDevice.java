package co.jalrizo.sessioncloud.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import playservices.CodeScannerStandIn;

/**
 * Puts Google Play services on the Robolectric device, as a phone has it: the package
 * com.google.android.gms (a version new enough for the code scanner, which asks for 221500000)
 * with an activity for the code scanner's scan intent. What that app answers is the stand-in in
 * stubs/playservices (ShadowModuleInstallClient, CodeScannerStandIn).
 */
final class PlayServicesDevice {
    static final String PACKAGE = "com.google.android.gms";
    static final int VERSION = 233012000;

    private PlayServicesDevice() {
    }

    static void install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = VERSION;
        info.setLongVersionCode(VERSION);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName scanner = new ComponentName(PACKAGE, PACKAGE + ".mlkit.CodeScannerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter(CodeScannerStandIn.ACTION_SCAN_BARCODE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filter);
    }
}
