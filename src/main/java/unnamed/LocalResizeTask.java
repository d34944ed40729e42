package unnamed;

import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import co.norvelix.video.OwnedVideoSurface;

/**
 * Sets the local preview container to width x height pixels on the UI thread and redoes the
 * preview transform. Does nothing while no local preview exists.
 */
public final class LocalResizeTask implements Runnable {
    public final int width;
    public final int height;

    public LocalResizeTask(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        TextureView view = OwnedVideoSurface.getLocalTextureView();
        if (view == null || width <= 0 || height <= 0) {
            return;
        }
        View container = (View) view.getParent();
        if (container == null) {
            return;
        }
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = width;
        params.height = height;
        container.setLayoutParams(params);
        OwnedVideoSurface.refreshLocalPreview();
    }
}
