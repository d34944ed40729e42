/*
 * Copies an NV12 frame into three destination ByteBuffers that use caller-given row and pixel
 * strides. NV12 is a full-size Y plane followed by one half-resolution plane of interleaved U and
 * V bytes. convertToPlanes validates the frame size, checks each destination layout with
 * checkPlaneLayout, then calls copyPlane once per plane. Writes use absolute puts, so buffer
 * positions stay unchanged.
 */
package unnamed;

import java.nio.ByteBuffer;

public abstract class Nv12Converter {

    public static void checkPlaneLayout(
            final ByteBuffer plane,
            final int width,
            final int height,
            final int rowStride,
            final int pixelStride) {

        final long maxOffset;
        {
            final long lastPixel = width - 1;

            // Bytes spanned by one row: for width 4 and pixelStride 2, (4-1)*2+1 = 7.
            maxOffset = lastPixel * pixelStride + 1;
        }

        // A read-only buffer could not accept the writes, so it is rejected up front.
        boolean rejected = plane.isReadOnly();

        if (!rejected) {

            rejected = pixelStride < 1 || rowStride < maxOffset;
        }

        if (!rejected) {

            final long lastPixel = height - 1;
            // Bytes needed past the buffer's position. For example, height 3, rowStride 8 and
            // maxOffset 7 give 2*8+7 = 23, which must not exceed remaining().
            final long totalBytes = lastPixel * rowStride + maxOffset;

            rejected = totalBytes > plane.remaining();
        }

        if (rejected) Preconditions.illegalState("Invalid encoder YUV plane layout");
    }

    public static void convertToPlanes(
            final byte[] src,
            final int width,
            final int height,
            final ByteBuffer yDst,
            final int yStride,
            final int yPx,
            final ByteBuffer uDst,
            final int uStride,
            final int uPx,
            final ByteBuffer vDst,
            final int vStride,
            final int vPx) {

        boolean valid = width > 0 && height > 0;

        // Chroma is halved in both directions, so odd dimensions cannot be split evenly.
        if (valid) valid = (width & 1) == 0 && (height & 1) == 0;

        if (valid) {

            final int area = width * height;
            // For example, a 4x2 frame has 8 luma bytes plus 4 interleaved chroma bytes, 12 in
            // all.
            final int expectedSize = area * 3 / 2;

            valid = src.length == expectedSize;
        }

        if (!valid) {

            Preconditions.illegalState("Invalid NV12 frame dimensions");
            return;
        }

        checkPlaneLayout(yDst, width, height, yStride, yPx);
        checkPlaneLayout(uDst, width / 2, height / 2, uStride, uPx);
        checkPlaneLayout(vDst, width / 2, height / 2, vStride, vPx);

        copyPlane(src, 0, width, 1,
                width, height, yDst, yStride, yPx);

        // U starts right after the Y plane and takes every second byte. Its source row stride
        // stays width, because each chroma row holds width/2 pairs. V below starts one byte later.
        copyPlane(src, width * height, width, 2,
                width / 2, height / 2, uDst, uStride, uPx);

        copyPlane(src, width * height + 1, width, 2,
                width / 2, height / 2, vDst, vStride, vPx);
    }

    public static void copyPlane(
            final byte[] src,
            final int srcStart,
            final int srcStride,
            final int srcIncrement,
            final int width,
            final int height,
            final ByteBuffer dst,
            final int dstStride,
            final int dstIncrement) {

        // Offsets count from the current position, which matches the remaining() check in
        // checkPlaneLayout.
        final int dstStart = dst.position();

        for (int row = 0; row < height; row++) {

            final int srcRow = srcStart + row * srcStride;
            final int dstRow = dstStart + row * dstStride;

            for (int col = 0; col < width; col++) {

                dst.put(
                        dstRow + col * dstIncrement,
                        src[srcRow + col * srcIncrement]);
            }
        }
    }
}
