package co.jalrizo.sessioncloud.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.jalrizo.sessioncloud.MainActivity;
import co.jalrizo.sessioncloud.main.ChannelDriver;
import co.norvelix.video.ShadowOwnedVideoSurface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J21: the in-call video overlay MainActivity shows from call snapshots, and its video views. */
@RunWith(RobolectricTestRunner.class)
public class VideoOverlayTest {
    private static final int MUTE = 2131230844;
    private static final int UNMUTE = 2131230845;
    private static final int HOLD = 2131230841;
    private static final int RESUME = 2131230842;

    private static Map<String, Object> videoCall(String callId, int mediaId, int state, Object... extra) {
        Map<String, Object> call = new HashMap<>();
        call.put("callId", callId);
        call.put("mediaId", mediaId);
        call.put("state", state);
        call.put("incoming", false);
        call.put("videoActive", true);
        for (int i = 0; i < extra.length; i += 2) {
            call.put((String) extra[i], extra[i + 1]);
        }
        return call;
    }

    private static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** The overlay the activity added to its content view, or null. */
    private static FrameLayout overlay(MainActivity activity) {
        ViewGroup content = content(activity);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof FrameLayout && ((FrameLayout) child).findViewWithTag("localview_tag") != null) {
                return (FrameLayout) child;
            }
        }
        return null;
    }

    private static ImageButton button(FrameLayout overlay, String label) {
        ArrayList<View> found = new ArrayList<>();
        overlay.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            if (view instanceof ImageButton) {
                return (ImageButton) view;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static String label(ImageButton button) {
        return ((TextView) ((LinearLayout) button.getParent()).getChildAt(1)).getText().toString();
    }

    /** J21: a video call in the snapshot opens the overlay with its controls, the remote view behind
     *  them and the local preview; the views' surfaces reach the engine; a later snapshot updates
     *  the controls in place, and one with no video call closes it all. */
    @Test
    public void snapshotShowsAndClosesVideoOverlay() {
        ChannelDriver driver = new ChannelDriver();
        MainActivity activity = driver.activity;
        int orientationBefore = activity.getRequestedOrientation();

        activity.updateCallOverlay(Collections.singletonList(videoCall("c1", 7, 3, "autoSpeaker", true)));
        ChannelDriver.idle();
        FrameLayout overlay = overlay(activity);
        ImageButton mute = button(overlay, "Mute");
        ImageButton hold = button(overlay, "Hold");
        assertEquals(MUTE, icon(mute));
        assertEquals(HOLD, icon(hold));
        assertEquals(2, activity.getRequestedOrientation());
        AudioManager audio = activity.getSystemService(AudioManager.class);
        assertTrue(audio.isSpeakerphoneOn());

        // The remote view sits behind everything else; the local preview is in the corner view.
        TextureView remote = (TextureView) overlay.getChildAt(0);
        ViewGroup corner = overlay.findViewWithTag("localview_tag");
        TextureView local = (TextureView) ((ViewGroup) corner.getChildAt(0)).getChildAt(0);
        remote.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 1080, 1920);
        Surface remoteSurface = ShadowOwnedVideoSurface.remoteSurfaces.get(7);
        assertTrue(remoteSurface.isValid());
        local.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(2), 360, 480);
        assertEquals(270, ShadowOwnedVideoSurface.sensorOrientation);
        assertEquals(90, ShadowOwnedVideoSurface.rearSensorOrientation);

        // Same call: the engine's muted and held flags redraw the controls in place.
        activity.updateCallOverlay(Collections.singletonList(videoCall("c1", 7, 4, "microphoneMuted", true)));
        assertSame(overlay, overlay(activity));
        assertEquals(UNMUTE, icon(mute));
        assertEquals("Unmute", label(mute));
        assertEquals(RESUME, icon(hold));
        assertEquals("Resume", label(hold));
        assertEquals(View.VISIBLE, overlay.findViewWithTag("video_hold_placeholder").getVisibility());

        activity.updateCallOverlay(Collections.EMPTY_LIST);
        assertNull(overlay(activity));
        assertFalse(ShadowOwnedVideoSurface.remoteSurfaces.containsKey(7));
        assertFalse(remoteSurface.isValid());
        assertEquals(orientationBefore, activity.getRequestedOrientation());
    }

    /** While locked, turning video on answers upgrade_required before the engine is asked. */
    @Test
    public void videoNeedsTheUnlock() {
        ChannelDriver driver = new ChannelDriver();
        Map<String, Object> videoOn = new HashMap<>();
        videoOn.put("callId", "c1");
        videoOn.put("enabled", true);
        assertEquals("upgrade_required", driver.call("videoCall", videoOn).code);
        assertEquals("upgrade_required", driver.call("dialVideo", "200").code);
        Map<String, Object> accept = new HashMap<>();
        accept.put("callId", "c1");
        accept.put("accepted", true);
        assertEquals("upgrade_required", driver.call("answerIncomingVideo", accept).code);
    }

    /** Which call the overlay shows: a ringing incoming call hides it, the last video call in the
     *  list wins, a call without a media id is not shown; a hold that the engine reports failed is
     *  dropped with a toast; another call in focus rebuilds the overlay. */
    @Test
    public void overlayFollowsTheFocusedCall() {
        ChannelDriver driver = new ChannelDriver();
        MainActivity activity = driver.activity;
        List<Map<String, Object>> calls = new ArrayList<>();
        calls.add(videoCall("a", 1, 3));
        calls.add(videoCall("b", 2, 3));
        activity.updateCallOverlay(calls);
        FrameLayout first = overlay(activity);
        assertEquals("b", activity.videoOverlay.callId);

        Map<String, Object> ringing = new HashMap<>();
        ringing.put("callId", "r");
        ringing.put("state", 1);
        ringing.put("incoming", true);
        calls.add(ringing);
        activity.updateCallOverlay(calls);
        assertNull(overlay(activity));

        Map<String, Object> noMedia = videoCall("n", 0, 3);
        noMedia.remove("mediaId");
        activity.updateCallOverlay(Collections.singletonList(noMedia));
        assertNull(overlay(activity));

        activity.updateCallOverlay(Collections.singletonList(videoCall("a", 1, 3)));
        FrameLayout second = overlay(activity);
        assertTrue(second != null && second != first);

        // A hold is pending; a new hold-failure count from the engine drops it with a toast.
        activity.videoOverlay.holdPending = Boolean.TRUE;
        activity.updateCallOverlay(Collections.singletonList(videoCall("a", 1, 3, "holdFailureSequence", 1L)));
        assertNull(activity.videoOverlay.holdPending);
        assertEquals("Unable to change Hold", ShadowToast.getTextOfLatestToast());
        assertEquals("Hold", label(button(second, "Hold")));

        // Another video call in focus: the old overlay goes and a new one is built for it.
        activity.updateCallOverlay(Collections.singletonList(videoCall("b", 2, 3)));
        FrameLayout third = overlay(activity);
        assertTrue(third != null && third != second && second.getParent() == null);
        assertEquals("b", activity.videoOverlay.callId);
    }
}
