/*
 * Lets the user pick one of three speech rates. A tap stores the row position through HeadsetPrefs
 * and closes the screen; TextToSpeechService later maps position 0 to rate 2.0, 1 to 1.0 and any
 * other value to 0.5.
 */
package com.alronor.headset.ttsEngine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alronor.headset.R;
import com.alronor.headset.common.HeadsetPrefs;

public class SpeechRateActivity extends Activity {

    public static String EXTRA_RATE = "rate_value";
    public int selectedRate = -1;
    private ArrayAdapter<String> rateAdapter;
    private ListView rateList;

    OnClickListener okListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_RATE, selectedRate);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    OnClickListener cancelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Saves before finishing, so the choice is kept even though this path sets no activity result.
     */
    OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HeadsetPrefs.setSpeechRate(getApplicationContext(), position);
            selectedRate = position;
            finish();
        }
    };

    public void initRateList() {
        String[] items = {
                getString(R.string.fast),
                getString(R.string.nomal),
                getString(R.string.slow)
        };
        rateList = (ListView) findViewById(R.id.rateList);
        rateAdapter = new ArrayAdapter<String>(SpeechRateActivity.this,
                R.layout.simple_list_item_single_choice, items);
        rateList.setAdapter(rateAdapter);
        // Single-choice mode lets setItemChecked in onCreate mark the stored rate as the only
        // selected row.
        rateList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        rateList.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.speechrate);

        // The stored rate is read before the list is built, and the list must exist before a row
        // can be checked. A stored -1 shows the middle, normal row as checked.
        selectedRate = HeadsetPrefs.getSpeechRate(this);
        initRateList();
        if (selectedRate == -1)
            rateList.setItemChecked(1, true);
        else
            rateList.setItemChecked(selectedRate, true);
    }
}
