/*
 * Shows one help image chosen by page index and headset model name, both carried in the fragment's
 * arguments. newInstance packs them into a Bundle; onCreate reads them back into fields, and
 * onCreateView inflates the layout, finds the image view and then calls showPageImage. On destroy
 * it releases its bitmap field if set and passes the activity's decor view to
 * PrefsUtil.clearViews.
 */
package com.alronor.headset.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alronor.headset.R;
import com.alronor.headset.common.PrefsUtil;

public class HelpPageFragment extends Fragment {
	
	private View rootView;
	private Bitmap bitmap;
	private ImageView imageView;
	
	private int position;
	private String mHeadsetName;
	
	/**
	 * Values go through the arguments Bundle rather than fields, so onCreate reads the same
	 * "position" and "PHB-TYPE" entries even when the fragment is recreated.
	 */
	public static HelpPageFragment newInstance(int position, String headsetName) {
		HelpPageFragment fragment = new HelpPageFragment();
		
		// set a bundle and add to the fragment for provide a position value
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		bundle.putString("PHB-TYPE", headsetName);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	// set a background resource of imageview
	private void setBackgroundImage(int resourceID) {
		imageView.setBackgroundResource(resourceID);
	}
	
	// show a image depending on a position
	public void showPageImage(int pageIndex) {
		// Index 0 and 1 each map the model name, compared ignoring case, to a drawable; "PBH-200"
		// and "PBH-220" share images, and any other name or index leaves the background unchanged.
		switch (pageIndex) {
		case 0:
			if (mHeadsetName.equalsIgnoreCase("PBH-200") ||
					mHeadsetName.equalsIgnoreCase("PBH-220")) {
				setBackgroundImage(R.drawable.help_page1);
			}
			else if(mHeadsetName.equalsIgnoreCase("PBH-300")){
				setBackgroundImage(R.drawable.tutprial_1);
			}
			else if(mHeadsetName.equalsIgnoreCase("PBH-400")){
				setBackgroundImage(R.drawable.tutprial_01_400);
			}
			break;
		case 1:
			if (mHeadsetName.equalsIgnoreCase("PBH-200") ||
					mHeadsetName.equalsIgnoreCase("PBH-220")) {
				setBackgroundImage(R.drawable.help_page2);
			}
			else if(mHeadsetName.equalsIgnoreCase("PBH-300")){
				setBackgroundImage(R.drawable.tutprial_2);
			}
			else if(mHeadsetName.equalsIgnoreCase("PBH-400")){
				setBackgroundImage(R.drawable.tutprial_02_400);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments the page falls back to index 0 and a null model name.
		position = (getArguments() != null) ? getArguments().getInt("position") : 0;
		mHeadsetName = (getArguments() != null) ? getArguments().getString("PHB-TYPE") : null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.help_fragment, container, false);
		
		imageView = (ImageView)rootView.findViewById(R.id.content_imageview);
		
		// Runs only after imageView is assigned, because setBackgroundImage draws into it.
		showPageImage(position);
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		// release
		PrefsUtil.clearViews(getActivity().getWindow().getDecorView());
	}
}
