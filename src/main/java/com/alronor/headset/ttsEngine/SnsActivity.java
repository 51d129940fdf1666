/*
 * Shows nine social apps as checkable rows and stores the user's picks in the tts_pref preferences
 * file. Each tap goes through SnsAdapter.toggleItem, which flips that row's entry in checkedStates
 * and writes the app's boolean under the same key MessengerSettings reads. saveSelection then
 * stores all checked positions as one comma-joined string under sns_key. onCreate builds the list
 * first and then replays toggleItem for each saved position, which works because checkedStates
 * starts all false. finish saves once more before the adapter releases its views and bitmap.
 */
package com.alronor.headset.ttsEngine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alronor.headset.R;
import com.alronor.headset.common.HeadsetHelper;
import com.alronor.headset.common.PrefsUtil;
import com.alronor.headset.common.TypefaceCache;
import com.alronor.headset.utils.Logger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class SnsActivity extends Activity {
	private SharedPreferences prefs;
	public static String EXTRA_SNS_NAME = "sns_name";
	private SnsAdapter snsAdapter;
	private ListView snsListView;
	private static final String TAG = "SnsActivity";
	private SharedPreferences settingsPrefs;
	private HeadsetHelper helper = new HeadsetHelper();
	
	/**
	 * Row data is only a drawable resource and a label; the adapter tracks the checked state by
	 * position in checkedStates.
	 */
	private class SnsItem {
        boolean selected = false;
        int iconRes;
		String name;

		public SnsItem(int iconRes, String name, boolean selected) {
            this.iconRes = iconRes;
			this.name = name;
			this.selected=selected;
        }

		public int getIconRes() {
            return iconRes;
        }

		public String getName() {
			return this.name;
		};

	}

	/**
	 * Stored as the row's tag, so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {
		private ImageView icon;
		private TextView nameView;
		private CheckBox checkBox = null;
	}

	public class SnsAdapter extends BaseAdapter {
		private ViewHolder holder = null;
		private LayoutInflater inflater = null;
		private ArrayList<SnsItem> items = new ArrayList<SnsItem>();
		Bitmap iconBitmap;
		/**
		 * Holds one entry per row, indexed by list position and sized once from the item list, so
		 * toggleItem positions must fall in 0..8.
		 */
		private boolean[] checkedStates;
		private List<SoftReference<View>> imageRefs = new ArrayList<SoftReference<View>>();

		public SnsAdapter(Context context, ArrayList<SnsItem> list) {
            inflater = LayoutInflater.from(context);
			this.items = list;
            checkedStates = new boolean[items.size()];
        }

		/**
		 * Returns the checked positions in ascending order; for example, rows 3 and 0 checked give
		 * [0, 3].
		 */
		public ArrayList<Integer> getCheckedPositions() {
            int size = checkedStates.length;
            ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
            for (int i = 0; i < size; i++) {
                if (checkedStates[i]) {
                    checkedPositions.add(i);
                }
            }
            return checkedPositions;
        }

		/**
		 * Flips the state at position and persists only that app's flag. The case numbers must
		 * match the insertion order in initListView; for example, position 3 is the twitter row
		 * and writes the twitter key. The MessengerSettings instance only carries the value into
		 * putBoolean and is dropped after the call. An index past the array throws before the
		 * switch is reached, and commit writes to disk before returning.
		 */
		@SuppressWarnings({"deprecation", "unused"})
		public void toggleItem(int position) {
            MessengerSettings msgSetting=new MessengerSettings(getApplicationContext());
          		
            prefs = SnsActivity.this.getSharedPreferences("com.alronor.headset.tts_pref", MODE_PRIVATE);
			Editor editor = prefs.edit();
            checkedStates[position] = !checkedStates[position];
			switch (position) {
            case 0:
				msgSetting.kakaoStoryEnabled=checkedStates[position];
				editor.putBoolean(getString(R.string.kakaostory), msgSetting.kakaoStoryEnabled);
				break;
			case 1:
				msgSetting.facebookEnabled=checkedStates[position];
				editor.putBoolean(getString(R.string.facebook),msgSetting.facebookEnabled);
				break;

			case 2:
				msgSetting.bandEnabled=checkedStates[position];
				editor.putBoolean(getString(R.string.band),msgSetting.bandEnabled);	
				break;
			case 3:
				msgSetting.twitterEnabled=checkedStates[position];
				editor.putBoolean(getString(R.string.twitter),msgSetting.twitterEnabled);	
				break;

			case 4:
				msgSetting.instagramEnabled=checkedStates[position];
				editor.putBoolean(getString(R.string.instagram),msgSetting.instagramEnabled);
				break;

			case 5:
				msgSetting.daumCafeEnabled=checkedStates[position];
				editor.putBoolean(getString(R.string.daumcafe),msgSetting.daumCafeEnabled);	
				break;

			case 6:
				msgSetting.pathEnabled=checkedStates[position];
				editor.putBoolean(getString(R.string.path),msgSetting.pathEnabled);	
				break;
			case 7:
				msgSetting.snapchatEnabled=checkedStates[position];
				editor.putBoolean(getString(R.string.snapchat),msgSetting.snapchatEnabled);	
				break;
			case 8:
				msgSetting.weiboEnabled=checkedStates[position];
				editor.putBoolean(getString(R.string.weibo),msgSetting.weiboEnabled);	
				break;
			}
			editor.commit();			
		}

		/**
		 * iconBitmap holds only the bitmap from the most recent getView call, so that is the
		 * single bitmap recycled here.
		 */
		public void releaseResources() {
			// recycle the views
			PrefsUtil.clearList(imageRefs);
            // recycle bitmap
            iconBitmap.recycle();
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

		/**
		 * Binds one row, reusing the given view when there is one. holder is an adapter field that
		 * each call overwrites, so it refers to this row only during this call.
		 */
		@SuppressLint({ "InflateParams", "ViewHolder" })
		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
		
			
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.snslist, null);

				holder.checkBox = (CheckBox) view.findViewById(R.id.messengerCheckBox);
				holder.icon = (ImageView) view.findViewById(R.id.appIconImageView);
				holder.nameView = (TextView) view.findViewById(R.id.appNametextView);

				holder.nameView.setTypeface(TypefaceCache.loadTypeface
						(getApplicationContext(), getString(R.string.font_name)));
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// The name view is disabled and the checkbox made non-clickable and non-focusable, so
			// taps reach the list's item click listener instead of being consumed by the checkbox.
			holder.nameView.setEnabled(false);
			holder.checkBox.setClickable(false);
			holder.checkBox.setFocusable(false);

			SnsItem item = items.get(position);
			holder.nameView.setText(item.getName());

			// Asks for ALPHA_8 and half size per side (inSampleSize 2), then scales to 80%: a
			// sampled decode that outWidth reports as 50 pixels wide becomes (int)(50*0.8)=40. A
			// new bitmap is made on every bind.
			Options options = new Options();
			options.inPreferredConfig = Config.ALPHA_8;
			options.inSampleSize = 2;
			iconBitmap =  BitmapFactory.decodeResource(getResources(), item.getIconRes(),
					options);
			iconBitmap = Bitmap.createScaledBitmap(iconBitmap,
					(int) (options.outWidth * 0.8),
					(int) (options.outHeight * 0.8), true);
			holder.icon.setImageBitmap(iconBitmap);
			// One reference is added per bind, so rebinding a recycled row adds another entry.
			// releaseResources hands the whole list to PrefsUtil.clearList.
			imageRefs.add(new SoftReference<View>(holder.icon));
            // Set from checkedStates on every bind, because a recycled row may still show another
            // position's state.
            holder.checkBox.setChecked(checkedStates[position]);
			return view;

		}

	}

	private void initListView() {
		ArrayList<SnsItem> snsListItems = new ArrayList<SnsItem>();
		Logger.debug(Logger.defaultTag, "displaySnsListView");
		SnsItem kakaoStory = new SnsItem(R.drawable.story,
				getString(R.string.kakaostory), false);
		SnsItem facebook = new SnsItem(R.drawable.facebook, getString(R.string.facebook), false);
		SnsItem band = new SnsItem(R.drawable.band, getString(R.string.band), false);
		SnsItem twitter=new SnsItem(R.drawable.twiiter, getString(R.string.twitter), false);
		SnsItem instagram=new SnsItem(R.drawable.instagram, getString(R.string.instagram), false);
		SnsItem daumCafe=new SnsItem(R.drawable.daum, getString(R.string.daumcafe), false);
		SnsItem path=new SnsItem(R.drawable.path, getString(R.string.path), false);
		SnsItem snapChat=new SnsItem(R.drawable.snapchat, getString(R.string.snapchat), false);
		SnsItem weiBo=new SnsItem(R.drawable.weibo, getString(R.string.weibo), false);
		
		// Position is the only link between a row and its preference key, so this order must match
		// the switch in toggleItem.
		snsListItems.add(kakaoStory);
		snsListItems.add(facebook);
		snsListItems.add(band);
		snsListItems.add(twitter);
		snsListItems.add(instagram);
		snsListItems.add(daumCafe);
		snsListItems.add(path);
		snsListItems.add(snapChat);
		snsListItems.add(weiBo);
		
		

		snsAdapter = new SnsAdapter(SnsActivity.this, snsListItems);

		snsListView = (ListView) findViewById(R.id.snsListView);
		snsListView.setAdapter(snsAdapter);
		// Sizes the list to show every row at once. Measured with UNSPECIFIED specs, a ListView
		// reports about one row's height; that value is multiplied by the item count, plus one
		// divider per item. With 60-pixel rows and 1-pixel dividers this gives 60*9 + 1*9 = 549.
		ListAdapter listAdapter = snsListView.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0;
			snsListView.measure(
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			totalHeight = snsListView.getMeasuredHeight()
					* listAdapter.getCount();
			int totalDividersHeight = snsListView.getDividerHeight()
					* listAdapter.getCount();

			ViewGroup.LayoutParams params = snsListView.getLayoutParams();
			params.height = totalHeight + totalDividersHeight;
			snsListView.setLayoutParams(params);
			snsListView.requestLayout();
		}
		// Each tap toggles and persists that app's flag, redraws the checkboxes, then rewrites
		// sns_key, so both stores agree after every click.
		snsListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id) {
                snsAdapter.toggleItem(position);
                snsAdapter.notifyDataSetChanged();
				saveSelection();
            }
        });
	}

	/**
	 * Joins the checked positions with a trailing comma: rows 0 and 3 give "0,3,", and no checked
	 * row gives an empty string. The string is committed and the activity result is set to
	 * RESULT_OK.
	 */
	private void saveSelection() {
		String result = new String();
		ArrayList<Integer> checkedPositions;
		String indexNames;
		checkedPositions = snsAdapter.getCheckedPositions();
        if (checkedPositions.size() != 0) {
            for (int i = 0; i < checkedPositions.size(); i++) {
                indexNames = String.valueOf(snsAdapter.getCheckedPositions().get(i));
				result += indexNames + ",";
            }
        }
		settingsPrefs = getSharedPreferences("com.alronor.headset.tts_pref",
				MODE_PRIVATE);
		Editor editor = settingsPrefs.edit();
		editor.putString("sns_key", result);
		editor.commit();
		setResult(RESULT_OK);
	}

	/**
	 * Saves while the adapter still exists. snsAdapter is then nulled, so a repeated finish skips
	 * the release step.
	 */
	@Override
	public void finish() {
		saveSelection();
		System.gc();
		if (snsAdapter != null) {
			snsAdapter.releaseResources();
			snsAdapter = null;
		}
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns);
		TextView outtext = (TextView) this.findViewById(R.id.sns_infoTextView);
		outtext.setTypeface(TypefaceCache.loadTypeface
				(getApplicationContext(), getString(R.string.font_name)));

		// Must run before the restore below, because the restore calls toggleItem on the adapter
		// this creates.
		initListView();
		settingsPrefs = getSharedPreferences("com.alronor.headset.tts_pref",
				MODE_PRIVATE);
		// On first run sns_key is absent and the "null" default marks that case. split drops
		// trailing empty strings, so "3," gives one element and "0,3," gives two. A single element
		// that is empty or "null" restores nothing; otherwise each index is toggled from false to
		// checked, and toggleItem rewrites its flag as well.
		String checked_app = settingsPrefs.getString("sns_key","null");
		String[] indexArray = checked_app.split(",");
		
		if (indexArray.length == 1) {
			if ((!checked_app.equals("null") && !checked_app.equals(""))) {
				int checked_appInteger = Integer.parseInt(indexArray[0]);
				snsAdapter.toggleItem(checked_appInteger);
			}
		} else {
			for (int i = 0; i < indexArray.length; i++) {
				int checked_appInteger = Integer.parseInt(indexArray[i]);
				snsAdapter.toggleItem(checked_appInteger);
			}
			snsAdapter.notifyDataSetChanged();
		}

	}
}
