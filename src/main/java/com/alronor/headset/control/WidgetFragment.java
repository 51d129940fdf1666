/*
 * Two check box toggles with no icons, one for the widget and one for sound, both stored in
 * HeadsetPrefs. onRowsBound reads both preferences and sets the boxes. It then either asks the
 * connection to send the current device state or cancels notification 1. Tapping a row flips its
 * flag and saves both flags; the widget row also repeats that send-or-cancel step. There is no
 * handler and no connection state, so the rows are always created enabled.
 */
package com.alronor.headset.control;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.alronor.headset.R;
import com.alronor.headset.common.AppLog;
import com.alronor.headset.common.CrDeviceItem;
import com.alronor.headset.common.HeadsetPrefs;
import com.alronor.headset.connect.BluetoothConnection;
import com.alronor.headset.main.MainActivity;

public class WidgetFragment extends ControlListFragment implements ControlListFragment.Listener {

    private BluetoothConnection bluetoothConnection;
    private boolean widgetEnabled = false;
    private boolean soundEnabled = false;
    private int itemHeight;
    private MainActivity mainActivity = null;

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Runs on each view creation through onRowsBound. It reads both flags with the application
     * context, then applies the widget side effect for the current value.
     */
    private void syncWidgetState() {
        widgetEnabled = HeadsetPrefs.isIconOn(getActivity().getApplicationContext());
        soundEnabled = HeadsetPrefs.isReadingOn(getActivity().getApplicationContext());

        if (widgetEnabled) {
            if (bluetoothConnection != null) {
                bluetoothConnection.sendCommand(CrDeviceItem.state);
            }
        } else {
            NotificationManager nm = (NotificationManager)getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes this app's notification with id 1, if one is showing.
            nm.cancel(1);
        }
    }

    /**
     * Writes both flags every time either one toggles.
     */
    private void saveState() {
        HeadsetPrefs.setIconStatus(getActivity().getApplicationContext(), widgetEnabled);
        HeadsetPrefs.setReadingStatus(getActivity().getApplicationContext(), soundEnabled);
    }

    @Override
    public void onRowsBound() {
        super.onRowsBound();
        if (rows == null) {
            return;
        }
        syncWidgetState();

        // Both rows get an enabled check box, and their icon area is GONE so it takes no space.
        // Row 0 mirrors widgetEnabled and row 1 mirrors soundEnabled.
        for (int i = 0; i < 2; i++) {
            Row row = rows.get(i);

            row.checkBox.setVisibility(View.VISIBLE);
            row.imageLayout.setVisibility(View.GONE);

            row.checkBox.setEnabled(true);

            if (i == 0) {
                row.checkBox.setChecked(widgetEnabled);
            } else if (i == 1) {
                row.checkBox.setChecked(soundEnabled);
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
        // The order is: flip the flag, update the box, persist, then apply the side effect.
        // Example: with the widget on, a tap sets widgetEnabled to false, saves false, and cancels
        // notification 1.
        if (title.equalsIgnoreCase(getResources().getString(R.string.widget_off))) {
            index = 0;
            widgetEnabled = !widgetEnabled;
            rows.get(index).checkBox.setChecked(widgetEnabled);

            saveState();

            if (!widgetEnabled) {
                NotificationManager nm = (NotificationManager)getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(1);
            } else {
                if (bluetoothConnection != null) {
                    bluetoothConnection.sendCommand(CrDeviceItem.state);
                }
            }
        } else if (title.equalsIgnoreCase(getResources().getString(R.string.sound_off))) {
            index = 1;
            soundEnabled = !soundEnabled;
            rows.get(index).checkBox.setChecked(soundEnabled);

            saveState();
        }
    }

    @Override
    String[] getTitles() {
        String title[] = {
                getResources().getString(R.string.widget_off),
                getResources().getString(R.string.sound_off)
        };
        return title;
    }

    @Override
    String[] getNames() {
        String title[] = {
                getResources().getString(R.string.widget_off),
                getResources().getString(R.string.sound_off)
        };
        return title;
    }

    @Override
    String[] getDetails() {
        String details[] = {
                getResources().getString(R.string.widget_off_details),
                getResources().getString(R.string.sound_off_details)
        };
        return details;
    }

    @Override
    int[] getIcons() {
        int icons[] = {0, 0};
        return icons;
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
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62, getResources().getDisplayMetrics());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout linear = (LinearLayout) view.findViewById(R.id.headset_info_data);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 3;
        params.rightMargin = 3;
        params.topMargin = 2;
        linear.setLayoutParams(params);

        for (int i = 0; i < 2; i++) {
            // Rows are created enabled regardless of the connection.
            linear.addView(createRow(i, true, itemHeight));
            setListener(this);
        }
        // Runs onRowsBound after both rows exist.
        super.onViewCreated(view, savedInstanceState);
    }
}
