package idev.lockscreen.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;

import idev.lockscreen.custom.mask.MaskStyles;

public class LockPrefs {
    /**
     * The styles run from 0 to 4, and STYLE_MAX is one past the last; setStyle stores any int
     * without checking it against this range.
     */
    public static final int STYLE_NONE = 0;
    public static final int STYLE_ONE = 1;
    public static final int STYLE_TWO = 2;
    public static final int STYLE_THREE = 3;
    public static final int STYLE_FOUR = 4;
    public static final int STYLE_MAX = 5;

    /**
     * All keys below live in this one file, opened with MODE_PRIVATE.
     */
    private static final String PREFS_NAME = "pass_code";

    private static final String PASSCODE_KEY = "passcode_key";
    private static final String ENABLE_KEY = "enable_key";
    private static final String WALLPAPER_KEY = "wallpaper_key";
    private static final String STYLE_KEY = "style_key";

    private static final String RECENT_LOCKED_KEY = "recent_locked_key";

    private static final String RECENT_PHONE_STATE_KEY = "recent_phone_state_key";

    private static final String SOUND_STATE_KEY = "sound_state_key";

    private static final String MASK_TYPE_KEY = "mask_type_key";

    private static final String CLEANUP_KEY = "cleanup_key";

    /**
     * Returned by getWallpaper only while no wallpaper path has been stored.
     */
    private static String DEFAULT_WALLPAPER = "assets://wallpaper/s3.jpg";


    /**
     * The default for the slide-unlock flag when it has never been set.
     */
    public static final boolean DEFAULT_FLAG = false;


    private static final String SLIDE_UNLOCK_KEY = "slide_unlock_key";


    public static void setStyle(int style, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(STYLE_KEY, style).apply();
    }

    public static int getStyle(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(STYLE_KEY, STYLE_NONE);
    }

    /**
     * Stored as the plain string given; putString with null removes the key, so getPasscode then
     * falls back to null.
     */
    public static void setPasscode(String passcode, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(PASSCODE_KEY, passcode).apply();
    }

    public static String getPasscode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PASSCODE_KEY, null);
    }

    /**
     * Writes an explicit true, and disableLock writes an explicit false rather than removing the
     * key, though both read the same as the default false.
     */
    public static void enableLock(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(ENABLE_KEY, true).apply();
    }

    public static boolean isLockEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(ENABLE_KEY, false);
    }

    public static void disableLock(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(ENABLE_KEY, false).apply();
    }

    public static String getWallpaper(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(WALLPAPER_KEY, DEFAULT_WALLPAPER);
    }

    /**
     * The blur path is cleared first, so getBlurWallpaper returns null until a new blurred path is
     * stored. Uri.decode turns percent escapes back into characters, so "a%20b.jpg" is stored as
     * "a b.jpg". The two writes are separate apply calls.
     */
    public static void setWallpaper(String path, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (LockPrefs.getBlurWallpaper(context) != null) {
            LockPrefs.setBlurWallpaper(null, context);
        }
        prefs.edit().putString(WALLPAPER_KEY, Uri.decode(path)).apply();
    }

    /**
     * Public and not final, unlike the other keys.
     */
    public static String BLUR_WALLPAPER_KEY = "blur_wallpaper_key";

    /**
     * Passing null removes the key, which is how setWallpaper drops the blurred path.
     */
    public static void setBlurWallpaper(String path, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(BLUR_WALLPAPER_KEY, path).apply();
    }

    public static String getBlurWallpaper(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(BLUR_WALLPAPER_KEY, null);
    }

    /**
     * Set by LockScreenService when a call starts ringing, to record whether the lock screen was
     * showing, and read again when the phone returns to idle.
     */
    public static boolean isRecentLocked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(RECENT_LOCKED_KEY, false);
    }

    public static void setRecentLocked(boolean value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(RECENT_LOCKED_KEY, value).apply();
    }

    /**
     * Defaults to CALL_STATE_IDLE, so the first ringing state always counts as a change of state.
     */
    public static int getRecentPhoneState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(RECENT_PHONE_STATE_KEY, TelephonyManager.CALL_STATE_IDLE);
    }

    public static void setRecentPhoneState(int recentPhoneState, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(RECENT_PHONE_STATE_KEY, recentPhoneState).apply();
    }

    public static void setSoundOn(boolean value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(SOUND_STATE_KEY, value).apply();
    }

    public static boolean isSoundOn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(SOUND_STATE_KEY, false);
    }

    public static void setMaskType(int index, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(MASK_TYPE_KEY, index).apply();
    }


    /**
     * Falls back to MaskStyles.DEFAULT_TYPE when no mask index has been stored.
     */
    public static int getMaskType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(MASK_TYPE_KEY, MaskStyles.DEFAULT_TYPE);
    }

    /**
     * Defaults to true, unlike the other boolean settings here.
     */
    public static boolean isCleanupEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(CLEANUP_KEY, true);
    }

    public static void setCleanupEnabled(boolean value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(CLEANUP_KEY, value).apply();
    }

    public static void setSlideUnlock(boolean value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(SLIDE_UNLOCK_KEY, value).apply();
    }

    public static boolean isSlideUnlock(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(SLIDE_UNLOCK_KEY, DEFAULT_FLAG);
    }

    private static final String TIME_LOCK_KEY = "time_lock";
    public static void setTimeLock(int value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(TIME_LOCK_KEY, value).apply();
    }

    /**
     * Returns 0 when no value has been stored; the meaning of the number is not defined in this
     * class.
     */
    public static int getTimeLock(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(TIME_LOCK_KEY, 0);
    }
}
