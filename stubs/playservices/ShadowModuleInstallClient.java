package playservices;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the module install service of the Google Play services app (the client
 * ModuleInstall.getClient returns asks that app over Binder; there is no Play services app under
 * Robolectric). A Robolectric shadow of that client (play-services-base 18.1.0's
 * moduleinstall.internal.zay): the code scanner asks it whether its optional module (the barcode
 * UI) is on the device. This stand-in's Play services carries every optional module, so the
 * answer is "available" exactly when Play services (package com.google.android.gms) is installed.
 */
@Implements(className = "com.google.android.gms.common.moduleinstall.internal.zay", isInAndroidSdk = false)
public class ShadowModuleInstallClient {
    /** ModuleAvailabilityResponse.AvailabilityStatus values. */
    static final int STATUS_ALREADY_AVAILABLE = 0;
    static final int STATUS_UNKNOWN_MODULE = 2;

    @RealObject
    private GoogleApi<?> client;

    @Implementation
    public Task<ModuleAvailabilityResponse> areModulesAvailable(OptionalModuleApi... apis) {
        Context context = client.getApplicationContext();
        boolean installed;
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return Tasks.forResult(new ModuleAvailabilityResponse(installed,
                installed ? STATUS_ALREADY_AVAILABLE : STATUS_UNKNOWN_MODULE));
    }
}
