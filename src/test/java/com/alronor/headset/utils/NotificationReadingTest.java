/*
 * Robolectric tests of reading notifications aloud and buzzing the headset. NLService receives
 * posted notifications, and the ones it accepts are queued as work that the rule's
 * runEnqueuedWork() runs; that work speaks through TextToSpeech. For a messenger app, a command
 * with id 525 must also reach the rule's headset. setUp launches the app, turns the main switch
 * on, ticks one messenger and one social app, and sets a messenger vibration count, so each test
 * varies one condition from that baseline. Spoken text is read from Robolectric's TextToSpeech
 * shadow together with the rate the engine was given.
 */
package com.alronor.headset.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.alronor.headset.AndroidSystem;
import com.alronor.headset.R;
import com.alronor.headset.common.CrDeviceItem;
import com.alronor.headset.common.DeviceRecord;
import com.alronor.headset.common.HeadsetHelper;
import com.alronor.headset.common.HeadsetPrefs;
import com.alronor.headset.ttsEngine.CrTTSService;
import com.alronor.headset.ttsEngine.MessengerSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidSystem.RecordingJobScheduler.class)
public class NotificationReadingTest {
    /**
     * The whole payload expected in the first command 525 for the baseline setup, compared element
     * by element.
     */
    private static final int[] TWO_BUZZES = {3, 2, 1, 4, 0, 0, 0, 0, 2, 0, 9, 1, 1};

    @Rule
    public final AndroidSystem system = new AndroidSystem();
    private NLService listener;

    @Before
    public void setUp() throws Exception {
        system.launch();
        HeadsetPrefs.setMainActionBarSwitch(system.app, true);
        system.app.getSharedPreferences("com.alronor.headset.tts_pref", Context.MODE_PRIVATE).edit()
                .putBoolean(system.app.getString(R.string.kakaotalk), true)
                .putBoolean(system.app.getString(R.string.facebook), true).commit();
        system.app.getSharedPreferences("com.alronor.headset.vibration_setting_pref", Context.MODE_PRIVATE).edit()
                .putInt("vib_messenger", 2).commit();
        // The listener is only created, not bound, so tests call onNotificationPosted on it by
        // hand.
        listener = Robolectric.buildService(NLService.class).create().get();
    }

    private static StatusBarNotification posted(String packageName, String title, String text) {
        Notification notification = new Notification();
        notification.extras.putString(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        // Builds the posted notification for one package, with id 1, a null tag and post time 0.
        // The title and text sit in the extras the listener reads.
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, 0);
    }

