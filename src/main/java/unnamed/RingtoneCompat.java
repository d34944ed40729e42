package unnamed;

import android.media.AudioManager;
import android.media.Ringtone;

/** API 28 audio members, called only where SDK_INT >= 28 was checked. */
public final class RingtoneCompat {
    private RingtoneCompat() {
    }

    /** The ringtone loops until stopped. */
    public static void setPlaybackFlags(Ringtone ringtone) {
        ringtone.setLooping(true);
    }

    /** Lowest index of the in-call volume. */
    public static int getStreamMinVolume(AudioManager audioManager) {
        return audioManager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL);
    }
}
