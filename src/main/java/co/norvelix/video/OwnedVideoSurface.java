/*
 * Manages the views that show a call's video: a local camera preview and a remote stream, both
 * TextureViews inside a FrameLayout that belongs to one engine pointer and call id at a time.
 * Static fields hold that single owner, the views and Surfaces, the last remote video size, the
 * local buffer size and the snapped device rotation. bindOwner() switches owners by tearing down
 * the previous one, and removeViews() undoes everything for the matching owner. View creation,
 * resizing and rotation are posted to the activity's UI thread as tasks. An instance acts as the
 * remote view's surface listener: it hands each new Surface to OwnedVideoEngine and the native
 * onSurfaceReady, and clears it when the texture is destroyed. An orientation listener pushes both
 * camera sensor angles to native code and tracks the rotation that applyLocalPreviewTransform
 * uses.
 */
package co.norvelix.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import unnamed.CreateViewTask;
import unnamed.LocalResizeTask;
import unnamed.OrientationTracker;
import unnamed.RemoteResizeTask;
import unnamed.RemoteRotationTask;

@Keep
public class OwnedVideoSurface implements TextureView.SurfaceTextureListener {
   
   private static final String TAG = "OwnedVideoSurface";
   
   private static Activity _activityForOwnedVideo = null;
   
   private static FrameLayout _parentForOwnedVideo = null;
   
   private static TextureView remoteSurfaceView = null;
   
   private static Surface remoteSurface = null;
   
   private static TextureView localTextureView = null;
   
   private static Surface localSurface = null;
   
   /**
    * Only this instance's surface callbacks are acted on; onSurfaceTextureAvailable on any other
    * instance returns at once.
    */
   private static OwnedVideoSurface remoteCallback = null;
   
   /**
    * -1 together with a null parent means no owner; removeViews resets this field, while
    * ownerEngine keeps its last value.
    */
   private static int ownerCallId = -1;
   
   private static long ownerEngine = 0L;
   
   /**
    * Set from the front camera on each start of the orientation listener.
    */
   private static int cameraSensorDegrees = 270;
   
   /**
    * The local buffer size defaults to 640x480, which resetLocalBufW and resetLocalBufH restore.
    */
   private static int localBufW = 640;
   
   private static int localBufH = 480;
   
   /**
    * 0 means no remote size is known yet, and applyRemoteSize then does nothing.
    */
   private static int lastVideoWidth = 0;
   
   private static int lastVideoHeight = 0;
   
   /**
    * -1 from listener start until a reading is stored, 0 after the listener stops; the preview
    * transform treats -1 as 0.
    */
   private static int lastSnappedDegrees = 0;
   
   private static OrientationEventListener orientationListener = null;
   
   private final long enginePtr;

   private final int callId;

   /**
    * The Surface this instance created, kept apart from the static remoteSurface so that a
    * destroyed callback releases only its own.
    */
   private Surface ownedRemoteSurface;
   
   /**
    * The int argument is ignored.
    */
   public OwnedVideoSurface(long enginePtr, int callId, int marker) {
      this(enginePtr, callId);
   }
   
   private OwnedVideoSurface(long enginePtr, int callId) {
      this.enginePtr = enginePtr;
      this.callId = callId;
   }

   public static Activity getActivity() {
      return _activityForOwnedVideo;
   }

