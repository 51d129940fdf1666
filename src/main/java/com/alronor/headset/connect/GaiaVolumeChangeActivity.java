/*
 * Shows two buttons that send volume up or down to the headset as packets through the
 * BluetoothConnection returned by HeadsetHelper.getConnectionManager; up sends code 0 and down
 * sends code 1.
 */
package com.alronor.headset.connect;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.alronor.headset.R;
import com.alronor.headset.common.HeadsetHelper;

public class GaiaVolumeChangeActivity extends Activity {

    private final int volumeUpCode = 0;
    private final int volumeDownCode = 1;
    private Button volumeUpButton, volumeDownButton;
    private BluetoothConnection bluetoothConnection;

    /**
     * Each click sends one packet with the given code; the connection is fetched in onCreate, so
     * clicks rely on onCreate having set it.
     */
    private void sendVolumeChange(int event) {
        bluetoothConnection.sendPacket(10, 513, event);
    }

    View.OnClickListener volumeDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendVolumeChange(volumeDownCode);
        }
    };

    View.OnClickListener volumeUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendVolumeChange(volumeUpCode);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.volume_change);
        bluetoothConnection = HeadsetHelper.getConnectionManager(this);
        volumeDownButton = (Button) findViewById(R.id.volumeDonwbutton);
        volumeUpButton = (Button) findViewById(R.id.VolumeUpbutton);
        volumeDownButton.setOnClickListener(volumeDownListener);
        volumeUpButton.setOnClickListener(volumeUpListener);
    }
}
