/*
 * Runs as a started and bound service that tracks whether a headset with one of four accepted
 * names is connected, keeps a status notification with a sound toggle button, and forwards
 * vibration requests to the headset over a GAIA link. Bluetooth broadcasts arrive in
 * deviceStateReceiver, which for A2DP changes schedules checkConnectedProfile through
 * delayHandler. The headset profile proxy then reports matching devices to applyConnectionState,
 * which writes the static CrDeviceItem.state, persists it, redraws the notification and opens or
 * closes the GAIA session. Notification button clicks travel through buttonReceiver to
 * buttonHandler, which toggles soundOn and rebuilds the notification.
 */
package com.alronor.headset.connect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.alronor.headset.R;
import com.alronor.headset.common.AppLog;
import com.alronor.headset.common.CrDeviceItem;
import com.alronor.headset.common.HeadsetHelper;
import com.alronor.headset.common.HeadsetPrefs;
import com.alronor.headset.main.SplashActivity;
import com.alronor.headset.utils.Logger;

import java.io.IOException;

/**
 * Bluetooth Service
 */
public class BluetoothService extends Service {

    /**
     * Overwritten by every broadcast deviceStateReceiver gets, so an intent without a device
     * extra, such as the vibration intent, sets it to null; onServiceDisconnected reports
     * disconnection for whatever device it holds.
     */
    private BluetoothDevice connectedDevice;
    /**
     * Set from the proxy handed to profileListener, and that proxy is closed at the end of the
     * same callback.
     */
    private BluetoothHeadset headsetProfile;
    private Context appContext;
    /**
     * Replaced by each showNotification call, while the builder is created once and reused, so
     * buttonHandler can rebuild the same notification after changing this view.
     */
    private RemoteViews notificationView;
    private NotificationCompat.Builder notificationBuilder;
    private BluetoothConnection bluetoothConnection;

    /**
     * Mirror of the sound preference: reloaded on each start and in updateNotificationButton,
     * toggled by buttonHandler, and written back by persistSettings.
     */
    public boolean soundOn = false;
    public boolean headsetReady = false;

    private Notification notification = null;
    private NotificationManager notificationManager = null;

    /**
     * Created once by startGaiaConnect and cleared by stopGaiaConnect; every GAIA call here checks
     * it for null first and is skipped while it is null.
     */
    private GaiaConnectionManager gaiaConnect = null;

    /** BT device state receiver */
    private final BroadcastReceiver deviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            AppLog.debug("action : " + action);

