/*
 * A Flutter plugin that serves the fc_native_video_thumbnail method channel and runs thumbnail
 * requests on a background coroutine. Attaching creates the channel, registers this object as its
 * handler and keeps the application context, and detaching removes the handler, so attach must
 * come first. fitDimensions scales a size down to fit a target box while keeping the aspect ratio.
 */
package unnamed;

import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;

import kotlin.Pair;
import kotlin.math.MathKt;

public final class VideoThumbnailPlugin implements EnginePlugin, MethodCallListener {
    public PluginMethodChannel channel;
    public Context context;

    public static final Pair fitDimensions(VideoThumbnailPlugin plugin, int width, int height, int targetWidth, int targetHeight) {
        // The smaller scale factor makes both sides fit. For example, 1920x1080 into a 640x640 box
        // gives min(0.333, 0.593) = 0.333, which yields 640x360.
        double ratio = Math.min((double) targetWidth / width, (double) targetHeight / height);
        // A ratio of 1 or more means the source already fits, so it is returned unchanged and
        // never enlarged.
        if (ratio >= 1.0) {
            return new Pair(width, height);
        }
        int newWidth = MathKt.roundToInt(width * ratio);
        int newHeight = MathKt.roundToInt(height * ratio);
        return new Pair(newWidth, newHeight);
    }

    @Override
    public void onAttachedToEngine(EngineBinding binding) {
        PluginMethodChannel channel = new PluginMethodChannel(binding.messenger, "fc_native_video_thumbnail");
        this.channel = channel;
        channel.setCallHandler(this);
        Context context = binding.applicationContext;
        context.getClass();
        this.context = context;
    }

    @Override
    public void onDetachedFromEngine(EngineBinding binding) {
        binding.getClass();
        PluginMethodChannel codec = this.channel;
        if (codec != null) {
            codec.setCallHandler(null);
        } else {
            // Detaching before any attach leaves channel null, and this throws the
            // uninitialized-property exception.
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("channel");
            throw null;
        }
    }

    @Override
    public void onMethodCall(PluginMethodCall call, PluginResult result) {
        call.getClass();
        // Both save methods go to the same task, which receives isSaveToBytes to tell them apart.
        // Any other method name gets notImplemented.
        boolean isSaveToFile = Objects.equals(call.method, "saveThumbnailToFile");
        boolean isSaveToBytes = Objects.equals(call.method, "saveThumbnailToBytes");
        if (isSaveToFile || isSaveToBytes) {
            // The handler returns at once, and the launched task holds the result object and is
            // the only place that can reply on it.
            CoroutineLauncher.launch(ScopeFactory.create(WorkDispatchers.background), null, new ThumbnailRequestTask(call, this, isSaveToBytes, (MethodChannel.Result) result, null), 3);
        } else {
            ((MethodChannel.Result) result).notImplemented();
        }
    }
}
