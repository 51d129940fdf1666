/*
 * Exercises the GAIA tab end to end. Each test launches the app, opens the link, shows tab index 2
 * and works its five rows (LED, volume, vibration, remote camera, version) while HeadsetStandIn
 * records every command the app sends. openGaiaTab waits until the model has been read, so the tab
 * has device data, and clears the queue of started activities, so clickRow returns only what the
 * row itself starts. Other tests drive the poll timers, a headset reboot, the loss of the service,
 * and the volume, vibration and volume-key screens directly.
 */
package com.alronor.headset.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.alronor.headset.AndroidSystem;
import com.alronor.headset.R;
import com.alronor.headset.common.HeadsetPrefs;
import com.alronor.headset.connect.GaiaConnectionManager;
import com.alronor.headset.connect.GaiaVersionActivity;
import com.alronor.headset.connect.GaiaVolumeChangeActivity;
import com.alronor.headset.connect.GaiaVoulmeSettingActivity;
import com.alronor.headset.main.MainActivity;
import com.alronor.headset.setting.VibrationSettingActivity;
import com.alronor.headset.standin.HeadsetStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class GaiaTabTest {
    /**
     * Package of the camera app that row 3 either launches or looks up in the store.
     */
    private static final String CAMERA = "jp.naver.linecamera.android";

    @Rule
    public final AndroidSystem system = new AndroidSystem();
    private MainActivity main;
    private GaiaFragment gaia;

    /** Launches, turns the main switch on, waits for the GAIA link and shows the GAIA tab. */
    private GaiaConnectionManager openGaiaTab(boolean switchOn) throws Exception {
        main = system.launch();
        ((Switch) main.findViewById(R.id.main_switch)).setChecked(switchOn);
        // The switch is set before the wait; false leaves the rows greyed, which
        // ledRowIsIgnoredWhileTheRowsAreGreyed depends on.
        AndroidSystem.await(() -> main.getGaiaConnect().isLinkReady());
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        // Index 2 is the GAIA tab; idling lets the pager attach it, and the test relies on
        // getItem(2) returning that shown fragment.
        pager.setCurrentItem(2, false);
        AndroidSystem.idle();
        gaia = (GaiaFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(2);
        final GaiaConnectionManager gaiaConnect = main.getGaiaConnect();
        // Waits for the model reply so the tab holds device data before any row is clicked.
        AndroidSystem.await(() -> gaiaConnect.getDeviceInfo().model != null);
        // Drops the splash's start and any earlier ones, so clickRow sees only the activity its
        // own click starts.
        shadowOf(system.app).clearNextStartedActivities();
        return gaiaConnect;
    }

    private Intent clickRow(int index) {
        gaia.rows.get(index).rowLayout.performClick();
        // Null when the row starts no activity.
        return shadowOf(system.app).getNextStartedActivity();
    }

    private GaiaVoulmeSettingActivity openVolume() {
        gaia.rows.get(1).rowLayout.performClick();
        // The volume row starts its screen for a result, so the intent is taken from the
        // activity's own queue, and the screen is built from it.
        return Robolectric.buildActivity(GaiaVoulmeSettingActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    private void returnToMain(Activity screen) {
        screen.finish();
        // Delivers the finished screen's result code and data to MainActivity.onActivityResult, as
        // the system would.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void connectedLinkAsksAllHeadsetInformationAndRegistersForTheButton() throws Exception {
        GaiaConnectionManager gaiaConnect = openGaiaTab(true);
        // Each of these commands must have been sent at least once after the link opened.
        for (int command : new int[]{647, 768, 772, 769, 770, 1809, 642, 387, 394, 771, 385, 1810}) {
            assertFalse("command " + command, system.headset.payloadsOf(command).isEmpty());
        }
        // The 0x4001 command with payload {1} is the button registration the test expects.
        assertArrayEquals(new int[]{1}, system.headset.payloadsOf(0x4001).get(0));
        // Read back from the {3, 1, 0} and "2610" that AndroidSystem gives HeadsetStandIn.
        assertEquals("3.1.0", gaiaConnect.getDeviceInfo().firmwareVersion);
        assertEquals("2610", gaiaConnect.getDeviceInfo().model);
    }

    @Test
    public void pollAndKeepAliveAskTheHeadsetAndStopOnceTheLinkDrops() throws Exception {
        GaiaConnectionManager gaiaConnect = openGaiaTab(true);
        TimerTask poll = ReflectionHelpers.getField(gaia, "pollTask");
        TimerTask keepAlive = ReflectionHelpers.getField(gaia, "keepAliveTask");
        // Both tasks are run by hand instead of waiting on their timers; together they add a
        // second 769 and a second 770 to the ones sent at connect.
        poll.run();
        keepAlive.run();
        AndroidSystem.await(() -> system.headset.payloadsOf(769).size() == 2 && system.headset.payloadsOf(770).size() == 2);

        gaiaConnect.closeLink();
        // A poll on a closed link must cancel both timers and set them to null.
        poll.run();
        assertNull(ReflectionHelpers.getField(gaia, "pollTimer"));
        assertNull(ReflectionHelpers.getField(gaia, "keepAliveTimer"));
    }

    @Test
    public void headsetRebootClosesTheLinkAndReopensItAfterSixAndAHalfSeconds() throws Exception {
        final GaiaConnectionManager gaiaConnect = openGaiaTab(true);
        system.headset.reboot();
        AndroidSystem.await(() -> !gaiaConnect.getGaiaLink().isConnected());

        // After 6000 ms the link is still closed; 500 ms more reaches 6500 ms, when the reconnect
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertFalse(gaiaConnect.getGaiaLink().isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AndroidSystem.await(() -> gaiaConnect.isLinkReady());
    }

    @Test
    public void ledRowSendsTheNewStateAndTheStoredStateFollowsTheHeadset() throws Exception {
        final GaiaConnectionManager gaiaConnect = openGaiaTab(true);
        AndroidSystem.await(() -> gaiaConnect.getDeviceInfo().ledEnabled);
        Switch mainSwitch = (Switch) main.findViewById(R.id.main_switch);
        // Turning the switch off and on calls postState twice, giving the tab a fresh state
        // message after the LED reply has arrived.
        mainSwitch.setChecked(false);
        mainSwitch.setChecked(true);
        AndroidSystem.idle();

        // With the LED on, a click sends 519 with {1}; the headset's LED, the preference and the
        // row's checkbox must all end up off.
        clickRow(0);
        AndroidSystem.await(() -> !gaiaConnect.getDeviceInfo().ledEnabled);
        assertArrayEquals(new int[]{1}, system.headset.payloadsOf(519).get(0));
        assertFalse(system.headset.isLedOn());
        assertFalse(HeadsetPrefs.isLedOn(system.app));
        assertFalse(gaia.rows.get(0).checkBox.isChecked());
    }

    @Test
    public void ledRowIsIgnoredWhileTheRowsAreGreyed() throws Exception {
        openGaiaTab(false);
        boolean led = HeadsetPrefs.isLedOn(system.app);
        // The switch is off, so the click must neither change the preference nor send any 519
        // within 100 ms.
        clickRow(0);
        assertEquals(led, HeadsetPrefs.isLedOn(system.app));
        Thread.sleep(100);
        assertTrue(system.headset.payloadsOf(519).isEmpty());
    }

    @Test
    public void newToneLevelReachesTheHeadsetAndIsShownNextTimeAndRestoreSendsDefaults() throws Exception {
        final GaiaConnectionManager gaiaConnect = openGaiaTab(true);
        // 12 is the headset's starting tone level, and the volume screen shows it unchanged.
        AndroidSystem.await(() -> gaiaConnect.getDeviceInfo().payload[0] == 12);
        GaiaVoulmeSettingActivity volume = openVolume();
        assertEquals("12", ((TextView) volume.findViewById(R.id.toneValuetextView)).getText().toString());

        ((SeekBar) volume.findViewById(R.id.defaultToneSeekBar)).setProgress(100);
        // Progress 100 returns tone 22; together with the 8 and 5 the screen received,
        // onActivityResult sends {22, 8, 5} as command 259.
        returnToMain(volume);
        AndroidSystem.await(() -> gaiaConnect.getDeviceInfo().payload[0] == 22);
        assertArrayEquals(new int[]{22, 8, 5}, system.headset.payloadsOf(259).get(0));

        volume = openVolume();
        assertEquals("22", ((TextView) volume.findViewById(R.id.toneValuetextView)).getText().toString());
        // A restore makes onActivityResult send the device's default levels, {9, 7, 7}, and 9 then
        // becomes payload[0].
        volume.findViewById(R.id.restoreLayout).performClick();
        returnToMain(volume);
        AndroidSystem.await(() -> gaiaConnect.getDeviceInfo().payload[0] == 9);
        assertArrayEquals(new int[]{9, 7, 7}, system.headset.payloadsOf(259).get(1));
    }

    @Test
    public void volumeScreenScalesLevelsAndReturnsNothingWhenUnchanged() {
        Intent intent = new Intent().putExtra("volume", new byte[]{11, 5, 6});
        GaiaVoulmeSettingActivity volume = Robolectric.buildActivity(GaiaVoulmeSettingActivity.class, intent).setup().get();
        SeekBar seekBar = (SeekBar) volume.findViewById(R.id.defaultToneSeekBar);
        // Tone byte 11 shows as progress 50; since progress 0 and 100 give tone 0 and 22, the bar
        // maps tones 0 to 22 onto progress 0 to 100.
        assertEquals(50, seekBar.getProgress());
        volume.finish();
        // Finishing without moving the bar sets no result, so the code stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(volume).getResultCode());

        volume = Robolectric.buildActivity(GaiaVoulmeSettingActivity.class, intent).setup().get();
        ((SeekBar) volume.findViewById(R.id.defaultToneSeekBar)).setProgress(0);
        volume.finish();
        // Progress 0 returns tone 0, while receivedVolumes keeps the intent's second byte, 5.
        assertEquals(0, shadowOf(volume).getResultIntent().getIntArrayExtra("tone")[0]);
        assertEquals(5, GaiaVoulmeSettingActivity.receivedVolumes[1]);
    }

    @Test
    public void vibrationSettingsKeepOneBoxPerRow() throws Exception {
        openGaiaTab(true);
        Intent intent = clickRow(2);
        ListView list = (ListView) Robolectric.buildActivity(VibrationSettingActivity.class, intent).setup().get()
                .findViewById(R.id.vib_list);
        // Box 3 of row 0 stores 2 under vib_messenger; on row 1, box 4 and then box 2 leave 1
        // under vib_sns, so box n stores n - 1 and a later box replaces an earlier one.
        list.getChildAt(0).findViewById(R.id.check_box_3).performClick();
        list.getChildAt(1).findViewById(R.id.check_box_4).performClick();
        list.getChildAt(1).findViewById(R.id.check_box_2).performClick();
        assertEquals(2, system.app.getSharedPreferences("com.alronor.headset.vibration_setting_pref",
                Context.MODE_PRIVATE).getInt("vib_messenger", 0));
        assertEquals(1, system.app.getSharedPreferences("com.alronor.headset.vibration_setting_pref",
                Context.MODE_PRIVATE).getInt("vib_sns", 0));
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.check_box_4)).isChecked());
        // Rebinding row 0 onto its own recycled view must keep box 3 checked.
        list.getAdapter().getView(0, list.getChildAt(0), list);
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.check_box_3)).isChecked());

        // A new screen must read the same preferences back into both rows.
        list = (ListView) Robolectric.buildActivity(VibrationSettingActivity.class, intent).setup().get()
                .findViewById(R.id.vib_list);
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.check_box_3)).isChecked());
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.check_box_2)).isChecked());
    }

    @Test
    public void remoteCameraOpensTheAppOrItsStorePageAndTheButtonFiresTheShutter() throws Exception {
        openGaiaTab(true);
        // With the app not installed, the row opens its store page instead.
        assertEquals("market://details?id=" + CAMERA, clickRow(3).getDataString());

        // Installing the package with a launcher activity makes the row start that app instead.
        PackageInfo camera = new PackageInfo();
        camera.packageName = CAMERA;
        shadowOf(system.app.getPackageManager()).installPackage(camera);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = CAMERA;
        launcher.activityInfo.name = CAMERA + ".Main";
        shadowOf(system.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(CAMERA), launcher);
        assertEquals(CAMERA, clickRow(3).getComponent().getPackageName());

        // A button press must be acknowledged with {0, 1} and broadcast as the shutter action.
        system.headset.pressButton();
        AndroidSystem.await(() -> !system.headset.payloadsOf(16387 | 0x8000).isEmpty());
        assertArrayEquals(new int[]{0, 1}, system.headset.payloadsOf(16387 | 0x8000).get(0));
        boolean shutter = false;
        for (Intent broadcast : shadowOf(system.app).getBroadcastIntents()) {
            shutter |= "org.smardi.cliqr.shutter_press".equals(broadcast.getAction());
        }
        assertTrue(shutter);
    }

    @Test
    public void remoteCameraIsRefusedWhileMusicPlays() throws Exception {
        openGaiaTab(true);
        // While music is active, the row starts nothing and shows the no_enter_self_shutter toast.
        shadowOf((AudioManager) system.app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        assertNull(clickRow(3));
        assertEquals(system.app.getString(R.string.no_enter_self_shutter), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionShowsAppApiModuleAndAddress() throws Exception {
        openGaiaTab(true);
        ListView list = (ListView) Robolectric.buildActivity(GaiaVersionActivity.class, clickRow(4)).setup().get()
                .findViewById(R.id.versionListView);
        // In list order: the app version, the firmware from {3, 1, 0}, the module from "2610" and
        // the headset's address.
        String[] expected = {"1.0", "3.1.0", "2.6.1.0", HeadsetStandIn.ADDRESS};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.detail))
                    .getText().toString());
        }
    }

    @Test
    public void ledAndVersionRowsDoNothingOnceTheServiceIsGone() throws Exception {
        openGaiaTab(true);
        system.service.destroy();
        // Set to null so the rule's after step does not destroy the service a second time.
        system.service = null;
        // The clicks must not throw with the service gone, and row 4 must start nothing.
        clickRow(0);
        assertNull(clickRow(4));
    }

    @Test
    public void aDisconnectedLinkStartsAgainAndAnUnregisteredTabIsNotTold() throws Exception {
        final GaiaConnectionManager gaiaConnect = openGaiaTab(true);
        // Number of 1810 queries sent before the reconnect.
        int queries = system.headset.payloadsOf(1810).size();
        // Once unregistered, the tab gets no message about the new link, so no further 1810 query
        // is expected.
        main.getBluetoothConnection().unregisterHandler(gaia.handler);
        system.headset.reboot(); // drops the link and waits for the next one
        AndroidSystem.await(() -> !gaiaConnect.getGaiaLink().isConnected());
        // Disconnecting and starting a new session bring the link back by hand.
        gaiaConnect.disconnect();
        gaiaConnect.startGaiaSession();
        AndroidSystem.await(() -> gaiaConnect.isLinkReady());
        // Leaves time for a late query to arrive before the counts are compared.
        Thread.sleep(100);
        assertEquals(queries, system.headset.payloadsOf(1810).size());
    }

    @Test
    public void volumeKeysSendUpAndDown() throws Exception {
        Robolectric.buildActivity(GaiaVolumeChangeActivity.class).setup().get()
                .findViewById(R.id.VolumeUpbutton).performClick(); // no service bound yet: nothing to send
        openGaiaTab(true);
        Activity keys = Robolectric.buildActivity(GaiaVolumeChangeActivity.class).setup().get();
        keys.findViewById(R.id.VolumeUpbutton).performClick();
        keys.findViewById(R.id.volumeDonwbutton).performClick();
        // Up sends 513 with {0} and down sends it with {1}, in click order.
        AndroidSystem.await(() -> system.headset.payloadsOf(513).size() == 2);
        assertArrayEquals(new int[]{0}, system.headset.payloadsOf(513).get(0));
        assertArrayEquals(new int[]{1}, system.headset.payloadsOf(513).get(1));
    }
}
