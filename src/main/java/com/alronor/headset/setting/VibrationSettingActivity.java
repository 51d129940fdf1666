/*
 * Lets the user pick one of four vibration options for messenger and for SNS notifications, saved
 * as an index in a private SharedPreferences file. onCreate reads both indexes (default 0) and
 * builds one row item each, holding four check states with only the saved index set. The adapter
 * binds those states to four check boxes per row; a click writes the chosen index back to the
 * preferences and updates both the item and the boxes.
 */
package com.alronor.headset.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alronor.headset.R;

import java.util.ArrayList;
import java.util.List;

public class VibrationSettingActivity extends Activity {

	private List<VibrationItem> items;

	private ListView listView;

	private List<Boolean> checkStates;

	private SharedPreferences prefs = null;

	private void initialize() {		
	}

	/**
	 * One list row: its title and four check states indexed like the boxes; saveSelection changes
	 * these states in place.
	 */
	private class VibrationItem {
		private String title;
		private List<Boolean> checks;

		public VibrationItem(String title, List<Boolean> checks) {
			this.title = title;
			this.checks = checks;
		}
	}

	/**
	 * Each call makes a new list, so every item owns its states; an index of 2 gives false, false,
	 * true, false, and one outside 0 to 3 leaves all four false.
	 */
	private void addItem(String title, int checkIndex) {
		checkStates = new ArrayList<Boolean>();

		for (int i = 0; i <= 3; ++i) {
			if (i == checkIndex) {
				checkStates.add(true);
			} else {
				checkStates.add(false);
			}
		}

		VibrationItem item = new VibrationItem(title, checkStates);

		items.add(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_vibration_setting);

		prefs = getSharedPreferences("com.alronor.headset.vibration_setting_pref", MODE_PRIVATE);

		items = new ArrayList<VibrationItem>();

		// Missing keys read as 0, so a first run shows the first box checked in both rows.
		int vibMessenger = prefs.getInt("vib_messenger", 0);
		int vibSNS = prefs.getInt("vib_sns", 0);

		addItem(getString(R.string.vib_messenger), vibMessenger);
		addItem(getString(R.string.vib_sns), vibSNS);

		listView = (ListView) findViewById(R.id.vib_list);
		listView.setAdapter(new VibrationAdapter(this, items));

		initialize();
	}

	private class VibrationAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private List<VibrationItem> items;
		private Context context;

		public VibrationAdapter(Context context, List<VibrationItem> list) {
			this.context = context;
			this.items = list;
			this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private class ViewHolder {
			TextView titleView;
			CheckBox checkBox1, checkBox2, checkBox3, checkBox4;
		}

		/**
		 * Process the selection to save into sharedPreference.
		 */
		@SuppressLint("CommitPrefEdits")
		private void saveSelection(int position, String tag, List<CheckBox> checkBoxes) {
			// The tag set in getView holds the box number after the eight-character prefix, so
			// "checkbox3" gives "3" and index 2.
			int index = Integer.valueOf(tag.substring(8)) - 1;
			// Row 0 stores under "vib_messenger" and row 1 under "vib_sns", matching the order the
			// rows were added in onCreate.
			switch (position) {
			case 0: {
				if (prefs != null) {
					SharedPreferences.Editor preferenceEditor = prefs.edit();
					// commit writes at once, so onCreate of a new instance reads the saved choice.
					preferenceEditor.putInt("vib_messenger", index).commit();
				}
				break;
			}
			case 1: {
				if (prefs != null) {
					SharedPreferences.Editor preferenceEditor = prefs.edit();
					preferenceEditor.putInt("vib_sns", index).commit();
				}
				break;
			}
			}

			// Only one box in a row stays checked, so the boxes act like radio buttons. The row's
			// item keeps the same states, so a rebound row shows the new selection.
			for (int i = 0; i < checkBoxes.size(); ++i) {
				items.get(position).checks.set(i, i == index);
				if (i == index) {
					checkBoxes.get(i).setChecked(true);
				} else {
					checkBoxes.get(i).setChecked(false);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Rebuilt on every bind and captured by that bind's click listeners, so a click
			// updates only the boxes of the row it came from.
			final List<CheckBox> checkBoxes = new ArrayList<CheckBox>();

			TextView title;
			if (convertView == null) {
				view = inflater.inflate(R.layout.vibration_setting_list, parent, false);

				title = (TextView) view.findViewById(R.id.title);
				CheckBox radioButton1 = (CheckBox) view.findViewById(R.id.check_box_1);
				CheckBox radioButton2 = (CheckBox) view.findViewById(R.id.check_box_2);
				CheckBox radioButton3 = (CheckBox) view.findViewById(R.id.check_box_3);
				CheckBox radioButton4 = (CheckBox) view.findViewById(R.id.check_box_4);

				TextView vibCnt1 = (TextView) view.findViewById(R.id.vib_cnt1);
				TextView vibCnt2 = (TextView) view.findViewById(R.id.vib_cnt2);
				TextView vibCnt3 = (TextView) view.findViewById(R.id.vib_cnt3);

				vibCnt1.setText(getString(R.string.one_vib));
				vibCnt2.setText(getString(R.string.twice_vib));
				vibCnt3.setText(getString(R.string.triple_vib));

				// Tags are set only when a row is inflated; a recycled row keeps them, and
				// saveSelection depends on their numeric suffix.
				radioButton1.setTag("checkbox1");
				radioButton2.setTag("checkbox2");
				radioButton3.setTag("checkbox3");
				radioButton4.setTag("checkbox4");

				ViewHolder viewHolder = new ViewHolder();
				viewHolder.titleView = title;
				viewHolder.checkBox1 = radioButton1;
				viewHolder.checkBox2 = radioButton2;
				viewHolder.checkBox3 = radioButton3;
				viewHolder.checkBox4 = radioButton4;

				checkBoxes.add(viewHolder.checkBox1);
				checkBoxes.add(viewHolder.checkBox2);
				checkBoxes.add(viewHolder.checkBox3);
				checkBoxes.add(viewHolder.checkBox4);
				view.setTag(viewHolder);
			} else {
				// A recycled row reuses the views stored in its holder instead of looking them up
				// again.
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				title = viewHolder.titleView;
				CheckBox radioButton1 = viewHolder.checkBox1;
				CheckBox radioButton2 = viewHolder.checkBox2;
				CheckBox radioButton3 = viewHolder.checkBox3;
				CheckBox radioButton4 = viewHolder.checkBox4;

				checkBoxes.add(radioButton1);
				checkBoxes.add(radioButton2);
				checkBoxes.add(radioButton3);
				checkBoxes.add(radioButton4);
			}

			title.setText(items.get(position).title);

			for (int i = 0; i < checkBoxes.size(); ++i) {
				// Check states come from the row's item, which saveSelection keeps up to date.
				checkBoxes.get(i).setChecked(items.get(position).checks.get(i));
				// Listeners are replaced on every bind, so a recycled row's boxes report its
				// current position rather than the one it was first built for.
				checkBoxes.get(i).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String tag = (String) v.getTag();
						saveSelection(position, tag, checkBoxes);

					}
				});
			}
			return view;
		}
	}
}
