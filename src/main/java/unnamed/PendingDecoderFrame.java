package unnamed;

/**
 * One received access unit waiting for a decoder input buffer. timestamp is the extended 90 kHz
 * RTP timestamp; postedElapsedNanos is the elapsedRealtimeNanos time the frame was handed over.
 */
public final class PendingDecoderFrame {
    public final byte[] data;
    public final long timestamp;
    public final long postedElapsedNanos;
    public final boolean keyFrame;

    public PendingDecoderFrame(byte[] data, long timestamp, long postedElapsedNanos, boolean keyFrame) {
        this.data = data;
        this.timestamp = timestamp;
        this.postedElapsedNanos = postedElapsedNanos;
        this.keyFrame = keyFrame;
    }
}
