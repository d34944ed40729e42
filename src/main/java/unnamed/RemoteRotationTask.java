package unnamed;

import android.app.Activity;
import android.util.Log;
import android.view.TextureView;

import co.norvelix.video.OwnedVideoSurface;

/**
 * Turns the remote video view by degrees on the UI thread. The next remote resize sets the
 * rotation back to 0. kind is the task kind the caller passes (2).
 */
public final class RemoteRotationTask implements Runnable {
    public final Object parent;
    public final Activity activity;
    public final int degrees;
    public final int kind;

    public RemoteRotationTask(Object parent, Activity activity, int degrees, int kind) {
        this.parent = parent;
        this.activity = activity;
        this.degrees = degrees;
        this.kind = kind;
    }

    @Override
    public void run() {
        TextureView view = OwnedVideoSurface.getRemoteSurfaceView();
        // Only the current owner's layout is turned.
        if (view == null || activity.isDestroyed() || parent != OwnedVideoSurface.getParentLayout()) {
            return;
        }
        view.setRotation(degrees);
        Log.i("OwnedVideoSurface", "setRemoteRotation: " + degrees);
    }
}
