/*
 * Static one-call wrappers around platform APIs for biometric prompts, keystore key specs, task
 * descriptions and image decoding, so callers can reach these APIs through a single class. Each
 * method forwards its arguments to exactly one framework call, except castAuthenticationResult,
 * which only performs a cast, and noOp, which does nothing.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.ImageDecoder;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;

import java.util.concurrent.ExecutorService;

public abstract class BiometricKeyCompat {

    public static BiometricPrompt.Builder newBiometricPromptBuilder(
            final Context context) {

        return new BiometricPrompt.Builder(context);
    }

    public static void addNegativeButton(
            final BiometricPrompt.Builder builder,
            final CharSequence text,
            final ExecutorService executor,
            final NoOpDialogClickListener listener) {

        // The listener receives clicks on the executor that is passed in.
        builder.setNegativeButton(text, executor, listener);
    }

    public static void castAuthenticationResult(final Object rawResult) {

        // only the cast: fails if the object is not an authentication result
        final BiometricPrompt.AuthenticationResult result =
                (BiometricPrompt.AuthenticationResult) rawResult;
    }

    public static ActivityManager.TaskDescription newTaskDescription(
            final int color, final String label) {

        // Passes 0 as the icon resource, so only the label and the primary color are set.
        return new ActivityManager.TaskDescription(label, 0, color);
    }

    public static void setDecoderAllocator(final ImageDecoder decoder) {

        // Forces software allocation, so decoded bitmaps are not hardware-backed.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }

    public static void setStrongBoxBacked(
            final KeyGenParameterSpec.Builder builder) {

        // Asks for the key to live in StrongBox hardware; key generation then depends on the
        // device having it.
        builder.setIsStrongBoxBacked(true);
    }

    public static void addNegativeButtonChecked(
            final BiometricPrompt.Builder builder,
            final CharSequence text,
            final ExecutorService executor,
            final NoOpDialogClickListener listener) {

        builder.setNegativeButton(text, executor, listener);
    }

    public static void enableUnlockedDeviceOnlyInPlace(
            final KeyGenParameterSpec.Builder builder) {

        builder.setUnlockedDeviceRequired(true);
    }

    public static KeyGenParameterSpec.Builder requireUnlockedDevice(
            final KeyGenParameterSpec.Builder builder) {

        // Returns the same builder so calls can be chained; the in-place variant above discards
        // it.
        return builder.setUnlockedDeviceRequired(true);
    }

    public static void noOp() {
    }
}
