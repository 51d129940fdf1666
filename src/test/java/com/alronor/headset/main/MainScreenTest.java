/*
 * Robolectric tests of start-up and the main screen. They cover the splash permission dialog, the
 * three pager tabs, headset detection from Bluetooth broadcasts, and the main switch that enables
 * tab rows and asks for notification access. They also cover the help screen and the boot
 * receiver. Most tests start from the rule's launch(), which returns the running MainActivity.
 * Each click or broadcast is followed by idle() so queued main-looper work runs before the
 * asserts.
 */
package com.alronor.headset.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Switch;

import com.alronor.headset.AndroidSystem;
import com.alronor.headset.R;
import com.alronor.headset.common.CrDeviceItem;
import com.alronor.headset.common.HeadsetPrefs;
import com.alronor.headset.control.ControlListFragment;
import com.alronor.headset.receiver.CrReceiver;
import com.alronor.headset.utils.NLService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final AndroidSystem system = new AndroidSystem();

    /**
     * Shows the tab without animation and lets the pager settle. It then ANDs the enabled state of
     * every row in that tab's fragment. The result starts at true, so a tab whose fragment has no
     * rows counts as enabled.
     */
    private static boolean rowsEnabled(MainActivity main, int tab) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        pager.setCurrentItem(tab, false);
        AndroidSystem.idle();
        boolean enabled = true;
        for (ControlListFragment.Row row : ((ControlListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab)).rows) {
            enabled &= row.rowLayout.isEnabled();
        }
        return enabled;
    }

    @Test
    public void launchWithoutContactsPermissionAsksAndDenyCloses() {
        // Built directly rather than through launch(), the splash screen is expected to show its
        // permission dialog straight after setup.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Apply", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // With checkActivities(true), Robolectric throws when a started intent resolves to no
        // activity. So the app-details settings intent must be registered before the shortcut is
        // clicked.
        shadowOf(system.app).checkActivities(true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppInfo";
        // The registered intent must match what the shortcut fires: the app-details action with a
        // "package:" URI for this app's own package.
        shadowOf(system.app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + system.app.getPackageName())), settings);
        dialog.findViewById(R.id.permission_shortcut).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash.get()).getNextStartedActivity().getAction());

        // Denying finishes the splash screen, and no service may have been started along the way.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AndroidSystem.idle();
        assertTrue(splash.get().isFinishing());
        assertNull(shadowOf(system.app).getNextStartedService());
    }

    @Test
    public void launchOpensMainScreenWithThreeTabsAndBoundService() throws Exception {
        MainActivity main = system.launch();

        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        // The adapter must report exactly three pages, titled Option, TTS and GAIA in that order.
        // The GAIA connection object must already exist after launch.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Option", pager.getAdapter().getPageTitle(0));
        assertEquals("TTS", pager.getAdapter().getPageTitle(1));
        assertEquals("GAIA", pager.getAdapter().getPageTitle(2));
        assertNotNull(main.getGaiaConnect());
    }

    @Test
    public void headsetDetectionStoresThePbh200AndOpensItsGaiaLink() throws Exception {
        final MainActivity main = system.launch();

        // State 1 and the stored key show that the headset supplied by the rule was recognised
        // during launch, both in preferences and in CrDeviceItem.
        assertEquals(1, HeadsetPrefs.getBtsState(main));
        assertEquals("PBH-200", HeadsetPrefs.getHeadsetKey(main));
        assertEquals("PBH-200", CrDeviceItem.deviceName);
        // await() polls rather than asserting once, because the link becomes ready only after work
        // that finishes later than launch.
        AndroidSystem.await(() -> main.getGaiaConnect().isLinkReady());
    }

    @Test
    public void otherHeadsetOrBluetoothOffGivesStateZeroAndGreysTheRows() throws Exception {
        MainActivity main = system.launch();
        ((Switch) main.findViewById(R.id.main_switch)).setChecked(true);
        AndroidSystem.idle();
        assertTrue(rowsEnabled(main, 1));

        // A device under another name reporting a connection change drops the stored state to 0
        // and disables tab 1's rows.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(other).setName("Other Headset");
        system.app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        AndroidSystem.idle();
        assertEquals(0, HeadsetPrefs.getBtsState(main));
        assertFalse(rowsEnabled(main, 1));

        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CrDeviceItem.deviceAddress);
        // With Bluetooth off, even a broadcast for the known headset address resets
        // CrDeviceItem.state to 0 and leaves the GAIA link closed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        system.app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        AndroidSystem.idle();
        assertEquals(0, CrDeviceItem.state);
        assertFalse(main.getGaiaConnect().getGaiaLink().isConnected());
    }

    @Test
    public void mainSwitchOpensNotificationAccessAndEnablesRows() throws Exception {
        MainActivity main = system.launch();
        assertFalse(rowsEnabled(main, 2));
        // launch() may already have started activities. Clearing them makes the next started
        // activity the one the switch opens.
        shadowOf(system.app).clearNextStartedActivities();

        ((Switch) main.findViewById(R.id.main_switch)).setChecked(true);
        AndroidSystem.idle();
        assertTrue(HeadsetPrefs.isMainActionBarSwitchOn(main));
        // Turning the switch on stores the flag, opens the notification listener settings and
        // enables the rows of tabs 1 and 2. Turning it off greys them again.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(system.app).getNextStartedActivity().getAction());
        assertTrue(rowsEnabled(main, 1));
        assertTrue(rowsEnabled(main, 2));

        ((Switch) main.findViewById(R.id.main_switch)).setChecked(false);
        AndroidSystem.idle();
        assertFalse(rowsEnabled(main, 1));
    }

    @Test
    public void mainSwitchWithNotificationAccessOpensNothing() throws Exception {
        MainActivity main = system.launch();
        // With the listener already marked connected, turning the switch on must start no activity
        // at all.
        NLService.connected = true;
        shadowOf(system.app).clearNextStartedActivities();

        ((Switch) main.findViewById(R.id.main_switch)).setChecked(true);
        assertNull(shadowOf(system.app).getNextStartedActivity());
    }

    @Test
    public void helpShowsTheStoredHeadsetsPagesAndCloses() throws Exception {
        MainActivity main = system.launch();
        main.findViewById(R.id.help_button).performClick();
        Intent intent = shadowOf(system.app).getNextStartedActivity();
        // The help button passes the stored headset key under the extra "PHB-TYPE". HelpActivity
        // is built from that same intent, and its first two pages must show help_page1 and
        // help_page2.
        assertEquals("PBH-200", intent.getStringExtra("PHB-TYPE"));

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.help_pager);
        assertEquals(R.drawable.help_page1, shadowOf(pager.getChildAt(0).findViewById(R.id.content_imageview)
                .getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.help_page2, shadowOf(pager.getChildAt(1).findViewById(R.id.content_imageview)
                .getBackground()).getCreatedFromResId());

        help.findViewById(R.id.cancelImageView).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void bootReceiverTakesBootCompleted() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Checks the manifest registration: the first receiver for BOOT_COMPLETED is CrReceiver.
        // The broadcast then only has to be handled without throwing.
        assertTrue(shadowOf(system.app).getReceiversForIntent(boot).get(0) instanceof CrReceiver);
        system.app.sendBroadcast(boot);
        AndroidSystem.idle();
    }
}