   /**
    * Does nothing until the view has been laid out and both buffer sides are nonzero.
    */
   private static void applyLocalPreviewTransform() {
      View view = localTextureView;
      if (view == null) {
         return;
      }
      int width = view.getWidth();
      int height = localTextureView.getHeight();
      if (width == 0 || height == 0 || localBufW == 0 || localBufH == 0) {
         return;
      }
      int degrees = lastSnappedDegrees;
      if (degrees < 0) {
         degrees = 0;
      }
      // For a 1080x1920 view, a 640x480 buffer and 90 degrees, sideways is true, so rotated is
      // 640x480 and the fill below is max(1080/640, 1920/480) = 4.0.
      boolean sideways = degrees == 90 || degrees == 270;
      int rotatedW = sideways ? localBufW : localBufH;
      int rotatedH = sideways ? localBufH : localBufW;
      float viewW = width;
      float centerX = viewW / 2.0F;
      float viewH = height;
      float centerY = viewH / 2.0F;
      // Undo the view's stretch of the buffer, rotate it, then scale it to fill the view.
      Matrix matrix = new Matrix();
      // The first factors for the same case are 640/1080 horizontally and 480/1920 vertically, all
      // about the view's center.
      matrix.setScale(localBufW / viewW, localBufH / viewH, centerX, centerY);
      matrix.postRotate(degrees, centerX, centerY);
      float fill = Math.max(viewW / rotatedW, viewH / rotatedH);
      matrix.postScale(fill, fill, centerX, centerY);
      localTextureView.setTransform(matrix);
      Log.i(TAG, "applyLocalPreviewTransform: buf=" + localBufW + "x" + localBufH + " rot=" + degrees
            + " rotated=" + rotatedW + "x" + rotatedH + " view=" + width + "x" + height + " fill=" + fill);
   }

