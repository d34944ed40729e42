package unnamed;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.norvelix.video.OwnedVideoEngine;
import co.norvelix.video.OwnedVideoSurface;

/**
 * Creates one video view on the UI thread for the owner (enginePtr, callId, layout): kind 0 the
 * remote TextureView, added behind the overlay's other children, kind 1 the local preview, a
 * TextureView in a container added to the overlay's "localview_tag" view. OwnedVideoSurface.removeViews
 * takes both down again.
 */
public final class CreateViewTask implements Runnable {
    private static final String TAG = "OwnedVideoSurface";
    // Default size of the local preview container in dp, portrait like the rotated 640x480 buffer.
    private static final int LOCAL_WIDTH_DP = 120;
    private static final int LOCAL_HEIGHT_DP = 160;

    public final long enginePtr;
    public final int callId;
    public final FrameLayout layout;
    public final Activity activity;
    public final int kind;

    public CreateViewTask(long enginePtr, int callId, FrameLayout layout, Activity activity, int kind) {
        this.enginePtr = enginePtr;
        this.callId = callId;
        this.layout = layout;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!OwnedVideoSurface.bindOwnerView(enginePtr, callId, layout, activity)) {
            return;
        }
        if (kind == 0) {
            createRemoteView();
        } else {
            createLocalView();
        }
    }

    private void createRemoteView() {
        TextureView view = new TextureView(activity);
        // The new listener becomes current first, so the old view's destroyed callback below only
        // releases its own surface and does not tell native.
        OwnedVideoSurface callback = new OwnedVideoSurface(enginePtr, callId, 0);
        OwnedVideoSurface.setRemoteCallback(callback);
        view.setSurfaceTextureListener(callback);
        TextureView previous = OwnedVideoSurface.getRemoteSurfaceView();
        if (previous != null) {
            layout.removeView(previous);
        }
        OwnedVideoSurface.setRemoteSurfaceView(view);
        // Index 0 keeps the remote video under the local preview, the placeholder and the buttons.
        layout.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        OwnedVideoSurface.refreshRemoteSize(layout.getWidth(), layout.getHeight());
        Log.i(TAG, "createRemoteView callId=" + callId);
    }

    private void createLocalView() {
        ViewGroup outer = (ViewGroup) layout.findViewWithTag("localview_tag");
        if (outer == null) {
            Log.w(TAG, "createLocalView: no localview_tag view in the layout");
            return;
        }
        TextureView previous = OwnedVideoSurface.getLocalTextureView();
        if (previous != null) {
            previous.setSurfaceTextureListener(null);
            ViewGroup previousContainer = (ViewGroup) previous.getParent();
            if (previousContainer != null && previousContainer.getParent() != null) {
                ((ViewGroup) previousContainer.getParent()).removeView(previousContainer);
            }
            releaseLocalSurface();
        }
        TextureView view = new TextureView(activity);
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                Log.i(TAG, "local onSurfaceTextureAvailable " + width + "x" + height + " callId=" + callId);
                useCaptureBufferSize(surfaceTexture);
                releaseLocalSurface();
                Surface surface = new Surface(surfaceTexture);
                OwnedVideoSurface.setLocalSurface(surface);
                OwnedVideoEngine.setLocalSurface(surface);
                OwnedVideoSurface.startOrientationTracking(activity, enginePtr);
                OwnedVideoSurface.refreshLocalPreview();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                // TextureView resets the buffer to the view size on a resize; the capture size is
                // put back and the preview transform redone for the new view size.
                useCaptureBufferSize(surfaceTexture);
                OwnedVideoSurface.refreshLocalPreview();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                Log.i(TAG, "local onSurfaceTextureDestroyed callId=" + callId);
                releaseLocalSurface();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                // Frames need no handling here; the camera draws straight into the texture.
            }
        });
        OwnedVideoSurface.setLocalTextureView(view);
        FrameLayout container = new FrameLayout(activity);
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        float density = activity.getResources().getDisplayMetrics().density;
        outer.addView(container, new ViewGroup.LayoutParams(
                Math.round(LOCAL_WIDTH_DP * density), Math.round(LOCAL_HEIGHT_DP * density)));
        outer.setVisibility(View.VISIBLE);
        Log.i(TAG, "createLocalView callId=" + callId);
    }

    // The camera writes 640x480 frames; the preview transform counts on that buffer size.
    private static void useCaptureBufferSize(SurfaceTexture surfaceTexture) {
        surfaceTexture.setDefaultBufferSize(640, 480);
        OwnedVideoSurface.resetLocalBufW();
        OwnedVideoSurface.resetLocalBufH();
    }

    // The engine lets go of the surface before it is released.
    private static void releaseLocalSurface() {
        Surface surface = OwnedVideoSurface.getLocalSurface();
        if (surface != null) {
            OwnedVideoEngine.clearLocalSurface(surface);
            surface.release();
            OwnedVideoSurface.setLocalSurface(null);
        }
    }
}
