// Stand-in for the native engine norvelix_jni: the video natives of OwnedVideoEngine (upcall
// registration, remote key-frame requests, libyuv's Android420 rotation to NV12, and the RTP
// sender that takes encoded frames).
package co.norvelix.video;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(OwnedVideoEngine.class)
public class ShadowOwnedVideoEngine {
    /** One encoded frame handed to the engine for sending. */
    public static final class SentFrame {
        public final int callId;
        public final byte[] payload;
        public final long timestamp;

        SentFrame(int callId, byte[] payload, long timestamp) {
            this.callId = callId;
            this.payload = payload;
            this.timestamp = timestamp;
        }
    }

    /** Whether the Java upcall class was registered with the engine (once per process, as
     *  OwnedVideoEngine does it; reset() keeps it). */
    public static boolean registered;
    /** Encoded frames sent, oldest first. */
    public static final List<SentFrame> sentFrames = new ArrayList<>();
    /** Call ids for which a key frame was asked of the remote side, oldest first. */
    public static final List<Integer> keyFrameRequests = new ArrayList<>();

    @Resetter
    public static void reset() {
        synchronized (sentFrames) {
            sentFrames.clear();
        }
        synchronized (keyFrameRequests) {
            keyFrameRequests.clear();
        }
    }

    @Implementation
    protected static void nativeRegister() {
        registered = true;
    }

    @Implementation
    protected static boolean nativeRequestRemoteKeyFrame(int callId) {
        synchronized (keyFrameRequests) {
            keyFrameRequests.add(callId);
        }
        return true;
    }

    @Implementation
    protected static void nativeSendEncodedFrame(int callId, byte[] payload, long timestamp) {
        synchronized (sentFrames) {
            sentFrames.add(new SentFrame(callId, payload.clone(), timestamp));
        }
    }

    /**
     * Rotates a YUV 4:2:0 image (planes with row strides, chroma planes sharing a pixel stride)
     * clockwise by rotation degrees and writes it as NV12: the Y plane, then interleaved U,V.
     * At 90 and 270 degrees the result is height wide and width high. Null when the rotation is
     * not a multiple of 90 or a plane is too small for the size given.
     */
    @Implementation
    protected static byte[] nativeRotateYuv420(
            ByteBuffer y,
            int yRow,
            ByteBuffer u,
            int uRow,
            ByteBuffer v,
            int vRow,
            int uvPixel,
            int width,
            int height,
            int rotation) {
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            return null;
        }
        if (width <= 0 || height <= 0 || uvPixel <= 0) {
            return null;
        }
        final int chromaWidth = (width + 1) / 2;
        final int chromaHeight = (height + 1) / 2;
        final byte[] out = new byte[width * height + 2 * chromaWidth * chromaHeight];
        try {
            copyRotated(y, yRow, 1, null, 0, width, height, rotation, out, 0);
            copyRotated(u, uRow, uvPixel, v, vRow, chromaWidth, chromaHeight, rotation, out,
                    width * height);
        } catch (IndexOutOfBoundsException tooSmall) {
            return null;
        }
        return out;
    }

    /**
     * Writes one plane (second == null) or the interleaved pair first,second rotated into out at
     * offset. Buffers are read by absolute index from their start, as the native code reads the
     * direct buffer's address.
     */
    private static void copyRotated(ByteBuffer first, int firstRow, int pixel, ByteBuffer second,
            int secondRow, int width, int height, int rotation, byte[] out, int offset) {
        final boolean swap = rotation == 90 || rotation == 270;
        final int outWidth = swap ? height : width;
        final int outHeight = swap ? width : height;
        final int step = second == null ? 1 : 2;
        for (int dy = 0; dy < outHeight; dy++) {
            for (int dx = 0; dx < outWidth; dx++) {
                final int sx;
                final int sy;
                if (rotation == 90) {
                    sx = dy;
                    sy = height - 1 - dx;
                } else if (rotation == 180) {
                    sx = width - 1 - dx;
                    sy = height - 1 - dy;
                } else if (rotation == 270) {
                    sx = width - 1 - dy;
                    sy = dx;
                } else {
                    sx = dx;
                    sy = dy;
                }
                final int at = offset + (dy * outWidth + dx) * step;
                out[at] = first.get(sy * firstRow + sx * pixel);
                if (second != null) {
                    out[at + 1] = second.get(sy * secondRow + sx * pixel);
                }
            }
        }
    }
}