            // Taken before the action is inspected, so even ignored actions replace the stored
            // device.
            connectedDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Found and ACL actions end here without changing any state; ACL_CONNECTED only logs.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                return;
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Logger.debug(Logger.defaultTag, "currentDeviceName ");

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
               return;
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                return;
            } else if ("android.alronor.heasdset.VIBRATION_SETTINGS_INTENT".equals(action)) {
                // VIB_CNT defaults to 0 when absent. The command goes out only when the GAIA link
                // is connected, the phone is neither off-hook nor ringing, and both the sound and
                // LED preferences are off; a null packet from buildPacket sends nothing. The guard
                // chain matches sendGaiaVibration except that CrDeviceItem.state is not checked
                // here.
                int VIBCount = intent.getIntExtra("VIB_CNT", 0);
                Logger.debug(Logger.defaultTag, "VIB_CNT : " + VIBCount);
                if(gaiaConnect != null && gaiaConnect.getGaiaLink()!= null && gaiaConnect.getGaiaLink().isConnected()) {
                    try {
                        final int callState = HeadsetHelper.getCallState(context);
                        if (callState != TelephonyManager.CALL_STATE_OFFHOOK && callState != TelephonyManager.CALL_STATE_RINGING) {
                            if (!HeadsetPrefs.isSoundOn(context)) {
                                if (!HeadsetPrefs.isLedOn(context)) {
                                    int[] packet = HeadsetHelper.buildPacket(VIBCount);
                                    if(packet == null) return;
                                    gaiaConnect.getGaiaLink().sendCommand(10, 525, packet);
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

                Logger.debug(Logger.defaultTag, "CONNECTION_STATE_CHANGED , mBtDevice: " + connectedDevice + ", CrDeviceItem.connectResult : " + CrDeviceItem.state);

                // A broadcast with no device or an empty device name leaves the connection state
                // unchanged.
                if (connectedDevice == null) {
                    return;
                }
                if (TextUtils.isEmpty(connectedDevice.getName())) {
                    Logger.debug(Logger.defaultTag, "BT Name is Empty");
                    return;
                }

                AppLog.debug("Name : " + connectedDevice.getName() + " version : " + connectedDevice.getUuids());

                // With Bluetooth turned off, any A2DP state change is treated as a disconnection
                // (state 0).
                if (BluetoothAdapter.getDefaultAdapter().isEnabled() == false) {
                    Logger.debug(Logger.defaultTag, "CONNECTION_STATE_CHANGED , BluetoothAdapter.getDefaultAdapter().isEnabled() = false");
                    applyConnectionState(connectedDevice, 0);
                    return;
                }

                // A device whose name is none of the four accepted names also resets the state to
                // 0 and clears the stored device, so connecting another headset reports
                // disconnection.
                if (!connectedDevice.getName().equals("PBH-200") && !connectedDevice.getName().equals("PBH-220") && !connectedDevice.getName().equals("PBH-300") && !connectedDevice.getName().equals("PBH-400")) {
                    Logger.debug(Logger.defaultTag, "another headset");
                    applyConnectionState(connectedDevice, 0);
                    return;
                }

                if (connectedDevice.getName().equals("PBH-200") || connectedDevice.getName().equals("PBH-220") || connectedDevice.getName().equals("PBH-300") || connectedDevice.getName().equals("PBH-400") ) {

                    // For an accepted name the profile query is deferred: the thread only posts
                    // message 0 with a 1000 ms delay, and delayHandler then runs
                    // checkConnectedProfile on its own looper.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            delayHandler.sendEmptyMessageDelayed(0, 1000);
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * Created during service construction with no explicit looper, so it is bound to the looper of
     * the thread that constructs the service and handles messages there; the message content is
     * ignored.
     */
    private Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            checkConnectedProfile(getApplicationContext());
        }
    };

    /**
     * BT Profile Listener
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {


        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            // The cast holds because checkConnectedProfile registers this listener only for the
            // HEADSET profile.
            headsetProfile = (BluetoothHeadset) proxy;
            AppLog.debug("mBluetoothHeadset : " + headsetProfile);

            // An empty list reports disconnection with a null device; a non-empty list in which no
            // device matches changes nothing.
            if (proxy.getConnectedDevices().isEmpty()) {
                Logger.debug(Logger.defaultTag, "isEmpty");
                applyConnectionState(null, 0);
            }
            else {
                for (BluetoothDevice device : proxy.getConnectedDevices()) {
                    Logger.debug(Logger.defaultTag, "onServiceConnected, name : " + device.getName() + " ,address : " + device.getAddress() + " ,connectState :  " + proxy.getConnectionState(device));
                    // Devices with no name, a name outside the accepted four, or a state other
                    // than STATE_CONNECTED are skipped. Each remaining device is saved as the
                    // headset key and reported with state 1, so with two matches the second
                    // overwrites the stored device item.
                    if (device.getName() == null || (!device.getName().equals("PBH-200") && !device.getName().equals("PBH-220") && !device.getName().equals("PBH-300") && !device.getName().equals("PBH-400")) || proxy.getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
                        continue;
                    }
                    HeadsetPrefs.setHeadsetKey(appContext, device.getName());
                    applyConnectionState(device, 1);
                }
            }
            // Releasing the proxy here means each checkConnectedProfile call obtains a fresh proxy
            // and triggers this callback again.
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Logger.debug(Logger.defaultTag, "onServiceDisconnected");
            // Uses the last broadcast device; if that was null, the disconnection is not reported.
            if(connectedDevice != null)
                applyConnectionState(connectedDevice, 0);
        }
    };

    /**
     * Notification button receiver
     */
    public BroadcastReceiver buttonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug("young action : " + intent.getAction());
            // A missing extra defaults to 1, which buttonHandler treats as turning sound off.
            int buttonState = intent.getIntExtra("action_button", 1);
            AppLog.debug("young receiver sound : " + buttonState);
            postButtonMessage(buttonState);
        }
    };

    private Handler notifyHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            // Message 1 draws the connected text, and every other value draws the disconnected
            // text.
            switch (what) {
                case 1:
                    showNotification(1);
                    break;
                default:
                    showNotification(0);
                    break;
            }
        }
    };

    Handler buttonHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AppLog.debug("young msg.what : " + msg.what);
            // The button intent carries 1 while sound is on, so a click toggles: on sends 1, which
            // sets the on image and soundOn false; off sends 0, which sets the off image and
            // soundOn true. Other codes change nothing but still persist and redraw.
            switch (msg.what) {
                case 0:
                    notificationView.setImageViewResource(R.id.imageButton1, R.drawable.appbar_off);
                    soundOn = true;
                    break;
                case 1:
                    notificationView.setImageViewResource(R.id.imageButton1, R.drawable.appbar_on);
                    soundOn = false;
                    break;
            }
            // persistSettings runs first; updateNotificationButton then overwrites soundOn with
            // the value HeadsetPrefs.isSoundOn returns and rebinds the button intent.
            persistSettings();
            updateNotificationButton();
            // Uses id 1, the same as showNotification, so the existing notification is replaced
            // rather than a second one added.
            notificationManager.notify(1, notificationBuilder.build());
        }
    };



    private void sendServiceAction(String intentAction) {
        // Delivered through LocalBroadcastManager, so only receivers registered with it in this
        // process see the action.
        Intent serviceIntent = new Intent(this, BluetoothConnection.class);
        serviceIntent.setAction(intentAction);
        LocalBroadcastManager.getInstance(this).sendBroadcast(serviceIntent);
    }

    /** Show notification */
    private void showNotification(int state) {

        // Kept across calls so later button updates act on the same builder and channel id.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this, "Alronor_Reader");
        }
        // A new layout is built on each call, so the status text, icon and button binding below
        // are all reapplied.
        notificationView = new RemoteViews(getPackageName(), R.layout.notification_layout);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification needs a channel; it is created only when missing, with the
        // same id the builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ( notificationManager.getNotificationChannel("Alronor_Reader") == null )
            {
                NotificationChannel channel = new NotificationChannel("Alronor_Reader",
                        "Alronor_Reader", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
        }

        String statusString = "disconnect";
        // Any state other than 1, or state 1 with no stored device name, shows the disconnect
        // text.
        if (state == 1 && CrDeviceItem.deviceName != null) {
            statusString = "connected to " + CrDeviceItem.deviceName;
        }

        notificationView.setTextViewText(R.id.nsStatusTextView, statusString);
        notificationView.setImageViewResource(R.id.iconImageView, R.drawable.version_icon);
        updateNotificationButton();

        Intent resultIntent = new Intent("android.intent.action.MAIN");
        resultIntent.setClass(getApplicationContext(), SplashActivity.class);
        // Tapping the notification opens SplashActivity, reusing an instance already on top and
        // clearing activities above it; FLAG_UPDATE_CURRENT updates an existing pending intent
        // with request code 0 instead of creating another.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.version_icon);
        notificationBuilder.setContent(notificationView);
        // The fixed id 1 keeps a single status notification for the whole service.
        notificationManager.notify(1, notificationBuilder.build());
    }

    private void updateNotificationButton() {
        Intent volumeIntent = new Intent("action_button");
        Logger.debug(Logger.defaultTag, "buttonListener : " + isButtonOn());
        AppLog.debug("young buttonListener : " + isButtonOn());
        // The condition stores the current preference in soundOn and branches on it: sound on puts
        // 1 in the extra, sound off puts 0.
        if (soundOn = isButtonOn()) {
            volumeIntent.putExtra("action_button", 1);
        } else {
            volumeIntent.putExtra("action_button", 0);
        }
        volumeIntent.setAction("action_button");
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent buttonPending = PendingIntent.getBroadcast(this, 0, volumeIntent, PendingIntent.FLAG_ONE_SHOT);
        notificationView.setOnClickPendingIntent(R.id.imageButton1, buttonPending);
    }

    /** start GAIA */
    private void startGaiaConnect() {
        // onStartCommand runs on every start request, so later calls keep the existing manager
        // instead of opening another.
        if (gaiaConnect == null) {
            gaiaConnect = new GaiaConnectionManager(getApplicationContext());
            Logger.debug(Logger.defaultTag, "## GaiaConncet ## ");
        } else {
            Logger.debug(Logger.defaultTag, "## GaiaConncet Init Error ##");
        }
    }

    /** stop GAIA */
    private void stopGaiaConnect() {
        AppLog.debug("onGaiaDisConnect!");
        if (gaiaConnect != null) {
            gaiaConnect.disconnect();
            // Clearing the field lets a later startGaiaConnect create a fresh manager.
            gaiaConnect = null;
        }
    }

    /** register Receivers */
    public void registerReceivers() {
        // Registered once in onCreate and unregistered in onDestroy.
        final IntentFilter deviceFilter = new IntentFilter();
        deviceFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        deviceFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        deviceFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        deviceFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        deviceFilter.addAction("android.alronor.heasdset.NOTIFICATION_INTENT");
        deviceFilter.addAction("android.alronor.heasdset.VIBRATION_SETTINGS_INTENT");
        registerReceiver(deviceStateReceiver, deviceFilter);

        IntentFilter buttonfilter = new IntentFilter();
        // The plain action string matches the intent built in updateNotificationButton, so clicks
        // on the notification button reach buttonReceiver.
        buttonfilter.addAction("action_button");
        registerReceiver(buttonReceiver, buttonfilter);
    }

    /** send Notify message */
    public void postNotifyMessage(int message) {
        if (notifyHandler != null) {
            // The message is handled on notifyHandler's looper: 1 draws the connected
            // notification, any other value the disconnected one.
            Message msg = notifyHandler.obtainMessage(message);
            msg.sendToTarget();
        }
    }

    /** apply Connection State */
    public void applyConnectionState(BluetoothDevice device, int connectResult) {
        AppLog.debug("setBtInfoSettings : " + gaiaConnect + ", type : " + connectResult);
        // 0 means disconnected and any nonzero value connected; the value lands in the static
        // CrDeviceItem.state that sendGaiaVibration and the notification text read.
        CrDeviceItem.state = connectResult;
        persistSettings();

        // A null device stores a null name and address.
        if (device != null) {
            HeadsetPrefs.createDeviceItem(getApplicationContext(), device.getName(), device.getAddress());
        } else {
            HeadsetPrefs.createDeviceItem(getApplicationContext(), null, null);
        }

        // Skipped when the icon preference is off, but the state is still persisted and broadcast.
        if (isFeatureEnabled()) {
            showNotification(connectResult);
        }
        // State 0 closes the GAIA link and any other value starts a GAIA session; both are skipped
        // while gaiaConnect is null.
        if (connectResult == 0) {
            if (gaiaConnect != null) gaiaConnect.closeLink();
        } else {
            if (gaiaConnect != null)  gaiaConnect.startGaiaSession();
        }
        sendServiceAction("com.alronor.headset.ACTION_LOCAL_BLUETOOTH");
    }

    /** check Connected profile */
    public void checkConnectedProfile(Context context) {
        // The proxy request is asynchronous: its result arrives in
        // profileListener.onServiceConnected, and any exception thrown here is only printed.
        AppLog.debug("checkConnected, state : " + BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET));
        try {
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** send Gaia Vibration */
    public void sendGaiaVibration(Context context, int VIBCount) {
        Logger.debug(Logger.defaultTag, "sendGaiaVibration, CrDeviceItem.connectResult : " + CrDeviceItem.state);
        // While the stored state is 0 (disconnected) the request is dropped before any link
        // checks.
        if (CrDeviceItem.state == 0) return;

        Logger.debug(Logger.defaultTag, "sendGaiaVibration, VIB_CNT : " + VIBCount);
        Logger.debug(Logger.defaultTag, "mGaiaConnect : " + gaiaConnect);
        if(gaiaConnect != null) {
            Logger.debug(Logger.defaultTag, "mGaiaConnect.getGaiaLink()  : " + gaiaConnect.getGaiaLink());
            Logger.debug(Logger.defaultTag, "mGaiaConnect.getGaiaLink().IsConnected() : " + (gaiaConnect.getGaiaLink() != null && gaiaConnect.getGaiaLink().isConnected()));
        }
        if (gaiaConnect != null && gaiaConnect.getGaiaLink() != null && gaiaConnect.getGaiaLink().isConnected()) {
            try {
                final int callState = HeadsetHelper.getCallState(context);
                if (callState != TelephonyManager.CALL_STATE_OFFHOOK && callState != TelephonyManager.CALL_STATE_RINGING) {
                    if (!HeadsetPrefs.isSoundOn(context)) {
                        if (!HeadsetPrefs.isLedOn(context)) {
                            int[] packet = HeadsetHelper.buildPacket(VIBCount);
                            if (packet == null) return;
                            gaiaConnect.getGaiaLink().sendCommand(10, 525, packet);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** handle a start intent */
    public void handleIntent(Intent intent) {
        // Repeats onStartCommand's steps: make sure the GAIA manager exists, reload soundOn,
        // redraw the notification when the icon preference is on, query the headset profile, then
        // handle a TTS_NOTIFICATION vibration request.
        startGaiaConnect();
        soundOn = isButtonOn();
        if (isFeatureEnabled()) {
            showNotification(CrDeviceItem.state);
        }
        checkConnectedProfile(getBaseContext());

        if(intent != null){
            String action = intent.getAction();
            AppLog.debug("setVibrator action : " + action);
            if(!TextUtils.isEmpty(action) && action.equals("TTS_NOTIFICATION")){
                int value = intent.getIntExtra("VIB_CNT", 0);
                sendGaiaVibration(getApplicationContext(), value);
            }
        }
    }

    /** set Bluetooth Connection */
    public void setBluetoothConnection(BluetoothConnection bluetoothConnection) {
        // Held so onDestroy can unbind it.
        this.bluetoothConnection = bluetoothConnection;
    }

    /** persist Settings */
    public void persistSettings() {
        // Writes the shared connection state and the sound flag; called from applyConnectionState
        // and buttonHandler.
        HeadsetPrefs.setBtsState(this, CrDeviceItem.state);
        HeadsetPrefs.setSoundStatus(this, soundOn);
    }

    /** post Button Message */
    public void postButtonMessage(int msgCode) {
        if (buttonHandler != null) {
            // Hands the code from buttonReceiver to buttonHandler, which applies the toggle on its
            // own looper.
            Message msg = buttonHandler.obtainMessage(msgCode);
            msg.sendToTarget();
        }
    }

    public boolean isFeatureEnabled() {
        // The icon preference decides whether applyConnectionState, handleIntent and
        // onStartCommand draw the notification.
        return HeadsetPrefs.isIconOn(this);
    }

    public boolean isButtonOn() {
        return HeadsetPrefs.isSoundOn(this);
    }

    public GaiaConnectionManager getGaiaConnect() {
        return gaiaConnect;
    }

    /**
     * Binding returns this binder, whose getService gives in-process clients this service instance
     * to call directly.
     */
    public final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(Logger.defaultTag, "onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(Logger.defaultTag, "onCreate, BT service start running");
        appContext = getApplicationContext();
        // Receivers are registered here so broadcasts are handled whether the service was started
        // or bound.
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        AppLog.debug("service onDestroy");
        // Order on shutdown: the GAIA connection is closed, both receivers are unregistered, then
        // the held connection is unbound.
        stopGaiaConnect();
        if (deviceStateReceiver != null) {
            unregisterReceiver(deviceStateReceiver);
        }
        if (buttonReceiver != null) {
            unregisterReceiver(buttonReceiver);
        }
        if (bluetoothConnection != null) {
            bluetoothConnection.unbind();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent,  int flags, int startId) {
        // Runs on every start request; the vibration request, if any, is handled after the profile
        // query has been started.
        startGaiaConnect();
        soundOn = isButtonOn();
        if (isFeatureEnabled()) {
            showNotification(CrDeviceItem.state);
        }
        checkConnectedProfile(getBaseContext());

        // The intent can be null when the system restarts a sticky service, so the action is only
        // read when one is present.
        if(intent != null){
            String action = intent.getAction();
            Logger.error(Logger.defaultTag, "action : " + action);
            if(!TextUtils.isEmpty(action) && action.equals("TTS_NOTIFICATION")){
                int value = intent.getIntExtra("VIB_CNT", 0);
                sendGaiaVibration(getApplicationContext(), value);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // method again with a null intent.
        return START_STICKY;
    }
}
