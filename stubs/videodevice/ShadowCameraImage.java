// Stand-in for the pixels of a camera frame read through an ImageReader, which need the device's
// graphics buffers: Robolectric's ImageReader gives images with a size and format but no planes.
// Each YUV_420_888 image gets the layout a camera HAL commonly uses (full Y plane; chroma as one
// interleaved V,U plane, pixel stride 2), filled with a moving test pattern that depends on the
// pixel position and the image's timestamp (its frame number).
package videodevice;

import android.graphics.ImageFormat;
import android.media.Image;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowCameraImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject private Object realImage;

    /** Luma of the test pattern at (x, y) in frame number frame. */
    public static int luma(int x, int y, long frame) {
        return (int) ((x + 2 * y + 3 * frame) & 0xff);
    }

    /** Chroma (Cb, Cr) of the test pattern at chroma sample (x, y). */
    public static int cb(int x, int y) {
        return (64 + x) & 0xff;
    }

    public static int cr(int x, int y) {
        return (192 - y) & 0xff;
    }

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
        Image image = (Image) realImage;
        if (image.getFormat() != ImageFormat.YUV_420_888 || numPlanes != 3) {
            throw new UnsupportedOperationException("only YUV_420_888 camera frames");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        long frame = image.getTimestamp();
        byte[] luma = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luma[y * width + x] = (byte) luma(x, y, frame);
            }
        }
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        // V,U,V,U...: the V plane starts at 0 and the U plane at 1, both with pixel stride 2.
        byte[] chroma = new byte[width * chromaHeight];
        for (int y = 0; y < chromaHeight; y++) {
            for (int x = 0; x < chromaWidth; x++) {
                int at = y * width + 2 * x;
                chroma[at] = (byte) cr(x, y);
                chroma[at + 1] = (byte) cb(x, y);
            }
        }
        ByteBuffer interleaved = ByteBuffer.wrap(chroma);
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Constructor<?> plane = planeClass.getDeclaredConstructor(realImage.getClass(), int.class, int.class,
                ByteBuffer.class);
        plane.setAccessible(true);
        Object planes = Array.newInstance(planeClass, 3);
        Array.set(planes, 0, plane.newInstance(realImage, width, 1, ByteBuffer.wrap(luma)));
        interleaved.position(1);
        Array.set(planes, 1, plane.newInstance(realImage, width, 2, interleaved.slice()));
        interleaved.position(0);
        interleaved.limit(chroma.length - 1);
        Array.set(planes, 2, plane.newInstance(realImage, width, 2, interleaved.slice()));
        return planes;
    }
}
