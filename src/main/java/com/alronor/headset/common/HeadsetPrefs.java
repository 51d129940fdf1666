/*
 * Reads and writes the headset app's persistent switches and values in private SharedPreferences
 * files, one getter or setter per key. Every method first checks for a null context: setters then
 * do nothing, boolean getters return false, int getters return -1 and getHeadsetKey returns null.
 * Setters write through commit, so the value is on disk before the call returns, and
 * createDeviceItem combines a name and address with the stored bts state.
 */
package com.alronor.headset.common;

import android.content.Context;
import android.content.SharedPreferences;

public class HeadsetPrefs {
    /**
     * Settings other than the headset key live in "com.alronor.headset.pref", TTS settings in
     * "com.alronor.headset.tts_pref"; getters and setters for a value must use the same file and
     * key.
     */
    public static void setBtsState(Context context, int state) {
        // A null context would fail when the application context is taken, so the write is skipped
        // without any signal to the caller.
        if (context == null) {
            return;
        }

        SharedPreferences pref = context.getApplicationContext().
                getSharedPreferences("com.alronor.headset.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("bts_state_key", state);
        // commit writes synchronously and returns whether it succeeded; that result is dropped
        // here and in every other setter, so a failed write goes unnoticed.
        editor.commit();
    }

    public static int getBtsState(Context context) {
        if (context == null) {
            // The -1 for a missing context is distinct from 0, which is what a context with no
            // stored value yields.
            return -1;
        }

        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
                "com.alronor.headset.pref", Context.MODE_PRIVATE);
        return pref.getInt("bts_state_key", 0);
    }

    public static boolean isOptionSwitchOn(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
                "com.alronor.headset.pref", Context.MODE_PRIVATE);
        return pref.getBoolean("option_switch_status_key", false);
    }

    public static void setRebootStatus(Context context, boolean rebootStatus) {
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getApplicationContext().
                getSharedPreferences("com.alronor.headset.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("reboot_status_key", rebootStatus);
        editor.commit();
    }

    /**
     * Pairs with setMainActionBarSwitch through main_action_bar_switch_key; an unset key reads as
     * off.
     */
    public static boolean isMainActionBarSwitchOn(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
                "com.alronor.headset.pref", Context.MODE_PRIVATE);
        return pref.getBoolean("main_action_bar_switch_key", false);
    }

    public static void setMainActionBarSwitch(Context context, boolean mainActionBarSwitchOn) {
        if (context == null) {
            return;
        }

        SharedPreferences pref = context.getApplicationContext().
                getSharedPreferences("com.alronor.headset.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("main_action_bar_switch_key", mainActionBarSwitchOn);
        editor.commit();
    }

    public static void setSoundStatus(Context context, boolean soundStatus) {
        if (context == null) {
            return;
        }

        SharedPreferences pref = context.getApplicationContext().
                getSharedPreferences("com.alronor.headset.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("sound_status_key", soundStatus);
        editor.commit();
    }

    public static void setLedStatus(Context context, boolean ledStatus) {
        if (context == null) {
            return;
        }

        SharedPreferences pref = context.getApplicationContext().
                getSharedPreferences("com.alronor.headset.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("led_status_key", ledStatus);
        editor.commit();
    }

    /**
     * Shares led_status_key with setLedStatus; a fresh install reads false.
     */
    public static boolean isLedOn(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences pref = context.getApplicationContext()
                .getSharedPreferences("com.alronor.headset.pref", Context.MODE_PRIVATE);
        return pref.getBoolean("led_status_key", false);
    }

    public static void setIconStatus(Context context, boolean iconStatus) {
        if (context == null) {
            return;
        }
        
        SharedPreferences pref = context.getApplicationContext()
                .getSharedPreferences("com.alronor.headset.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("icon_status_key", iconStatus);
        editor.commit();
    }

    /**
     * Pairs with setIconStatus through icon_status_key; an unset key reads false.
     */
    public static boolean isIconOn(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences pref = context.getApplicationContext()
                .getSharedPreferences("com.alronor.headset.pref", Context.MODE_PRIVATE);
        return pref.getBoolean("icon_status_key", false);
    }

    /**
     * Pairs with setSoundStatus through sound_status_key.
     */
    public static boolean isSoundOn(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
                "com.alronor.headset.pref", Context.MODE_PRIVATE);
        return pref.getBoolean("sound_status_key", false);
    }

    /**
     * The reading switch and speech rate sit in the separate TTS file, so clearing the main
     * preferences file leaves them intact.
     */
    public static void setReadingStatus(Context context, boolean readingStatus) {
        if (context == null) {
            return;
        }

        SharedPreferences pref = context.getApplicationContext().
                getSharedPreferences("com.alronor.headset.tts_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("reading_status_key", readingStatus);
        editor.commit();
    }

    public static boolean isReadingOn(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences pref = context.getApplicationContext()
                .getSharedPreferences("com.alronor.headset.tts_pref", Context.MODE_PRIVATE);
        return pref.getBoolean("reading_status_key", false);
    }

    /**
     * The rate is stored as given, with no range check.
     */
    public static void setSpeechRate(Context context, int speechRate) {
        if (context == null) {
            return;
        }

        SharedPreferences pref = context.getApplicationContext()
                .getSharedPreferences("com.alronor.headset.tts_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("speech_rate_key", speechRate);
        editor.commit();
    }

    public static int getSpeechRate(Context context) {
        if (context == null) {
            return -1;
        }

        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
                "com.alronor.headset.tts_pref", Context.MODE_PRIVATE);
        // An unset rate reads as 1, while a null context gives -1, so callers can tell the two
        // apart.
        return pref.getInt("speech_rate_key", 1);
    }

    /**
     * Uses the context as given rather than the application context, and a third file,
     * "alronor_reader_pref".
     */
    public static String getHeadsetKey(Context context) {
        if (context != null) {
            // A named preferences file belongs to the app package, not to the context object, so
            // any context of this app reaches the same file.
            SharedPreferences pref = context.getSharedPreferences(
                    "alronor_reader_pref", Context.MODE_PRIVATE);
            // With a context given, an unset key returns the default string, never null.
            return pref.getString("headset_key", "PBH-200");
        }
        return null;
    }

    public static void setHeadsetKey(Context context, String key) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(
                    "alronor_reader_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("headset_key", key);
            editor.commit();
        }
    }

    public static CrDeviceItem createDeviceItem(Context context, String deviceName, String deviceAddress) {
        // The item's state comes from getBtsState, so a null context gives state -1 and an unset
        // preference gives 0; the name and address are passed through.
        return new CrDeviceItem(deviceName, deviceAddress, getBtsState(context));
    }
}
