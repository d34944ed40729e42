package unnamed;

import android.app.Activity;
import android.widget.FrameLayout;

import co.norvelix.video.OwnedVideoSurface;

/**
 * Records the decoded remote video size and fits the remote view into the layout on the UI
 * thread. A layout that is no longer the current owner's is left alone.
 */
public final class RemoteResizeTask implements Runnable {
    public final FrameLayout layout;
    public final Activity activity;
    public final int width;
    public final int height;

    public RemoteResizeTask(FrameLayout layout, Activity activity, int width, int height) {
        this.layout = layout;
        this.activity = activity;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        if (activity.isDestroyed() || layout != OwnedVideoSurface.getParentLayout()) {
            return;
        }
        OwnedVideoSurface.setLastVideoWidth(width);
        OwnedVideoSurface.setLastVideoHeight(height);
        OwnedVideoSurface.refreshRemoteSize(layout.getWidth(), layout.getHeight());
    }
}
