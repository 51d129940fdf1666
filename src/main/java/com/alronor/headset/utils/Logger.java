/*
 * Writes to logcat only while the enabled flag is set, prefixing each line with the calling file
 * name and line number. While useDefaultTag is true, the tag passed in is replaced by the one
 * shared default tag.
 */
package com.alronor.headset.utils;

import android.util.Log;

public class Logger {
    public static boolean enabled;
    public static boolean useDefaultTag = true;
    public static String defaultTag = "Croise.R";

    public static void println(int priority, String tag, String message) {
        if (!enabled) {
            return;
        } else {
            if (useDefaultTag) tag = defaultTag;
            // Frame 0 is println and frame 1 is debug, error or info, so frame 2 is the code that
            // called one of those wrappers.
            StackTraceElement element = new Exception().getStackTrace()[2];
            String location = "[" + element.getFileName() + ":" + element.getLineNumber() + "] ";
            Log.println(priority, tag, location + " " + message);
        }
    }


    public static void debug(String tag, String message) {
        println(Log.DEBUG, tag, message);
    }

    public static void error(String tag, String message) {
        println(Log.ERROR, tag, message);
    }

    public static void info(String tag, String message) {
        println(Log.INFO, tag, message);
    }
}
