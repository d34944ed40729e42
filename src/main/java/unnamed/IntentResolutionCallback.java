/*
 * Starts the held intent for a result, with request code 2, through the held Google API activity
 * when resolution is requested; a null intent does nothing.
 */
package unnamed;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiActivity;

public final class IntentResolutionCallback extends LifecycleCallback {
    public final Intent intent;
    public final GoogleApiActivity activity;

    public IntentResolutionCallback(Intent intent, GoogleApiActivity googleApiActivity) {
        this.intent = intent;
        this.activity = googleApiActivity;
    }

    @Override 
    public final void startResolution() {
        Intent intent = this.intent;
        if(intent != null) {
            this.activity.startActivityForResult(intent, 2);
        }
    }
}
