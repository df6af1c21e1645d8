package idev.lockscreen.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import idev.lockscreen.control.LockPrefs;

/**
 * Key feedback of the lock views and the settings screens: a short click tone on each key press
 * while sound is on.
 */
public class ConfigHelper {
    private static final String TAG = "ConfigHelper";
    private static final int CLICK_TONE = ToneGenerator.TONE_PROP_BEEP;
    private static final int CLICK_DURATION_MS = 40;
    private static final int CLICK_VOLUME = 50;

    /**
     * Whether key presses click. Read from LockPrefs.isSoundOn whenever the instance is fetched;
     * the sound toggle sets it together with the stored preference.
     */
    public static boolean soundEnabled = false;

    private static ConfigHelper instance = null;

    private ToneGenerator toneGenerator = null;

    private ConfigHelper() {
    }

    public static synchronized ConfigHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigHelper();
        }
        soundEnabled = LockPrefs.isSoundOn(context);
        return instance;
    }

    public void performKeyFeedback() {
        if (!soundEnabled) return;
        if (toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, CLICK_VOLUME);
            } catch (RuntimeException e) {
                // The platform refuses a tone generator when no audio track is free.
                Log.w(TAG, "no tone generator", e);
                return;
            }
        }
        toneGenerator.startTone(CLICK_TONE, CLICK_DURATION_MS);
    }
}
