/*
 * Shows a two-page help pager for the headset model named in the launching intent's "PHB-TYPE"
 * extra, each page a HelpPageFragment built with its index and that name. onCreate reads the
 * extra, wires the close image to finish the activity and attaches an adapter whose page count is
 * fixed at two. The adapter stores the pages it builds in the activity's fragments map, created
 * when the adapter is constructed.
 */
package com.alronor.headset.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.alronor.headset.R;
import com.alronor.headset.common.AppLog;

import java.util.HashMap;
import java.util.Map;

public class HelpActivity extends FragmentActivity {
	
	private String mHeadsetName;
	
	private ViewPager viewPager;
	private HelpPagerAdapter pagerAdapter;
	
	/**
	 * Position-to-page cache shared with HelpPagerAdapter; it is created in the adapter's
	 * constructor, so it stays null until onCreate builds the adapter.
	 */
	private Map<Integer, Fragment> fragments;
	
	private ImageView closeButton;
	/**
	 * With a limit of 2 and only two pages, neither page is dropped while the user swipes between
	 * them.
	 */
	private final int offscreenPageLimit = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.help_view);
		
		Intent intent = getIntent();
		
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Stays null when the intent has no extras; the value is handed unchanged to every
			// page the adapter creates.
			mHeadsetName = extras.getString("PHB-TYPE");
			AppLog.log("mHeadsetName : " + mHeadsetName);
		}
		
		
		closeButton = (ImageView)findViewById(R.id.cancelImageView);
		// get the view pager
		viewPager = (ViewPager) findViewById(R.id.help_pager);
		
		// keep both pages alive
		viewPager.setOffscreenPageLimit(offscreenPageLimit);
		
		pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		
		closeButton.setOnClickListener(closeListener);
		
	}

	// close button listener
	private View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	
	// pager adapter
	private class HelpPagerAdapter extends FragmentPagerAdapter {
		
		public HelpPagerAdapter(FragmentManager fm) {
			super(fm);
			
			// set a hash map to store fragment instance
			fragments = new HashMap<Integer, Fragment>();
		}

		@Override
		public int getCount() {
			// two pages
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			// only a page not created yet is returned
			if (fragments != null && !fragments.containsKey(position)) {
				fragments.put(position, HelpPageFragment.newInstance(position, mHeadsetName));
				return fragments.get(position);
			}
			return null;
		}
	}
}
