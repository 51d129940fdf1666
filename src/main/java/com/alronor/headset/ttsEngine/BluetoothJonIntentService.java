/*
 * Hands a queued intent on to the Bluetooth service, running off the main thread as
 * JobIntentService work. onHandleWork fetches the BluetoothConnection singleton; when it exists
 * but holds no service and BluetoothService is not among the running services, connectAndDeliver
 * binds and sends the intent once the connection comes up, and otherwise the intent is started as
 * a service directly. Any exception in that sequence falls back to binding and delivering.
 */
package com.alronor.headset.ttsEngine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.alronor.headset.common.AppLog;
import com.alronor.headset.connect.BluetoothConnection;
import com.alronor.headset.connect.BluetoothService;

public class BluetoothJonIntentService extends JobIntentService {

    private BluetoothConnection bluetoothConnection;

    public static void enqueue(Context context, Intent work) {
        // JobIntentService expects one fixed job ID for every enqueue of the same class, so this
        // value must not vary between calls.
        int JOB_ID = 1002;
        enqueueWork(context, BluetoothJonIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        AppLog.debug("[onHandleWork BluetoothJonIntentService] " + intent);
        try {
            Context context = getApplicationContext();
            bluetoothConnection = BluetoothConnection.getInstance(context);
            if (null != bluetoothConnection && null == bluetoothConnection.getService() &&
                    !isServiceRunning(context)) {
                connectAndDeliver(intent);
            } else {
                context.startService(intent);
            }

            stopSelf();
        } catch (Exception e) {
            AppLog.info("Error : " + e.getMessage());
            connectAndDeliver(intent);
        }
    }

    private void connectAndDeliver(Intent intent) {
        bluetoothConnection.setListener(new BluetoothConnection.ConnectionListener() {
            @Override
            public void onConnected() {
                // The intent is sent only once onConnected fires, so delivery waits for
                // bindService to complete.
                bluetoothConnection.sendIntent(intent);
            }

            @Override
            public void onDisconnected() {
                // not used
            }
        });
        bluetoothConnection.bindService();
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a match is made by fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BluetoothService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
