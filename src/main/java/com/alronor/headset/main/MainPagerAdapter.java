/*
 * Supplies the main screen's three pages, in order a WidgetFragment, a TtsFragment and a
 * GaiaFragment, with titles from string resources. All three fragments are created once in the
 * constructor and handed out by index from the list.
 */
package com.alronor.headset.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.alronor.headset.R;
import com.alronor.headset.control.GaiaFragment;
import com.alronor.headset.control.TtsFragment;
import com.alronor.headset.control.WidgetFragment;

import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {

	private Context mContext;
	private List<Fragment> mList;

	public MainPagerAdapter(Context context, FragmentManager fragmentManager) {
		super(fragmentManager);
		this.mContext = context;

		mList = new ArrayList<Fragment>();
		mList.add(new WidgetFragment());
		mList.add(new TtsFragment());
		mList.add(new GaiaFragment());
	}

	@Override
	public int getCount() {
		if (mList == null)
			return 0;

		return mList.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE tells the pager every current item has changed, so notifyDataSetChanged
		// makes it rebuild all pages.
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int index) {
		// Indexes 0 to 2 map straight to the list; any other index yields null, as in
		// getPageTitle.
		switch (index) {
		case 0:
		case 1:
		case 2:
			return mList.get(index);
		}
		return null;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
		case 0:
			return mContext.getString(R.string.title_section_option);
		case 1:
			return mContext.getString(R.string.title_section_tts);
		case 2:
			return mContext.getString(R.string.title_section_gaia);
		}
		return null;
	}

}
