/*
 * Presents a single-choice list of three languages and records the tapped row. onCreate builds the
 * list before restoring the check, since restoreSelection needs listView; the check comes from the
 * stored position or, when none is stored, from the device locale. A tap stores the position,
 * returns it to the caller under EXTRA_LANGUAGE with RESULT_OK and finishes.
 */
package com.alronor.headset.ttsEngine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alronor.headset.R;

public class LanguageList extends Activity {

	public static String EXTRA_LANGUAGE = "lang_value";
	private ArrayAdapter<String> adapter;
	private ListView listView;	
	/**
	 * Holds -1 when nothing is stored; otherwise a row position, 0 to 2 in the order setupList
	 * builds the array.
	 */
	private int savedIndex = -1;
	private int koreanIndex = 0;
	private int englishIndex = 1;
	private int chineseIndex = 2;	
	// preferences for storing information
	private SharedPreferences prefs =null;
	
	//detect user tapping
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			savedIndex = position;
			saveLanguage(savedIndex);
			Intent intent = new Intent();
			intent.putExtra(EXTRA_LANGUAGE, savedIndex);
			setResult(RESULT_OK, intent);
			
            finish(); //kill my activity
		}
	};
	
	public void restoreSelection() {
		savedIndex = getSavedLanguage();
		if(savedIndex == -1) {
			String lang = getDeviceLanguage();
			// Only a locale language containing "ko" preselects Korean; any other, for example
			// "zh", preselects the English row.
			if(lang.contains("ko")) {
				listView.setItemChecked(koreanIndex, true);
			} else {
				listView.setItemChecked(englishIndex, true);
			}
		} else {
			listView.setItemChecked(savedIndex, true);
		}
	}
	
	public void saveLanguage(int language) {
		
		prefs = getSharedPreferences("com.alronor.headset.language_pref", Context.MODE_PRIVATE);
		
		// Save the currently selected language 
		SharedPreferences.Editor editor = prefs.edit();
				
		// The preference file and the key share one name; commit writes synchronously before the
		// activity finishes.
		editor.putInt("com.alronor.headset.language_pref", language);
		editor.commit();
	}
	
	public String getDeviceLanguage() {
		return getResources().getConfiguration().locale.getLanguage();
	}
	
	public int getSavedLanguage() {
		
		prefs = getSharedPreferences("com.alronor.headset.language_pref", Context.MODE_PRIVATE);
		
		// Returns -1 when no language has been saved, which restoreSelection treats as no choice.
		return prefs.getInt("com.alronor.headset.language_pref", -1);
	}
	
	public void setupList() {
		
		String[] languages  = new String[] {
				getString(R.string.korea),
				getString(R.string.us),				
				getString(R.string.china),
		};
		
		listView = (ListView) findViewById(R.id.langList);
		adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice, languages);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(itemClickListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.languagelist);
		
		setupList();
		restoreSelection();
	}
}
