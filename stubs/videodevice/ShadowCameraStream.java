// Stand-in for the camera hardware's frame stream, which Robolectric's camera shadows do not have:
// its ShadowCameraCaptureSessionImpl accepts a repeating request and sends nothing. Here the
// session keeps the target surfaces of its repeating request, as a camera streams into them, and
// captureFrame() writes one frame into each (the ImageReader then reports an image, which
// ShadowCameraImage fills). Closing the session stops the stream.
package videodevice;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCameraStream extends ShadowCameraCaptureSessionImpl {
    /** The surfaces the camera streams into now; empty while no session repeats a request. */
    private static final List<Surface> streaming = new ArrayList<>();
    private static ShadowCameraStream current;

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        synchronized (streaming) {
            streaming.clear();
            streaming.addAll(request.getTargets());
            current = this;
        }
        return 1;
    }

    @Override
    @Implementation
    protected void close() {
        synchronized (streaming) {
            if (current == this) {
                streaming.clear();
                current = null;
            }
        }
    }

    /** The surfaces a frame would go to now. */
    public static List<Surface> targets() {
        synchronized (streaming) {
            return new ArrayList<>(streaming);
        }
    }

    /** The camera produces one frame into every surface of the repeating request; false if none. */
    public static boolean captureFrame() {
        List<Surface> targets = targets();
        for (Surface surface : targets) {
            if (surface.isValid()) {
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
        }
        return !targets.isEmpty();
    }
}
