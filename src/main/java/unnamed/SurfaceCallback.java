/*
 * Relays a SurfaceHolder's lifecycle callbacks to an optional listener and passes asynchronous
 * redraw requests to the renderer field. On API levels below 26, the view starts fully transparent
 * and a different SurfaceDisplayListener mode is used.
 */
package unnamed;

import android.os.Build;
import android.view.SurfaceHolder;

public final class SurfaceCallback implements SurfaceHolder.Callback2 {

    public final SurfaceListener surfaceListener;
    /**
     * The renderer field is not final, so it can be replaced or cleared after construction.
     */
    public io.flutter.embedding.engine.renderer.e renderer;
    public final RenderSurfaceView view;
    public final VariantCallback frameCallback;
    public final SurfaceDisplayListener pendingCallback;

    public SurfaceCallback(SurfaceListener surfaceListener, RenderSurfaceView view, io.flutter.embedding.engine.renderer.e renderer) {
        boolean isApi25OrLower;
        this.frameCallback = new VariantCallback(3, this);
        int sdkVersion = Build.VERSION.SDK_INT;
        // API 25 and lower get mode 1 and alpha 0; API 26 and later get mode 0 and keep their
        // alpha.
        isApi25OrLower = sdkVersion < 26;
        if (isApi25OrLower) {
            this.pendingCallback = new SurfaceDisplayListener(this, 1);
        } else {
            this.pendingCallback = new SurfaceDisplayListener(this, 0);
        }
        this.surfaceListener = surfaceListener;
        this.renderer = renderer;
        this.view = view;
        if (isApi25OrLower) {
            view.setAlpha(0.0F);
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each callback is forwarded only when a listener was supplied; with a null listener,
        // surface events are dropped.
        if (this.surfaceListener != null) {
            this.surfaceListener.surfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        if (this.surfaceListener != null) {
            this.surfaceListener.surfaceCreated(holder);
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        if (this.surfaceListener != null) {
            this.surfaceListener.surfaceDestroyed(holder);
        }
    }

    @Override
    public final void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Override
    public final void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable drawingCompleteCallback) {
        // With no renderer, drawingCompleteCallback is not run here. Otherwise it is wrapped with
        // this callback in a RedrawCompletion and handed to the renderer.
        if (this.renderer == null) {
        } else {
            this.renderer.a(new RedrawCompletion(this, drawingCompleteCallback));
        }
    }
}
