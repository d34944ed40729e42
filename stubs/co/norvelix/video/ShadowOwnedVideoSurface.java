// Stand-in for the native engine norvelix_jni: the video-surface natives of OwnedVideoSurface, by
// which the engine learns of the remote view's Surface and of the camera and device orientation.
package co.norvelix.video;

import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(OwnedVideoSurface.class)
public class ShadowOwnedVideoSurface {
    /** The Surface the engine renders each call's remote video into, by call id. */
    public static final Map<Integer, Surface> remoteSurfaces = new HashMap<>();
    /** Device orientation last reported, in degrees; -1 when none was. */
    public static int deviceOrientation = -1;
    /** Front and rear camera sensor orientations last reported, in degrees; -1 when none was. */
    public static int sensorOrientation = -1;
    public static int rearSensorOrientation = -1;

    @Resetter
    public static void reset() {
        synchronized (remoteSurfaces) {
            remoteSurfaces.clear();
        }
        deviceOrientation = -1;
        sensorOrientation = -1;
        rearSensorOrientation = -1;
    }

    @Implementation
    protected static void onOrientationChanged(long enginePtr, int degrees) {
        deviceOrientation = degrees;
    }

    @Implementation
    protected static void onSurfaceDestroyed(long enginePtr, int callId) {
        synchronized (remoteSurfaces) {
            remoteSurfaces.remove(callId);
        }
    }

    @Implementation
    protected static void onSurfaceReady(long enginePtr, int callId, Surface surface) {
        synchronized (remoteSurfaces) {
            remoteSurfaces.put(callId, surface);
        }
    }

    @Implementation
    protected static void setRearSensorOrientation(long enginePtr, int degrees) {
        rearSensorOrientation = degrees;
    }

    @Implementation
    protected static void setSensorOrientation(long enginePtr, int degrees) {
        sensorOrientation = degrees;
    }
}
