/*
 * Turns enqueued intents that carry a TTS_MESSAGE extra into speech from a single TextToSpeech
 * engine. onHandleWork either speaks at once through speak or, before the engine is ready, parks
 * the text in pendingTexts and creates the engine together with an AudioManager. initListener then
 * sets the rate, picks a progress listener and flushes the pending texts. speak counts each
 * utterance in queued, and the progress listeners count them back down through utteranceEnded.
 * ready, queued, pendingTexts and tts are shared between the work thread and the engine callbacks,
 * and are changed under the service's own lock.
 */
package com.alronor.headset.ttsEngine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.JobIntentService;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alronor.headset.common.AppLog;
import com.alronor.headset.common.CrDeviceItem;
import com.alronor.headset.common.HeadsetHelper;
import com.alronor.headset.common.HeadsetPrefs;
import com.alronor.headset.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Speaks one message per enqueued intent on one engine per service instance. Messages that come
 * before the engine's init callback wait for it; the engine is shut down once nothing it queued
 * is left to speak.
 */
public class TextToSpeechService extends JobIntentService implements OnAudioFocusChangeListener {
    private Context context;
    private TextToSpeech tts;
    private AudioManager audioManager;
    private final List<String> pendingTexts = new ArrayList<String>();
    private boolean ready = false;
    private int queued = 0;
    private int callState;
    public boolean skipPauseRing = false;

    /**
     * Every enqueue uses job ID 1001, since JobIntentService needs the same ID for all work sent
     * to one service class.
     */
    public static void enqueueSpeech(Context ctx, Intent intent) {
        enqueueWork(ctx, TextToSpeechService.class, 1001, intent);
    }

    /**
     * Maps the stored rate index to a multiplier: 0 gives 2.0, 1 gives 1.0, and any other value,
     * such as 2, keeps 0.5.
     */
    private float getSpeechRate() {
        float result = 0.5f;
        int rate = HeadsetPrefs.getSpeechRate(context);
        if (rate == 0) {
            result = 2.0f;
        } else if (rate == 1) {
            result = 1.0f;
        }
        return result;
    }

    public OnInitListener initListener = new OnInitListener() {
        @SuppressLint("NewApi")
		@Override
        public void onInit(int status) {
            AppLog.info("status : " + status);
            if (status == TextToSpeech.SUCCESS) {
                // tts may already be null here if shutdownTts ran before the engine finished
                // initialising.
                if (tts != null) {
                    tts.setSpeechRate(getSpeechRate());
                    // With reading off, logListener only counts utterances down; with it on,
                    // focusListener also gives up audio focus when an utterance finishes.
                    skipPauseRing = !isPauseRingOn();
                    if (skipPauseRing) {
                        tts.setOnUtteranceProgressListener(logListener);
                    } else {
                        tts.setOnUtteranceProgressListener(focusListener);
                    }
                    // pendingTexts were added in onHandleWork before the engine was ready.
                    synchronized (TextToSpeechService.this) {
                        ready = true;
                        for (String text : pendingTexts) {
                            speak(text);
                        }
                    }
                }

            } else {
                AppLog.debug("OnInitListener, fail : " + status);
            }
            // Pending texts are cleared on both paths, so a failed init loses them. If speak
            // queued none of them, for example because a call was active, the engine is shut down
            // right away.
            synchronized (TextToSpeechService.this) {
                pendingTexts.clear();
                if (queued == 0) {
                    shutdownTts();
                }
            }

        }
    };

    /**
     * Asks for transient focus on the ring stream; in speak, the granted or denied result decides
     * whether the message is spoken.
     */
    private int requestAudioFocus() {
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        AppLog.debug("isPauseRing : " + result);
        return result;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // empty
    }

    private boolean isPauseRingOn() {
        return HeadsetPrefs.isReadingOn(context);
    }

    @SuppressLint("NewApi")
	UtteranceProgressListener logListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            //empty
        }

        @Override
        public void onDone(String utteranceId) {
            AppLog.info("onDone");
            utteranceEnded();
        }

        @Override
        public void onError(String utteranceId) {
            utteranceEnded();
        }
    };

    @SuppressLint("NewApi")
	UtteranceProgressListener focusListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            //empty
        }

        @Override
        public void onDone(String utteranceId) {
            releaseAudioFocus();
            utteranceEnded();
        }

        @Override
        public void onError(String utteranceId) {
            utteranceEnded();
        }
    };

    /** The engine is shut down when the last utterance it queued has ended. */
    private synchronized void utteranceEnded() {
        // Example: two queued utterances need two callbacks, and the second one brings queued to 0
        // and shuts the engine down.
        if (--queued == 0) {
            shutdownTts();
        }
    }

    public void releaseAudioFocus() {
        int result = audioManager.abandonAudioFocus(this);
        AppLog.info("releaseAudioFocus : " + result);
    }

    public synchronized void speak(String message) {
        if (CrDeviceItem.state == 0) {
            return;
        }

        // This check reads callState from the previous call, since it is refreshed further down.
        // The field starts at 0, which equals CALL_STATE_IDLE, so the first message passes. A
        // ringing or active call shuts the engine down.
        if (callState == TelephonyManager.CALL_STATE_RINGING ||
                callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            shutdownTts();
            return;
        }
        if (tts == null) return;

        Logger.debug(Logger.defaultTag, "NotificationRecevier : " + isPauseRingOn());
        HashMap<String, String> params = new HashMap<String, String>();
        callState = HeadsetHelper.getCallState(this);
        AppLog.info("callState : " + callState);

        boolean isPauseRing = isPauseRingOn();
        skipPauseRing = isPauseRing;
        if (isPauseRing) {
            // The engine reports progress to the listeners only when an utterance ID is set, and
            // those reports are what decrement queued.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "last_spoken");
            int focusResult = requestAudioFocus();
            // When focus is denied, the ring stream is muted, the ringer is silenced, and the
            // message is dropped without being queued.
            if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                AppLog.info("pauseRing false : " + params);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                return;
            }
            AppLog.info("pauseRing true");
        } else {
            if (callState != TelephonyManager.CALL_STATE_IDLE) {
                return;
            }
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "nomal_speak");
        }

        // QUEUE_ADD appends after any utterance already playing instead of cutting it off. queued
        // rises only for texts actually handed to the engine.
        tts.speak(message, TextToSpeech.QUEUE_ADD, params);
        queued++;
    }

    /**
     * Resets ready, the counter and audioManager along with the engine, so the next onHandleWork
     * builds a new engine and fetches a new AudioManager.
     */
    public synchronized void shutdownTts() {
        if (tts != null) {
            AppLog.info("ttsOff");
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        ready = false;
        queued = 0;
        audioManager = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        AppLog.debug("[onHandleWork TextToSpeechService] " + intent);
        if (intent != null) {
            // Stored here because getSpeechRate and isPauseRingOn read context, and both run later
            // from the engine callbacks.
            context = getApplicationContext();
            if (CrDeviceItem.state == 0) return;
            String msg = intent.getStringExtra("TTS_MESSAGE");
            AppLog.info("message : " + msg);
            if (TextUtils.isEmpty(msg)) return;
            // A ready engine speaks at once; else the message waits for initListener, which may
            // run after this method returns. The engine is created only when none is there.
            synchronized (this) {
                if (ready) {
                    speak(msg);
                    return;
                }
                pendingTexts.add(msg);
                if (tts == null) {
                    tts = new TextToSpeech(context, initListener);
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }
            }
        }
    }
}
