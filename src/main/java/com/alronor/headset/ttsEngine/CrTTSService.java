/*
 * Speech is gated on CrDeviceItem.state being nonzero and on the phone call state. Incoming text
 * is buffered in messages until onInit marks the engine ready, then drained through speak, which
 * picks a ring-focus path or a normal path from the reading preference and queues each utterance.
 * stopTts ends the engine, clears ready and stops the service, and onDestroy runs it as well.
 */
package com.alronor.headset.ttsEngine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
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
 * Speaks one TTS_MESSAGE per start on one engine, created by the first command and shut down
 * with the service; speech begins from initListener once it is ready.
 */
public class CrTTSService extends Service implements AudioManager.OnAudioFocusChangeListener {

	private TextToSpeech tts;
	private final List<String> messages = new ArrayList<String>();
	/**
	 * Set true only by a successful onInit and back to false by stopTts; while false,
	 * onStartCommand buffers text instead of speaking it.
	 */
	private boolean ready = false;
	private Context context;
	private AudioManager audioManager;
	private int pendingRate = 0;
	private boolean paused = false;
	private int focusState = AudioManager.AUDIOFOCUS_NONE;
	private boolean wasSpeaking = false;
	/**
	 * Starts at 0, which equals CALL_STATE_IDLE, and is refreshed only inside speak after the
	 * ringing check, so that check sees the state recorded by the previous speak call.
	 */
	private int callState;
	public boolean useCallMode = false;

	// preferences for storing information
	private SharedPreferences prefs = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Logger.debug(Logger.defaultTag, "onCreate");

		// Get context from application;
		context = this.getApplicationContext();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.info("onStartCommand");
		if (intent != null) {
			// A zero device state stops the service without reading the extra; a null intent skips
			// every branch.
			if (CrDeviceItem.state != 0) {
				String text = intent.getStringExtra("TTS_MESSAGE");

				AppLog.info("message : " + text);

				if (!TextUtils.isEmpty(text)) {
					// TextToSpeech initialises asynchronously, so until onInit has run the message
					// waits in messages; a ready engine speaks it at once.
					if (ready) {
						speak(text);
					} else {
						messages.add(text);
					}
					if (tts == null) {
						// The engine and the AudioManager are created together on the first
						// non-empty message, so speak's focus calls have an AudioManager whenever
						// tts is set.
						tts = new TextToSpeech(this.context, initListener);
						audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					}
				} else {
					stopSelf();
				}
			} else {
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public void stopTts() {
		if (tts != null) {
			Logger.debug(Logger.defaultTag, "ttsOff");
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		ready = false;
		this.audioManager = null;
		stopSelf();
	}

	@Override
	public void onDestroy() {
		stopTts();
		super.onDestroy();
	}

	/**
	 * Maps the stored preference id to a TextToSpeech rate: 0 gives 2.0, 1 gives 1.0, and any
	 * other value, such as 2 or -1, gives 0.5.
	 */
	private float getSpeechRate() {
		int id = HeadsetPrefs.getSpeechRate(this.context);
		float rate = 2.0f;

		if (id == 0) {
			rate = 2.0f;
		} else if (id == 1) {
			rate = 1.0f;
		} else {
			rate = 0.5f;
		}

		Logger.debug(Logger.defaultTag, "getSpeechRate : " + rate);

		return rate;
	}

	public void speak(String text) {
		
		if (CrDeviceItem.state == 0) {
			return;
		}

		if (callState == TelephonyManager.CALL_STATE_OFFHOOK ||
			callState == TelephonyManager.CALL_STATE_RINGING) {
			// When the last recorded call state is ringing or off-hook, the engine is shut down
			// and the service stopped, so this text is dropped rather than held.
			stopTts();
			return;
		}

		if (tts == null) { return; }

		Logger.debug(Logger.defaultTag, "NotificationRecevier : " + this.isPauseRingOn());

		callState = HeadsetHelper.getCallState(this);
		AppLog.info("callState : " + callState);

		HashMap<String, String> params = new HashMap<String, String>();

		if(isPauseRingOn()) {
			useCallMode = true;	// call TTS on
		} else {
			useCallMode = false;	// call TTS off
		}

		if(useCallMode) {
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "last_spoken");
			wasSpeaking = tts.isSpeaking();
			// Transient ring-stream focus is asked for before speaking; if it is refused, the ring
			// stream is muted, the ringer is set silent and this text is not spoken.
			boolean pauseRing = requestRingFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

			if(pauseRing) {
				AppLog.info("pauseRing true");
			} else {
				AppLog.info("pauseRing false : " + params);
				audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				return;
			}
		} else {
			// only speak while no call is in progress
			if (callState != TelephonyManager.CALL_STATE_IDLE) {
				return;
			}
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "nomal_speak");
		}
		
		// QUEUE_ADD appends behind any utterance still playing, and the utterance id in params is
		// what the progress listeners receive.
		this.tts.speak(text, TextToSpeech.QUEUE_ADD, params);
	}

	/**
	 * Gives up the audio focus this service requested as its own listener; called from
	 * utteranceListener after each utterance finishes.
	 */
	public void releaseAudioFocus() {
		int ret = this.audioManager.abandonAudioFocus(this);
		AppLog.info("releaseAudioFocus : " + ret);
	}

	private boolean isPauseRingOn() {
		return HeadsetPrefs.isReadingOn(this.context);
	}

	// ttsInitialized - initialize tts
	public TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
		@Override
		public void onInit(int status) {
			AppLog.info("status : " + status);
			if (status == TextToSpeech.SUCCESS) {
				tts.setSpeechRate(getSpeechRate());
				// Note this sets useCallMode to the inverse of isPauseRingOn, while speak
				// recomputes it directly; the listener chosen here follows the inverted value.
				useCallMode = !isPauseRingOn();
				if(useCallMode) {
					tts.setOnUtteranceProgressListener(doneListener);
				} else {
					tts.setOnUtteranceProgressListener(utteranceListener);
				}
				// ready is set before draining so any later start command speaks directly instead
				// of adding to messages.
				ready = true;
				for (String text : messages) {
					speak(text);
				}
			} else {
				Logger.debug(Logger.defaultTag, "OnInitListener, fail : " + status);
				stopTts();
			}
			// The buffer is cleared on success and failure alike, so text that arrived before a
			// failed init is discarded.
			messages.clear();
		}
	};

	private int requestRingFocus() {
		int pauseRing = audioManager.requestAudioFocus(this, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		Logger.debug(Logger.defaultTag, "isPauseRing : " + pauseRing);
		return pauseRing;
	}

    UtteranceProgressListener doneListener = new UtteranceProgressListener() {

        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onError(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
        	AppLog.info("onDone");
        }
    };
    

	@Override
	public void onAudioFocusChange(int focusChange) {
		AppLog.info("onAudioFocusChange : " + focusChange);
	}

    /**
     * Abandons audio focus when each utterance completes; onStart and onError do nothing.
     */
    UtteranceProgressListener utteranceListener = new UtteranceProgressListener() {

        @Override
        public void onStart(String utteranceId) {
        	
        }

        @Override
        public void onError(String utteranceId) {
        	
        }

        @Override
        public void onDone(String utteranceId) {
    		releaseAudioFocus();
        }
    };
	
    int speakCount = 0;
}
