package co.jalrizo.sessioncloud.av;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.jalrizo.sessioncloud.MainActivity;
import co.jalrizo.sessioncloud.main.ChannelDriver;
import co.norvelix.video.OwnedVideoEngine;
import co.norvelix.video.OwnedVideoSurface;
import co.norvelix.video.ShadowOwnedVideoEngine;
import co.norvelix.video.ShadowOwnedVideoSurface;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import videodevice.ShadowAvcCodec;
import videodevice.ShadowCameraImage;
import videodevice.ShadowCameraStream;

/** J21: the engine's calls into OwnedVideoEngine (start, frames, key frames, stop), camera to encoder
 *  to engine and engine to decoder to the remote view, on the camera and codec stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAvcCodec.class, ShadowCameraStream.class, ShadowCameraImage.class})
public class VideoEngineTest {
    private static final int CALL = 7;
    private ChannelDriver driver;
    private Surface remoteSurface;
    private TextureView remote;
    private FrameLayout overlay;
    private ShadowCameraManager cameras;
    private Sensor accelerometer;
    private SensorManager sensors;

    private static CameraCharacteristics camera(int facing, int sensorDegrees) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorDegrees);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        return characteristics;
    }

    /** An activity with a video call's overlay on screen, its views' surfaces ready, and two cameras. */
    @Before
    public void setUp() {
        // A device has been up a while (the engine limits key-frame requests to one per 500 ms).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        ShadowAvcCodec.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        driver = new ChannelDriver();
        MainActivity activity = driver.activity;
        cameras = Shadow.extract(activity.getSystemService(CameraManager.class));
        cameras.addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90));
        cameras.addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270));
        sensors = activity.getSystemService(SensorManager.class);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        Map<String, Object> call = new HashMap<>();
        call.put("callId", "c1");
        call.put("mediaId", CALL);
        call.put("state", 3);
        call.put("videoActive", true);
        activity.updateCallOverlay(Collections.singletonList(call));
        ChannelDriver.idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        overlay = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        remote = (TextureView) overlay.getChildAt(0);
        ViewGroup corner = overlay.findViewWithTag("localview_tag");
        TextureView local = (TextureView) ((ViewGroup) corner.getChildAt(0)).getChildAt(0);
        remote.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 1080, 1920);
        local.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(2), 360, 480);
        remoteSurface = ShadowOwnedVideoSurface.remoteSurfaces.get(CALL);
        settle();
    }

    @After
    public void tearDown() {
        // The engine's video state is static: the device is upright again and the engine ends media
        // when its call ends.
        OwnedVideoEngine.setDeviceOrientation(0);
        if (OwnedVideoEngine.isMediaStarted()) {
            OwnedVideoEngine.stopFromNative(OwnedVideoEngine.getActiveCallId());
            settle();
        }
    }

    private static Looper looperOf(String threadName) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals(threadName) && thread.isAlive()) {
                return ((HandlerThread) thread).getLooper();
            }
        }
        throw new AssertionError("no thread " + threadName);
    }

    /** Lets the UI, media and decoder threads run what is due, moving the clock 200 ms. */
    private static void settle() {
        Looper media = looperOf("OwnedVideoMedia");
        Looper decoder = looperOf("OwnedVideoDecoder");
        for (int i = 0; i < 10; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            ChannelDriver.idle();
            shadowOf(media).idle();
            shadowOf(decoder).idle();
        }
        ChannelDriver.idle();
    }

    private static byte[] sent(int index) {
        ShadowOwnedVideoEngine.SentFrame frame = ShadowOwnedVideoEngine.sentFrames.get(index);
        assertEquals(CALL, frame.callId);
        return frame.payload;
    }

    /** NAL type of an access unit that starts with a 4-byte start code. */
    private static int nalType(byte[] accessUnit) {
        assertArrayEquals(new byte[]{0, 0, 0, 1}, java.util.Arrays.copyOf(accessUnit, 4));
        return accessUnit[4] & 0x1f;
    }

    /** The picture bytes of a one-slice access unit, emulation-prevention bytes removed. */
    private static byte[] picture(byte[] accessUnit) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int zeros = 0;
        for (int i = 5; i < accessUnit.length; i++) {
            if (zeros >= 2 && accessUnit[i] == 3) {
                zeros = 0;
                continue;
            }
            out.write(accessUnit[i]);
            zeros = accessUnit[i] == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    private static int at(byte[] bytes, int index) {
        return bytes[index] & 0xff;
    }

    /** The camera pattern's luma at (x, y), less its per-frame offset, modulo 256. */
    private static int luma(int x, int y) {
        return ShadowCameraImage.luma(x, y, 0);
    }

    /** Luma at (x, y) of a picture of the given width, less the luma at (0, 0), modulo 256. */
    private static int lumaDiff(byte[] picture, int width, int x, int y) {
        return (at(picture, y * width + x) - at(picture, 0)) & 0xff;
    }

    /** J21: the engine starts video for a call; camera frames go turned upright through the encoder
     *  to the engine, a key frame when the engine asks for one; frames from the engine are decoded
     *  onto the remote view; the engine's stop ends it all. */
    @Test
    public void engineCallsRunVideoBothWays() {
        OwnedVideoEngine.startFromNative(CALL, 96, 96, 0x1234abcd);
        settle();
        assertTrue(OwnedVideoEngine.isMediaStarted());
        assertEquals("1", OwnedVideoEngine.getCamera().getId());
        List<Surface> targets = ShadowCameraStream.targets();
        assertEquals(2, targets.size());
        assertTrue(targets.contains(OwnedVideoSurface.getLocalSurface()));
        // The decoder came up on the remote view and asked the far end for a key frame.
        assertSame(remoteSurface, ShadowAvcCodec.renderSurface);
        assertEquals(Collections.singletonList(CALL), ShadowOwnedVideoEngine.keyFrameRequests);

        assertTrue(ShadowCameraStream.captureFrame());
        settle();
        byte[] first = sent(0);
        assertEquals(5, nalType(first));
        // Front camera at 270 degrees, device upright: the 640x480 frame is sent 480 wide, 640 high,
        // as planar 4:2:0: pixel (x, y) comes from camera pixel (639 - y, x).
        byte[] picture = picture(first);
        assertEquals(480 * 640 * 3 / 2, picture.length);
        // (The pattern's luma is x + 2y plus a per-frame offset: compare with pixel (0, 0).)
        assertEquals((luma(639 - 3, 10) - luma(639, 0)) & 0xff, lumaDiff(picture, 480, 10, 3));
        assertEquals((luma(639 - 100, 0) - luma(639, 0)) & 0xff, lumaDiff(picture, 480, 0, 100));
        int u = 480 * 640;
        int v = u + 240 * 320;
        assertEquals(ShadowCameraImage.cb(319 - 5, 3), at(picture, u + 5 * 240 + 3));
        assertEquals(ShadowCameraImage.cr(319 - 5, 3), at(picture, v + 5 * 240 + 3));

        ShadowCameraStream.captureFrame();
        settle();
        assertEquals(1, nalType(sent(1)));
        OwnedVideoEngine.requestKeyFrameFromNative(CALL);
        settle();
        ShadowCameraStream.captureFrame();
        settle();
        assertEquals(5, nalType(sent(2)));

        OwnedVideoEngine.onEncodedFrameFromNative(CALL, first, 90_000L);
        settle();
        assertEquals(1, ShadowAvcCodec.renderedPictures);
        assertArrayEquals(picture, ShadowAvcCodec.lastPicture);
        // The decoded size fits the remote view into the overlay, centred, aspect kept.
        FrameLayout.LayoutParams fitted = (FrameLayout.LayoutParams) remote.getLayoutParams();
        assertEquals(overlay.getWidth(), fitted.width);
        assertEquals(overlay.getWidth() * 3 / 4, fitted.height);

        OwnedVideoEngine.stopFromNative(CALL);
        settle();
        assertFalse(OwnedVideoEngine.isMediaStarted());
        assertNull(OwnedVideoEngine.getCamera());
        assertFalse(ShadowCameraStream.captureFrame());
        OwnedVideoEngine.onEncodedFrameFromNative(CALL, first, 180_000L);
        settle();
        assertEquals(1, ShadowAvcCodec.renderedPictures);
    }

    /** Receiving waits for a key frame, asking the far end for one at most every 500 ms, ignores
     *  other calls' frames and drops stale ones; hiding the app stops camera and decoding and showing it restarts them;
     *  a device turn rebuilds the encoder for the new picture orientation; Switch takes the other
     *  camera; a lost camera is reopened. */
    @Test
    public void receiveRulesVisibilityTurnAndSwitch() {
        OwnedVideoEngine.startFromNative(CALL, 96, 96, 1);
        settle();
        ShadowCameraStream.captureFrame();
        settle();
        ShadowCameraStream.captureFrame();
        settle();
        byte[] key = sent(0);
        byte[] delta = sent(1);
        assertEquals(1, nalType(delta));

        int requests = ShadowOwnedVideoEngine.keyFrameRequests.size();
        OwnedVideoEngine.onEncodedFrameFromNative(CALL, delta, 3000);
        OwnedVideoEngine.onEncodedFrameFromNative(CALL, delta, 6000);
        settle();
        assertEquals(0, ShadowAvcCodec.renderedPictures);
        assertEquals(requests + 1, ShadowOwnedVideoEngine.keyFrameRequests.size());
        OwnedVideoEngine.onEncodedFrameFromNative(CALL, key, 9000);
        OwnedVideoEngine.onEncodedFrameFromNative(CALL, delta, 12000);
        OwnedVideoEngine.onEncodedFrameFromNative(CALL + 1, key, 12000);
        settle();
        assertEquals(2, ShadowAvcCodec.renderedPictures);

        // A frame that waited over 400 ms for the decoder thread is stale: dropped, key frame asked for.
        requests = ShadowOwnedVideoEngine.keyFrameRequests.size();
        Looper decoderLooper = looperOf("OwnedVideoDecoder");
        shadowOf(decoderLooper).pause();
        OwnedVideoEngine.onEncodedFrameFromNative(CALL, delta, 15000);
        ShadowSystemClock.advanceBy(Duration.ofMillis(450));
        shadowOf(decoderLooper).unPause();
        settle();
        assertEquals(2, ShadowAvcCodec.renderedPictures);
        assertEquals(requests + 1, ShadowOwnedVideoEngine.keyFrameRequests.size());

        driver.controller.pause().stop();
        settle();
        assertTrue(ShadowCameraStream.targets().isEmpty());
        OwnedVideoEngine.onEncodedFrameFromNative(CALL, key, 15000);
        settle();
        assertEquals(2, ShadowAvcCodec.renderedPictures);
        driver.controller.start().resume();
        settle();
        assertEquals(2, ShadowCameraStream.targets().size());
        OwnedVideoEngine.onEncodedFrameFromNative(CALL, key, 18000);
        settle();
        assertEquals(3, ShadowAvcCodec.renderedPictures);

        // Turned a quarter (gravity along -x: 90 degrees): the front camera's frame is now sent
        // 640x480, upside down.
        int before = ShadowOwnedVideoEngine.sentFrames.size();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{-9.8f, 0f, 0f}).build());
        settle();
        assertEquals(90, ShadowOwnedVideoSurface.deviceOrientation);
        ShadowCameraStream.captureFrame();
        settle();
        byte[] turned = sent(before);
        assertEquals(5, nalType(turned));
        byte[] picture = picture(turned);
        assertEquals(640 * 480 * 3 / 2, picture.length);
        assertEquals((luma(639 - 10, 479 - 20) - luma(639, 479)) & 0xff, lumaDiff(picture, 640, 10, 20));

        ArrayList<View> found = new ArrayList<>();
        overlay.findViewsWithText(found, "Switch", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        settle();
        assertEquals("0", OwnedVideoEngine.getCamera().getId());
        // The rear camera (sensor 90) turns with the device: in that landscape its frame is sent
        // upside down as well.
        before = ShadowOwnedVideoEngine.sentFrames.size();
        ShadowCameraStream.captureFrame();
        settle();
        assertEquals((luma(639 - 10, 479 - 20) - luma(639, 479)) & 0xff, lumaDiff(picture(sent(before)), 640, 10, 20));
        found.get(0).performClick();
        settle();
        assertEquals("1", OwnedVideoEngine.getCamera().getId());

        // A camera taken by another app is opened again 500 ms later.
        cameras.triggerDisconnect();
        settle();
        assertNull(OwnedVideoEngine.getCamera());
        assertTrue(ShadowCameraStream.targets().isEmpty());
        settle();
        settle();
        assertEquals("1", OwnedVideoEngine.getCamera().getId());
        assertEquals(2, ShadowCameraStream.targets().size());
    }
}
