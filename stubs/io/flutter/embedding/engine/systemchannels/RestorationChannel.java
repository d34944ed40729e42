package io.flutter.embedding.engine.systemchannels;

/**
 * Stand-in for io.flutter.embedding.engine.systemchannels.RestorationChannel (the Flutter
 * embedding is not available): only the restoration data last sent to the framework.
 */
public final class RestorationChannel {
    public byte[] restorationData;
}
