/*
 * Robolectric tests for the option tab, position 0 of the main pager. Each test launches the app
 * through the AndroidSystem rule and clicks rows of the tab's ControlListFragment. It then lets
 * queued main-looper work run with idle() and checks the row checkbox, the stored HeadsetPrefs
 * flags and the status notification. The notification is looked up by id 1, and its custom content
 * view is inflated to read the status text.
 */
package com.alronor.headset.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.alronor.headset.AndroidSystem;
import com.alronor.headset.R;
import com.alronor.headset.common.HeadsetPrefs;
import com.alronor.headset.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionTabTest {
    @Rule
    public final AndroidSystem system = new AndroidSystem();

    /**
     * Reads the row from the fragment the pager's adapter returns for position 0. In these tests,
     * index 0 is the status widget row and index 1 is the reading-during-calls row.
     */
    private ControlListFragment.Row optionRow(MainActivity main, int index) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        return ((ControlListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0)).rows.get(index);
    }

    private String statusText() {
        // Inflates the remote views of notification 1 against the application context and reads
        // the status TextView. It returns null when that notification isn't posted, which the off
        // and disconnect cases rely on.
        Notification notification = shadowOf((NotificationManager) system.app
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return notification == null ? null : ((TextView) notification.contentView.apply(system.app, null)
                .findViewById(R.id.nsStatusTextView)).getText().toString();
    }

    @Test
    public void widgetShowsTheStatusNotificationWithASoundButtonAndOffCancelsIt() throws Exception {
        MainActivity main = system.launch();
        // The first click turns the widget on. idle() lets the resulting work post the
        // notification before the checkbox and text are checked.
        optionRow(main, 0).rowLayout.performClick();
        AndroidSystem.idle();
        assertTrue(optionRow(main, 0).checkBox.isChecked());
        assertEquals("connected to PBH-200", statusText());

        boolean sound = HeadsetPrefs.isSoundOn(system.app);
        // FLAG_NO_CREATE only returns an existing pending broadcast for "action_button", such as
        // the notification's button holds. If none exists, getBroadcast yields null and send()
        // throws, failing the test. Firing it must flip the sound flag.
        PendingIntent.getBroadcast(system.app, 0, new Intent("action_button"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT).send();
        AndroidSystem.idle();
        assertNotEquals(sound, HeadsetPrefs.isSoundOn(system.app));

        // A second click turns the widget off, so statusText() must come back null.
        optionRow(main, 0).rowLayout.performClick();
        AndroidSystem.idle();
        assertNull(statusText());
    }

    @Test
    public void widgetWithoutHeadsetShowsDisconnect() throws Exception {
        MainActivity main = system.launch();
        // Clearing the connection state with a null device and 0 before enabling the widget makes
        // the status text read "disconnect" instead of the connected headset name.
        system.service.get().applyConnectionState(null, 0);
        optionRow(main, 0).rowLayout.performClick();
        AndroidSystem.idle();
        assertEquals("disconnect", statusText());
    }

    @Test
    public void soundStatusSurvivesTheServiceStartWithTheWidgetOff() throws Exception {
        // The flag is set before launch, so the check shows that starting with the widget off
        // leaves a stored sound state untouched.
        HeadsetPrefs.setSoundStatus(system.app, true);
        system.launch();
        assertTrue(HeadsetPrefs.isSoundOn(system.app));
    }

    @Test
    public void soundRowTogglesReadingDuringCalls() throws Exception {
        MainActivity main = system.launch();
        // No idle() follows this click, so the reading flag and the checkbox must both change
        // synchronously inside the click handler.
        optionRow(main, 1).rowLayout.performClick();
        assertTrue(HeadsetPrefs.isReadingOn(system.app));
        assertTrue(optionRow(main, 1).checkBox.isChecked());
    }
}
