package unnamed;

/**
 * Stand-in for the state of io.flutter.embedding.engine.systemchannels.RestorationChannel (the
 * Flutter embedding is not available): the restoration data last sent to the framework.
 */
public final class ByteBufferHolder {
    public byte[] pendingData;
}