    /** Lets the TTS engine finish initialising and returns what was spoken, at what rate. */
    private static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Returns null when no engine was ever created, which the rejection tests use to prove
        // nothing was queued for speech.
        if (tts == null) {
            return null;
        }
        // Completing initialisation with SUCCESS is what lets text held until the engine is ready
        // be spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The rate comes from the engine's private mParams bundle via reflection. It is appended
        // as " @rate", so a single string checks both text and rate.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        String text = shadowOf(tts).getLastSpokenText();
        return text == null ? null : text + " @" + params.getInt("rate");
    }

    private AudioManager audio() {
        return (AudioManager) system.app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void messengerNotificationIsSpokenAtTheChosenRate() throws Exception {
        // Rate setting 0 yields engine rate 200. The unchanged default gives 100 and setting 2
        // gives 50, as later tests show.
        HeadsetPrefs.setSpeechRate(system.app, 0);
        listener.onNotificationPosted(posted("com.kakao.talk", "Anna", "see you"));
        system.runEnqueuedWork();
        assertEquals("KakaoTalk  message : Anna  see you @200", spoken());

        // A null title leaves only the separator spaces, hence three spaces between the colon and
        // "again".
        listener.onNotificationPosted(posted("com.kakao.talk", null, "again"));
        system.runEnqueuedWork();
        assertEquals("KakaoTalk  message :   again @200", spoken());
    }

    @Test
    public void messengerNotificationBuzzesTheHeadset() throws Exception {
        listener.onNotificationPosted(posted("com.kakao.talk", "Anna", "see you"));
        system.runEnqueuedWork();
        // The queued work alone doesn't buzz. The started services must also be delivered before
        // command 525 appears, and await() polls until exactly one payload arrives.
        system.deliverServiceStarts();
        AndroidSystem.await(() -> system.headset.payloadsOf(525).size() == 1);
        assertArrayEquals(TWO_BUZZES, system.headset.payloadsOf(525).get(0));
    }

    @Test
    public void socialNotificationSpeaksTheBodyOnly() throws Exception {
        listener.onNotificationPosted(posted("com.facebook.katana", "Ben", "new post"));
        system.runEnqueuedWork();
        // For a social app, the title "Ben" is dropped and only the body follows the label, at the
        // default rate 100.
        assertEquals("face book  message :  new post @100", spoken());
    }

    @Test
    public void nothingIsReadForUntickedAppSwitchOffBluetoothOffNoHeadsetOrEmptyText() throws Exception {
        // Four rejected posts in turn: an unticked package, a null title with empty text, the main
        // switch off, and Bluetooth off. One run of the queued work afterwards must still produce
        // no engine.
        listener.onNotificationPosted(posted("com.whatsapp", "Anna", "hi"));
        listener.onNotificationPosted(posted("com.kakao.talk", null, ""));
        HeadsetPrefs.setMainActionBarSwitch(system.app, false);
        listener.onNotificationPosted(posted("com.kakao.talk", "Anna", "hi"));
        HeadsetPrefs.setMainActionBarSwitch(system.app, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        listener.onNotificationPosted(posted("com.kakao.talk", "Anna", "hi"));
        system.runEnqueuedWork();
        assertNull(spoken());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With Bluetooth back on but no recognised headset, state 0, the post is still not read.
        CrDeviceItem.state = 0;
        listener.onNotificationPosted(posted("com.kakao.talk", "Anna", "hi"));
        system.runEnqueuedWork();
        assertNull(spoken());
    }

    @Test
    public void buzzIsNotSentDuringACallWithSoundOrLedOnOrForZeroCount() throws Exception {
        // The same buzz broadcast, with VIB_CNT 3, is sent under each blocking condition in turn:
        // a ringing call, sound on, LED on, and a count of 0. Only the final plain send may
        // produce a command.
        Intent buzz = new Intent("android.alronor.heasdset.VIBRATION_SETTINGS_INTENT").putExtra("VIB_CNT", 3);
        shadowOf((TelephonyManager) system.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        system.app.sendBroadcast(buzz);
        AndroidSystem.idle();
        shadowOf((TelephonyManager) system.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_IDLE);
        HeadsetPrefs.setSoundStatus(system.app, true);
        system.app.sendBroadcast(buzz);
        AndroidSystem.idle();
        HeadsetPrefs.setSoundStatus(system.app, false);
        HeadsetPrefs.setLedStatus(system.app, true);
        system.app.sendBroadcast(buzz);
        AndroidSystem.idle();
        HeadsetPrefs.setLedStatus(system.app, false);
        system.app.sendBroadcast(new Intent(buzz).putExtra("VIB_CNT", 0));
        system.app.sendBroadcast(buzz);

        AndroidSystem.await(() -> system.headset.payloadsOf(525).size() == 1);
        // The one command's payload carries the requested count, 3, at index 8.
        assertEquals(3, system.headset.payloadsOf(525).get(0)[8]);
        // Waits briefly and counts again, so a late second command from an earlier broadcast would
        // be caught.
        Thread.sleep(100);
        assertEquals(1, system.headset.payloadsOf(525).size());
    }

    @Test
    public void readingDuringCallsTakesTransientRingFocusElseStaysSilent() throws Exception {
        // During an off-hook call with reading off, a request is dropped without speaking.
        shadowOf((TelephonyManager) system.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        HeadsetHelper.startTtsService(system.app, "first");
        system.runEnqueuedWork();
        assertNull(spoken());

        // With reading on, the text is spoken at the default rate after a transient audio-focus
        // request on the ring stream.
        HeadsetPrefs.setReadingStatus(system.app, true);
        HeadsetHelper.startTtsService(system.app, "second");
        system.runEnqueuedWork();
        assertEquals("second @100", spoken());
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio()).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_RING, focus.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.durationHint);

        // When focus is refused, nothing is spoken and the ringer is left silent. The rate change
        // has no visible effect here because nothing is spoken.
        shadowOf(audio()).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        HeadsetPrefs.setSpeechRate(system.app, 2);
        HeadsetHelper.startTtsService(system.app, "third");
        system.runEnqueuedWork();
        assertNull(spoken());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
    }

    @Test
    public void crTtsServiceSpeaksAtTheRateAndOnlyOutsideCallsWhenReadingIsOff() throws Exception {
        HeadsetPrefs.setSpeechRate(system.app, 2);
        // Starting CrTTSService directly with a TTS_MESSAGE extra speaks it at rate setting 2,
        // which is engine rate 50. A ringing call with reading off suppresses the next message.
        Robolectric.buildService(CrTTSService.class, new Intent().putExtra("TTS_MESSAGE", "hello"))
                .create().startCommand(0, 1);
        assertEquals("hello @50", spoken());

        shadowOf((TelephonyManager) system.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        Robolectric.buildService(CrTTSService.class, new Intent().putExtra("TTS_MESSAGE", "again"))
                .create().startCommand(0, 1);
        assertNull(spoken());
    }

    @Test
    public void messagesQueuedBeforeTheEngineIsReadyAreAllSpokenByOneEngineThatIsThenReleased() throws Exception {
        // Both requests arrive before the engine is initialised. One engine speaks them in order
        // once onInit runs and is shut down after the looper idles.
        HeadsetHelper.startTtsService(system.app, "first");
        HeadsetHelper.startTtsService(system.app, "second");
        system.runEnqueuedWork();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("first", "second"), shadowOf(tts).getSpokenTextList());
        AndroidSystem.idle();
        assertTrue(shadowOf(tts).isShutdown());

        ServiceController<CrTTSService> older = Robolectric.buildService(CrTTSService.class,
                new Intent().putExtra("TTS_MESSAGE", "third")).create().startCommand(0, 1);
        // A second start command on the same service reuses its engine, so both texts go through
        // it. Destroying the service shuts that engine down.
        older.withIntent(new Intent().putExtra("TTS_MESSAGE", "fourth")).startCommand(0, 2);
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("third", "fourth"), shadowOf(tts).getSpokenTextList());
        older.destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void selectionFollowsEachAppsFlagAndIgnoresMms() {
        MessengerSettings settings = new MessengerSettings(system.app);
        // The baseline ticks two apps, so two are selected. Unticking the messenger and setting
        // the mms flag leaves only the social app, because the mms flag is not counted.
        assertEquals(2, settings.loadSelectedApps().size());

        system.app.getSharedPreferences("com.alronor.headset.tts_pref", Context.MODE_PRIVATE).edit()
                .putBoolean(system.app.getString(R.string.kakaotalk), false)
                .putBoolean(system.app.getString(R.string.mms), true).commit();
        List<DeviceRecord> selected = settings.loadSelectedApps();
        assertEquals(1, selected.size());
        assertEquals("com.facebook.katana", selected.get(0).getDescription());
        // The one remaining record is the social package and carries index 0.
        assertEquals(0, selected.get(0).index);
    }
}