   /**
    * Aspect-fits the last remote video size inside the parent and centers it; nothing happens
    * until both the parent and the video sizes are positive.
    */
   private static void applyRemoteSize(int parentW, int parentH) {
      View view = remoteSurfaceView;
      if (view == null || parentW <= 0 || parentH <= 0 || lastVideoWidth <= 0 || lastVideoHeight <= 0) {
         return;
      }
      try {
         // Any earlier rotation is cleared before the view is sized.
         view.setRotation(0.0F);
         int videoW = lastVideoWidth;
         int videoH = lastVideoHeight;
         boolean portrait = videoH >= videoW;
         // With 640x480 video in a 1080x1920 parent, scale = min(1.6875, 4.0) = 1.6875, so the
         // view becomes 1080x810; Math.max keeps each side at least 1.
         float scale = Math.min(parentW / (float) videoW, parentH / (float) videoH);
         int fittedW = Math.max(1, Math.round(videoW * scale));
         int fittedH = Math.max(1, Math.round(videoH * scale));
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fittedW, fittedH, Gravity.CENTER);
         remoteSurfaceView.setLayoutParams(params);
         Log.i(TAG, "applyRemoteSize: video=" + lastVideoWidth + "x" + lastVideoHeight + " orientation="
               + (portrait ? "portrait" : "landscape") + " parent=" + parentW + "x" + parentH + " surface="
               + fittedW + "x" + fittedH + " scale=" + scale + " (aspect-fit)");
      } catch (Exception error) {
         Log.e(TAG, "applyRemoteSize error", error);
      }
   }

   public static FrameLayout getParentLayout() {
      return _parentForOwnedVideo;
   }

   /**
    * Returns false and changes nothing when the activity is destroyed or finishing.
    */
   private static boolean bindOwner(long engine, int ownerId, FrameLayout layout, Activity activity) {
      if (activity.isDestroyed() || activity.isFinishing()) {
         return false;
      }
      FrameLayout previous = _parentForOwnedVideo;
      // A change of layout, call id or engine tears down the previous owner first; removeViews
      // gets the old owner's values, so its match check passes.
      if (previous != layout || ownerCallId != ownerId || ownerEngine != engine) {
         if (previous != null) {
            removeViews(ownerEngine, ownerCallId, previous);
         }
         _parentForOwnedVideo = layout;
         _activityForOwnedVideo = activity;
         ownerEngine = engine;
         ownerCallId = ownerId;
      }
      // Runs on every successful bind, even when the owner is unchanged.
      OwnedVideoEngine.initialize(activity);
      return true;
   }

   public static int getLastSnappedDegrees() {
      return lastSnappedDegrees;
   }

   public static void createLocalView(long enginePtr, int callId, Object parent, Object activityRef) {
      Activity activity = (Activity) activityRef;
      FrameLayout layout = (FrameLayout) parent;
      // Posts the same task type as createRemoteView, with 1 here and 0 there; the casts throw
      // ClassCastException for arguments of other types.
      activity.runOnUiThread(new CreateViewTask(enginePtr, callId, layout, activity, 1));
   }

   public static void createRemoteView(long enginePtr, int callId, Object parent, Object activityRef) {
      Activity activity = (Activity) activityRef;
      FrameLayout layout = (FrameLayout) parent;
      activity.runOnUiThread(new CreateViewTask(enginePtr, callId, layout, activity, 0));
   }

   public static int getLastVideoHeight() {
      return lastVideoHeight;
   }

   public static int getLastVideoWidth() {
      return lastVideoWidth;
   }

   public static int getLocalBufH() {
      return localBufH;
   }

   public static int getLocalBufW() {
      return localBufW;
   }

   /**
    * Uses the first front-facing camera that reports a sensor orientation, and falls back to 270
    * when none does or the query throws.
    */
   private static int getFrontCameraSensorOrientation(Activity activity) {
      try {
         CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
         for (String cameraId : cameraManager.getCameraIdList()) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (lensFacing != null && lensFacing.intValue() == CameraCharacteristics.LENS_FACING_FRONT) {
               Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
               if (sensorOrientation != null) {
                  Log.i(TAG, "Front camera sensor orientation: " + sensorOrientation + "\u00b0");
                  return sensorOrientation;
               }
            }
         }
      } catch (Exception error) {
         Log.w(TAG, "Failed to query camera sensor orientation", error);
      }
      return 270;
   }

   /**
    * Same search for a back-facing camera, with 90 as the fallback.
    */
   private static int getRearCameraSensorOrientation(Activity activity) {
      try {
         CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
         for (String cameraId : cameraManager.getCameraIdList()) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (lensFacing != null && lensFacing.intValue() == CameraCharacteristics.LENS_FACING_BACK) {
               Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
               if (sensorOrientation != null) {
                  Log.i(TAG, "Rear camera sensor orientation: " + sensorOrientation + "\u00b0");
                  return sensorOrientation;
               }
            }
         }
      } catch (Exception error) {
         Log.w(TAG, "Failed to query rear camera sensor orientation", error);
      }
      return 90;
   }

   public static Surface getLocalSurface() {
      return localSurface;
   }

   public static TextureView getLocalTextureView() {
      return localTextureView;
   }

   public static OwnedVideoSurface getRemoteCallback() {
      return remoteCallback;
   }

   public static TextureView getRemoteSurfaceView() {
      return remoteSurfaceView;
   }

   public static void setLastSnappedDegrees(int degrees) {
      lastSnappedDegrees = degrees;
   }

   public static void setLastVideoHeight(int h) {
      lastVideoHeight = h;
   }

   public static void setLastVideoWidth(int w) {
      lastVideoWidth = w;
   }

   public static void resetLocalBufH() {
      localBufH = 480;
   }

   /**
    * Ignored until an owner is bound and both sizes are positive; the resize itself then runs on
    * the UI thread.
    */
   public static void onOwnedRemoteSize(int width, int height) {
      Activity activity = _activityForOwnedVideo;
      FrameLayout layout = _parentForOwnedVideo;
      if (activity != null && layout != null && width > 0 && height > 0) {
         resizeRemoteView(layout, activity, width, height);
      }
   }

   public static void resetLocalBufW() {
      localBufW = 640;
   }

   public static void setLocalSurface(Surface surface) {
      localSurface = surface;
   }

   public static void setLocalTextureView(TextureView textureView) {
      localTextureView = textureView;
   }

   public static void removeViews(long enginePtr, int callId, Object parent) {
      ViewGroup frameLayout = (FrameLayout) parent;
      // A call for any other parent, call id or engine returns without touching the current
      // owner's views.
      if (frameLayout != _parentForOwnedVideo || callId != ownerCallId || enginePtr != ownerEngine) {
         return;
      }
      lastVideoWidth = 0;
      lastVideoHeight = 0;
      stopOrientationListener();
      try {
         if (localTextureView != null) {
            localTextureView.setSurfaceTextureListener(null);
            // The preview sits in its own container, which is removed from the outer group; the
            // outer group is then hidden.
            View container = (ViewGroup) localTextureView.getParent();
            if (container != null) {
               ViewGroup outer = (ViewGroup) container.getParent();
               if (outer != null) {
                  outer.removeView(container);
                  outer.setVisibility(View.GONE);
               }
            }
            if (localSurface != null) {
               // Each surface is cleared from OwnedVideoEngine before it is released.
               OwnedVideoEngine.clearLocalSurface(localSurface);
               localSurface.release();
               localSurface = null;
            }
            localTextureView = null;
            Log.i(TAG, "removeViews: local TextureView removed");
         }

         TextureView remoteView = remoteSurfaceView;
         if (remoteView != null) {
            remoteView.setSurfaceTextureListener(null);
            OwnedVideoSurface callback = remoteCallback;
            if (callback != null) {
               // Nulling the callback's own surface keeps its later onSurfaceTextureDestroyed from
               // clearing or releasing the surface released below, and nulling remoteCallback
               // makes any later onSurfaceTextureAvailable return early.
               callback.ownedRemoteSurface = null;
            }
            remoteCallback = null;
            if (frameLayout != null) {
               frameLayout.removeView(remoteSurfaceView);
            }
            remoteSurfaceView = null;
            if (remoteSurface != null) {
               OwnedVideoEngine.clearRemoteSurface(remoteSurface);
               remoteSurface.release();
               remoteSurface = null;
            }
            Log.i(TAG, "removeViews: remote TextureView removed");
         }

         // Native code is told only after the views are gone; an exception anywhere above is only
         // logged and leaves the owner fields set.
         onSurfaceDestroyed(enginePtr, callId);
         _activityForOwnedVideo = null;
         _parentForOwnedVideo = null;
         ownerCallId = -1;
      } catch (Exception error) {
         Log.e(TAG, "removeViews error", error);
      }
   }

   public static void resizeLocalView(Object parent, Object activityRef, int width, int height) {
      Activity activity = (Activity) activityRef;
      FrameLayout layout = (FrameLayout) parent;
      activity.runOnUiThread(new LocalResizeTask(width, height));
   }

   public static void resizeRemoteView(Object parent, Object activityRef, int width, int height) {
      Activity activity = (Activity) activityRef;
      FrameLayout layout = (FrameLayout) parent;
      activity.runOnUiThread(new RemoteResizeTask(layout, activity, width, height));
   }

   public static void setRemoteCallback(OwnedVideoSurface callback) {
      remoteCallback = callback;
   }

   public static void setRemoteRotation(Object parent, Object activityRef, int degrees) {
      Activity activity = (Activity) activityRef;
      activity.runOnUiThread(new RemoteRotationTask(parent, activity, degrees, 2));
   }

   // Snaps a raw sensor angle to 0/90/180/270, or -1 when the angle is unknown.
   private static int snapOrientation(int rawDegrees) {
      // Negative input, as OrientationEventListener reports for an unknown angle, gives -1.
      // Boundaries: 44 gives 0, 45 gives 90, 134 gives 90, 225 gives 270, 315 gives 0.
      if (rawDegrees < 0) {
         return -1;
      } else if (rawDegrees >= 315 || rawDegrees < 45) {
         return 0;
      } else if (rawDegrees >= 45 && rawDegrees < 135) {
         return 90;
      } else {
         return rawDegrees >= 135 && rawDegrees < 225 ? 180 : 270;
      }
   }

   private static void startOrientationListener(Activity activity, long enginePtr) {
      // Does nothing while a listener exists, so repeated starts are harmless.
      if (orientationListener != null) {
         return;
      }
      lastSnappedDegrees = -1;
      cameraSensorDegrees = getFrontCameraSensorOrientation(activity);
      // Both sensor angles reach native code before the listener is enabled.
      setSensorOrientation(enginePtr, cameraSensorDegrees);
      setRearSensorOrientation(enginePtr, getRearCameraSensorOrientation(activity));
      orientationListener = new OrientationTracker(activity, enginePtr, activity);
      if (orientationListener.canDetectOrientation()) {
         orientationListener.enable();
         Log.i(TAG, "OrientationEventListener enabled");
         return;
      }
      Log.w(TAG, "Cannot detect orientation");
      // Dropping the listener when the device cannot detect orientation lets a later call try
      // again.
      orientationListener = null;
   }

   private static void stopOrientationListener() {
      OrientationEventListener listener = orientationListener;
      if (listener != null) {
         listener.disable();
         orientationListener = null;
         // Reset to 0 only when a listener was running.
         lastSnappedDegrees = 0;
         Log.i(TAG, "OrientationEventListener disabled");
      }
   }

   public static void setRemoteSurfaceView(TextureView textureView) {
      remoteSurfaceView = textureView;
   }

   public static void refreshLocalPreview() {
      applyLocalPreviewTransform();
   }

   public static void refreshRemoteSize(int parentW, int parentH) {
      applyRemoteSize(parentW, parentH);
   }

   public static boolean bindOwnerView(long enginePtr, int callId, FrameLayout layout, Activity activity) {
      return bindOwner(enginePtr, callId, layout, activity);
   }

   public static int snapOrientationOf(int rawDegrees) {
      return snapOrientation(rawDegrees);
   }

   public static void startOrientationTracking(Activity activity, long enginePtr) {
      startOrientationListener(activity, enginePtr);
   }
   
   @Override
   public void onSurfaceTextureAvailable(SurfaceTexture surfaceTex, int width, int height) {
      // Only the current remote callback acts, so a stale instance from an earlier view leaves the
      // shared surface alone.
      if (remoteCallback != this) {
         return;
      }
      Log.i(TAG, "onSurfaceTextureAvailable " + width + "x" + height + " callId=" + callId);
      // Any previous remote surface is cleared from the engine and released before the new one
      // replaces it.
      Surface previous = remoteSurface;
      if (previous != null) {
         OwnedVideoEngine.clearRemoteSurface(previous);
         previous.release();
      }
      // The new surface is stored both statically and in this instance, then passed to
      // OwnedVideoEngine and to native code.
      Surface surface = new Surface(surfaceTex);
      remoteSurface = surface;
      this.ownedRemoteSurface = surface;
      OwnedVideoEngine.setRemoteSurface(callId, surface);
      onSurfaceReady(this.enginePtr, callId, remoteSurface);
   }
   
   @Override
   public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
      Log.i(TAG, "onSurfaceTextureDestroyed callId=" + callId);
      // Only the current callback notifies native code, but any instance clears and releases the
      // surface it created.
      if (remoteCallback == this) {
         onSurfaceDestroyed(this.enginePtr, callId);
      }
      Surface owned = this.ownedRemoteSurface;
      if (owned != null) {
         OwnedVideoEngine.clearRemoteSurface(owned);
         // The static reference is cleared only while it is still this instance's surface, so a
         // newer surface from another callback survives.
         if (remoteSurface == this.ownedRemoteSurface) {
            remoteSurface = null;
         }
         this.ownedRemoteSurface.release();
         this.ownedRemoteSurface = null;
      }
      // Returning true lets the TextureView release the SurfaceTexture itself.
      return true;
   }

   @Override
   public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
      Log.i(TAG, "onSurfaceTextureSizeChanged " + width + "x" + height + " callId=" + callId);
   }

   @Override
   public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

   /**
    * Native entry points; each takes the engine pointer this class was given.
    */
   public static native void onOrientationChanged(long enginePtr, int degrees);

   public static native void onSurfaceDestroyed(long enginePtr, int callId);

   public static native void onSurfaceReady(long enginePtr, int callId, Surface surface);

   public static native void setRearSensorOrientation(long enginePtr, int degrees);

   public static native void setSensorOrientation(long enginePtr, int degrees);
}
