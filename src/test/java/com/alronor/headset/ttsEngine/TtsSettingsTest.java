/*
 * Robolectric tests of the TTS tab, position 1 of the main pager, and the screens its rows open.
 * These are two app checklists, the speech rate list, the system TTS settings and the language
 * list. Checklist choices are written to the "com.alronor.headset.tts_pref" preferences file, both
 * as a string of positions and as one boolean per app. Each list test clicks items, finishes the
 * screen, then builds a fresh instance from the same intent to check that the ticks are restored.
 */
package com.alronor.headset.ttsEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.alronor.headset.AndroidSystem;
import com.alronor.headset.R;
import com.alronor.headset.common.HeadsetPrefs;
import com.alronor.headset.control.ControlListFragment;
import com.alronor.headset.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TtsSettingsTest {
    @Rule
    public final AndroidSystem system = new AndroidSystem();

    /** Clicks a row of the TTS tab and returns the intent it started. */
    private Intent openTtsRow(int index) throws Exception {
        MainActivity main = system.launch();
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        ((ControlListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1)).rows.get(index)
                .rowLayout.performClick();
        // Returns null when the clicked row started no activity.
        return shadowOf(system.app).getNextStartedActivity();
    }

    private static void click(ListView list, int position) {
        // getChildAt indexes laid-out children, so it matches the adapter position only while the
        // list is scrolled to its top.
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    private static boolean ticked(ListView list, int position) {
        // Asks the adapter for a fresh row view instead of reading the shown one, so the result
        // reflects the adapter's restored state for any position.
        return ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.messengerCheckBox)).isChecked();
    }

    private String ttsPref(String key) {
        // Reads the comma list a checklist saves under key, or null if nothing was saved yet.
        return system.app.getSharedPreferences("com.alronor.headset.tts_pref", Context.MODE_PRIVATE).getString(key, null);
    }

    private boolean ttsFlag(int name) {
        // Per-app flags are keyed by the app's name string resource and default to false when
        // absent.
        return system.app.getSharedPreferences("com.alronor.headset.tts_pref", Context.MODE_PRIVATE)
                .getBoolean(system.app.getString(name), false);
    }

    @Test
    public void snsListSavesTickedAppsAndRestoresThem() throws Exception {
        Intent intent = openTtsRow(0);
        SnsActivity sns = Robolectric.buildActivity(SnsActivity.class, intent).setup().get();
        ListView list = (ListView) sns.findViewById(R.id.snsListView);
        // Ticking positions 1 and 8 and then finishing saves them in click order as a
        // comma-terminated list, "1,8,", and sets each app's flag.
        click(list, 1);
        click(list, 8);
        sns.finish();
        assertEquals("1,8,", ttsPref("sns_key"));
        assertTrue(ttsFlag(R.string.facebook));
        assertTrue(ttsFlag(R.string.weibo));

        list = (ListView) Robolectric.buildActivity(SnsActivity.class, intent).setup().get().findViewById(R.id.snsListView);
        // The reopened list shows 1 and 8 ticked, while 2, never clicked, stays clear.
        assertTrue(ticked(list, 1));
        assertFalse(ticked(list, 2));
        assertTrue(ticked(list, 8));
    }

    @Test
    public void messengerListSavesTickedAppsAndRestoresThem() throws Exception {
        Intent intent = openTtsRow(1);
        MessengerActivity messenger = Robolectric.buildActivity(MessengerActivity.class, intent).setup().get();
        ListView list = (ListView) messenger.findViewById(R.id.messengerListView);
        click(list, 0);
        click(list, 11);
        click(list, 3);
        // Clicking position 3 twice unticks it again. It appears neither in the saved "0,11," nor
        // as a set flag, and it is restored unticked.
        click(list, 3);
        messenger.finish();
        assertEquals("0,11,", ttsPref("messenger_key"));
        assertTrue(ttsFlag(R.string.kakaotalk));
        assertFalse(ttsFlag(R.string.between));

        list = (ListView) Robolectric.buildActivity(MessengerActivity.class, intent).setup().get()
                .findViewById(R.id.messengerListView);
        assertTrue(ticked(list, 0));
        assertFalse(ticked(list, 3));
        assertTrue(ticked(list, 11));
    }

    @Test
    public void speechRateIsChosenSavedAndShown() throws Exception {
        Intent intent = openTtsRow(2);
        assertEquals(SpeechRateActivity.class.getName(), intent.getComponent().getClassName());
        SpeechRateActivity rate = Robolectric.buildActivity(SpeechRateActivity.class, intent).setup().get();
        ListView list = (ListView) rate.findViewById(R.id.rateList);
        // Position 1 starts checked. Clicking position 0 stores rate setting 0 and closes the
        // screen, and a fresh instance then shows 0 checked.
        assertEquals(1, list.getCheckedItemPosition());
        click(list, 0);
        assertEquals(0, HeadsetPrefs.getSpeechRate(system.app));
        assertTrue(rate.isFinishing());

        list = (ListView) Robolectric.buildActivity(SpeechRateActivity.class, intent).setup().get().findViewById(R.id.rateList);
        assertEquals(0, list.getCheckedItemPosition());
    }

    @Test
    public void engineRowOpensTheSystemTtsSettings() throws Exception {
        // Row 3 starts the system TTS settings action instead of an app screen.
        assertEquals("com.android.settings.TTS_SETTINGS", openTtsRow(3).getAction());
    }

    @Test
    public void languageChoiceIsSavedAndReturned() {
        // LanguageList is built with no intent and starts on position 1. Choosing 2 sets RESULT_OK
        // with EXTRA_LANGUAGE 2, and a new instance starts on 2.
        Activity language = Robolectric.buildActivity(LanguageList.class).setup().get();
        ListView list = (ListView) language.findViewById(R.id.langList);
        assertEquals(1, list.getCheckedItemPosition());
        click(list, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(language).getResultCode());
        assertEquals(2, shadowOf(language).getResultIntent().getIntExtra(LanguageList.EXTRA_LANGUAGE, -1));

        list = (ListView) Robolectric.buildActivity(LanguageList.class).setup().get().findViewById(R.id.langList);
        assertEquals(2, list.getCheckedItemPosition());
    }
}
