/*
 * Static pass-throughs to Android APIs: scaled video frames from a MediaMetadataRetriever, a
 * DelegateLastClassLoader, and the lock-screen and screen-on flags of MainActivity.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import co.jalrizo.sessioncloud.MainActivity;

import dalvik.system.DelegateLastClassLoader;

public abstract class ScreenAndFrameHelper {

    /**
     * Requests time -1 with OPTION_CLOSEST_SYNC. The frame is scaled to fit within maxWidth by
     * maxHeight while keeping its aspect ratio.
     */
    public static Bitmap getVideoThumbnail(MediaMetadataRetriever metadataRetriever,
            int maxWidth, int maxHeight) {
        return metadataRetriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                maxWidth, maxHeight);
    }

    /**
     * timeUs is in microseconds, and the sync frame nearest to it is returned, scaled the same
     * way.
     */
    public static Bitmap getVideoFrameAtTime(MediaMetadataRetriever metadataRetriever,
            long timeUs, int maxWidth, int maxHeight) {
        return metadataRetriever.getScaledFrameAtTime(timeUs,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC, maxWidth, maxHeight);
    }

    /**
     * Classes are looked up in dexPath before loaderToWrap, which serves as the parent.
     */
    public static DelegateLastClassLoader createClassLoader(ClassLoader loaderToWrap,
            String dexPath) {
        return new DelegateLastClassLoader(dexPath, loaderToWrap);
    }

    public static void release() {
    }

    /**
     * The show-when-locked and turn-screen-on flags are each set and cleared by separate methods
     * here.
     */
    public static void showOverLockScreen(MainActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnOnScreen(MainActivity activity) {
        activity.setTurnScreenOn(true);
    }

    public static void hideOverLockScreen(MainActivity activity) {
        activity.setShowWhenLocked(false);
    }

    public static void turnOffScreen(MainActivity activity) {
        activity.setTurnScreenOn(false);
    }
}
