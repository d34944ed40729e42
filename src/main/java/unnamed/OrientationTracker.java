package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.OrientationEventListener;

import co.norvelix.video.OwnedVideoEngine;
import co.norvelix.video.OwnedVideoSurface;

/**
 * Follows the device angle, snapped to 0/90/180/270. Each new snapped angle goes to native, to the
 * video engine (encoder rotation) and to the local preview transform.
 */
public final class OrientationTracker extends OrientationEventListener {
    public final long enginePtr;
    public final Activity activity;

    public OrientationTracker(Context context, long enginePtr, Activity activity) {
        super(context);
        this.enginePtr = enginePtr;
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        int snapped = OwnedVideoSurface.snapOrientationOf(orientation);
        // An unknown angle (device flat) or an unchanged one changes nothing.
        if (snapped < 0 || snapped == OwnedVideoSurface.getLastSnappedDegrees()) {
            return;
        }
        OwnedVideoSurface.setLastSnappedDegrees(snapped);
        OwnedVideoSurface.onOrientationChanged(enginePtr, snapped);
        OwnedVideoEngine.setDeviceOrientation(snapped);
        activity.runOnUiThread(OwnedVideoSurface::refreshLocalPreview);
    }
}
