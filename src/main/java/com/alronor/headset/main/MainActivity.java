/*
 * Hosts the three-tab pager, the main switch and the help button, and passes state changes on to
 * two of the tabs. onCreate gets the shared BluetoothConnection, makes itself its listener and
 * binds the service. After that, every connect, disconnect or switch flip calls postState, which
 * posts a message to whichever of the TTS and GAIA handlers the tabs have registered. The switch
 * is also stored in HeadsetPrefs. The volume screen's result comes back through onActivityResult
 * and goes out as a level packet on the same connection.
 */
package com.alronor.headset.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.alronor.headset.R;
import com.alronor.headset.common.CrDeviceItem;
import com.alronor.headset.common.HeadsetPrefs;
import com.alronor.headset.connect.BluetoothConnection;
import com.alronor.headset.connect.GaiaConnectionManager;
import com.alronor.headset.connect.GaiaVoulmeSettingActivity;
import com.alronor.headset.utils.NLService;

/**
 * Main screen: the option, TTS and GAIA tabs, the main switch of the reader and the help button.
 * Connection and switch changes are posted to the TTS and GAIA tabs as CrDeviceItem.state.
 */
public class MainActivity extends FragmentActivity implements BluetoothConnection.ConnectionListener {

    /**
     * Comes from getInstance and is bound on each onCreate; it is also the route to the GAIA
     * manager through getProfile.
     */
    private BluetoothConnection bluetoothConnection;
    /**
     * Set by the tabs through the setters below; null until then, and postState skips a null
     * handler.
     */
    private Handler ttsHandler;
    private Handler gaiaHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bluetoothConnection = BluetoothConnection.getInstance(getApplicationContext());
        // As the listener, this activity gets onConnected and onDisconnected, and both of those
        // only call postState.
        bluetoothConnection.setListener(this);
        bluetoothConnection.bindService();

        ViewPager pager = (ViewPager) findViewById(R.id.main_pager);
        pager.setAdapter(new MainPagerAdapter(this, getSupportFragmentManager()));

        Switch mainSwitch = (Switch) findViewById(R.id.main_switch);
        // The stored state is applied before the listener is attached, so restoring it neither
        // writes the preference back nor posts a state message.
        mainSwitch.setChecked(HeadsetPrefs.isMainActionBarSwitchOn(this));
        mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                HeadsetPrefs.setMainActionBarSwitch(MainActivity.this, isChecked);
                // The reader needs notification access; the system binds NLService once granted.
                if (isChecked && !NLService.connected) {
                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                }
                // This runs on every flip, on or off, so each registered tab is told after the
                // preference has changed.
                postState();
            }
        });

        findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                intent.putExtra("PHB-TYPE", HeadsetPrefs.getHeadsetKey(MainActivity.this));
                startActivity(intent);
            }
        });
    }

    public BluetoothConnection getBluetoothConnection() {
        return bluetoothConnection;
    }

    public GaiaConnectionManager getGaiaConnect() {
        // May return null, as onActivityResult checks, so callers must not assume a manager
        // exists.
        return bluetoothConnection.getProfile();
    }

    public void setTtsHandler(Handler handler) {
        ttsHandler = handler;
    }

    public void setGaiaHandler(Handler handler) {
        gaiaHandler = handler;
    }

    public boolean isHeadsetConnected() {
        // True only when the stored Bluetooth state is 1 and the main switch is on; either one
        // alone gives false.
        return HeadsetPrefs.getBtsState(this) == 1 && HeadsetPrefs.isMainActionBarSwitchOn(this);
    }

    private void postState() {
        if (ttsHandler != null) {
            // The message's what is CrDeviceItem.state read at posting time, so a handler sees the
            // state as it was then, not when the message is handled.
            ttsHandler.obtainMessage(CrDeviceItem.state).sendToTarget();
        }
        if (gaiaHandler != null) {
            gaiaHandler.obtainMessage(CrDeviceItem.state).sendToTarget();
        }
    }

    @Override
    public void onConnected() {
        postState();
    }

    @Override
    public void onDisconnected() {
        postState();
    }

    /**
     * Request 0 is the volume screen: "what" 1 restores the default levels, 0 sends the new tone
     * level with the other two levels as the screen received them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything other than an OK result with data for request 0 is ignored, and so is any
        // result while there is no GAIA manager.
        if (requestCode != 0 || resultCode != RESULT_OK || data == null || getGaiaConnect() == null) {
            return;
        }
        int[] levels;
        if (data.getIntExtra(GaiaVoulmeSettingActivity.resultKey, 0) == 1) {
            levels = getGaiaConnect().getDeviceInfo().defaultLevels;
        } else {
            // Example: the slider returns tone 22 and the screen received volumes {x, 8, 5}, so
            // {22, 8, 5} is sent; a restore instead sends the device's defaults, which GaiaTabTest
            // expects as {9, 7, 7}.
            levels = new int[]{data.getIntArrayExtra("tone")[0],
                    GaiaVoulmeSettingActivity.receivedVolumes[1], GaiaVoulmeSettingActivity.receivedVolumes[2]};
        }
        // Vendor 10, command 259, with the three levels as payload.
        bluetoothConnection.sendPacket(10, 259, levels);
    }
}
