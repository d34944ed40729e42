/*
 * When invoked as a Kotlin Function0, runs one action chosen by kind: starting or stopping a local
 * ringback tone, moving the AudioManager into or out of communication mode, refreshing engine
 * policy, building a TLS provider, or returning a fixed integer. Kinds 1 and 2 share the active
 * tone through NorveLixAudio.toneGenerator, so a stop releases what a start kept.
 */
package unnamed;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.util.Log;

import co.jalrizo.sessioncloud.NorveLixAudio;
import co.jalrizo.sessioncloud.NorveLixEngine;
import co.jalrizo.sessioncloud.NorveLixPlatform;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SessionAudioTask implements Function0
{
  /**
   * Fixed at construction; only values 1 to 7 are handled.
   */
  public final int kind;

  public SessionAudioTask(int kind)
  {
    this.kind = kind;
  }

  /**
   * Each kind value selects one fixed action; an unknown kind is rejected.
   */
  @Override
  public final Object invoke()
  {
    switch (kind) {
      // Returns a Boolean, true only when the tone starts; kinds 2 to 5 return Unit.
      case 1:
        ToneGenerator generator = null;
        try {
          // Volume 80 on the 0 to 100 scale.
          generator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
          if (generator.startTone(ToneGenerator.TONE_SUP_RINGTONE)) {
            // The generator is kept only when the tone really starts, in place of any earlier one,
            // which is released. Otherwise the finally block releases it.
            if (NorveLixAudio.toneGenerator != null) NorveLixAudio.toneGenerator.release();
            NorveLixAudio.toneGenerator = generator;
            Log.i("NorveLixAudio", "Local ringback started");
            return true;
          }
          Log.w("NorveLixAudio", "Local ringback could not start");
          return false;
        } catch (RuntimeException runtimeException) {
          // If the constructor fails, generator stays null and finally has nothing to release.
          Log.w("NorveLixAudio", "Local ringback unavailable (" + runtimeException.getClass().getSimpleName() + ")");
          return false;
        } finally {
          // A generator that was not kept as the active ringback is released here
          if (NorveLixAudio.toneGenerator != generator && generator != null)
            generator.release();
        }
      case 2:
        ToneGenerator ringback = NorveLixAudio.toneGenerator;
        if (ringback != null) {
          // Release sits in finally so the generator is freed even if stopTone throws. The field
          // is cleared either way, so a second stop only logs.
          try {
            ringback.stopTone();
          } finally {
            ringback.release();
          }
        }
        NorveLixAudio.toneGenerator = null;
        Log.i("NorveLixAudio", "Local ringback stopped");
        return Unit.INSTANCE;
      case 3:
        AudioManager audioManager = NorveLixAudio.audioManager;
        // With no AudioManager the mode stays unchanged, yet the log still reports it as acquired.
        if (audioManager != null) {
          audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        Log.i("NorveLixAudio", "Communication audio acquired");
        return Unit.INSTANCE;
      case 4:
        NorveLixAudio.ringingTimer.cancel();
        AudioManager audio = NorveLixAudio.audioManager;
        if (audio != null) {
          // API 31 and later clear the communication device. Older versions stop Bluetooth SCO
          // only when the ready flag shows it is on, and then turn the speakerphone off.
          if (Build.VERSION.SDK_INT >= 31) {
            audio.clearCommunicationDevice();
          } else {
            if (NorveLixAudio.ready) {
              audio.stopBluetoothSco();
              audio.setBluetoothScoOn(false);
              NorveLixAudio.ready = false;
            }
            audio.setSpeakerphoneOn(false);
          }
          // The mode returns to normal on every version once an AudioManager exists.
          audio.setMode(AudioManager.MODE_NORMAL);
        }
        Log.i("NorveLixAudio", "Communication audio released");
        return Unit.INSTANCE;
      case 5:
        NorveLixEngine.refreshStandalonePolicy();
        return Unit.INSTANCE;
      case 6:
        return NorveLixPlatform.buildLegacyTlsProvider();
      // The constant is returned boxed as an Integer.
      case 7: return 33554432;
      default:
        throw new IllegalArgumentException("Unknown SessionAudioTask kind " + kind);
    }
  }
}
