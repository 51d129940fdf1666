/*
 * Shows one seek bar for a tone volume and returns the chosen level as the activity result. The
 * caller passes a byte array "volume", and its first byte in the device range 0..22 is turned into
 * a seek bar position. Each progress change is scaled back to the device range and shown. finish
 * sets a result only if the first level differs from the one received: "what" 0 with the "tone"
 * array, or "what" 1 after the restore row was tapped.
 */
package com.alronor.headset.connect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.alronor.headset.R;
import com.alronor.headset.common.TypefaceCache;
import com.alronor.headset.utils.Logger;

public class GaiaVoulmeSettingActivity extends Activity{

	/**
	 * Result extra key, where 1 means reset and 0 means new levels under "tone".
	 */
	public static String resultKey = "what";
	/**
	 * Static, so the last received values outlive each activity instance; finish compares against
	 * slot 0.
	 */
	public static int[] receivedVolumes = {0, 0, 0};
	
	private SeekBar volumeSeekBar;
	private TextView volumeValueText;
	private ViewGroup restoreLayout;
	/**
	 * The device ranges: slot 0 uses 22, the other slots use 15.
	 */
	private final int secondaryScale = 15;
	private final int primaryScale = 22;
	private final int firstIndex = 0;
	private final int secondIndex = 1;
	private final int thirdIndex = 2;
	/**
	 * Levels in device units, and only slot 0 is driven by the seek bar.
	 */
	int[] volumeLevels = {0, 0, 0};
	int resetRequested = 0;
	
	OnClickListener resetClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Logger.debug(Logger.defaultTag, "volume resetClicklistener");
			Intent intent = new Intent();
			// The result is set here as well, so a reset is still reported when finish finds no
			// level change.
			intent.putExtra(resultKey, 1);
			setResult(RESULT_OK, intent);
			resetRequested = 1;
			finish();
		}
	};
	
	private OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			updateLevel(progress, firstIndex);
		}
	};
	
	private void updateLevel(int level, int target) {
		float temp = 0;
		// A zero position skips the scaling and gives level 0.
		if (level != 0) {
			if (target == firstIndex) {
				// For example, progress 50 gives 50 * 22 / 100 = 11.0, which rounds to 11.
				temp = (float) level * primaryScale / 100;
			} else {
				temp = (float) level * secondaryScale / 100;
			}
		}

		volumeLevels[target] = Math.round(temp);
		switch(target) {
		case firstIndex:
			volumeValueText.setText(volumeLevels[target] + "");
			break;
		case secondIndex:		
			break;
		case thirdIndex:			
			break;
		}
		
		Logger.debug(Logger.defaultTag, volumeLevels[0] + "/" + volumeLevels[1] + "/" + volumeLevels[2]);		
	}
	
	private void applyTypefaces() {
		
		// Uses volumeValueText, so onCreate must look that view up before calling this method.
		TextView textView = (TextView) findViewById(R.id.toneTextview);
		textView.setTypeface(TypefaceCache.loadTypeface(getApplicationContext(), getString(R.string.font_name)));
		
		textView = (TextView) findViewById(R.id.toneDetailTextview);
		textView.setTypeface(TypefaceCache.loadTypeface(getApplicationContext(), getString(R.string.font_name)));
		
		volumeValueText.setTypeface(TypefaceCache.loadTypeface(getApplicationContext(), getString(R.string.font_name)));
		
		textView = (TextView) findViewById(R.id.speechTextView);
		textView.setTypeface(TypefaceCache.loadTypeface(getApplicationContext(), getString(R.string.font_name)));
		
		textView = (TextView) findViewById(R.id.speechDetailTextview);
		textView.setTypeface(TypefaceCache.loadTypeface(getApplicationContext(), getString(R.string.font_name)));
		
		textView = (TextView) findViewById(R.id.MusicTextView);
		textView.setTypeface(TypefaceCache.loadTypeface(getApplicationContext(), getString(R.string.font_name)));
		
		textView = (TextView) findViewById(R.id.musicDetailTextview);
		textView.setTypeface(TypefaceCache.loadTypeface(getApplicationContext(), getString(R.string.font_name)));
		
		textView = (TextView) findViewById(R.id.restoretextView);
		textView.setTypeface(TypefaceCache.loadTypeface(getApplicationContext(), getString(R.string.font_name)));
		
		textView = (TextView) findViewById(R.id.restoreDetailTextview);
		textView.setTypeface(TypefaceCache.loadTypeface(getApplicationContext(), getString(R.string.font_name)));		
	}

	public void loadVolumeFromIntent() {
		
		Intent intent = getIntent();
		
		byte[] data = intent.getByteArrayExtra("volume");
		Logger.debug(Logger.defaultTag, "data : " + data);
		if (data != null) {
			Logger.debug(Logger.defaultTag, "data[0] : " + data[0]);
			// The mask reads the byte as unsigned 0..255.
			int toneVolume = data[0] & 0xFF;
			Logger.debug(Logger.defaultTag, "toneVolume : " + toneVolume);
			
			for (int i = 0; i < data.length; i++) {
				// Copies each byte into the three-slot static array.
				receivedVolumes[i] = data[i];
			}
			
			float temp = 0;
			
			if (toneVolume != 0) {
				// The inverse of updateLevel: device 7 gives 7 * 100 / 22 = 31.8, so position 32,
				// and 32 maps back to 7.04, or 7.
				temp = (float) toneVolume * 100 / primaryScale;	
			}
			
			Logger.debug(Logger.defaultTag, "temp : " + temp);
			toneVolume = Math.round(temp);
			// When the position changes, the seek bar listener fires and fills volumeLevels[0], so
			// an untouched screen reports no change.
			volumeSeekBar.setProgress(toneVolume);
			// Shows the received value itself rather than the value rounded back from the
			// position.
			volumeValueText.setText(String.valueOf(data[0] & 0xFF));	
		}
	}
	
	@Override
	public void finish() {
		
		boolean change = false;
		
		// Only slot 0 is compared; the other slots never mark a change.
		if (receivedVolumes[0] != volumeLevels[0]) {
			Logger.debug(Logger.defaultTag, "compare -> " + receivedVolumes[0] + " : " + volumeLevels[0]);
			change = true;
		}
		Logger.debug(Logger.defaultTag, "change " + change);
		
		if (change) {
			Intent intent = new Intent();
			
			// The reset path sends no levels.
			if (resetRequested == 1) {
				intent.putExtra(resultKey, 1);
				resetRequested = 0;
			} else {
				intent.putExtra(resultKey, 0);
				intent.putExtra("tone", volumeLevels);				
			}
			setResult(RESULT_OK, intent);
		}
		
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Must come before setContentView, or the window feature is refused.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.volume_control);
		
		volumeSeekBar = (SeekBar) findViewById(R.id.defaultToneSeekBar);
		volumeValueText = (TextView) findViewById(R.id.toneValuetextView);
		restoreLayout = (ViewGroup) findViewById(R.id.restoreLayout);
		
		restoreLayout.setOnClickListener(resetClickListener);
		applyTypefaces();
		
		// The listener is attached before loadVolumeFromIntent so that the setProgress call there
		// updates volumeLevels[0].
		volumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
		
		loadVolumeFromIntent();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
