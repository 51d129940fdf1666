/*
 * Static helpers the headset app calls to start its notification and speech services, show
 * centered toasts, and query audio, call, package and running-service state. Toasts share one
 * static slot: showToast cancels whatever is in it, stores the new toast, and schedules
 * cancelToastAfter, which clears the slot only if it still holds that same toast. Service starts
 * pick a job-queue helper on Android O and later and a plain startService below it.
 */
package com.alronor.headset.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alronor.headset.connect.BluetoothConnection;
import com.alronor.headset.connect.BluetoothService;
import com.alronor.headset.ttsEngine.BluetoothJonIntentService;
import com.alronor.headset.ttsEngine.CrTTSService;
import com.alronor.headset.ttsEngine.TextToSpeechService;
import com.alronor.headset.utils.Logger;

public class HeadsetHelper {
    private static final String LOG_TAG = "b";

    private static Toast toast;

    static double[] specialValues =
            {Double.POSITIVE_INFINITY, Double.NaN, Double.NaN, Double.NaN, Double.NEGATIVE_INFINITY};

    /**
     * The Handler binds to the calling thread's Looper, so this must run on a thread that has one,
     * normally the main thread.
     */
    private static void cancelToastAfter(long millis) {
        final Toast shown = toast;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the toast this delay was made for is cancelled; a newer one from a later
                // showToast stays up for its own delay.
                if (toast != null && toast == shown) {
                    toast.cancel();
                    toast = null;
                }
            }
        }, millis);
    }

    /**
     * Sends the vibration count as the VIB_CNT extra with action TTS_NOTIFICATION; the enqueue
     * branch covers API 26 and up, where starting services from the background is restricted.
     */
    public static void startNotificationService(Context context, int cnt) {
        Intent intent = new Intent(context, BluetoothService.class);
        intent.setAction("TTS_NOTIFICATION");
        intent.putExtra("VIB_CNT", cnt);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BluetoothJonIntentService.enqueue(context, intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Same version split as startNotificationService, with the text carried in the TTS_MESSAGE
     * extra.
     */
    public static void startTtsService(Context context, String msg) {
        AppLog.log("startTTSService : " + msg);
        Intent intent = new Intent(context, CrTTSService.class);
        intent.putExtra("TTS_MESSAGE", msg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TextToSpeechService.enqueueSpeech(context, intent);
        } else {
            context.startService(intent);
        }
    }

    public static void showToast(Context context, String msg, int length, int gravity) {
        if (toast != null) {
            toast.cancel();
        }
        // The previous toast is cancelled even when no new one can be made, but the field keeps
        // its reference until the delayed cancel clears it.
        if (context == null) return;
        toast = Toast.makeText(context, msg, length);
        View view = toast.getView();
        View v = view != null ? view.findViewById(android.R.id.message) : null;

        // getView may return no view (a text toast on recent platforms) or a view without a
        // TextView message; gravity is then left unchanged.
        if (v != null && v instanceof TextView) {
            TextView textView = (TextView) v;
            textView.setGravity(gravity);
        }
        toast.show();
        // Any length other than LENGTH_SHORT, including LENGTH_LONG, gets the 2000 ms delay;
        // LENGTH_SHORT gets 1000 ms.
        long cancelTime = length == Toast.LENGTH_SHORT ? 1000 : 2000;
        cancelToastAfter(cancelTime);
    }

    public static boolean isMusicPlaying(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        return audioManager.isMusicActive();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager =
                (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name; from Android O on the platform returns only the
        // caller's own services here, so other apps' services are not found.
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for level 0, otherwise a 13-value packet; the mask keeps only the low byte, so
     * level 300 is stored as 44 and -1 as 255.
     */
    public static int[] buildPacket(int level) {
        if (level == 0) {
            return null;
        }

        // the level value goes into position 8 of the packet
        return new int[]{3, 2, 1, 4, 0, 0, 0, 0, level & 0xFF, 0, 9, 1, 1};
    }

    public static BluetoothConnection getConnectionManager(Context context) {
        return BluetoothConnection.getInstance(context);
    }

    public static void showLongToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_LONG, Gravity.CENTER);
    }

    public static void showShortToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only whether the lookup succeeds matters; a missing package throws
            // NameNotFoundException and yields false.
            pm.getPackageInfo(packagename,
                    PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    public static int getCallState(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Returns one of the TelephonyManager CALL_STATE constants: idle, ringing or off-hook.
        int state = telephonyManager.getCallState();
        Logger.debug(Logger.defaultTag, "getCallState, state : " + state);
        return state;
    }
}
