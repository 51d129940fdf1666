/*
 * Lets the user choose which of twelve messenger apps are enabled, each shown as a row with icon,
 * name and checkbox. The adapter's checked array is the live selection state: toggleItem flips one
 * entry and writes that app's flag to the tts_pref file, and the click listener also rebuilds a
 * comma-separated list of checked positions under messenger_key. On start, restoreSelection
 * replays that list through toggleItem, which both checks the rows and rewrites their flags.
 * finish recycles bitmaps before closing.
 */
package com.alronor.headset.ttsEngine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alronor.headset.R;
import com.alronor.headset.common.AppLog;
import com.alronor.headset.common.PrefsUtil;
import com.alronor.headset.common.TypefaceCache;
import com.alronor.headset.utils.Logger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class MessengerActivity extends Activity {

	private MessengerAdapter adapter;
	private ListView listView;
	private SharedPreferences prefs;
	private SharedPreferences ttsPrefs;
	
	/**
	 * Child views of one row, kept as the row view's tag so a reused row skips findViewById.
	 */
	class ViewHolder {
		private LinearLayout root;
		private CheckBox checkBox;
		private ImageView icon;
		private TextView label;
	};

	private class MessengerItem {
		String name;
		int iconRes;
		/**
		 * Filled from getDefaultChecked, but rows take their check state from the adapter's
		 * checked array instead.
		 */
		boolean selected;

		public MessengerItem(int iconRes, String name, boolean selected) {
			this.iconRes = iconRes;
			this.name = name;
			this.selected = selected;
		}

		public int getIconRes() {
			return iconRes;
		}

		public String getName() {
			return name;
		}
	}

	public class MessengerAdapter extends BaseAdapter {

		private ViewHolder holder = null;
		private LayoutInflater inflater = null;
		private ArrayList<MessengerItem> items = new ArrayList<MessengerActivity.MessengerItem>();
		Bitmap thumbnail;
		/**
		 * A soft reference is added for every icon bound, so the list grows with each getView call
		 * until recycle hands it to PrefsUtil.clearList.
		 */
		private List<SoftReference<View>> recycledViews = new ArrayList<SoftReference<View>>();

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

		public MessengerAdapter(Context context, ArrayList<MessengerItem> listViewItemList) {
			inflater = LayoutInflater.from(context);
			items = listViewItemList;
			// Every entry starts false regardless of the items' selected flags; restoreSelection
			// then turns the saved ones on.
			checked = new boolean[items.size()];
		}

		private boolean[] checked;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.snslist, null);
				holder.root = (LinearLayout)convertView.findViewById(R.id.root);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.messengerCheckBox);
				holder.icon = (ImageView) convertView.findViewById(R.id.appIconImageView);			
				holder.label = (TextView) convertView.findViewById(R.id.appNametextView);
				
				Typeface mFont = TypefaceCache.loadTypeface(getApplicationContext(), getString(R.string.font_name));
				holder.label.setTypeface(mFont);
				
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Only the first twelve positions are bound, which matches the twelve items setupList
			// supplies.
			if(position < 12) {
				
				// A clickable or focusable checkbox inside a row would take the touch, so it is
				// made inert here and taps reach the ListView's item click listener, which toggles
				// the state.
				holder.label.setEnabled(false);
				holder.checkBox.setClickable(false);
				holder.checkBox.setFocusable(false);

				MessengerItem listViewItem = items.get(position);

				holder.label.setText(listViewItem.getName());

				BitmapFactory.Options opts = new BitmapFactory.Options();

				// ALPHA_8 stores one byte per pixel and inSampleSize 2 halves each dimension;
				// outWidth and outHeight then describe the decoded bitmap, so a 48 by 48 decode
				// becomes (int) 38.4 = 38 pixels square.
				opts.inPreferredConfig = Bitmap.Config.ALPHA_8;
				opts.inSampleSize = 2;

				// thumbnail keeps only the most recently bound scaled bitmap, which is the one
				// recycle later releases.
				thumbnail = BitmapFactory.decodeResource(getResources(), listViewItem.getIconRes(), opts);

				double scale = 0.8; 
				int width = (int) (opts.outWidth * scale);
				int height = (int) (opts.outHeight * scale);

				thumbnail = Bitmap.createScaledBitmap(thumbnail, width, height, true);

				holder.icon.setImageBitmap(thumbnail);

				recycledViews.add(new SoftReference<View>(holder.icon));

				// Set checkbox status according to check status array
				holder.checkBox.setChecked(checked[position]);				
			}
			return convertView;
		}

		/**
		 * Returns checked positions below 12 in ascending order, for example checks at 1 and 4
		 * give [1, 4].
		 */
		public ArrayList<Integer> getCheckedIndices() {
			final int size = checked.length;
			ArrayList<Integer> ids = new ArrayList<Integer>();

			for(int i = 0; i < size; i++) {
				
				if(i < 12) {
					
					if(checked[i]) {
						ids.add(Integer.valueOf(i));
					}
				}
			}

			return ids;
		}

		/**
		 * Flips one position and persists it: each case stores the new value under that app's
		 * display-name string as the key, so the stored keys follow the string resources, and
		 * positions 12 or higher are ignored.
		 */
		public void toggleItem(int position) {
			
			if(position < 12) {
				MessengerSettings msgSetting = new MessengerSettings(getApplicationContext());
				ttsPrefs = getSharedPreferences("com.alronor.headset.tts_pref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = ttsPrefs.edit();
				checked[position] = !checked[position];

				switch(position) {
				case 0:
					msgSetting.kakaoTalkEnabled = checked[position];
					editor.putBoolean(getString(R.string.kakaotalk),
										msgSetting.kakaoTalkEnabled);
					break;
				case 1:
					msgSetting.lineEnabled = checked[position];
					editor.putBoolean(getString(R.string.line),
										msgSetting.lineEnabled);
					break;
				case 2:
					msgSetting.hangoutEnabled = checked[position];
					editor.putBoolean(getString(R.string.hangout),
										msgSetting.hangoutEnabled);
					break;
				case 3:
					msgSetting.betweenEnabled = checked[position];
					editor.putBoolean(getString(R.string.between),
										msgSetting.betweenEnabled);
					break;
				case 4:
					msgSetting.fbMessengerEnabled = checked[position];
					editor.putBoolean(getString(R.string.fbmessenger),
										msgSetting.fbMessengerEnabled);
					break;
				case 5:
					msgSetting.whatsappEnabled = checked[position];
					editor.putBoolean(getString(R.string.whatsapp),
										msgSetting.whatsappEnabled);
					break;
				case 6:
					msgSetting.wechatEnabled = checked[position];
					editor.putBoolean(getString(R.string.wechat),
										msgSetting.wechatEnabled);
					break;
				case 7:
					msgSetting.qqEnabled = checked[position];
					editor.putBoolean(getString(R.string.qq),
								msgSetting.qqEnabled);
					break;
				case 8:
					msgSetting.kikEnabled = checked[position];
					editor.putBoolean(getString(R.string.kik),
										msgSetting.kikEnabled);
					break;
				case 9:
					msgSetting.telegramEnabled = checked[position];
					editor.putBoolean(getString(R.string.telegram),
										msgSetting.telegramEnabled);
					break;
				case 10:
					msgSetting.bbmEnabled = checked[position];
					editor.putBoolean(getString(R.string.bbm),
										msgSetting.bbmEnabled);		
					break;
				case 11:
					msgSetting.groupmeEnabled = checked[position];
					editor.putBoolean(getString(R.string.groupme),
										msgSetting.groupmeEnabled);
					break;
				default:
					break;
				}
				// commit writes synchronously and returns once the flag is stored.
				editor.commit();
			}
		}
		
		/**
		 * Releases the held icon views and then recycles the last thumbnail bitmap; called from
		 * finish.
		 */
		public void recycle() {
			Logger.debug(Logger.defaultTag, "recycle");
			PrefsUtil.clearList(recycledViews);
			thumbnail.recycle();
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}
	}

	public void setupList() {
		final ArrayList<MessengerActivity.MessengerItem> messengerList = new ArrayList<MessengerActivity.MessengerItem>();

		int[] messengerIcons = getMessengerIcons();
		String[] messengerNames = getMessengerNames();
		boolean[] defaultChecks = getDefaultChecked();

		// The icon, name and default arrays are parallel and each hold twelve entries, so list
		// position doubles as the index used by checked and by the saved string.
		for(int i = 0; i < messengerIcons.length; i++) {
			messengerList.add(new MessengerItem(messengerIcons[i], messengerNames[i], defaultChecks[i]));
		}
		
		adapter = new MessengerAdapter(this, messengerList);
		listView = (ListView) findViewById(R.id.messengerListView);
		listView.setAdapter(adapter);
		
		ListAdapter listAdapter = listView.getAdapter();
		
		if (listAdapter != null) {
			
			int numberOfItems = listAdapter.getCount();
	
			// Estimate total height of all items from the measured list height.
			listView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// The list is measured once with unspecified specs and that height is multiplied by
			// the item count, with one divider per item, to size the list so every row shows; for
			// example a measured 60 pixels, 12 items and 1-pixel dividers give 720 + 12 = 732.
			int totalItemsHeight = listView.getMeasuredHeight() * numberOfItems;
			
			// Get total height of all item dividers.
			int totalDividersHeight = listView.getDividerHeight() * (numberOfItems);
			
			// Set list height.
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalItemsHeight + totalDividersHeight;
			listView.setLayoutParams(params);
			listView.requestLayout();
		}    

		// when item is selected
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// call method for selecting item
				adapter.toggleItem(position);
				// Builds positions with a trailing comma, such as "1,4," for checks at 1 and 4, or
				// an empty string when nothing is checked.
				String saveString = new String();

				if(adapter.getCheckedIndices().size() != 0) {
					for(int i = 0; i < adapter.getCheckedIndices().size(); i++) {
						saveString = saveString + adapter.getCheckedIndices().get(i) + "," ;
					}
				}

				AppLog.info("saveString : " + saveString);

				prefs = getSharedPreferences("com.alronor.headset.tts_pref", Context.MODE_PRIVATE);
				
				SharedPreferences.Editor editor = prefs.edit();  					
				editor.putString("messenger_key", saveString);
				editor.commit();
				// Redraws the rows so each checkbox reflects the flipped entry.
				adapter.notifyDataSetChanged();
			}
		});

		// Runs after the adapter and listener exist, since restoring goes through
		// adapter.toggleItem.
		restoreSelection();
	}

	//restore previous selections
	public void restoreSelection() {

		prefs = getSharedPreferences("com.alronor.headset.tts_pref", Context.MODE_PRIVATE);
		// The literal "null" is the default meaning nothing was ever saved.
		String receivedMessage = prefs.getString("messenger_key", "null");

		// String.split drops trailing empty strings, so "1,4," gives ["1", "4"], "3," gives ["3"],
		// and both "" and "null" give one element, handled by the check below.
		String[] indexArray = receivedMessage.split(",");
		
		// when user selects only 1 item
		if(indexArray.length == 1) {
			
			// if user has never selected
			if(receivedMessage.equals("null") || receivedMessage.equals("")) {
				
			} else {
				
				// Toggling from the all-false start checks the row and rewrites its flag as true.
				int index = Integer.parseInt(indexArray[0]);	

				// display UI with selected item
				adapter.toggleItem(index);	
			}
			
		} else {
			
			// when user selects more than 2 items
			for(int i = 0; i<indexArray.length; i++) {
				// Saved positions are distinct because they come from getCheckedIndices, so each
				// toggle here turns one row on rather than flipping it back.
				int index = Integer.parseInt(indexArray[i]);
				// adjust the list according to retrieved values
				adapter.toggleItem(index);
			}
			adapter.notifyDataSetChanged();
		}			
	}

	@Override
	public void finish() {
		System.gc();
		
		// The result is set before super.finish so the caller receives RESULT_OK.
		setResult(RESULT_OK);

		if(adapter != null) {
			adapter.recycle();
			adapter = null;
		}
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppLog.info("savedInstanceState : " + savedInstanceState);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.messenger);
		
		TextView infoTextView = (TextView) findViewById(R.id.messenger_infoTextView);
		Typeface mFont = TypefaceCache.loadTypeface(getApplicationContext(), getString(R.string.font_name));
		infoTextView.setTypeface(mFont);

		setupList();
	}

	/**
	 * Order here must match getMessengerIcons and the cases in toggleItem, since a position names
	 * the same app in all three and in the saved index list.
	 */
	private String[] getMessengerNames() {
		return new String[]{
				getString(R.string.kakaotalk), getString(R.string.line),
				getString(R.string.hangout), getString(R.string.between),
				getString(R.string.fbmessenger), getString(R.string.whatsapp),
				getString(R.string.wechat), getString(R.string.qq),
				getString(R.string.kik), getString(R.string.telegram),
				getString(R.string.bbm), getString(R.string.groupme)
		};
	}

	private boolean[] getDefaultChecked() {
		return new boolean[]{
				false, false, false, false, false, false,
				false, false, false, false, false, false
		};
	}

	private int[] getMessengerIcons() {

		return new int[]{ // messenger images
				R.drawable.kakao, R.drawable.line,
				R.drawable.hangout, R.drawable.between,
				R.drawable.fbmessenger, R.drawable.whatsapp,
				R.drawable.wechat, R.drawable.qq,
				R.drawable.kik, R.drawable.telegram,
				R.drawable.bbm,	R.drawable.groupme
		};
	}
}
