/*
 * Keeps at most one process-wide wake lock, which is taken only when the screen is off.
 * acquireIfScreenOff creates and acquires the lock into the shared static field. release lets it
 * go and clears the field so that a later call can create a fresh one. Callers pair the two calls
 * around work that must keep running while the device is idle.
 */
package com.alronor.headset.ttsEngine;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.alronor.headset.common.AppLog;

public class WakeLockManager {
    private static final String tag = "b";
    private static PowerManager.WakeLock wakeLock = null;

    public static void acquireIfScreenOff(Context context) {
        AppLog.error("sWakeLock = " + wakeLock + ", context = " + context);
        // A non-null field means a lock from an earlier call is still in place, so nothing new is
        // created.
        if (wakeLock != null) {
            // 이미 WakeLock을 잡았는데 다시 시도되는 경우입니다.
        } else {
            if (context == null) {
                return;
            } else {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                if (pm == null) {
                    return;
                } else {
                    // From API 20 isInteractive takes over from isScreenOn; either way, an
                    // interactive or lit screen means no lock is taken.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        AppLog.info("pm.isInteractive() = " + pm.isInteractive());
                        if (pm.isInteractive()) return;
                    } else {
                        AppLog.info("pm.isScreenOn() = " + pm.isScreenOn());
                        if (pm.isScreenOn()) return;
                    }
                    acquireLock(pm);
                }
            }
        }
    }

    private static void acquireLock(PowerManager pm) {
        wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, tag);
        // The lock is not reference-counted, so a single release undoes it however many times
        // acquire ran.
        wakeLock.setReferenceCounted(false);
        AppLog.info("sWakeLock.isHeld() = " + wakeLock.isHeld());
        if (!wakeLock.isHeld()) wakeLock.acquire();
    }

    public static void release(Context context) {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                AppLog.info("sWakeLock.isHeld() = " + wakeLock.isHeld());
                wakeLock.release();
                // Clearing the field lets the next acquireIfScreenOff build a new lock; a lock
                // that exists but is not held stays in the field.
                wakeLock = null;
            }
        }
    }
}
