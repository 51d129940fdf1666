/*
 * Five-row control screen for the headset: LED, volume, vibration, remote camera and version. One
 * handler is registered with both the Bluetooth connection and the main activity in onCreate, and
 * onResume posts the current CrDeviceItem.state to it. A connect message (1) enables or greys the
 * rows and, when the GAIA client is connected, queries device info and starts two repeating
 * timers. A disconnect message (0) greys the rows and stops both timers. Row taps arrive in
 * onRowSelected, which checks the connection before sending packets or opening screens. The LED
 * state is persisted on each toggle and again in onDestroy.
 */
package com.alronor.headset.control;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;

import com.alronor.headset.R;
import com.alronor.headset.common.AppLog;
import com.alronor.headset.common.CrDeviceItem;
import com.alronor.headset.common.HeadsetHelper;
import com.alronor.headset.common.HeadsetPrefs;
import com.alronor.headset.common.PrefsUtil;
import com.alronor.headset.connect.BluetoothConnection;
import com.alronor.headset.connect.GaiaVersionActivity;
import com.alronor.headset.connect.GaiaVoulmeSettingActivity;
import com.alronor.headset.main.MainActivity;
import com.alronor.headset.setting.VibrationSettingActivity;

import java.util.Timer;
import java.util.TimerTask;

public class GaiaFragment extends ControlListFragment implements ControlListFragment.Listener {

    private BluetoothConnection bluetoothConnection;
    private MainActivity mainActivity;
    /**
     * Static, so every instance of this fragment shares it; it is loaded from the icon preference.
     */
    private static boolean savedState;
    private View infoView = null;
    /**
     * Each timer runs at most one task. A null timer means that schedule is not running, and the
     * start methods rely on this to avoid scheduling twice.
     */
    private TimerTask keepAliveTask = null;
    private Timer keepAliveTimer = null;
    private TimerTask pollTask = null;
    private Timer pollTimer = null;
    /**
     * Set from CrDeviceItem.state in onCreate and later by refreshRows; the LED toggle is allowed
     * only while it is true.
     */
    public boolean connected = false;
    public boolean ledEnabled = false;

