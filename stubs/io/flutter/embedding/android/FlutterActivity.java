package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for io.flutter.embedding.android.FlutterActivity (the Flutter embedding is not
 * available): the Activity that hosts the UI engine. It keeps the engine's method channels by
 * name, and onCreate calls configureFlutterEngine() once, where the subclass registers its
 * channels.
 */
public abstract class FlutterActivity extends Activity {
    private final Map<String, MethodChannel> channels = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine();
    }

    public abstract void configureFlutterEngine();

    /** The channel of that name, created on first use. */
    public final MethodChannel channel(String name) {
        MethodChannel channel = channels.get(name);
        if (channel == null) {
            channel = new MethodChannel(name);
            channels.put(name, channel);
        }
        return channel;
    }
}
