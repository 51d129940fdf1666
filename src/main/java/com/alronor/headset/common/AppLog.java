package com.alronor.headset.common;

import android.util.Log;

import com.alronor.headset.utils.Logger;

/**
 * Short logging calls used across the app. Each one calls Logger.println directly, so Logger's
 * caller frame (index 2) is the code that called this class.
 */
public class AppLog {

    /**
     * Same level as debug. Neither may call the other, or Logger's frame at index 2 would point
     * here instead of at the caller.
     */
    public static void log(String message) {
        Logger.println(Log.DEBUG, Logger.defaultTag, message);
    }

    public static void debug(String message) {
        Logger.println(Log.DEBUG, Logger.defaultTag, message);
    }

    public static void info(String message) {
        Logger.println(Log.INFO, Logger.defaultTag, message);
    }

    public static void error(String message) {
        Logger.println(Log.ERROR, Logger.defaultTag, message);
    }
}