    /**
     * The handler is bound to the looper of the thread that creates the fragment, and the row
     * views are changed from inside it.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // getActivity returns null once the fragment is detached, so every later use of
            // mainActivity checks for null first.
            mainActivity = getMainActivity();
            if (mainActivity != null) {
                if (mainActivity.isFinishing()) {
                    return; // 강제 종료를 호출한 경우 return 됨
                }
            }

            switch (msg.what) {
                case 0:// Disconnect
                    AppLog.debug("*********mGaiaFHandler DISCONNECT*********");
                    refreshRows(false);
                    stopTimers();
                    break;

                case 1:// Connect
                    AppLog.debug("*********mGaiaFHandler CONNECT*********");

                    // A connect message does nothing unless the shared device item reports state 1
                    // with a device name. The rows then follow isHeadsetConnected rather than the
                    // message, so a connect message can still grey them.
                    if (CrDeviceItem.state == 1
                            && CrDeviceItem.deviceName != null) {
                        if (mainActivity != null) {
                            if (mainActivity.isHeadsetConnected()) {
                                refreshRows(true);
                            } else {
                                refreshRows(false);
                            }
                        }

                        if (bluetoothConnection != null) {
                            if (bluetoothConnection.getGaiaClient() != null) {
                                if (bluetoothConnection.getGaiaClient().isConnected()) {
                                    if (mainActivity != null) {
                                        AppLog.info("mMainActivity : " + mainActivity + " mMainActivity.getGaiaConnect() : " + mainActivity.getGaiaConnect());
                                        // Repeated connect messages, one per onResume for example,
                                        // query again. New timers start only when none are
                                        // running.
                                        mainActivity.getGaiaConnect().queryDeviceInfo();
                                        startPolling();
                                        startKeepAlive();
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Needs at least five rows, so it must run after onViewCreated. Preferences are reloaded first
     * so ledEnabled and savedState match the stored values.
     */
    private void refreshRows(boolean isConnected) {

        loadSettings();

        for (int i = 0; i < 5; i++) {
            Row row = rows.get(i);
            if (isConnected) {
                row.rowLayout.setEnabled(true);
                row.titleView.setTextColor(Color.parseColor("#181818"));
            } else {
                row.rowLayout.setEnabled(false);
                row.titleView.setTextColor(Color.parseColor("#9b9b9b"));
            }
        }

        connected = isConnected;
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    private void loadSettings() {
        // Load settings from preferences.
        ledEnabled = HeadsetPrefs.isLedOn(getActivity());
        savedState = HeadsetPrefs.isIconOn(getActivity());
    }

    /**
     * Only the LED flag is written back.
     */
    private void saveSettings() {
        HeadsetPrefs.setLedStatus(getActivity(), ledEnabled);
    }

    @Override
    public void onRowsBound() {
        super.onRowsBound();

        if (rows == null) {
            return;
        }

        loadSettings();

        for (int i = 0; i < 5; i++) {
            Row row = rows.get(i);

            // Only the LED row shows an active check box, mirroring ledEnabled. The others are
            // INVISIBLE rather than GONE, so they keep the same space and the text lines up across
            // rows.
            if (i == 0) {
                row.checkBox.setVisibility(View.VISIBLE);
                row.checkBox.setEnabled(true);
                row.checkBox.setChecked(ledEnabled);
            } else {
                row.checkBox.setVisibility(View.INVISIBLE);
                row.checkBox.setEnabled(false);
            }
        }
    }

    @Override
    public void onRowSelected(String title) {
        int index;
        AppLog.debug("title : " + title);

        if (mainActivity != null) {
            if (mainActivity.isFinishing()) {
                return;
            }
        }

        if (title == null) {
            return;
        }

        if (title.equalsIgnoreCase(getResources().getString(R.string.led_control))) {
            // The preference and check box are updated before the packet is sent, so the stored
            // LED value changes even when the GAIA client is not connected at that moment.
            if (connected == false) {
                return;
            }

            index = 0;
            ledEnabled = !ledEnabled;
            HeadsetPrefs.setLedStatus(getActivity(), ledEnabled);
            rows.get(index).checkBox.setChecked(ledEnabled);
            if (bluetoothConnection != null && bluetoothConnection.getGaiaClient() != null) {
                if (bluetoothConnection.getGaiaClient().isConnected()) {
                    // The value is inverted from the flag: enabling sends 0 and disabling sends 1.
                    bluetoothConnection.sendPacket(10, 519, ledEnabled ? 0 : 1);
                }
            }
        } else if (title.equalsIgnoreCase(getString(R.string.volume_control))) {
            // Volume opens only when a profile exists. It passes the volume held at that moment,
            // so a reply to requestDeviceStatus that arrives later does not reach the new screen.
            if (bluetoothConnection != null && bluetoothConnection.getProfile() != null) {
                if (mainActivity != null) {
                    mainActivity.getGaiaConnect().requestDeviceStatus();
                    Intent intent = new Intent(getActivity(), GaiaVoulmeSettingActivity.class);
                    intent.putExtra("volume", mainActivity.getGaiaConnect().getDeviceInfo().payload);
                    getActivity().startActivityForResult(intent, 0);
                }
            }
        } else if (title.equalsIgnoreCase(getString(R.string.vib_setting))) {
            if (mainActivity == null) {
                return;
            }
            Intent intent = new Intent(mainActivity, VibrationSettingActivity.class);
            startActivity(intent);
        } else if (title.equalsIgnoreCase(getString(R.string.remote_camera_label))) {
            Intent intent;
            // The camera row refuses to open while music is playing or a call is ringing or off
            // hook, and shows a short toast instead.
            if (HeadsetHelper.isMusicPlaying(getActivity()) || HeadsetHelper.getCallState(getActivity()) == TelephonyManager.CALL_STATE_RINGING || HeadsetHelper.getCallState(getActivity()) == TelephonyManager.CALL_STATE_OFFHOOK) {
                HeadsetHelper.showShortToast(getActivity(), getString(R.string.no_enter_self_shutter));

                return;
            } else {
                // When the fixed camera package is not installed, a market URI opens its store
                // page instead of launching it.
                if (!HeadsetHelper.isPackageInstalled(getActivity(), "jp.naver.linecamera.android")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.linecamera.android"));
                } else {
                    intent = getActivity().getPackageManager().getLaunchIntentForPackage("jp.naver.linecamera.android");
                }
            }

            startActivity(intent);
        } else if (title.equalsIgnoreCase(getResources().getString(R.string.version))) {

            // Like the volume row, this needs the connection and its profile.
            if (mainActivity == null || bluetoothConnection == null || bluetoothConnection.getProfile() == null) {
                return;
            }

            // Version info is requested only while connected. The screen opens either way, with
            // the firmware version and model cached in the device info at this moment.
            if (bluetoothConnection.getGaiaClient().isConnected()) {
                mainActivity.getGaiaConnect().requestVersionInfo();
            }

            Intent intent = new Intent(mainActivity, GaiaVersionActivity.class);
            intent.putExtra("api", mainActivity.getGaiaConnect().getDeviceInfo().firmwareVersion);
            intent.putExtra("module", mainActivity.getGaiaConnect().getDeviceInfo().model);
            startActivity(intent);
        }
    }

    @Override
    String[] getTitles() {
        return new String[]{
                getString(R.string.led_control),
                getString(R.string.volume_control),
                getString(R.string.vib_setting),
                getString(R.string.remote_camera_label),
                getString(R.string.version)
        };
    }

    @Override
    String[] getNames() {
        return new String[]{
                getString(R.string.led_control),
                getString(R.string.volume_control),
                getString(R.string.vib_setting),
                getString(R.string.remote_camera_label),
                getString(R.string.version),
        };
    }

    @Override
    String[] getDetails() {
        String details[] = {
                getResources().getString(R.string.led_control_details),
                getResources().getString(R.string.volume_control_details),
                getResources().getString(R.string.vib_info),
                getResources().getString(R.string.remote_camera_info),
                getString(R.string.version_info),
        };
        return details;
    }

    @Override
    int[] getIcons() {
        int icons[] = {
                R.drawable.ico_led,
                R.drawable.icon_volume,
                R.drawable.icon_vibration,
                R.drawable.icon_remote_camera,
                R.drawable.ico_version
        };
        return icons;
    }

    /**
     * Calls getSoundLevel every 10 s after a 10 s delay. pollTask is replaced on every call, but a
     * Timer is created only when none exists, so a running schedule keeps the task it started
     * with. When the client reports disconnected, the task stops both timers itself.
     */
    public void startPolling() {
        pollTask = new TimerTask() {

            @Override
            public void run() {
                if (bluetoothConnection.getGaiaClient() != null) {
                    // The pollTimer check lets a run that overlaps stopTimers skip the request.
                    if (bluetoothConnection.getGaiaClient().isConnected() && pollTimer != null) {
                        mainActivity.getGaiaConnect().getSoundLevel();
                    } else {
                        stopTimers();
                    }
                }
            }
        };
        if (pollTimer == null) {
            pollTimer = new Timer();
            pollTimer.schedule(pollTask, 10000L, 10000L);
        }
    }

    /**
     * Synchronized because both the handler and the timer tasks call it. A cancelled Timer cannot
     * be rescheduled, so the fields are nulled to let the start methods build new ones.
     */
    public synchronized void stopTimers() {
        if (keepAliveTask != null) {
            keepAliveTask.cancel();
            keepAliveTask = null;
        }

        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer.purge();
            keepAliveTimer = null;
        }

        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }

        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }

    /**
     * Calls getSecondLevel every 60 s after a 60 s delay while the client is connected. Unlike
     * polling, it never stops the timers itself and leaves that to the disconnect message.
     */
    public void startKeepAlive() {
        mainActivity = getMainActivity();
        keepAliveTask = new TimerTask() {
            @Override
            public void run() {
                if (bluetoothConnection.getGaiaClient() != null) {
                    if (bluetoothConnection.getGaiaClient().isConnected() && keepAliveTimer != null) {
                        if (mainActivity != null) {
                            mainActivity.getGaiaConnect().getSecondLevel();
                        }
                    }
                }
            }
        };

        if (keepAliveTimer == null) {
            keepAliveTimer = new Timer();
            keepAliveTimer.schedule(keepAliveTask, 60000L,
                    60000L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set MainActivity
        mainActivity = getMainActivity();

        if (mainActivity != null) {
            // Set the Bluetooth connection
            bluetoothConnection = mainActivity.getBluetoothConnection();
        }

        if (bluetoothConnection != null) {
            bluetoothConnection.registerHandler(handler);
        }

        if (mainActivity != null) {
            mainActivity.setGaiaHandler(handler);
        }

        connected = CrDeviceItem.state == 1;
    }

    @Override
    public void onDestroy() {
        // Timers are stopped first so no task runs against a destroyed fragment; the LED flag is
        // then saved once more.
        stopTimers();
        saveSettings();
        infoView = null;

        mainActivity = getMainActivity();
        if (mainActivity != null) {
            PrefsUtil.clearViews(mainActivity.getWindow().getDecorView());
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (handler != null) {
            // Re-sends the current state as a message, so the rows and timers are refreshed on
            // each resume. States other than 0 or 1 match no case and are ignored.
            handler.obtainMessage(CrDeviceItem.state).sendToTarget();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppLog.debug("onViewCreated");
        LinearLayout linear = (LinearLayout) view.findViewById(R.id.headset_info_data);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 3;
        params.rightMargin = 3;
        params.topMargin = 2;
        linear.setLayoutParams(params);

        for (int i = 0; i < 5; i++) {
            // WRAP_CONTENT is passed as the row height, so rows size to their content instead of a
            // fixed height. Each row starts enabled according to connected.
            infoView = createRow(i, connected, LinearLayout.LayoutParams.WRAP_CONTENT);
            linear.addView(infoView);
            infoView.setEnabled(connected);
            setListener(this);
        }
        // Must follow the row creation, because the base call runs onRowsBound, which reads rows 0
        // to 4.
        super.onViewCreated(view, savedInstanceState);
    }

}
