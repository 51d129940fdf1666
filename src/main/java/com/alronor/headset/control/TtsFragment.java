/*
 * List of four text-to-speech settings: SNS, messenger, speech rate and engine, each opening
 * another screen. The handler is registered with the main activity in onCreate and is fed the
 * current CrDeviceItem.state on each resume. It enables the rows on a connect message (1) and
 * greys them on a disconnect message (0). Unlike the GAIA list, it only changes how the rows look,
 * with no timers or packets. The initial enabled state comes from saved preferences rather than
 * from the shared device item.
 */
package com.alronor.headset.control;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.alronor.headset.R;
import com.alronor.headset.common.AppLog;
import com.alronor.headset.common.CrDeviceItem;
import com.alronor.headset.common.HeadsetPrefs;
import com.alronor.headset.common.PrefsUtil;
import com.alronor.headset.connect.BluetoothConnection;
import com.alronor.headset.main.MainActivity;
import com.alronor.headset.ttsEngine.MessengerActivity;
import com.alronor.headset.ttsEngine.SnsActivity;
import com.alronor.headset.ttsEngine.SpeechRateActivity;

public class TtsFragment extends ControlListFragment implements ControlListFragment.Listener {
    private BluetoothConnection bluetoothConnection;
    private View itemView = null;
    public boolean connected = false;
    private MainActivity mainActivity = null;
    private int itemHeight;
    /**
     * On a connect message the rows follow isHeadsetConnected, so a connect message can still grey
     * them.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            mainActivity = getMainActivity();
            if (mainActivity != null) {
                if (mainActivity.isFinishing()) {
                    return;
                }
            }
            switch (msg.what) {
                case 0:// Disconnect
                    AppLog.debug("*********mTtsFHandler DISCONNECT*********");
                    refreshRows(false);
                    break;

                case 1:// Connect
                    AppLog.debug("*********mTtsFHandler CONNECT*********");
                    if (mainActivity != null) {
                        if (mainActivity.isHeadsetConnected()) {
                            refreshRows(true);
                        } else {
                            refreshRows(false);
                        }
                    }

                    break;
            }
        }
    };

    /**
     * Touches rows 0 to 3, so it must not run before onViewCreated has created them.
     */
    private void refreshRows(boolean isConnected) {
        AppLog.debug("refresh : " + isConnected);
        for (int i = 0; i < 4; i++) {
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

    @Override
    public void onRowsBound() {
        super.onRowsBound();

        if (rows == null) {
            return;
        }
        // Every check box is hidden but keeps its space, because these rows only open screens.
        for (int i = 0; i < 4; i++) {
            Row row = rows.get(i);
            row.checkBox.setVisibility(View.INVISIBLE);
            row.checkBox.setEnabled(false);
        }
    }

    @Override
    public void onRowSelected(String title) {
        if (title == null) {
            return;
        }
        Intent intent;
        if (title.equalsIgnoreCase(getString(R.string.sns))) {
            intent = new Intent(getActivity(), SnsActivity.class);
            startActivity(intent);
        } else if (title.equalsIgnoreCase(getString(R.string.messenger))) {
            intent = new Intent(getActivity(), MessengerActivity.class);
            startActivity(intent);
        } else if (title.equalsIgnoreCase(getString(R.string.speech_rate))) {
            intent = new Intent(getActivity(), SpeechRateActivity.class);
            // Speech rate and engine are started through the activity with request codes 1 and 3,
            // so their results go to the activity's onActivityResult, not to this fragment.
            getActivity().startActivityForResult(intent, 1);
        } else if (title.equalsIgnoreCase(getString(R.string.engine))) {
            intent = new Intent();
            // Opens the system TTS settings by action string only; no component is named, so the
            // platform resolves which screen handles it.
            intent.setAction("com.android.settings.TTS_SETTINGS");
            getActivity().startActivityForResult(intent, 3);
        }
    }

    @Override
    String[] getTitles() {
        String title[] = {
                getResources().getString(R.string.sns),
                getResources().getString(R.string.messenger),
                getResources().getString(R.string.speech_rate),
                getResources().getString(R.string.engine)
        };
        return title;
    }

    @Override
    String[] getNames() {
        String title[] = {
                getResources().getString(R.string.sns),
                getResources().getString(R.string.messenger),
                getResources().getString(R.string.speech_rate),
                getResources().getString(R.string.engine)
        };
        return title;
    }

    @Override
    String[] getDetails() {
        String details[] = {
                getResources().getString(R.string.sns_details),
                getResources().getString(R.string.messenger_details),
                getResources().getString(R.string.speech_rate_details),
                getResources().getString(R.string.engine_details)
        };
        return details;
    }

    @Override
    int[] getIcons() {
        int icons[] = {
                R.drawable.ico_reader01,
                R.drawable.ico_reader02,
                R.drawable.ico_reader03,
                R.drawable.ico_reader05
        };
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

        if (mainActivity != null) {
            mainActivity.setTtsHandler(handler);
        }

        boolean switchOn = HeadsetPrefs.isMainActionBarSwitchOn(getActivity());
        // Rows start enabled only when the stored Bluetooth state is 1 and the main action bar
        // switch preference is on.
        connected = (HeadsetPrefs.getBtsState(getActivity()) == 1 && switchOn);
        // 62dp converted to pixels, used as the fixed height of every row.
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62, getResources().getDisplayMetrics());
    }

    @Override
    public void onDestroy() {
        itemView = null;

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
            // Refreshes the rows on each resume from the current shared state; values other than 0
            // or 1 are ignored.
            handler.obtainMessage(CrDeviceItem.state).sendToTarget();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout linear = (LinearLayout) view.findViewById(R.id.headset_info_data);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 3;
        params.rightMargin = 3;
        params.topMargin = 2;
        linear.setLayoutParams(params);

        for (int i = 0; i < 4; i++) {
            itemView = createRow(i, connected, itemHeight);
            linear.addView(itemView);
            itemView.setEnabled(connected);
            setListener(this);
        }
        // Runs onRowsBound after the four rows exist.
        super.onViewCreated(view, savedInstanceState);
    }
}
