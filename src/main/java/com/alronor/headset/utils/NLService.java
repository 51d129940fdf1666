/*
 * Listens to posted notifications and, for apps the user selected, vibrates and passes a spoken
 * summary to the TTS service. A post is dropped unless the main switch is on and Bluetooth is
 * enabled. The selected-app list is reloaded from MessengerSettings on every post. The static
 * connected flag follows system binding: it is set in onBind and cleared in onUnbind. Around each
 * match a wake lock is taken if the screen is off and released after the vibration and TTS start
 * calls.
 */
package com.alronor.headset.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.alronor.headset.common.AppLog;
import com.alronor.headset.common.DeviceRecord;
import com.alronor.headset.common.HeadsetHelper;
import com.alronor.headset.common.HeadsetPrefs;
import com.alronor.headset.ttsEngine.MessengerSettings;
import com.alronor.headset.ttsEngine.WakeLockManager;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class NLService extends NotificationListenerService {

    // 연결된 상태인지 아닌지 알려주는 변수
    public static boolean connected = false;

    /**
     * Created in onCreate and nulled in onDestroy; onNotificationPosted rebuilds it if a post
     * arrives while it is null.
     */
    private MessengerSettings filterRepository;

    /**
     * Replaced on each post with the current selection; an entry matches when its description
     * equals the posting package name.
     */
    private ArrayList<DeviceRecord> filters;

    private String lastMessage = null;

    /**
     * Index 0 reads the "vib_sns" key and any other index reads "vib_messenger"; an unset key
     * gives 0, which is passed on to the notification service.
     */
    private void vibrateForSource(Context c, int index) {
        HeadsetHelper.startNotificationService(c, getSharedPreferences("com.alronor.headset.vibration_setting_pref", Context.MODE_PRIVATE).getInt(index == 0 ? "vib_sns" : "vib_messenger", 0));
    }

    private boolean isBluetoothEnabled(Context context) {
        BluetoothManager m = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = m.getAdapter();
        // A device with no adapter counts as Bluetooth being off.
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = super.onBind(intent);
        connected = true;
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        filterRepository = new MessengerSettings(getApplicationContext());
        filters = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        filterRepository = null;
        filters = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {

        // 메인 스위치가 꺼져 있으면 동작하지 않는다.
        if (!HeadsetPrefs.isMainActionBarSwitchOn(getApplicationContext())) return ;

        // Bluetooth가 비활성 상태면 동작하지 않는다.
        if (!isBluetoothEnabled(getApplicationContext())) return ;

        if (filterRepository == null) filterRepository = new MessengerSettings(getApplicationContext());
        // Reloading on every post means changes to the selection take effect without restarting
        // the listener.
        filters = filterRepository.loadSelectedApps();
        if (filters == null || filters.size() == 0) return;
        AppLog.debug("---------------------onNotificationPosted----------------------------");
        String packageName = notification.getPackageName();
        Notification n = notification.getNotification();
        Bundle extras = n.extras;
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence message = extras.getCharSequence(Notification.EXTRA_TEXT);

        // Stops only when both title and text are empty; if just one is missing it is read as
        // empty text.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) return ;
        if (title == null) title = "";
        if (message == null) message = "";

        String text = title.toString() + message;
        if (text.contains(":")) text.replace(":", " ");

        // Every matching entry triggers its own run, so a package listed twice is vibrated and
        // spoken twice.
        for (int i = 0; i < filters.size(); i++) {
            if (TextUtils.isEmpty(packageName) || !packageName.equalsIgnoreCase(filters.get(i).getDescription())) continue;
            String source = filters.get(i).title;
            // Index 0 entries speak only the text after the source name; other entries also
            // include the title. For example, source "S", title "T" and text "hi" give "S  message
            // : T  hi".
            lastMessage = filters.get(i).index == 0 ? source + "  message :  " + message
                    : source + "  message : " + title + "  " + message;

            AppLog.debug(  "FILTER : " + lastMessage);
            // The lock spans only the vibration and TTS start calls made between acquire and
            // release.
            WakeLockManager.acquireIfScreenOff(getApplicationContext());
            vibrateForSource(getApplicationContext(), filters.get(i).index);
            HeadsetHelper.startTtsService(getApplicationContext(), lastMessage);
            WakeLockManager.release(getApplicationContext());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean res = super.onUnbind(intent);
        // Cleared when the system unbinds, so other code reading connected sees the listener as
        // detached.
        connected = false;
        return res;
    }
}
