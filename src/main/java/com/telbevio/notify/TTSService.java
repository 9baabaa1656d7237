/*
 * Speaks notification text aloud through the platform TextToSpeech engine, can ask by voice
 * whether to read it or send a direct reply, can play a message's audio file, and adjusts audio
 * routing and volumes meanwhile. onCreate builds the engine, onStartCommand stores the request
 * extras, and onInit acts on the requested command once the engine is ready. For speaking
 * commands, mTTSTimerTask runs every tcycle milliseconds and advances the submode state machine
 * one step per tick. The utterance listener, SpeechRecognizer callbacks and media-button callback
 * move it out of waiting states. Closing states call stopSelf, and onDestroy then restores audio.
 */
package com.telbevio.notify;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The service is its own TTS init listener, recognition listener and audio focus listener, so
 * callbacks from all three arrive on this instance and talk to the timer only by writing submode
 * and the reply fields.
 */
public class TTSService extends Service implements TextToSpeech.OnInitListener, RecognitionListener,AudioManager.OnAudioFocusChangeListener {

	/**
	 * Set to the application context in onCreate; the static helpers such as
	 * setCurrentVocalizationState and the broadcasts read it, so they must not run before the
	 * service has been created.
	 */
	public static Context context;

	/**
	 * Milliseconds, so 180000 is three minutes; the timer closes the service when the current time
	 * passes endTimeForTimeout, which starts as startTime plus this value and is pushed later by
	 * the listening and voice-message states.
	 */
	public static int SELFCLOSETIME = 180000;
	/**
	 * Holds an ISO3 language and ISO3 country joined by an underscore, and onInit splits it on "_"
	 * to build a Locale; the placeholder value makes CHECK_LANGUAGE replace it with the engine's
	 * default voice locale.
	 */
	public static String ttsLanguageCode = "???_???";
	/**
	 * isSpeakingTTS reports true for every value except CLOSED, which is set only here initially
	 * and at the end of onDestroy, so INIT, INITIALIZED and INITERROR all count as busy.
	 */
	public static SERVICEMODE serviceMode = SERVICEMODE.CLOSED;
	static TTSCOMMAND command = TTSCOMMAND.NONE;

	/**
	 * Mirrors the last value passed to setCurrentVocalizationState; onDestroy reads it to decide
	 * whether the message ended early and must be marked INTERRUPTED.
	 */
	private static VOCSTATE curvocstate = VOCSTATE.NONE;
	/**
	 * The current step of the state machine, written by the timer runnable, the utterance
	 * listener, the recognition callbacks and the media-button callback; only the timer runnable
	 * acts on it.
	 */
	private static SUBMODE submode = SUBMODE.UNITIALIZED;
	/**
	 * Display names indexed by stream number, so a stream value such as NotificationAudio = 4 maps
	 * to the "ALARM" entry.
	 */
	public static String[] AudioStream = { "CALL", "SYSTEM", "RINGTONE",
		"MUSIC", "ALARM", "NOTIFICATION", "STREAM6", "STREAM7",
	"DTMF" };

	/**
	 * Stream chosen for notifications; setAudioMode copies it into VocalizationAudio and then may
	 * replace that with the voice-call or music stream depending on the current sound media.
	 */
	public static int NotificationAudio = 4;
	/**
	 * Stream used for everything this service plays: speech parameters, playSound, the Ogg player
	 * and the beep before listening.
	 */
	public static int VocalizationAudio = 4;
    /**
     * Id of the message being spoken, -1 when none; static so that setCurrentVocalizationState,
     * getCurrentVocalizationIndex and checkIfCurrentSpokenMessage can find the matching entry in
     * msgInfoList without an instance.
     */
    private static int idmsg = -1;
    /**
     * True while a voice-message file plays; cleared by the player's completion listener, by a
     * failed start, by the timer's maximum-delay check for the external player, or by onDestroy.
     */
    public static boolean isPlayingOgg = false;
    /**
     * One shared player for voice-message files; playOggFileByAndroid stops and resets it before
     * every use, so a new file replaces any file still playing.
     */
    static final MediaPlayer mediaplayerOggFile = new MediaPlayer();
    /**
     * Built once per process: entry 0 is "default" and each installed engine name follows, so
     * three installed engines give a four-entry array.
     */
    static String[] listInstalledEnginesName = null;
    private static MediaSession s_mediaSession;
    private static AudioAttributes mPlaybackAttributes = null;
    /**
     * Volumes captured by getOriginalVolumes and written back by restoreOriginalVolumes; the
     * defaults of 100 stay until a non-zero volume is read.
     */
    public static int originalMusicVolume=100;
    public static int originalRingVolume=100;
    /**
     * Levels that lowerOtherVolumes sets on the music and ring streams; getOriginalVolumes ignores
     * a current volume equal to these so a level left lowered is not taken as the original.
     */
    public static int volumetolowerMusic=5;
    public static int volumetolowerRing=3;
    /**
     * Minutes parsed from a spoken read-again command; messages younger than this are reset to
     * NONE and the number is repeated in the closing phrase.
     */
    public static int nminutestoreadagain=0;
    /**
     * File name spoken after the configure command, read back when the closing phrase is built;
     * emptied when loading throws.
     */
    public static String configurationfile="";
    /**
     * Counts recognition errors 3 and 7 in a row; any recognition result sets it back to zero.
     */
    public static int nerrors3or7=0;
	List<TextToSpeech.EngineInfo> listInstalledEngines;

	String TAG = "NOTIFY";

	/**
	 * Longest message text spoken, in characters; onStartCommand cuts vocmsg to this length.
	 */
	int MAXVOCSTRINGSIZE=2500;
	/**
	 * Announcements still to speak; onDone decrements it after each one and starts another while
	 * it stays above zero.
	 */
	int nrepeats = 0;
	/**
	 * All times are milliseconds from Date.getTime; startTime stays 0 until a command starts its
	 * clock, and the timeout check is skipped while it is 0.
	 */
	long startTime = 0;
	long startTimeForVocal = 0;
	long startTimeForReply = 0;
	long startTimeForWait = 0;
	/**
	 * Absolute deadline checked on every tick; when passed, submode becomes CLOSINGFORTIMEOUT.
	 */
	long endTimeForTimeout = 0;

	private TextToSpeech tts = null;
	/**
	 * Parameters for the HashMap form of TextToSpeech.speak: the stream type and an utterance id
	 * that is always "end-message-ID", so onDone tells utterances apart by submode, not by id.
	 */
	private HashMap<String, String> myHashStream = new HashMap<String, String>();
	private int idcmd = TTSCOMMAND.NONE.ID;
	private int typemsg = 0;
	private String sender = "";
	private String hdrmsg = "";
	private String hdrprivatemsg = "";

	private String vocmsg = "";

	private String appname = "";
	private String tonefile = "";
	private Boolean breadingconfirmation = false;
	private Boolean bdirectreply = false;
	private Boolean bprivatemode = true;
	private Boolean bappopen = false;
	/**
	 * Lowercased top recognition result; set to null before each listening step and to "" by
	 * onError, so the processing states treat both null and "" as no usable answer.
	 */
	private String directReplyString = null;
	/**
	 * Text kept from the direct-reply step and sent only after the user confirms with answer_send.
	 */
	private String WhatToReplyString = null;
	/**
	 * Extra pause in milliseconds added to delayVocalizationTime before the sender or notification
	 * is announced.
	 */
	private int silenceInterval = 1000;
	/**
	 * Listening window of 30000 ms; if no recognition callback arrives within it, the waiting
	 * states repeat the question or move on.
	 */
	private int IntervalTimeForNewConfirmationReply = 30000;
	/**
	 * 0 means no prefix; 1 adds the not_understood phrase; 2 adds the you_do_not_replied phrase
	 * and, when errorCode is above zero, "Error code N". Every prompt resets it to 0 after
	 * speaking.
	 */
	private int not_understood = 0;
	private Handler mHandler = new Handler();
	/**
	 * Period of the timer runnable in milliseconds, so each state is checked four times a second.
	 */
	private int tcycle = 250;
	/**
	 * Player for the warning tone; onDestroy resets it through playSound before releasing it.
	 */
	private MediaPlayer mpSound = new MediaPlayer();
	/**
	 * Raw resource descriptors opened in onCreate and closed in onDestroy; warningsound is the
	 * fallback tone when no tone file name is set.
	 */
	private AssetFileDescriptor warningsound = null;
	AssetFileDescriptor dongsound = null;
	/**
	 * Longest wait in CHECKPHONECLOSED for the SCO link to report DISCONNECTED after phone
	 * emulation is switched off.
	 */
	final int delayBeforeOpenOrCloseIfPhoneEmulation=3000;
	/**
	 * Longest time the WAVOCALMXPLAYER state waits, counted from startTimeForVocal, before it
	 * stops waiting for the external playback.
	 */
	final int delayBeforeCloseIfWAMxPlayer=60000;

	/**
	 * Recreated for each listening step by startVoiceRecognitionActivity, which destroys the
	 * previous instance first; onDestroy destroys the last one.
	 */
	private SpeechRecognizer speechRecogMachine = null;
	private boolean isrecording=false;

	/**
	 * When listening last started; onError uses it to ignore a no-match error arriving less than
	 * 500 ms later.
	 */
	long mSpeechRecognizerStartListeningTime;
	private int errorCode=0;
	/**
	 * Chooses the phrase spoken in CLOSETRANSACTION: -1 recognizer unavailable, 1 skip, 2 enable,
	 * 3 disable, 4 configure plus file name, 10 read again plus minutes; any other value speaks
	 * nothing and goes straight to CLOSING.
	 */
	private int closeTransactionReason=0;
	/**
	 * Failed answers in the current question, compared with
	 * NotificationService.max_cycles_for_reply; reaching the limit closes the transaction instead
	 * of asking again.
	 */
	private int cur_number_of_replies=0;

	/**
	 * Kept after requestAudioFocus on API 26 and later so restoreOriginalVolumes can abandon the
	 * same request.
	 */
	AudioFocusRequest mFocusRequest = null;

	/**
	 * Vocalization states with fixed numeric ids; the numbers can be stored and mapped back with
	 * getVocstateFromNumber.
	 */
	enum VOCSTATE {NONE(0), VOCALIZING(1), VOCALIZED(2),
		ASKIFREPLY(10), LISTENING(11), ENDREPLY(12),
		INTERRUPTED(3),
		WAITINGVOCFILE(4),WAITINGCONCAT(5),
		ERROR0(-1),ERROR1(-2);

		private int ID;

		VOCSTATE(final int value){
			this.ID = value;
		}
		public int getVocstateNumber(){
			return  this.ID;
		}
		/**
		 * Unknown numbers fall back to ERROR0, so 11 gives LISTENING while 99 gives ERROR0, the
		 * same as -1.
		 */
		public static VOCSTATE getVocstateFromNumber(final int value){
			switch(value){
				case 0:
					return NONE;
				case 1:
					return VOCALIZING;
				case 2:
					return VOCALIZED;
				case 3:
					return INTERRUPTED;
				case 4:
					return WAITINGVOCFILE;
				case 5:
					return WAITINGCONCAT;
				case 10:
					return ASKIFREPLY;
				case 11:
					return LISTENING;
				case 12:
					return ENDREPLY;
				case -1:
					return ERROR0;
				case -2:
					return ERROR1;
				default:
					return ERROR0;
			}
		}

	};


	/**
	 * Steps of the timer's state machine. States named WAIT_FOR_..._END are left by the utterance
	 * listener's onDone, WAIT_FOR_LISTENING_... by ManageReply or a 30 s timeout, and the CLOSING
	 * family ends in stopSelf.
	 */
	enum SUBMODE {UNITIALIZED, INITIALIZED, ASK_FOR_COMMAND,
		WAIT_FOR_ASK_COMMAND_END, LISTEN_TO_ASK_COMMAND, WAIT_FOR_LISTENING_ASK_COMMAND, PROCESS_REPLY_TO_ASK_COMMAND,
		WARNINGTONE, ANNOUNCE_SENDER, WAIT_FOR_ANNOUNCE_SENDER_END,ASK_FOR_READ_CONFIRM,
		WAIT_FOR_ASK_READ_CONFIRM_END,LISTEN_TO_READ_CONFIRM,WAIT_FOR_LISTENING_READ_CONFIRM,
		PROCESS_REPLY_TO_READ_CONFIRM,ANNOUNCE_NOTIFICATION,
		WAIT_FOR_ANNOUNCE_NOTIFICATION_END,END_ANNOUNCE,WAVOCALANDROID,WAVOCALMXPLAYER,ENDVOCALIZATIONPHASE,
		ANNOUNCE_DIRECT_REPLY,ANNOUNCE_DIRECT_REPLY_NOT_POSSIBLE,ANNOUNCE_DIRECT_REPLY_NOT_POSSIBLE_SMS_PERM,
		WAIT_FOR_ANNOUNCE_DRNP_END, WAIT_FOR_ANNOUNCE_DR_END, LISTEN_TO_DIRECT_REPLY, WAIT_FOR_LISTENING_DR,
		PROCESS_REPLY_TO_DR, WAIT_FOR_REPLY_TO_DR, ANNOUNCE_WHAT_SAID_DR, WAIT_FOR_ANNOUNCE_WHAT_SAID_DR_END,
		ASK_FOR_DRSEND_CONFIRM, WAIT_FOR_ASK_DRSEND_CONFIRM_END, LISTEN_TO_DRSEND_CONFIRM, WAIT_FOR_LISTENING_DRSEND_CONFIRM,
		PROCESS_REPLY_FOR_DRSEND, FINALREPLYTODIRECT, ENDDIRECTREPLY, CLOSETRANSACTION, WAIT_FOR_CLOSETRANSACTION,
		CLOSING,CLOSINGFORTIMEOUT,CLOSINGFORERROR,SUSPENDING,CHECKPHONECLOSED,DONOTHING,CLOSED};

	/**
	 * Command ids carried as the int extra "idcmd"; onInit picks its action from the id saved by
	 * onStartCommand.
	 */
	enum TTSCOMMAND { NONE(0), CHECK_LANGUAGE(1), LOAD_LOCAL_LIST(2), SPEAK(3), SET_LANGUAGE_DEFAULT(4),SPEAK_VOCMSG_ANDROID(5),SPEAK_VOCMSG_MXPLAYER(6),
	ASK_FOR_COMMAND(7);

		public int ID;

		TTSCOMMAND(final int value) {
			this.ID = value;
		}
	}

	/**
	 * Creation prepares everything onInit needs: the static context, the optional media session,
	 * the original volumes, the tone assets, the TTS engine and the audio attributes for focus
	 * requests.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		NotificationService.appendLog("TTSService::onCreate()");

		TTSService.context = getApplicationContext();

        // Clears the mixed-mode phase left by an earlier run; startVoiceRecognitionActivity sets
        // it to 1 and ManageReply back to 0.
        NotificationService.nCommandMixedMode2Phase=0;

        // The media session, and with it the button handling, exists only in headset mode.
        if (NotificationService.bheadset_mode )
        {
            configureMediaSession();
		}

		// Captured before any lowering so restoreOriginalVolumes has levels to return to.
		getOriginalVolumes();
		
		// A missing resource is only logged; playSound then returns without playing when
		// warningsound is null and no tone file is set.
		try {
			warningsound = TTSService.context.getResources().openRawResourceFd(R.raw.electronicchimeamp);
			dongsound = TTSService.context.getResources().openRawResourceFd(R.raw.bellring);
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::onCreate:getBeeps(ERROR):"+e.getMessage());
		}

		// The preference value "default" uses the system engine; any other value is passed as an
		// engine package name. onInit is called later with the result, and a constructor failure
		// leaves tts null.
		try {
			if (NotificationService.engineTTS.equals("default"))
				tts = new TextToSpeech(TTSService.context, this);
			else
				tts = new TextToSpeech(TTSService.context, this, NotificationService.engineTTS);
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::onCreate:TextToSpeech:ERROR:"+e.getMessage());
		}


		// The engine list is static and built only on the first creation; if tts is null the
		// exception is logged and the array stays null for the next attempt.
		try {
			int i;
			if (listInstalledEnginesName == null) {
				listInstalledEngines = tts.getEngines();
				listInstalledEnginesName = new String[listInstalledEngines
													  .size() + 1];
				listInstalledEnginesName[0] = "default";
				for (i = 0; i < listInstalledEngines.size(); i++)
					listInstalledEnginesName[i + 1] = listInstalledEngines
					.get(i).name;
			}
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::ONCREATE:listInstalledEnginesName:ERROR:"+e.getMessage());
		}
		// The attributes mark the audio as speech on the media usage and are only used by the API
		// 26 focus request in lowerOtherVolumes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mPlaybackAttributes =
					new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_MEDIA)
							.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
							.build();

		}

		// INIT lasts until onInit reports success or failure.
		serviceMode = SERVICEMODE.INIT;

	}

	/**
	 * Any media-button key press while the session is active sets CLOSING, so the next timer tick
	 * ends the current vocalization.
	 */
	private void configureMediaSession() {
        s_mediaSession = new MediaSession(this, "MyMediaSession");
        s_mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
				KeyEvent ke = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				NotificationService.appendLog("TTSService::onMediaButtonEvent(command: " + ke + ")");
				// Only ACTION_DOWN counts, so a press and release close once rather than twice;
				// the event still goes to the default handler afterwards.
				if (ke != null && ke.getAction() == KeyEvent.ACTION_DOWN) {
					NotificationService.appendLog("TTSService::onMediaButtonEvent(keyCode: " + ke.getKeyCode() + ")");
					submode= SUBMODE.CLOSING;
				}
				return super.onMediaButtonEvent(mediaButtonIntent);
            }
        });
        // Both flags are set before activation so the session receives media buttons and transport
        // controls as soon as it is active.
        s_mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        s_mediaSession.setActive(true);
    }

	/**
	 * Cleanup is split into separate try blocks so a failure in one release does not skip the
	 * volume restore, handler removal or audio mode reset that follow.
	 */
	@Override
	public void onDestroy() {
		NotificationService.appendLog("TTSService::onDestroy()");
		// Releases the media session so button presses stop reaching the old callback.
		try {
			if (s_mediaSession != null) {
				s_mediaSession.release();
				s_mediaSession=null;
			}
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::onDestroy:OnDestroy(s_mediaSession.release):ERROR:"+e.getMessage());
		}
		try {
			mediaplayerOggFile.stop();
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::onDestroy:OnDestroy(mediaplayerOggFile):ERROR:"+e.getMessage());
		}
		isPlayingOgg=false;
		try {
			restoreOriginalVolumes();
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::onDestroy:restoreOriginalVolumes:ERROR:"+e.getMessage());
		}
		try {
			// Removing all callbacks stops the timer runnable, which otherwise reposts itself
			// every tcycle milliseconds even after stopSelf.
			mHandler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::onDestroy:removeCallbacksAndMessages:ERROR:"+e.getMessage());
		}
		try {
			// A message that did not reach VOCALIZED is marked INTERRUPTED unless it is in an
			// error state or was never started, and phone emulation is switched off in either
			// case.
			if (curvocstate != VOCSTATE.VOCALIZED) {
				if ((curvocstate != VOCSTATE.ERROR0) && (curvocstate != VOCSTATE.ERROR1) && (curvocstate != VOCSTATE.NONE))
					setCurrentVocalizationState(VOCSTATE.INTERRUPTED);

				if (NotificationService.checkIfPhoneEmulationMode(TTSService.context))
					NotificationService.sendPhoneEmulationCommand(TTSService.context, "OFF");
			}

			// With a null descriptor and an empty file name playSound only resets mpSound, which
			// stops any tone still playing before the player is released.
			playSound(TTSService.VocalizationAudio, mpSound, null, "", false);
			mpSound.release();

			if (tts != null) {
				tts.stop();
				tts.shutdown();
				tts = null;
			}
			// Tells the listening component to look again at pending vocalizations now that this
			// service is going away.
			Intent intent = new Intent("Msg");
			intent.putExtra("type", "checkvocalizations");
			LocalBroadcastManager.getInstance(TTSService.context).sendBroadcast(intent);
			if (speechRecogMachine != null) speechRecogMachine.destroy();
			if (warningsound != null) warningsound.close();
			if (dongsound != null) dongsound.close();
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::onDestroy:TTS:ERROR:"+e.getMessage());
		}
		// Up to five attempts, leaving the loop at the first pass that returns normally.
		for (int i=0;i<5;i++) {
			try {
				resetAudioMode();
				break;
			} catch (Exception e) {
				NotificationService.appendLog("TTSService::onDestroy:resetAudioMode:ERROR:" + e.getMessage());
			}
		}
		try {
			getCurrentVocalizationIndex();
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::onDestroy:resetSBN:ERROR:"+e.getMessage());
		}

		// Only now does isSpeakingTTS return false, after every release above has run.
		serviceMode = SERVICEMODE.CLOSED;

		super.onDestroy();

	}


	/**
	 * Called once the engine is ready. The timer starts regardless of status, then the action
	 * depends on idcmd as stored by onStartCommand; commands that only query the engine stop the
	 * service right away.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onInit(int status) {
		NotificationService.appendLog("TTSService::onInit()");

		// Starting with zero delay makes the first tick run as soon as the main thread is free;
		// the runnable keeps reposting itself.
		mHandler.postDelayed(mTTSTimerTask, 0);

		if (status == TextToSpeech.SUCCESS) {
			NotificationService.appendLog("TTSService::onInit(SUCCESS)");
			serviceMode = SERVICEMODE.INITIALIZED;

            // Lists every locale the engine supports down to the country, marks the one matching
            // ttsLanguageCode, then asks the UI to refresh its language choice and stops.
            if (idcmd == TTSCOMMAND.LOAD_LOCAL_LIST.ID) {
				NotificationService.appendLog("TTSService::onInit(CMD::LOAD_LOCAL_LIST)");
				Locale[] availableLocales = Locale.getAvailableLocales();
				NotificationService.localeList.clear();
				NotificationService.localeListSelected = -1;
				// n counts only the accepted locales, so localeListSelected is an index into
				// localeList, not into availableLocales.
				int n = 0;
				for (Locale loc : availableLocales) {
					int res;
					try {
						// A locale that throws is treated as LANG_AVAILABLE, which is not
						// LANG_COUNTRY_AVAILABLE, so it is left out of the list.
						res = tts.isLanguageAvailable(loc);
					} catch (Exception e) {
						NotificationService.appendLog("TTSService::onInit:TTSLANG:" + loc + "):ERROR:" + e.getMessage());
						res = TextToSpeech.LANG_AVAILABLE;
					}
					if (res == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
						NotificationService.localeList.add(loc);
                        NotificationService.appendLog("TTSService::onInit:TTSLANG:" + loc + "):language:" + loc.getDisplayName());
                        // The comparison ignores case, so a stored "ita_ITA" matches a locale
                        // whose ISO3 codes are "ita" and "ITA".
                        if (ttsLanguageCode.equalsIgnoreCase(loc.getISO3Language() + "_" + loc.getISO3Country())) {
							NotificationService.localeListSelected = n;
							NotificationService.appendLog("TTSService::onInit:TTSLANG:" + loc + "):selected:" + NotificationService.localeListSelected);
						}
						n++;
					}

				}

				Intent intent = new Intent("Msg");
				intent.putExtra("type", "setlanguage");
				LocalBroadcastManager.getInstance(TTSService.context).sendBroadcast(intent);

				stopSelf();
			}

			else if (idcmd == TTSCOMMAND.SPEAK.ID || idcmd == TTSCOMMAND.ASK_FOR_COMMAND.ID) {
				// Speaking commands: switch phone emulation on, mark the message VOCALIZING, apply
				// the language and audio routing, then set INITIALIZED so the timer begins the
				// announcement.
				NotificationService.appendLog("TTSService::onInit(CMD::SPEAK)");
				try {
					if (NotificationService.checkIfPhoneEmulationMode(TTSService.context))
						NotificationService.sendPhoneEmulationCommand(TTSService.context, "ON");
					setCurrentVocalizationState(VOCSTATE.VOCALIZING);
				} catch (Exception e) {
					NotificationService.appendLog("TTSService::onInit:SPEAK:initialization:ERROR:"+e.getMessage());
				}
				try {
					// A code without an underscore makes words[1] throw, which records
					// LANG_MISSING_DATA; the announce states then close instead of speaking.
					String[] words=ttsLanguageCode.split("_");
					Locale locale = new Locale(words[0],words[1]);
					NotificationService.languageAvailability = tts.setLanguage(locale);
					NotificationService.appendLog("TTSService::onInit(SPEAK):setLanguage:(" + locale + "):"+NotificationService.languageAvailability);
				} catch (Exception e) {
					NotificationService.languageAvailability = TextToSpeech.LANG_MISSING_DATA;
					NotificationService.appendLog("TTSService::onInit(SPEAK):setLanguage:ERROR:"+e.getMessage());
				}
				try {
					setAudioMode();
				} catch (Exception e) {
					NotificationService.appendLog("TTSService::onInit:SPEAK:setAudioMode:ERROR:"+e.getMessage());
				}
				submode = SUBMODE.INITIALIZED;
			}
			else if (idcmd == TTSCOMMAND.SPEAK_VOCMSG_ANDROID.ID) {

				// Plays the last saved voice message of appname with the local player; the clock
				// and timeout start here because this path never passes through INITIALIZED.
				startTimeForVocal=new Date().getTime();
				startTime=startTimeForVocal;
				endTimeForTimeout=startTime+SELFCLOSETIME;

				NotificationService.MsgInfo msg=new NotificationService.MsgInfo();
				msg.pkgname=appname;
				msg.notification_when = (long) 0;
				String OPUSfilename=NotificationService.getLastVocalMessage(TTSService.context,msg);
				playOggFileByAndroid(TTSService.VocalizationAudio,OPUSfilename);

				// The timer has no branch for WAVOCALANDROID, so only the player's completion
				// listener or the timeout moves on from it; a failed start goes straight to
				// ENDVOCALIZATIONPHASE.
				if (isPlayingOgg)
					submode= TTSService.SUBMODE.WAVOCALANDROID;
				else
					submode= TTSService.SUBMODE.ENDVOCALIZATIONPHASE;
			}
			else if (idcmd == TTSCOMMAND.SPEAK_VOCMSG_MXPLAYER.ID) {

                // Same as the previous command, but playback is delegated through a broadcast and
                // the timer watches WAVOCALMXPLAYER.
                startTimeForVocal=new Date().getTime();
                startTime=startTimeForVocal;
                endTimeForTimeout=startTime+SELFCLOSETIME;

                NotificationService.MsgInfo msg=new NotificationService.MsgInfo();
                msg.pkgname=appname;
                msg.notification_when = (long) 0;
                String OPUSfilename= NotificationService.getLastVocalMessage(TTSService.context,msg);
                playOggFileByMxPlayer(OPUSfilename);

                if (isPlayingOgg)
                    submode= TTSService.SUBMODE.WAVOCALMXPLAYER;
                else
                    submode= TTSService.SUBMODE.ENDVOCALIZATIONPHASE;
            }
			else if (idcmd == TTSCOMMAND.CHECK_LANGUAGE.ID) {
				// Resolves and stores a language when none is chosen, tries it on the engine,
				// reports the result in the debug message and broadcasts "updatemedia" before
				// stopping; any failure sets INITERROR.
				try {
					NotificationService.appendLog("TTSService::onInit(CHECK_LANGUAGE,"+ttsLanguageCode+")");
					// From API 21 the default voice's locale is used, on older systems the default
					// language; the resulting ISO3 pair is saved as choosenLanguageCode.
					if (ttsLanguageCode.equals("???_???")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            ttsLanguageCode=tts.getDefaultVoice().getLocale().getISO3Language()+"_"+tts.getDefaultVoice().getLocale().getISO3Country();
                        else
                            ttsLanguageCode=tts.getDefaultLanguage().getISO3Language()+"_"+tts.getDefaultLanguage().getISO3Country();
                        if (ttsLanguageCode==null) ttsLanguageCode="???_???";
                        NotificationService.appendLog("TTSService::onInit(CHECK_LANGUAGE,FORCED::"+ttsLanguageCode+")");
                        NotificationService.storedPreferences.setPreferenceStringVariable(TTSService.context, "choosenLanguageCode", ttsLanguageCode);
                    }
                    // LANG_MISSING_DATA and LANG_NOT_SUPPORTED are named, and every other return
                    // value of setLanguage is reported as LANG_AVAILABLE.
                    String[] words=ttsLanguageCode.split("_");
                    Locale locale = new Locale(words[0],words[1]);
                    NotificationService.languageAvailability=tts.setLanguage(locale);
                    String S="";

                    if (NotificationService.languageAvailability == TextToSpeech.LANG_MISSING_DATA)
                        S="LANG_MISSING_DATA";
                    else
                        if (NotificationService.languageAvailability == TextToSpeech.LANG_NOT_SUPPORTED)
                            S="LANG_NOT_SUPPORTED";
                        else
                            S="LANG_AVAILABLE";
                    NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[CHECK]"+ttsLanguageCode+":"+S);
                    NotificationService.appendLog("TTSService::onInit:CHECK_LANGUAGE("+ttsLanguageCode+"):"+S);
				} catch (Exception e) {
					NotificationService.appendLog("TTSService::onInit(CHECK_LANGUAGE):ERROR:"+e.getMessage());
                    NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[CHECK::ERRSETLANG]"+ttsLanguageCode+":"+e.getMessage());
                    NotificationService.languageAvailability = TextToSpeech.LANG_MISSING_DATA;
                    NotificationService.appendLog("TTSService::onInit:CHECK_LANGUAGE_ERRSETLANG("+ttsLanguageCode+"):"+e.getMessage());
                    serviceMode = SERVICEMODE.INITERROR;

                }

				Intent intent = new Intent("Msg");
				intent.putExtra("type", "updatemedia");
				LocalBroadcastManager.getInstance(TTSService.context).sendBroadcast(intent);

				stopSelf();

			}
			else if (idcmd == TTSCOMMAND.SET_LANGUAGE_DEFAULT.ID) {
				// Only stops; the language itself is not changed here.
				stopSelf();
			}

			// The listener is installed after the command branch runs, even for commands that
			// already called stopSelf. Its onDone advances each waiting state to its next step.
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onDone(String utteranceId) {
					NotificationService.appendLog("TTSService::onInit:setOnUtteranceProgressListener:onDone()");
					
					String sDebug2="";
					sDebug2=(NotificationService.audioProfileInCallMode?"[T":"[F");
					 sDebug2 += (NotificationService.audioProfileVoicecallMode?"T":"F");
					 sDebug2 += (NotificationService.audioProfileNoSpeakerManaged?"T":"F");
					 sDebug2 += (NotificationService.audioProfileSpeakerMode?"T]":"F]");

					// After a question is spoken, recognition starts on the next tick through the
					// LISTEN_TO_... state and the message is shown as LISTENING.
					if (submode==SUBMODE.WAIT_FOR_ASK_COMMAND_END) {
						NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[SPOKEN_AS]"+sDebug2+vocmsg);
						submode = SUBMODE.LISTEN_TO_ASK_COMMAND;
						setCurrentVocalizationState(VOCSTATE.LISTENING);
					}
					else
					if (submode==SUBMODE.WAIT_FOR_ASK_READ_CONFIRM_END) {
						NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[SPOKEN_ARC]"+sDebug2+vocmsg);
						submode = SUBMODE.LISTEN_TO_READ_CONFIRM;
						setCurrentVocalizationState(VOCSTATE.LISTENING);
					}
					else
					if (submode==SUBMODE.WAIT_FOR_ANNOUNCE_SENDER_END) {
						NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[SPOKEN_AS]"+sDebug2+vocmsg);
						submode = TTSService.SUBMODE.ASK_FOR_READ_CONFIRM;
					}
					else
					if (submode==SUBMODE.WAIT_FOR_ANNOUNCE_NOTIFICATION_END) {
						NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[SPOKEN_AN]"+sDebug2+vocmsg);
						submode = TTSService.SUBMODE.END_ANNOUNCE;
						// With nrepeats = 2, the first onDone leaves 1 and schedules another
						// announcement; the second leaves 0 and END_ANNOUNCE runs. When the
						// read-confirm path was taken nrepeats is 0, so it drops to -1 and the
						// text is spoken once.
						nrepeats--;

						if (nrepeats > 0) {
							// DONOTHING keeps the timer idle while this callback sleeps
							// time_interval_between_notification seconds. ANNOUNCE_NOTIFICATION
							// then speaks at once because startTime has not moved.
							submode = SUBMODE.DONOTHING;
							try {
								Thread.sleep(NotificationService.time_interval_between_notification * 1000);
							} catch (Exception e) { }
							submode = TTSService.SUBMODE.ANNOUNCE_NOTIFICATION;
						}
					}
					else if (submode==SUBMODE.WAIT_FOR_ANNOUNCE_DRNP_END) {
						NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[SPOKEN_ADRNP]"+sDebug2+vocmsg);
						submode = SUBMODE.CLOSING;
					}
					else if (submode==SUBMODE.WAIT_FOR_ANNOUNCE_DR_END) {
						NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[SPOKEN_ADR]"+sDebug2+vocmsg);
						submode=SUBMODE.LISTEN_TO_DIRECT_REPLY;
						setCurrentVocalizationState(VOCSTATE.LISTENING);
					}
					else if (submode==SUBMODE.WAIT_FOR_ANNOUNCE_WHAT_SAID_DR_END) {
						NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[SPOKEN_AWS]"+sDebug2+vocmsg);
						cur_number_of_replies=0;
						submode = SUBMODE.ASK_FOR_DRSEND_CONFIRM;
					}
					else if (submode==SUBMODE.WAIT_FOR_ASK_DRSEND_CONFIRM_END) {
						NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[SPOKEN_ADRSC]"+sDebug2+vocmsg);
						submode=SUBMODE.LISTEN_TO_DRSEND_CONFIRM;
						setCurrentVocalizationState(VOCSTATE.LISTENING);
					}
					else if (submode==SUBMODE.WAIT_FOR_CLOSETRANSACTION) {
						NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[SPOKEN_WCT]"+sDebug2+vocmsg);
						submode=(SUBMODE.CLOSING);
					}
					else if (submode==SUBMODE.FINALREPLYTODIRECT) {
						NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[SPOKEN_FRDR]"+sDebug2+vocmsg);
						submode = SUBMODE.CLOSING;
					}
				}


				@Override
				public void onError(String utteranceId) {

					// Any utterance error ends the run through CLOSINGFORERROR, which marks the
					// message ERROR0 for speaking commands.
					submode = SUBMODE.CLOSINGFORERROR;

					NotificationService.appendLog("TTSService::onInit:setOnUtteranceProgressListener:onErrorString:submode:" + String.valueOf(submode));
				}
				@Override
				public void onStart(String utteranceId) {
					NotificationService.appendLog("TTSService::onInit:setOnUtteranceProgressListener:onStart:submode:" + String.valueOf(submode));
				}
			});
		} else {
			NotificationService.appendLog("TTSService::onInit(ERROR)");
			serviceMode = SERVICEMODE.INITERROR;
			NotificationService.languageAvailability = TextToSpeech.LANG_MISSING_DATA;
			stopSelf();
		}

	}

    /**
     * Acts on the first connected headset device only, and only while its audio link is up:
     * switching on retries once after a stop if the first start returns false. Any exception,
     * including an absent headset proxy, is logged as NULL.
     */
    private void startRecognitionFromBTDeviceSCO(boolean ON_OFF) {
        try {

            NotificationService.mBluetoothHeadset.getConnectedDevices();
            boolean res=false;
            if (NotificationService.mBluetoothHeadset.getConnectedDevices().size() >0) {
                if (NotificationService.mBluetoothHeadset.isAudioConnected(NotificationService.mBluetoothHeadset.getConnectedDevices().get(0))) {
                    if (ON_OFF) {
                        res= NotificationService.mBluetoothHeadset.startVoiceRecognition(NotificationService.mBluetoothHeadset.getConnectedDevices().get(0));
                        if (!res) {
                            NotificationService.mBluetoothHeadset.stopVoiceRecognition(NotificationService.mBluetoothHeadset.getConnectedDevices().get(0));
                            res= NotificationService.mBluetoothHeadset.startVoiceRecognition(NotificationService.mBluetoothHeadset.getConnectedDevices().get(0));
                        }
                    }
                    else {
                        NotificationService.mBluetoothHeadset.stopVoiceRecognition(NotificationService.mBluetoothHeadset.getConnectedDevices().get(0));
                    }
                    NotificationService.appendLog("TTSService::startVoiceRecognitionActivity:device" + (ON_OFF ?"(ON):"  : "(OFF):") + res + ", " + NotificationService.mBluetoothHeadset.getConnectedDevices().get(0).getName());
                }
                else
                    NotificationService.appendLog("TTSService::startVoiceRecognitionActivity:device(NA):"+NotificationService.mBluetoothHeadset.getConnectedDevices().get(0).getName());

            }
        } catch (Exception e) {
            NotificationService.appendLog("TTSService::startVoiceRecognitionActivity:device:NULL");
        }

    }

	/**
	 * Saves the request for onInit and the timer. The extras are read before onInit runs, because
	 * the engine reports readiness after the start command has been delivered.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Missing ids fall back to NONE and -1, which make onInit do nothing specific and match no
		// message.
		idcmd = intent.getIntExtra("idcmd", TTSCOMMAND.NONE.ID);
		idmsg = intent.getIntExtra("idmsg", -1);

		sender = intent.getStringExtra("sender");

		hdrmsg = intent.getStringExtra("hdrmsg");
		hdrprivatemsg = intent.getStringExtra("hdrprivatemsg");

		vocmsg = intent.getStringExtra("vocmsg");
		try {
			// substring throws for text shorter than MAXVOCSTRINGSIZE or for null, and the empty
			// catch then keeps it as it was, so only longer text is cut to 2500 characters.
			vocmsg=vocmsg.substring(0,MAXVOCSTRINGSIZE);
		}
		catch (Exception e){}

		appname = intent.getStringExtra("appname");
		typemsg = intent.getIntExtra("type",0);
		// Per-app options are read from keys such as appname + ".DIRECTREPLY"; when appname is
		// null the fields keep their initial values.
		if (appname!= null) {
			breadingconfirmation = NotificationService.storedPreferences.getPreferenceBooleanVariable(TTSService.context, appname + ".READINGCONFIRMATION", false);
			bdirectreply = NotificationService.storedPreferences.getPreferenceBooleanVariable(TTSService.context, appname + ".DIRECTREPLY", false);
			bprivatemode = NotificationService.storedPreferences.getPreferenceBooleanVariable(TTSService.context, appname + ".PRIVATEMODE", true);
			bappopen = NotificationService.storedPreferences.getPreferenceBooleanVariable(TTSService.context, appname + ".APPOPEN", false);
			tonefile = NotificationService.storedPreferences.getPreferenceStringVariable(TTSService.context, appname + ".TONEFILE", "");
		}

		// START_NOT_STICKY means the system does not recreate the service with a null intent after
		// killing it, so onStartCommand always has an intent to read.
		return Service.START_NOT_STICKY;
	}

	/**
	 * True from onCreate until the end of onDestroy, including when initialization failed.
	 */
	public static boolean isSpeakingTTS() {
		return serviceMode != SERVICEMODE.CLOSED;
	}


	/**
	 * Applies the optional text filters in a fixed order: special characters, URLs, substitutions,
	 * then lowercase. Each filter has its own try so a failure only skips that filter. The result
	 * is queued with the stream and utterance id that onDone relies on.
	 */
	private void speakTTS(String message, int TTSqueueMode) throws MyException {

        try {
            // Keeps letters, digits and the characters listed in media, and drops everything else.
            if (NotificationService.bSpecialsremoval){
                try {
                    final StringBuilder newMessage = new StringBuilder();
                    String media = " .,:;/!?%&@#+-*\ufffd^=|><\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
                    for (int i=0;i<message.length();i++) {
                            char ch = message.charAt(i);
                            if  (Character.isLetterOrDigit(ch) || media.indexOf(ch) != -1)
                            newMessage.append(ch);
                    }
                    message=newMessage.toString();
                } catch (Exception e) {
                    NotificationService.appendLog("TTSService::speakTTS:RemoveSpecials:ERROR:"+e.getMessage());
                }
            }
        }
        catch (Exception e) {
            NotificationService.appendLog("TTSService::speakTTS:RemoveSPECIALS:ERROR:"+e.getMessage());
        }

        try {
            if (NotificationService.bURLremoval) {
                // Words are split on whitespace, and each word containing both a dot and a slash
                // is replaced in the whole text.
                String[] sEvidence = message.split("[\\s\\n]");
                String messageCensored = message;
                for (int i = 0; i < sEvidence.length; i++) {
                    // Words with dots and slashes that are not plain numbers are treated as URLs
                    if (sEvidence[i].contains(".") &&  sEvidence[i].contains("/"))
                        try {
                            Integer.parseInt(sEvidence[i].replaceAll("[/.]", ""));
                        }
                        catch (Exception e){
                            messageCensored = messageCensored.replace(sEvidence[i], " URL ");
                        }
                }
                message = messageCensored;
            }
        } catch (Exception e) {
            NotificationService.appendLog("TTSService::speakTTS:RemoveURLS:ERROR:"+e.getMessage());
        }

        try {
            // Each dictionary line has the form from>to; a line starting with ">" or without one
            // has i not above 0 and is ignored.
            if (NotificationService.bSubstitution) {
                int n=1;
                StringTokenizer st = new StringTokenizer(NotificationService.substitutionDictionary, "\n");
                NotificationService.lastErrorSubstitution="";
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    int i = s.indexOf(">");
                    if (i > 0) {
                        String from = s.substring(0, i);
                        String to = s.substring(i + 1);
                        try {
                            // from is a regular expression and to a replacement string, so the
                            // line "lol>laughing out loud" replaces every "lol". A pattern that
                            // throws is recorded in lastErrorSubstitution, numbered from 1, and
                            // the remaining lines still apply.
                            message = message.replaceAll(from, to);
                        } catch (Exception e) {
                            NotificationService.lastErrorSubstitution+="ERROR "+n+". SUBST('"+from+"'>'"+to+"'):\n"+e.getMessage()+"\n";
                            NotificationService.appendLog("TTSService::speakTTS:replaceAll("+from+">"+to+"):"+e.getMessage());
                            n++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            NotificationService.appendLog("TTSService::speakTTS:SUBSTITUTION:ERROR:"+e.getMessage());
        }

        try {
            if (NotificationService.bVocalizeInLowercase) {
                // Lowercasing uses the device's default locale.
                message = message.toLowerCase(Locale.getDefault());
            }
        } catch (Exception e) {
            NotificationService.appendLog("TTSService::speakTTS:VocalizeInLowercase:ERROR:"+e.getMessage());
        }

		try {
			NotificationService.appendLog("TTSService::speakTTS:(" + VocalizationAudio + ",SOUNDMEDIA:" + NotificationService.currentSoundMedia + ")");
			// The same two parameters are set by every speaking step so that onDone fires for this
			// utterance and uses the chosen stream.
			myHashStream.put("streamType", String.valueOf(TTSService.VocalizationAudio));
			myHashStream.put("utteranceId", "end-message-ID");
			tts.speak(message, TTSqueueMode, myHashStream);
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::speakTTS:ERROR:"+e.getMessage());
            NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[ERR]"+e.getMessage());
            setCurrentVocalizationState(VOCSTATE.ERROR0);

			throw new MyException(e.getMessage());
		}
		// Brings the notifying app to the front after queuing the speech, without waiting for it
		// to finish.
		if (bappopen) {
			Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(appname);
			LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(LaunchIntent);
		}
	}

	/**
	 * Carries the engine's error message out of speakTTS; callers catch it and only log it.
	 */
	class MyException extends Exception {
        private static final long serialVersionUID = 1L;

        public MyException(String s) {
			super(s);
		}
	}

	/**
	 * Updates the shared state, the matching msgInfoList entry and any listening UI at once.
	 * VOCALIZED and INTERRUPTED also zero both tolerance counters of the entry, and the broadcast
	 * is sent even when no entry matches idmsg.
	 */
	public static void setCurrentVocalizationState(VOCSTATE vocstate) {
		curvocstate = vocstate;
		try {
			for (int i = 0; i < NotificationService.msgInfoList.size(); i++) {
				if (NotificationService.msgInfoList.get(i).id == idmsg) {
					NotificationService.msgInfoList
							.get(i).vocalized = vocstate;
					if (vocstate == VOCSTATE.VOCALIZED || vocstate == VOCSTATE.INTERRUPTED) {
						NotificationService.msgInfoList.get(i).tolerance_before_vocal_message = 0;
						NotificationService.msgInfoList.get(i).tolerance_before_error1 = 0;
					}
					break;
				}
			}
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::setCurrentVocalizationState:ERROR0:"+e.getMessage());

		}
		try {
			Intent intent = new Intent("Msg");
			intent.putExtra("type", "messagevocalizationupdate");
			LocalBroadcastManager.getInstance(TTSService.context).sendBroadcast(intent);
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::setCurrentVocalizationState:ERROR1:"+e.getMessage());
		}
	}

	/**
	 * Returns the position of the entry whose id equals idmsg, or -1 when none matches; callers
	 * use -1 to close instead of touching the list.
	 */
	public static int getCurrentVocalizationIndex() {
		try {
			for (int i = 0; i < NotificationService.msgInfoList.size(); i++) {
				if (NotificationService.msgInfoList.get(i).id == idmsg) {
					return i;
				}
			}
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::getCurrentVocalizationIndex:ERROR0:"+e.getMessage());
		}
		return -1;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		NotificationService.appendLog("TTSService::onBind()");
		return null;
	}

	/**
	 * A null phrase plays the bundled test file from resources; otherwise phrase is given to
	 * setDataSource as a path. prepare runs synchronously, and isPlayingOgg is set only after
	 * start succeeds.
	 */
	public void playOggFileByAndroid(int stream,String phrase){
		try {
			NotificationService.appendLog("TTSService::playOggFileByAndroid:"+phrase);
			// The raw descriptor is opened even when phrase is used, and closed right after the
			// data source is set.
			AssetFileDescriptor ogg_filevocalmessage = TTSService.context.getResources().openRawResourceFd(R.raw.oggtest);

			MediaPlayer mPlayer=mediaplayerOggFile;

			// stop and reset are needed before setDataSource because the static player may still
			// hold the previous file.
			mPlayer.stop();
			mPlayer.reset();
			// Completion clears the flag and sets ENDVOCALIZATIONPHASE, which is how the timer
			// leaves the local playback state.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					NotificationService.appendLog("TTSService::playOggFileByAndroid:COMPLETED!");
					isPlayingOgg = false;
					submode= TTSService.SUBMODE.ENDVOCALIZATIONPHASE;
				}
			});
			if (phrase==null)
				mPlayer.setDataSource(ogg_filevocalmessage.getFileDescriptor() , ogg_filevocalmessage.getStartOffset(), ogg_filevocalmessage.getLength());
			else
				mPlayer.setDataSource(phrase);
			ogg_filevocalmessage.close();

			mPlayer.setAudioStreamType(stream);
			mPlayer.prepare();
			mPlayer.start();
			isPlayingOgg = true;
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::playOggFileByAndroid:ERROR:"+e.getMessage());
			isPlayingOgg = false;
		}

	}

	/**
	 * Playback is handed to another component by the "runMxPlayer" broadcast, so there is no
	 * completion callback. isPlayingOgg is set true at once, and the timer stops waiting after
	 * delayBeforeCloseIfWAMxPlayer from startTimeForVocal.
	 */
	public void playOggFileByMxPlayer(String phrase) {
		try {
			Intent intent1 = new Intent("Msg");
			intent1.putExtra("type", "runMxPlayer");
			intent1.putExtra("filename", phrase);
			LocalBroadcastManager.getInstance(TTSService.context).sendBroadcast(intent1);
			isPlayingOgg = true;
			NotificationService.appendLog("TTSService::playOGGVocalMessage()");

			// Volumes are put back before the other player starts so its playback is not heard at
			// the lowered level.
			restoreOriginalVolumes();

			startTimeForVocal = new Date().getTime();
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::playOGGVocalMessage:ERROR:" + e.getMessage());
			isPlayingOgg = false;
		}
	}


	/**
	 * A non-empty fileName wins over the descriptor. With an empty name and a null descriptor the
	 * player is only reset, which stops it. Throwable is caught so a broken tone never reaches the
	 * timer.
	 */
	private void playSound(int stream, MediaPlayer mediaplayer,
			AssetFileDescriptor sound,String fileName, boolean loop) {

		try {
			mediaplayer.reset();
			if (!fileName.equals(""))
				mediaplayer.setDataSource(context, Uri.parse(fileName));
			else
				if (sound == null) return;
				else
					mediaplayer.setDataSource(sound.getFileDescriptor(),sound.getStartOffset(), sound.getLength());

			mediaplayer.setAudioStreamType(stream);
			mediaplayer.setLooping(loop);
			mediaplayer.prepare();
			mediaplayer.start();
		} catch (Throwable t) {
			NotificationService.appendLog("TTSService::playSound::ERROR:"+t.getMessage());
		}

	}

	/**
	 * Lets other components check whether a message id is the one this service is speaking.
	 */
	public static boolean checkIfCurrentSpokenMessage(int mididx) {
		return idmsg == mididx;
	}
	
	// Periodic state machine driving announcements, voice replies and closing
	private Runnable mTTSTimerTask = new Runnable() {
		// Each tick first applies the call-suspend and timeout checks, which can override submode,
		// then runs at most one state branch and reposts itself. Exceptions are logged so the loop
		// keeps running.
		public void run() {
			NotificationService.appendLog("TTSService::mTTSTimerTask:submode:"+String.valueOf(submode));
			try {
				// While the phone is not idle and call suspension is on, any message other than a
				// call warning is suspended; SUSPENDING later marks it NONE.
				if (!NotificationService.callState.equals(TelephonyManager.EXTRA_STATE_IDLE) && (typemsg !=  NotificationService.MsgInfo.MSGTYPE.CALLWARNING.ID) && NotificationService.bAccodaDuranteTelefonata) {
					submode = TTSService.SUBMODE.SUSPENDING;
				}

				final long curTime = new Date().getTime();
				// With startTime = 1,000,000 and the default timeout, ticks after 1,180,000 force
				// CLOSINGFORTIMEOUT and play the error beep.
				if ((startTime > 0) && (curTime > endTimeForTimeout)) {
					submode = TTSService.SUBMODE.CLOSINGFORTIMEOUT;
					NotificationService.appendLog("TTSService::mTTSTimerTask:TIMEOUT:"+SELFCLOSETIME);
					NotificationService.playErrorSound(NotificationService.beeperror);
				}
				// Starts the clock and deadline, lowers other audio, then either asks for a
				// command or begins with the warning tone.
				if (submode == SUBMODE.INITIALIZED) {
					startTime = new Date().getTime();
					endTimeForTimeout = startTime + SELFCLOSETIME;

					try {
						lowerOtherVolumes();
					} catch (Exception e) {
						NotificationService.appendLog("TTSService::mTTSTimerTask:lowerOtherVolumes:ERROR:"+e.getMessage());
					}
					if (idcmd == TTSCOMMAND.ASK_FOR_COMMAND.ID)
						submode = TTSService.SUBMODE.ASK_FOR_COMMAND;
					else 
						submode = TTSService.SUBMODE.WARNINGTONE;
				}
				if (submode != TTSService.SUBMODE.DONOTHING) {
					// Speaks the optional prefix from the last failure, then the command question;
					// onDone moves to LISTEN_TO_ASK_COMMAND.
					if (submode == TTSService.SUBMODE.ASK_FOR_COMMAND) {
						myHashStream.put("streamType",
								String.valueOf(TTSService.VocalizationAudio));
						myHashStream.put("utteranceId", "end-message-ID");
						String S="";
						if (not_understood == 1) {
							S=context.getResources().getString(R.string.not_understood) + "! ";
						}
						else if (not_understood ==2) {
							S= context.getResources().getString(R.string.you_do_not_replied)+"! "+(errorCode>0?"Error code "+errorCode+". ":"");
						}
						S +=NotificationService.ask_for_command;
						tts.speak(S, TextToSpeech.QUEUE_ADD, myHashStream);
						not_understood = 0;
						errorCode=0;
						submode = TTSService.SUBMODE.WAIT_FOR_ASK_COMMAND_END;
					} else if (submode == TTSService.SUBMODE.LISTEN_TO_ASK_COMMAND) {
						directReplyString = null;
						startTimeForReply = new Date().getTime();
						int res = startVoiceRecognitionActivity();

						if (res==1)
							submode = TTSService.SUBMODE.WAIT_FOR_LISTENING_ASK_COMMAND;
						else {
							{
								closeTransactionReason=-1;
								submode = SUBMODE.CLOSING;
							}
						}
					} else if (submode == TTSService.SUBMODE.WAIT_FOR_LISTENING_ASK_COMMAND) {
						// If no recognition callback arrives within 30 s the command session
						// closes; the deadline is pushed to 30 s plus SELFCLOSETIME after
						// listening began.
						if (new Date().getTime() >= startTimeForReply+ IntervalTimeForNewConfirmationReply) {
							endTimeForTimeout = startTimeForReply + IntervalTimeForNewConfirmationReply + SELFCLOSETIME; 
							submode = TTSService.SUBMODE.CLOSING;
						}
					} else if (submode == TTSService.SUBMODE.PROCESS_REPLY_TO_ASK_COMMAND) {
						// Checks the reply in a fixed order: read again, enable, disable,
						// configure, anything else. Read again and configure match anywhere in the
						// reply; enable and disable need an exact match.
						if ((directReplyString != null) && (directReplyString.contains(NotificationService.answer_read_again))) {
                            NotificationService.appendLog("TTSService::mTTSTimerTask:speakTTS:READ_AGAIN:"+directReplyString);
                            // The first whole-number token gives the minutes; if no token is a
                            // number, nminutestoreadagain stays 0 and no message is reset.
                            StringTokenizer st = new StringTokenizer(directReplyString, " ");
							nminutestoreadagain=0;
							while (st.hasMoreTokens()) {
								String s = st.nextToken();
								try {
									nminutestoreadagain = Integer.parseInt(s);
									break;
								}
								catch (NumberFormatException e){ nminutestoreadagain=0; }
							}
							if (nminutestoreadagain>0) {
								try {
                                    long currentTime = new Date().getTime();
                                    for (int i = 0; i < NotificationService.msgInfoList.size(); i++) {
                                        NotificationService.MsgInfo msg = NotificationService.msgInfoList.get(i);
                                        // Age is floored to whole minutes, so with 10 minutes a
                                        // message 9 minutes 59 seconds old is reset to NONE, while
                                        // one exactly 10 minutes old is not.
                                        if ((currentTime - msg.notification_when) / (1 * 60 * 1000) < nminutestoreadagain) {
                                            msg.vocalized = VOCSTATE.NONE;
                                        }
                                    }
                                    Intent intent = new Intent("Msg");
									intent.putExtra("type", "messagevocalizationupdate");
									LocalBroadcastManager.getInstance(TTSService.context).sendBroadcast(intent);
								} catch (Exception e0) {
									NotificationService.appendLog("TTSService::COMMAND:ERROR:" + e0.getMessage());
								}
							}
							// The closing phrase repeats the command and the number of minutes.
							closeTransactionReason=10;
							submode = TTSService.SUBMODE.CLOSETRANSACTION;
						}
						else 
							if ((directReplyString != null)&& (directReplyString.equals(NotificationService.answer_voice_command_enable))) {
								// Exact matches switch the main ENABLE option on or off and close
								// with reasons 2 and 3.
								NotificationService.appendLog("TTSService::mTTSTimerTask:speakTTS:ENABLE:"+directReplyString);
								NotificationService.setOption(TTSService.context,NotificationService.OPTIONS.ENABLE,true);
								closeTransactionReason=2;
								submode = TTSService.SUBMODE.CLOSETRANSACTION;
							}
							else 
								if ((directReplyString != null)&& (directReplyString.equals(NotificationService.answer_voice_command_disable))) {
									NotificationService.appendLog("TTSService::mTTSTimerTask:speakTTS:DISABLE:"+directReplyString);
									NotificationService.setOption(TTSService.context,NotificationService.OPTIONS.ENABLE,false);
									closeTransactionReason=3;
									submode = TTSService.SUBMODE.CLOSETRANSACTION;
								}
								else
									if ((directReplyString != null)&& (directReplyString.contains(NotificationService.answer_voice_command_configure))) {
										NotificationService.appendLog("TTSService::mTTSTimerTask:speakTTS:CONFIGURE:"+directReplyString);
										try {
											// The file name is the text after the command phrase
											// and one separator; for a phrase of 9 characters,
											// substring(10) drops the phrase and the space. A
											// reply equal to the phrase alone throws, which clears
											// the name.
											configurationfile = directReplyString.substring(NotificationService.answer_voice_command_configure.length()+1);
											boolean bLoaded= StoredPreferences.loadPreferencesFromFile(TTSService.context,configurationfile,0);
											if (bLoaded)
												Toast.makeText(TTSService.context,TTSService.context.getResources().getString(R.string.settings_file_restored_text)+" "+configurationfile,Toast.LENGTH_SHORT).show();
											else
												Toast.makeText(TTSService.context,TTSService.context.getResources().getString(R.string.no_settings_file_warning_text)+" "+configurationfile,Toast.LENGTH_SHORT).show();

										}
										catch (Exception e) {
											configurationfile="";
											Toast.makeText(TTSService.context,TTSService.context.getResources().getString(R.string.no_settings_file_warning_text),Toast.LENGTH_SHORT).show();
										}
										closeTransactionReason=4;
										submode = TTSService.SUBMODE.CLOSETRANSACTION;
									}
									else {
										closeTransactionReason=1;
										not_understood = 0;
										submode = TTSService.SUBMODE.CLOSETRANSACTION;
									}
					} else if (submode == TTSService.SUBMODE.WARNINGTONE) {
						// Waits delayVocalizationTime after startTime, then waits for a usable SCO
						// link before the tone.
						final long curTime2 = new Date().getTime();
						if (curTime2 >= (startTime + NotificationService.delayVocalizationTime)) {
							// && binds tighter than ||, so NA and CONNECTED pass at once,
							// CONNECTING passes only from 3000 ms after the normal delay, and
							// DISCONNECTED keeps the state waiting until the timeout.
							boolean bConnected=((NotificationService.scoconnectionstate == NotificationService.SCOCONNECTIONSTATE.NA)
									|| (NotificationService.scoconnectionstate == NotificationService.SCOCONNECTIONSTATE.CONNECTED)
									|| (NotificationService.scoconnectionstate == NotificationService.SCOCONNECTIONSTATE.CONNECTING) && (curTime2 >= (startTime + NotificationService.delayVocalizationTime+3000)));
							if (bConnected) {
								NotificationService.appendLog("TTSService::mTTSTimerTask:warningSound:scoconnectionstate:"+NotificationService.scoconnectionstate);
								try {
									// The per-app tone file wins; otherwise chosenAdvicetone is
									// used, and when that is empty playSound falls back to the
									// warningsound resource.
									if (NotificationService.bwarningsound)
										playSound(TTSService.VocalizationAudio, mpSound, warningsound,(tonefile.equals("") ? NotificationService.chosenAdvicetone : tonefile), false);
								} catch (Exception e) {
									NotificationService.appendLog("TTSService::mTTSTimerTask:warningSound:ERROR:"+e.getMessage());
								}
								// Reading confirmation needs both the global and the per-app
								// option; otherwise the text is announced directly, with the
								// repeat count chosen by message type.
								if (NotificationService.bConfirmRead && breadingconfirmation)
									submode = SUBMODE.ANNOUNCE_SENDER;
								else {
									submode = TTSService.SUBMODE.ANNOUNCE_NOTIFICATION;
									nrepeats = typemsg == NotificationService.MsgInfo.MSGTYPE.CALLWARNING.ID ? NotificationService.number_repeats_call_warning : NotificationService.number_repeats_notification;
								}
								cur_number_of_replies=0;
							}
						}
					} else if (submode == TTSService.SUBMODE.ANNOUNCE_SENDER) {
						// Waits silenceInterval plus delayVocalizationTime from startTime, so the
						// tone has time to sound before speech.
						if (new Date().getTime() >= (startTime + silenceInterval
								+ NotificationService.delayVocalizationTime)) {
							// Without usable language data the run is closed with INITERROR and
							// nothing is spoken.
							if ((NotificationService.languageAvailability == TextToSpeech.LANG_MISSING_DATA)
									|| (NotificationService.languageAvailability == TextToSpeech.LANG_NOT_SUPPORTED)
									) {
								serviceMode = SERVICEMODE.INITERROR;
								String temp ="";
								if (NotificationService.languageAvailability == TextToSpeech.LANG_MISSING_DATA) {
									temp = "LANG_MISSING_DATA";
								} else if (NotificationService.languageAvailability == TextToSpeech.LANG_NOT_SUPPORTED) {
									temp = "LANG_NOT_SUPPORTED";
								} else {
									temp = "LANG_AVAILABLE";
								}
                                NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[SPEAKRC::ERRLANG]"+temp);
                                NotificationService.appendLog("TTSService::mTTSTimerTask:SPEAKRC:NOTLANG:"+temp);

                                submode = SUBMODE.CLOSING;
							}
							else {
								String sDebug2="";
								sDebug2=(NotificationService.audioProfileInCallMode?"[T":"[F");
								 sDebug2 += (NotificationService.audioProfileVoicecallMode?"T":"F");
								 sDebug2 += (NotificationService.audioProfileNoSpeakerManaged?"T":"F");
								 sDebug2 += (NotificationService.audioProfileSpeakerMode?"T]":"F]");
								NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[SPEAKRC]"+sDebug2+vocmsg);
								NotificationService.appendLog("TTSService::mTTSTimerTask:CALLSPEAKRC:"+vocmsg);
								String msgsender = "";
								try {
									// The waiting state is set before speaking so an onDone for
									// this utterance always finds it.
									submode = SUBMODE.WAIT_FOR_ANNOUNCE_SENDER_END;

									// The private header is used whenever the global private-mode
									// voice-command option is on; an empty or missing header is
									// replaced by the msg_nomoreinmemory text.
									if (NotificationService.bVocalCommandPrivateMode) {
										msgsender = hdrprivatemsg;
									} else {
										msgsender = hdrmsg;
									}

									if ((msgsender==null) || (msgsender.equals(""))) {
										msgsender = context.getResources().getString(
												R.string.msg_nomoreinmemory);
									}
									speakTTS(msgsender, TextToSpeech.QUEUE_ADD);
								} catch (Exception e) {
									NotificationService.appendLog("TTSService::mTTSTimerTask:SPEAKRC:ERROR:"+e.getMessage());
								}
							}
						}
					} else if (submode == TTSService.SUBMODE.WAIT_FOR_ANNOUNCE_SENDER_END) {
						// Waiting states only log; onDone from the utterance listener advances
						// them.
						NotificationService.appendLog("TTSService::mTTSTimerTask:submode:" + String.valueOf(submode) + ":isSpeaking:" + tts.isSpeaking());
					} else if (submode == TTSService.SUBMODE.WAIT_FOR_ANNOUNCE_NOTIFICATION_END) {
						NotificationService.appendLog("TTSService::mTTSTimerTask:submode:" + String.valueOf(submode) + ":isSpeaking:" + tts.isSpeaking());
					} else if (submode == TTSService.SUBMODE.ASK_FOR_READ_CONFIRM) {
						// The question may include the message length, so a 120-character text
						// speaks "120" followed by the letters string.
						setCurrentVocalizationState(VOCSTATE.ASKIFREPLY);
						myHashStream.put("streamType",String.valueOf(TTSService.VocalizationAudio));
						myHashStream.put("utteranceId", "end-message-ID");
						String S="";
						if (not_understood == 1) S=context.getResources().getString(R.string.not_understood) + "! ";
						else if (not_understood ==2) S= context.getResources().getString(R.string.you_do_not_replied)+"! "+(errorCode>0?"Error code "+errorCode+". ":"");
						if (NotificationService.bDeclareMsgSizeMode) S +=vocmsg.length()+context.getResources().getString(R.string.letters)+".";
						S +=NotificationService.ask_for_reading;
						tts.speak(S, TextToSpeech.QUEUE_ADD, myHashStream);
						not_understood = 0;
						errorCode=0;
						submode = TTSService.SUBMODE.WAIT_FOR_ASK_READ_CONFIRM_END;
					} else if (submode == TTSService.SUBMODE.LISTEN_TO_READ_CONFIRM) {
						// Clearing the reply first means a value left from an earlier question
						// cannot be processed again.
						directReplyString = null;
						startTimeForReply = new Date().getTime();
						int res = startVoiceRecognitionActivity();
						NotificationService.appendLog("TTSService::mTTSTimerTask:startVoiceRecognitionActivity:res:"+res);
                        if (res==1)
								submode = TTSService.SUBMODE.WAIT_FOR_LISTENING_READ_CONFIRM;
						else {
							{
								closeTransactionReason= -1;
								submode = SUBMODE.CLOSETRANSACTION;
							}
                        }
					} else if (submode == TTSService.SUBMODE.WAIT_FOR_LISTENING_READ_CONFIRM) {
						// After 30 s without an answer the sender is announced again and the
						// question repeats; startTime is old, so the announcement's delay has
						// already passed.
						if (new Date().getTime() >= startTimeForReply+ IntervalTimeForNewConfirmationReply) {
							endTimeForTimeout = startTimeForReply + IntervalTimeForNewConfirmationReply + SELFCLOSETIME; 
							// Going back to ANNOUNCE_SENDER repeats the header, not just the
							// question.
							submode = TTSService.SUBMODE.ANNOUNCE_SENDER;
						}
					} else if (submode == TTSService.SUBMODE.PROCESS_REPLY_TO_READ_CONFIRM) {
						// A message removed from the list meanwhile gives -1 and the run closes
						// without speaking.
						int idx=getCurrentVocalizationIndex();
						if (idx>=0) {
							// "Read" and "skip" are found anywhere in the reply; read marks the
							// message VOCALIZING and speaks it, skip marks it VOCALIZED and closes
							// with reason 1.
							if ((directReplyString != null)&& (directReplyString.contains(NotificationService.answer_read))) {
								setCurrentVocalizationState(VOCSTATE.VOCALIZING);
								submode = TTSService.SUBMODE.ANNOUNCE_NOTIFICATION;
							}
							else 
								if ((directReplyString != null)&& (directReplyString.contains(NotificationService.answer_skip))) {
									setCurrentVocalizationState(VOCSTATE.VOCALIZED);
									closeTransactionReason=1;
									not_understood = 0;
									submode = TTSService.SUBMODE.CLOSETRANSACTION;
								}
								else {
									NotificationService.playErrorSound(NotificationService.beepnorec);
									cur_number_of_replies++;
									// With max_cycles_for_reply = 3, the first two failed answers
									// repeat the question with the you_do_not_replied prefix and
									// the third closes the transaction.
									if (cur_number_of_replies>=NotificationService.max_cycles_for_reply) {
										closeTransactionReason=1;
										cur_number_of_replies=0;
										not_understood = 2;
										submode = TTSService.SUBMODE.CLOSETRANSACTION;
									}
									else {
										NotificationService.playErrorSound(NotificationService.beepnorec);
										startTimeForReply = new Date().getTime();
										not_understood = 2;
										submode = TTSService.SUBMODE.ASK_FOR_READ_CONFIRM;
									}
								}
						}
						else {

							submode = SUBMODE.CLOSING;
						}
					}

					else if (submode == TTSService.SUBMODE.ANNOUNCE_NOTIFICATION) {
						// Same delay and language checks as the sender announcement, then the text
						// itself is spoken and onDone counts the repeats.
						if (new Date().getTime() >= (startTime + silenceInterval + NotificationService.delayVocalizationTime)) {
							if ((NotificationService.languageAvailability == TextToSpeech.LANG_MISSING_DATA)
									|| (NotificationService.languageAvailability == TextToSpeech.LANG_NOT_SUPPORTED)
								) {
								serviceMode = SERVICEMODE.INITERROR;
								String temp ="";
								if (NotificationService.languageAvailability == TextToSpeech.LANG_MISSING_DATA) {
									temp = "LANG_MISSING_DATA";
								} else if (NotificationService.languageAvailability == TextToSpeech.LANG_NOT_SUPPORTED) {
									temp = "LANG_NOT_SUPPORTED";
								} else {
									temp = "LANG_AVAILABLE";
								}
                                NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[SPEAK::ERRLANG]"+temp);
                                NotificationService.appendLog("TTSService::mTTSTimerTask:SPEAK:NOTLANG:"+temp);

                                submode = SUBMODE.CLOSING;
							}
							else {
								String sDebug2="";
								sDebug2=(NotificationService.audioProfileInCallMode?"[T":"[F");
								 sDebug2 += (NotificationService.audioProfileVoicecallMode?"T":"F");
								 sDebug2 += (NotificationService.audioProfileNoSpeakerManaged?"T":"F");
								 sDebug2 += (NotificationService.audioProfileSpeakerMode?"T]":"F]");
								NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[SPEAK]"+sDebug2+vocmsg);
								NotificationService.appendLog("TTSService::mTTSTimerTask:CALLSPEAK:"+vocmsg);
								try {
									// The waiting state is set before speaking so onDone for this
									// utterance finds it.
									submode = SUBMODE.WAIT_FOR_ANNOUNCE_NOTIFICATION_END;
									speakTTS(vocmsg, TextToSpeech.QUEUE_ADD);
								} catch (Exception e) {
									NotificationService.appendLog("TTSService::mTTSTimerTask:SPEAK:ERROR:"+e.getMessage());
								}
							}
						}
					} else if (submode == TTSService.SUBMODE.END_ANNOUNCE) {
						// After the text is spoken, an attached voice message may be played, then
						// the run moves on to the direct-reply phase.
						NotificationService.appendLog("TTSService::mTTSTimerTask:SPOKEN("+vocmsg+")");
						String sDebug2="";
						sDebug2=(NotificationService.audioProfileInCallMode?"[T":"[F");
						 sDebug2 += (NotificationService.audioProfileVoicecallMode?"T":"F");
						 sDebug2 += (NotificationService.audioProfileNoSpeakerManaged?"T":"F");
						 sDebug2 += (NotificationService.audioProfileSpeakerMode?"T]":"F]");
						NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[SPOKE]"+sDebug2+vocmsg);

                        // curmsg may be -1 if the message left the list; the get then throws and
                        // the catch closes the run.
                        int curmsg=getCurrentVocalizationIndex();
						try {
                            NotificationService.appendLog("TTSService::mTTSTimerTask:(modeWAvocal:"+NotificationService.modeWAvocal+",OPUS:'"+NotificationService.msgInfoList.get(curmsg).OPUS+"')");
                            // Voice messages are played only when private mode is off globally or
                            // for this app.
                            if (!NotificationService.bprivate_mode || !bprivatemode) {
                                // modeWAvocal 1 plays the file locally, 2 hands it to the external
                                // player, and any other value skips playback.
                                if (NotificationService.modeWAvocal == 1) {
                                    if (!NotificationService.msgInfoList.get(curmsg).OPUS.equals("")) {
                                        // Local playback adds two timeout periods, 360000 ms with
                                        // the default setting, so a long file is not cut by the
                                        // deadline.
                                        endTimeForTimeout += (SELFCLOSETIME * 2);
                                        playOggFileByAndroid(TTSService.VocalizationAudio, NotificationService.msgInfoList.get(curmsg).OPUS);
                                        NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[OPUS BY ANDROID]");
                                        if (isPlayingOgg)
                                            submode = SUBMODE.WAVOCALANDROID;
                                        else
                                            submode = SUBMODE.ENDVOCALIZATIONPHASE;
                                    } else {
                                        submode = SUBMODE.ENDVOCALIZATIONPHASE;
                                    }
                                } else if (NotificationService.modeWAvocal == 2) {
                                    if (!NotificationService.msgInfoList.get(curmsg).OPUS.equals("")) {
                                        // External playback adds one timeout period, while its own
                                        // wait is capped by delayBeforeCloseIfWAMxPlayer.
                                        endTimeForTimeout += (SELFCLOSETIME);
                                        playOggFileByMxPlayer(NotificationService.msgInfoList.get(curmsg).OPUS);
                                        NotificationService.setDebugMessage(TTSService.context,"TTS",null,"[OPUS BY MXPLAYER]");
                                        submode = SUBMODE.WAVOCALMXPLAYER;
                                    } else {
                                        submode = SUBMODE.ENDVOCALIZATIONPHASE;
                                    }
                                }
                                else
                                    submode=SUBMODE.ENDVOCALIZATIONPHASE;
                            }
                            else
                                submode=SUBMODE.ENDVOCALIZATIONPHASE;
                        } catch (Exception e0) {
                            NotificationService.appendLog("TTSService::mTTSTimerTask:ERROR(curmsg=" + curmsg + "):" + e0.getMessage());
							submode = SUBMODE.CLOSING;
						}
					} else if (submode == TTSService.SUBMODE.WAVOCALMXPLAYER) {


						// Ends when the flag is cleared, or when 60000 ms have passed since
						// startTimeForVocal, whichever comes first.
						if (!isPlayingOgg) {
                            NotificationService.appendLog("TTSService::mTTSTimerTask:playOggFileByMxPlayer(TERMINATED:isPlayingOgg:"+ isPlayingOgg +")");
                            submode = SUBMODE.ENDVOCALIZATIONPHASE;
                        }
						if (new Date().getTime() >= (startTimeForVocal + delayBeforeCloseIfWAMxPlayer )) {
                            NotificationService.appendLog("TTSService::TTSTimerTask(TERMINATED_VOCAL_BY_MAX_DELAY)");
                            isPlayingOgg = false;
                            submode = SUBMODE.ENDVOCALIZATIONPHASE;
                            cur_number_of_replies=0;
                        }
					} else if (submode == TTSService.SUBMODE.ENDVOCALIZATIONPHASE) {
                        // Direct reply needs both the global and per-app options and a reply
                        // action on the notification; an index of -1 throws here and leads to the
                        // not-possible message.
                        int idx = getCurrentVocalizationIndex();
                        if (NotificationService.bDirectReply && bdirectreply) {
                            boolean res=false;
                            try {
                                // getNotificationWear returning null means the notification offers
                                // no reply action.
                                res = NotificationService.getNotificationWear(NotificationService.msgInfoList.get(idx).sbn) != null;
                                if (res) {
                                    submode = TTSService.SUBMODE.ANNOUNCE_DIRECT_REPLY;
                                }
                                else {
                                    submode = TTSService.SUBMODE.ANNOUNCE_DIRECT_REPLY_NOT_POSSIBLE;
                                }

                            } catch (Exception e) {
                                NotificationService.appendLog("TTSService::mTTSTimerTask:speakTTS:ENDVOCALIZATIONPHASE:ERROR:" + e.getMessage());
                                submode = TTSService.SUBMODE.ANNOUNCE_DIRECT_REPLY_NOT_POSSIBLE;
                            }
                        } else {
                            setCurrentVocalizationState(VOCSTATE.VOCALIZED);
                            submode = TTSService.SUBMODE.CLOSING;
                        }

					} else 
						if ((submode == TTSService.SUBMODE.ANNOUNCE_DIRECT_REPLY_NOT_POSSIBLE) || (submode == TTSService.SUBMODE.ANNOUNCE_DIRECT_REPLY_NOT_POSSIBLE_SMS_PERM)) {
							// Speaks why replying is not possible; onDone for
							// WAIT_FOR_ANNOUNCE_DRNP_END then closes the run.
							myHashStream.put("streamType",String.valueOf(TTSService.VocalizationAudio));
							myHashStream.put("utteranceId", "end-message-ID");
							String S= submode == TTSService.SUBMODE.ANNOUNCE_DIRECT_REPLY_NOT_POSSIBLE ? context.getResources().getString(R.string.direct_reply_not_possible) 
									: context.getResources().getString(R.string.direct_reply_not_possible_SMS_perm);
									tts.speak(S, TextToSpeech.QUEUE_ADD, myHashStream);
									submode = TTSService.SUBMODE.WAIT_FOR_ANNOUNCE_DRNP_END;
						} else 
							if (submode == TTSService.SUBMODE.ANNOUNCE_DIRECT_REPLY) {
								// Asks what to reply, with the prefix from the last failure, and
								// shows the message as waiting for a reply.
								myHashStream.put("streamType",String.valueOf(TTSService.VocalizationAudio));
								myHashStream.put("utteranceId", "end-message-ID");
								String S="";
								if (not_understood == 1) S=context.getResources().getString(R.string.not_understood) + "! ";
								else if (not_understood ==2) S= context.getResources().getString(R.string.you_do_not_replied)+"! "+(errorCode>0?"Error code "+errorCode+". ":"");
								S=S +NotificationService.ask_for_direct_reply;
								tts.speak(S, TextToSpeech.QUEUE_ADD, myHashStream);
								not_understood = 0;
								errorCode=0;
								setCurrentVocalizationState(VOCSTATE.ASKIFREPLY);
								submode = TTSService.SUBMODE.WAIT_FOR_ANNOUNCE_DR_END;
							} else if (submode == TTSService.SUBMODE.LISTEN_TO_DIRECT_REPLY) {
								// Same listening start as the other questions; when recognition
								// cannot start, CLOSETRANSACTION speaks the recognizer-not-present
								// phrase.
								directReplyString = null;
								startTimeForReply = new Date().getTime();
								int res = startVoiceRecognitionActivity();
                                if (res==1)
										submode = TTSService.SUBMODE.WAIT_FOR_LISTENING_DR;
								else {
									{
										closeTransactionReason=-1;
										submode = SUBMODE.CLOSETRANSACTION;
									}
                                }
							} else if (submode == TTSService.SUBMODE.WAIT_FOR_LISTENING_DR) {
								// After 30 s without a callback the flow returns to
								// ENDVOCALIZATIONPHASE, which asks for the reply again.
								if (new Date().getTime() >= startTimeForReply+ IntervalTimeForNewConfirmationReply) {
									endTimeForTimeout = startTimeForReply + IntervalTimeForNewConfirmationReply + SELFCLOSETIME; 
									submode = TTSService.SUBMODE.ENDVOCALIZATIONPHASE;

								}
							} else if (submode == TTSService.SUBMODE.PROCESS_REPLY_TO_DR) {
                                // Keywords here must open the reply, tested with indexOf == 0,
                                // whereas most other states accept them anywhere. Other non-empty
                                // text is treated as the reply to send.
                                int idx=getCurrentVocalizationIndex();
								if (idx>=0) {
									if ((directReplyString != null) && (directReplyString.indexOf(NotificationService.answer_skip) == 0)) {
										setCurrentVocalizationState(VOCSTATE.VOCALIZED);
										closeTransactionReason=1;
										not_understood = 0;
										submode = TTSService.SUBMODE.CLOSETRANSACTION;
									} else
										if ((directReplyString != null)&& (directReplyString.indexOf(NotificationService.answer_repeat) == 0)) {
											setCurrentVocalizationState(VOCSTATE.VOCALIZING);
											submode = TTSService.SUBMODE.ANNOUNCE_NOTIFICATION;
										}
										else
											if ((directReplyString != null)&& (directReplyString.indexOf(NotificationService.answer_wait) == 0)) {
												// The wait keyword is spoken back, then
												// WAIT_FOR_REPLY_TO_DR pauses; onDone has no branch
												// for that state, so only the timer leaves it.
												startTimeForWait=new Date().getTime();
												// myHashStream still holds the parameters set by
												// earlier prompts, so this utterance uses the same
												// stream and id.
												tts.speak(NotificationService.answer_wait, TextToSpeech.QUEUE_ADD, myHashStream);
												submode = TTSService.SUBMODE.WAIT_FOR_REPLY_TO_DR;
												setCurrentVocalizationState(VOCSTATE.ASKIFREPLY);
											}
											else
												if ((directReplyString != null)&& (directReplyString.indexOf(NotificationService.answer_call) == 0)) {
													// The sender name is looked up in contacts; "???"
													// means no number was found.
													setCurrentVocalizationState(VOCSTATE.VOCALIZED);
													final String number = getNumberFromContactName(sender,TTSService.context);
													submode = TTSService.SUBMODE.CLOSETRANSACTION;
													// Without CALL_PHONE permission the user is asked to
													// grant it through a broadcast and the transaction
													// closes with reason 1.
													if (!TabHostActivity.hasPermission(TTSService.context, "android.permission.CALL_PHONE")) {
														closeTransactionReason = 1;
														not_understood = 0;
														NotificationService.appendLog("TTSService::mTTSTimerTask:answer_call:ERROR(NO_CALL_PERMISSION)");
														Toast.makeText(context,getResources().getString(R.string.askforphonecallpermissions),Toast.LENGTH_LONG).show();
														NotificationService.playErrorSound(NotificationService.beepnorec);
														Intent intent = new Intent("Msg");
														intent.putExtra("type", "ask_phone_permissions");
														LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
													}
													else {
														if (number.equals("???")) {
															closeTransactionReason = 1;
															not_understood = 0;
															NotificationService.appendLog("TTSService::mTTSTimerTask:answer_call:ERROR(NO_NUMBER_ASSOCIATED)");
															Toast.makeText(context,getResources().getString(R.string.nonumberassociatedtosender),Toast.LENGTH_LONG).show();
															NotificationService.playErrorSound(NotificationService.beepnorec);
														} else {
															// The call starts 1000 ms later from a handler on
															// this thread. FLAG_ACTIVITY_NEW_TASK is needed
															// because the activity is started from a service
															// context.
															Handler handler = new Handler();
															handler.postDelayed(new Runnable() {
																public void run() {
																	try {
																		Intent i = new Intent(Intent.ACTION_CALL);
																		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																		i.setData(Uri.parse("tel:" + number));
																		context.startActivity(i);
																		NotificationService.appendLog("TTSService::mTTSTimerTask:answer_call:CALL "+number);
																	}
																	catch (Exception e) {
																		NotificationService.appendLog("TTSService::mTTSTimerTask:answer_call:"+e.getMessage());
																	}
																}
															}, 1000);
															submode = TTSService.SUBMODE.CLOSING;
														}
													}
												}
												else
													if ((directReplyString != null) && (!directReplyString.equals(""))) {
														// The recognized text is read back and kept as
														// WhatToReplyString; onDone then moves to
														// ASK_FOR_DRSEND_CONFIRM and clears the failure
														// count.
														myHashStream.put("streamType",String.valueOf(TTSService.VocalizationAudio));
														myHashStream.put("utteranceId", "end-message-ID");
														tts.speak(context.getResources().getString(R.string.what_you_said)+ ": "+ directReplyString,
																TextToSpeech.QUEUE_ADD, myHashStream);
														WhatToReplyString=directReplyString;
														submode = TTSService.SUBMODE.WAIT_FOR_ANNOUNCE_WHAT_SAID_DR_END;
														setCurrentVocalizationState(VOCSTATE.ASKIFREPLY);

													}
													else {
														// Empty or null replies count as failures with the
														// same limit as the other questions, repeating the
														// reply question until max_cycles_for_reply is
														// reached.
														NotificationService.playErrorSound(NotificationService.beepnorec);
														cur_number_of_replies++;
														if (cur_number_of_replies>=NotificationService.max_cycles_for_reply) {
															closeTransactionReason=1;
															cur_number_of_replies=0;
															not_understood = 2;
															submode = TTSService.SUBMODE.CLOSETRANSACTION;
														}
														else {
															NotificationService.playErrorSound(NotificationService.beepnorec);
															startTimeForReply = new Date().getTime();
															not_understood = 2;
															submode = TTSService.SUBMODE.ANNOUNCE_DIRECT_REPLY;
														}
													}
								} else {
									submode = SUBMODE.CLOSING;
								}
							} else if (submode == TTSService.SUBMODE.WAIT_FOR_REPLY_TO_DR) {
								// Each 30 s pause re-asks for the reply and moves the deadline 30
								// s later.
								if (new Date().getTime() >= (startTimeForWait + IntervalTimeForNewConfirmationReply)) {
									endTimeForTimeout += (IntervalTimeForNewConfirmationReply);
									submode = TTSService.SUBMODE.ANNOUNCE_DIRECT_REPLY;
								}
							} else if (submode == TTSService.SUBMODE.ASK_FOR_DRSEND_CONFIRM) {
								// Asks whether to send the text; onDone then starts listening.
								setCurrentVocalizationState(VOCSTATE.ASKIFREPLY);
								myHashStream.put("streamType",String.valueOf(TTSService.VocalizationAudio));
								myHashStream.put("utteranceId", "end-message-ID");
								String S="";
								if (not_understood == 1) S=context.getResources().getString(R.string.not_understood) + "! ";
								else if (not_understood ==2) S= context.getResources().getString(R.string.you_do_not_replied)+"! "+(errorCode>0?"Error code "+errorCode+". ":"");
								S=S+NotificationService.ask_for_confirm_sending;
								tts.speak(S, TextToSpeech.QUEUE_ADD, myHashStream);
								not_understood = 0;
								errorCode=0;
								submode = TTSService.SUBMODE.WAIT_FOR_ASK_DRSEND_CONFIRM_END;
							} else if (submode == TTSService.SUBMODE.LISTEN_TO_DRSEND_CONFIRM) {
								// Only res 0 closes; res 1 waits for the answer.
								directReplyString = null;
								startTimeForReply = new Date().getTime();
								int res = startVoiceRecognitionActivity();

								if (res==1)
									submode = TTSService.SUBMODE.WAIT_FOR_LISTENING_DRSEND_CONFIRM;
								else {
									if (res==0)
									{
										closeTransactionReason=-1;
										submode = SUBMODE.CLOSETRANSACTION;
									}
                                }
							} else if (submode == TTSService.SUBMODE.WAIT_FOR_LISTENING_DRSEND_CONFIRM) {
								// After 30 s without a callback the send question is asked again.
								if (new Date().getTime() >= startTimeForReply+ IntervalTimeForNewConfirmationReply) {
									endTimeForTimeout = startTimeForReply + IntervalTimeForNewConfirmationReply + SELFCLOSETIME; 
									submode = TTSService.SUBMODE.ASK_FOR_DRSEND_CONFIRM;
								}
							} else if (submode == TTSService.SUBMODE.PROCESS_REPLY_FOR_DRSEND) {
								// The send step needs the message entry again for its
								// notification, so a missing entry closes the run.
								int idx=getCurrentVocalizationIndex();
								if (idx<0) {
									submode = SUBMODE.CLOSING;
								} else
									if ((directReplyString != null)&& (directReplyString.contains(NotificationService.answer_skip))) {
										setCurrentVocalizationState(VOCSTATE.VOCALIZED);
										closeTransactionReason=1;
										not_understood = 0;
										submode = TTSService.SUBMODE.CLOSETRANSACTION;
									}
									else 
										if ((directReplyString != null)&& (directReplyString.contains(NotificationService.answer_send))) {
											boolean res=false;

											try {
												// The reply is sent through the notification's
												// remote inputs and action intent with the confirmed
												// text; any exception is logged and reported by
												// speaking the failure phrase.
												final NotificationService.NotificationWear notificationwear = NotificationService.getNotificationWear(NotificationService.msgInfoList.get(idx).sbn);
												NotificationService.reply(TTSService.context, notificationwear.RemoteInputs, NotificationService.msgInfoList.get(idx).sbn.getNotification().extras, notificationwear.actionIntent, WhatToReplyString);
												res=true;
											} catch (Exception e) {
												NotificationService.appendLog("TTSService::mTTSTimerTask:onNotice(SETREPLY):reply:ERROR:"+e.getMessage());
												res=false;
											}

											setCurrentVocalizationState(VOCSTATE.LISTENING);
											myHashStream.put("streamType",String.valueOf(TTSService.VocalizationAudio));
											myHashStream.put("utteranceId", "end-message-ID");
											// Success speaks the OK phrase followed by the message
											// header; failure speaks the KO phrase. onDone for
											// FINALREPLYTODIRECT then closes.
											if (res)
												tts.speak(context.getResources().getString(R.string.direct_replying_OK)+" "+ NotificationService.msgInfoList.get(idx).header, TextToSpeech.QUEUE_ADD, myHashStream);
											else
												tts.speak(context.getResources().getString(R.string.direct_replying_KO), TextToSpeech.QUEUE_ADD, myHashStream);
											submode = TTSService.SUBMODE.FINALREPLYTODIRECT;
											setCurrentVocalizationState(VOCSTATE.ENDREPLY);
										}
										else
											if ((directReplyString != null)&& (directReplyString.indexOf(NotificationService.answer_repeat) == 0)) {
												// A repeat request goes back to the direct-reply
												// question, so the text can be dictated again.
												submode=SUBMODE.ENDVOCALIZATIONPHASE;

											}
											else
											{
												// Unrecognized answers to the send question follow
												// the same failure counting as the other questions.
												NotificationService.playErrorSound(NotificationService.beepnorec);
												cur_number_of_replies++;
												if (cur_number_of_replies>=NotificationService.max_cycles_for_reply) {
													closeTransactionReason=1;
													cur_number_of_replies=0;
													not_understood = 2;
													submode = TTSService.SUBMODE.CLOSETRANSACTION;
												}
												else {
													NotificationService.playErrorSound(NotificationService.beepnorec);
													startTimeForReply = new Date().getTime();
													not_understood = 2;
													submode = TTSService.SUBMODE.ASK_FOR_DRSEND_CONFIRM;
												}
											}
							} else 
								if (submode == TTSService.SUBMODE.CLOSETRANSACTION) {
									// Speaks the phrase chosen by closeTransactionReason and waits
									// for onDone before closing; an empty phrase closes at once.
									myHashStream.put("streamType",String.valueOf(TTSService.VocalizationAudio));
									myHashStream.put("utteranceId", "end-message-ID");							
									String S="";
									// The else chain nests, so reason 10 is reached only after 2,
									// 3 and 4 fail. Reason 1 speaks only when max_cycles_for_reply
									// is at least 1; with 0 it yields "" and closes silently.
									if (closeTransactionReason==-1) S=(context.getResources().getString(R.string.speech_recognizer_not_present));
									else
                                    if ((closeTransactionReason==1) && (NotificationService.max_cycles_for_reply>=1))
                                        S=(not_understood ==2 ? (context.getResources().getString(R.string.you_do_not_replied)+"! ") :"")+NotificationService.answer_skip;
									else
										if (closeTransactionReason==2)
											S=NotificationService.answer_voice_command_enable;
										else
											if (closeTransactionReason==3)
												S=NotificationService.answer_voice_command_disable;
											else
												if (closeTransactionReason==4)
													S=NotificationService.answer_voice_command_configure+" "+configurationfile;
									else
									if (closeTransactionReason==10)
										S=NotificationService.answer_read_again+" "+nminutestoreadagain;

									// Reason 10 with 5 minutes speaks answer_read_again followed
									// by " 5".
									if (!S.equals("")) {
                                            tts.speak(S, TextToSpeech.QUEUE_ADD, myHashStream);
                                            submode = TTSService.SUBMODE.WAIT_FOR_CLOSETRANSACTION;
                                        }
									    else
                                            submode = TTSService.SUBMODE.CLOSING;
								} else 
									if ((submode == SUBMODE.CLOSING) || (submode == SUBMODE.CLOSINGFORTIMEOUT) || (submode == SUBMODE.CLOSINGFORERROR) || (submode == SUBMODE.SUSPENDING)) {
										// Speaking commands may still hold phone emulation, so it
										// is switched off and the service waits in
										// CHECKPHONECLOSED before stopping; otherwise it stops at
										// once.
										if (idcmd == TTSCOMMAND.SPEAK.ID || idcmd == TTSCOMMAND.ASK_FOR_COMMAND.ID) {
											if (NotificationService.checkIfPhoneEmulationMode(TTSService.context)) {
												NotificationService.sendPhoneEmulationCommand(TTSService.context, "OFF");
												startTimeForVocal = new Date()
														.getTime();
												// VOCALIZED is set first and then replaced for error
												// (ERROR0), timeout (ERROR1) or suspension (NONE),
												// so a plain CLOSING leaves VOCALIZED.
												setCurrentVocalizationState(VOCSTATE.VOCALIZED);
												if (submode == SUBMODE.CLOSINGFORERROR)
													setCurrentVocalizationState(VOCSTATE.ERROR0);
												else if (submode == SUBMODE.CLOSINGFORTIMEOUT)
													setCurrentVocalizationState(VOCSTATE.ERROR1);
												else if (submode == SUBMODE.SUSPENDING)
													setCurrentVocalizationState(VOCSTATE.NONE);
												submode = SUBMODE.CHECKPHONECLOSED;
											} else {
												// Same final-state mapping, but without phone
												// emulation the service stops right away.
												setCurrentVocalizationState(VOCSTATE.VOCALIZED);
												if (submode == SUBMODE.CLOSINGFORERROR)
													setCurrentVocalizationState(VOCSTATE.ERROR0);
												else if (submode == SUBMODE.CLOSINGFORTIMEOUT)
													setCurrentVocalizationState(VOCSTATE.ERROR1);
												else if (submode == SUBMODE.SUSPENDING)
													setCurrentVocalizationState(VOCSTATE.NONE);
												stopSelf();
											}
										} else {
											// Voice-message commands map a timeout to ERROR0 and a
											// suspension to NONE; every other close leaves
											// VOCALIZED.
											setCurrentVocalizationState(VOCSTATE.VOCALIZED);
											if (submode == SUBMODE.CLOSINGFORTIMEOUT)
												setCurrentVocalizationState(VOCSTATE.ERROR0);
											else if (submode == SUBMODE.SUSPENDING)
												setCurrentVocalizationState(VOCSTATE.NONE);
											stopSelf();
										}
									}
									else {
										// Stops once the SCO link reports DISCONNECTED or 3000 ms
										// after emulation was switched off, whichever comes first.
										if (submode == SUBMODE.CHECKPHONECLOSED) {
											final long curTime3 = new Date().getTime();
											if ((NotificationService.scoconnectionstate == NotificationService.SCOCONNECTIONSTATE.DISCONNECTED) || (curTime3 >= (startTimeForVocal + delayBeforeOpenOrCloseIfPhoneEmulation))) {
												stopSelf();
											}
										}
									}

				}
			} catch (Exception e) {
				NotificationService.appendLog("TTSService::mTTSTimerTask:ERROR:"+e.getMessage());
			}
			

			// Reposted on every tick, including after stopSelf, until onDestroy removes the
			// handler's callbacks.
			mHandler.postDelayed(this, tcycle);
		}
	};

	/**
	 * True when the SCO state matches the request: CONNECTED for ON, DISCONNECTED for OFF;
	 * CONNECTING and NA give false either way.
	 */
	private boolean checkPhoneEmulationConnection(boolean ON) {
		if (ON && (NotificationService.scoconnectionstate == NotificationService.SCOCONNECTIONSTATE.CONNECTED))
			return true;
		else if (!ON && (NotificationService.scoconnectionstate == NotificationService.SCOCONNECTIONSTATE.DISCONNECTED))
			return true;
		else
			return false;
	}

	/**
	 * Picks the vocalization stream, audio mode and speakerphone from the current sound media and
	 * the audio profile flags, then sets that stream's volume.
	 */
	private void setAudioMode() {
		try {
			AudioManager audioManager = (AudioManager) TTSService.context.getSystemService(Context.AUDIO_SERVICE);

			// Starts from the notification stream; only the headset and Bluetooth branches replace
			// it.
			TTSService.VocalizationAudio=TTSService.NotificationAudio;
			if (audioManager != null) {
				// This return leaves the method from inside the try, so setNotificationVolume
				// below is also skipped when muted.
				if (NotificationService.currentSoundMedia == NotificationService.SOUNDMEDIA.MUTE)
					return;
				// Speaker profile overrides the sound media: normal mode, and speakerphone on
				// unless its handling is disabled.
				if (NotificationService.audioProfileSpeakerMode)
				{
					audioManager.setMode(AudioManager.MODE_NORMAL);
					if (!NotificationService.audioProfileNoSpeakerManaged) audioManager.setSpeakerphoneOn(true);
				}
				else {
					// Wired headset uses the voice-call stream; in-call mode is used only when the
					// in-call profile is set.
					if (NotificationService.currentSoundMedia == NotificationService.SOUNDMEDIA.HEADSET) {
						TTSService.VocalizationAudio=AudioManager.STREAM_VOICE_CALL;
						audioManager.setMode(!NotificationService.audioProfileInCallMode ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL);
						if (!NotificationService.audioProfileNoSpeakerManaged) audioManager.setSpeakerphoneOn(false);
					}
					else
					if (NotificationService.currentSoundMedia == NotificationService.SOUNDMEDIA.BLUETOOTH) {
						// Bluetooth uses the voice-call stream in voice-call profile and music
						// otherwise. With the in-call profile the mode is IN_COMMUNICATION under
						// phone emulation and IN_CALL without it.
						TTSService.VocalizationAudio = NotificationService.audioProfileVoicecallMode? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
						int mod=NotificationService.checkIfPhoneEmulationMode(TTSService.context) ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL;
						audioManager.setMode(!NotificationService.audioProfileInCallMode ? AudioManager.MODE_NORMAL : mod);
						if (!NotificationService.audioProfileNoSpeakerManaged) audioManager.setSpeakerphoneOn(false);
					}
					else
						if (NotificationService.currentSoundMedia == NotificationService.SOUNDMEDIA.BLUETOOTHONMUSIC) {
							// Bluetooth on music plays on the music stream in normal mode.
							TTSService.VocalizationAudio = AudioManager.STREAM_MUSIC;
							audioManager.setMode(AudioManager.MODE_NORMAL);
							if (!NotificationService.audioProfileNoSpeakerManaged) audioManager.setSpeakerphoneOn(false);
						}
						else
					{
                        // Any other media uses normal mode with the speakerphone on.
                        audioManager.setMode(AudioManager.MODE_NORMAL);
						if (!NotificationService.audioProfileNoSpeakerManaged) audioManager.setSpeakerphoneOn(true);
					}
				}
			}
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::VocalizeNotification:setAudioMode:ERROR:"+e.getMessage());
		}
		// The volume preference is a percentage applied to whichever stream was chosen above.
		setNotificationVolume(TTSService.VocalizationAudio,
				NotificationService.volumeNotif);

	}
	
	/**
	 * Returns the audio mode to normal; the speakerphone and volumes are left as they are.
	 */
	private void resetAudioMode() {
		try {
			AudioManager audioManager = (AudioManager) TTSService.context
					.getSystemService(Context.AUDIO_SERVICE);
			
			if (audioManager != null) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::VocalizeNotification:resetAudioMode:ERROR:"+e.getMessage());
		}
		
	}

	/**
	 * streamVolume is a percentage of the stream's maximum, truncated; a maximum of 15 at 60 gives
	 * 9.
	 */
	private void setNotificationVolume(int streamType, long streamVolume) {

		// The preference can leave the stream volume untouched.
		if (NotificationService.bdonotchangevolumeNotification)
			return;
		AudioManager audioManager = (AudioManager) TTSService.context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			int max = audioManager.getStreamMaxVolume(streamType);
			int v = (int) (max * streamVolume / 100.0);
			audioManager.setStreamVolume(streamType, v, NotificationService.bShowVolume? AudioManager.FLAG_SHOW_UI : 0);
		}
		
		return;
	}

	/**
	 * Skips a volume of 0 and a volume equal to the lowered level, so a volume left lowered by an
	 * earlier run is not saved as the original.
	 */
	private void getOriginalVolumes() {
		try {
			AudioManager audioManager = (AudioManager) TTSService.context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				int ringVol = audioManager.getStreamVolume(AudioManager.STREAM_RING);
				// Ring at 3 (the lowered level) keeps the previous originalRingVolume; ring at 6
				// replaces it.
				if ((ringVol !=0) && (ringVol != volumetolowerRing)) originalRingVolume=ringVol;
				int musicVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if ((musicVol !=0) && (musicVol != volumetolowerMusic)) originalMusicVolume=musicVol;
			}
		}
		catch (Exception e) {
			NotificationService.appendLog("TTSService::getOriginalVolumes:ERROR:"+e.getMessage());
		}
	}

	private void lowerOtherVolumes() {
		// Volumes are read again right before lowering, so restoreOriginalVolumes returns to the
		// current levels.
		getOriginalVolumes();
		if (NotificationService.bdonotchangevolumes)
			return;
		
		AudioManager audioManager = (AudioManager) TTSService.context.getSystemService(Context.AUDIO_SERVICE);
		
		if (audioManager != null) {
			// Method 0 sets stream volumes directly; any other method asks for transient audio
			// focus, with method 1 allowing other apps to duck.
			if (NotificationService.changeVolumeMethod == 0) {
				if (VocalizationAudio != AudioManager.STREAM_MUSIC) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumetolowerMusic,0);
					NotificationService.appendLog("TTSService::lowerOtherVolumes(musicVol:"+volumetolowerMusic+"/"+originalMusicVolume+")");
				}
				// The ring stream is lowered only while the phone is ringing.
				if (NotificationService.callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					audioManager.setStreamVolume(AudioManager.STREAM_RING, volumetolowerRing, 0);
					NotificationService.appendLog("TTSService::lowerOtherVolumes(ringVol:"+volumetolowerRing+"/"+originalRingVolume+")");
				}
			}
			else
			{
				// API 26 and later use an AudioFocusRequest built with the speech attributes from
				// onCreate, kept in mFocusRequest for abandoning later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					mFocusRequest = new AudioFocusRequest.Builder(NotificationService.changeVolumeMethod == 1 ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
										.setAudioAttributes(mPlaybackAttributes)
										.setAcceptsDelayedFocusGain(true)
										.setOnAudioFocusChangeListener(this)
										.build();

					final int res= audioManager.requestAudioFocus(mFocusRequest);
					NotificationService.appendLog("TTSSErvice::lowerOtherVolumes:result:"+res);

				}
				else {
					// Older systems use the deprecated call on the music stream with this service
					// as the listener.
					audioManager.requestAudioFocus(this,
							AudioManager.STREAM_MUSIC,
							(NotificationService.changeVolumeMethod == 1 ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT));
				}
			}
		}
	}

	/**
	 * Undoes lowerOtherVolumes with the same method choice: direct volumes for method 0, otherwise
	 * abandoning focus.
	 */
	private void restoreOriginalVolumes() {
		if (NotificationService.bdonotchangevolumes)
			return;

		AudioManager audioManager = (AudioManager) TTSService.context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			// Music is restored only if it was not the vocalization stream; ring is always set
			// back to originalRingVolume, even when it was not lowered.
			if (NotificationService.changeVolumeMethod == 0) {
				if (VocalizationAudio != AudioManager.STREAM_MUSIC) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalMusicVolume,0);
					NotificationService.appendLog("TTSService::restoreOriginalVolumes(musicVol:" + originalMusicVolume + ")");
				}
				audioManager.setStreamVolume(AudioManager.STREAM_RING, originalRingVolume,0);
				NotificationService.appendLog("TTSService::restoreOriginalVolumes(ringVol:" + originalRingVolume + ")");
			}
			else
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

				// Abandons the request stored by lowerOtherVolumes.
				audioManager.abandonAudioFocusRequest(mFocusRequest);
			}
			else {
				audioManager.abandonAudioFocus(this);
			}
		}
	}

    @Override
    public void onAudioFocusChange(int focusChange) {
        NotificationService.appendLog("TTSSErvice::onAudioFocusChange:focusChange:"+focusChange);
		// Focus changes are only logged; playback is not paused or stopped on loss.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
                NotificationService.appendLog("TTSSErvice::onAudioFocusChange:AUDIOFOCUS_REQUEST_GRANTED");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                NotificationService.appendLog("TTSSErvice::onAudioFocusChange:AUDIOFOCUS_LOSS");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                NotificationService.appendLog("TTSSErvice::onAudioFocusChange:AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                NotificationService.appendLog("TTSSErvice::onAudioFocusChange:AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
			case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
				NotificationService.appendLog("TTSSErvice::onAudioFocusChange:AUDIOFOCUS_REQUEST_FAILED");
				break;
        }
    }


    /**
     * Replaces every literal occurrence of from with to, or with a '*' in from, replaces the first
     * match of the text before '*' and drops the rest. "abc hello world" with "hello*" and "X"
     * gives "abc X".
     */
    public String myReplaceAll(String original, String from, String to) {
        try {
            // A '*' in the pattern cuts it there and drops the rest of the text after the first match
            int i = from.indexOf("*"); 
            boolean l_asterisco=false;
            // A '*' at index 0 is not treated as a cut, since i must be above 0.
            if (i > 0) {
                from = from.substring(0, i);
                l_asterisco = true;
            }

            int j = 0, i0 = 0;
            while (true) {
                i0 = original.indexOf(from, j);
                if (i0 < 0)
                    break;
                String s1 = original.substring(0, i0);
                // With the cut, s2 is empty, so everything after the match is dropped and the loop
                // stops.
                String s2 = (l_asterisco ? "" : original.substring(i0 + from.length()));
                original = s1 + to + s2;
                // The search resumes after the inserted text, so a replacement that contains from
                // is not replaced again.
                j =  i0 + to.length();
                if (l_asterisco)
                    break;
            }
        } catch (Exception e0) {
            NotificationService.appendLog("TTSService::myReplaceAll:ERROR:"+e0.getMessage());
        }

        return original;
    }

	/**
	 * Starts one listening pass and returns 1, or returns 0 after a beep and toast when audio
	 * permission or speech recognition is missing. Any previous recognizer is destroyed first so
	 * only one listens.
	 */
	public int startVoiceRecognitionActivity() {
		// Runtime permissions exist from API 23; older systems grant RECORD_AUDIO at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (TTSService.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				NotificationService.playErrorSound(NotificationService.bleepsound);
				Toast.makeText(context, "NO PERMISSION RECORD_AUDIO",Toast.LENGTH_SHORT).show();
				return 0;
			}
		}

		try {
			if (speechRecogMachine != null)
				speechRecogMachine.destroy();
		}
		 catch	(Exception e) {
		 	NotificationService.appendLog("TTSService::startVoiceRecognitionActivity:speechRecogMachine.Destroy:ERROR:"+e.getMessage());
		}
        // The recognizer is created and bound to this listener before the availability check, so
        // it exists even when 0 is returned.
        speechRecogMachine = SpeechRecognizer.createSpeechRecognizer(this);
		
        speechRecogMachine.setRecognitionListener(this);
        
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
			Toast.makeText(context, "Speech Recognition not available on your smartphone",Toast.LENGTH_LONG).show();
			NotificationService.playErrorSound(NotificationService.bleepsound);
			return 0;
		}

		// Mixed mode 1 sets the audio mode to normal; mode 2 switches phone emulation off, marks
		// phase 1 and waits 500 ms. ManageReply switches emulation back on after the answer.
		if (NotificationService.bCommandMixedMode1 || NotificationService.bCommandMixedMode2) {
			if (NotificationService.bCommandMixedMode1)
				((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
			else {
				if (NotificationService.checkIfPhoneEmulationMode(TTSService.context)) {
                    NotificationService.nCommandMixedMode2Phase=1;
					NotificationService.sendPhoneEmulationCommand(TTSService.context, "OFF");
					try {
						Thread.sleep(500);
					} catch (Exception e) {}
				}
			}
		}

		// A 250 ms beep on the vocalization stream marks the start of listening; the generator is
		// released right after.
		if (NotificationService.bBeepBeforeSpeaking) {
			ToneGenerator  beeper = new ToneGenerator(TTSService.VocalizationAudio, ToneGenerator.MAX_VOLUME);
			beeper.startTone(ToneGenerator.TONE_PROP_BEEP);
			try {
				Thread.sleep(250);
			} catch (Exception e) {}
			beeper.release();
		}
		Intent SIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		SIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
        
		// Partial results are turned off, so the answer is normally delivered through onResults.
		SIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);


		// Recorded just before listening so onError can measure how soon an error arrives.
		mSpeechRecognizerStartListeningTime=new Date().getTime();
		speechRecogMachine.startListening(SIntent);
		NotificationService.appendLog("TTSService::startVoiceRecognitionActivity:intent:"+SIntent);
        isrecording=true;
		return 1;
	}

    @Override
    public void onReadyForSpeech(Bundle params) {
		NotificationService.appendLog("TTSService::RecognitionActivity:onReadyForSpeech:"+params);

    }


    @Override
    public void onBeginningOfSpeech() {
        NotificationService.appendLog("TTSService::RecognitionActivity:onBeginningOfSpeech()");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
		NotificationService.appendLog("TTSService::RecognitionActivity:onBufferReceived:"+buffer);
    }

    /**
     * Speech ended; the final result or error callback follows and advances the state.
     */
    @Override
    public void onEndOfSpeech() {
        NotificationService.appendLog("TTSService::RecognitionActivity:onEndOfSpeech()");
		isrecording=false;
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        NotificationService.appendLog("TTSService::RecognitionActivity:onEvent[" + eventType + "]:" + params);
    }

    /**
     * Records the error for the next prompt, ignores an early no-match, and otherwise treats the
     * error as an empty answer.
     */
    @Override
    public void onError(int error) {
		NotificationService.appendLog("TTSService::RecognitionActivity:onError:"+error);
        // The spoken prefix includes "Error code N" while this stays above 0.
        errorCode=error;

		// The toast is shown only when repeated questions are enabled.
		try { 
			if (NotificationService.max_cycles_for_reply>=1)
				Toast.makeText(TTSService.context, "Error "+error+"\n"+getResources().getString(R.string.check_speechrecognition_errors), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			NotificationService.appendLog("TTSService::RecognitionActivity:onError:ERROR:"+e.getMessage());
		}
		long curTime=new Date().getTime();

		long diffTime=curTime-mSpeechRecognizerStartListeningTime;
		// A "no match" error right after starting to listen is ignored
		if ((diffTime<500)&&(error==7)) {
			return;
		}
		// An empty reply makes the processing states count a failed answer.
		directReplyString="";
		if (NotificationService.bVocalCommandsTest)
			Toast.makeText(TTSService.context, "[ERROR:"+error+"]", Toast.LENGTH_SHORT).show();
		// A no-match error is not announced as a code, so the prompt only says that nothing was
		// replied.
		if (error==7) errorCode=0;

		if (error==3 || error==7) nerrors3or7++;
		isrecording=false;
		// Moves a waiting state to its processing state; in any other state the reply is stored
		// but not acted on.
		ManageReply();
    }

	@Override
	public void onPartialResults(Bundle partialResults) {
		ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// Only the first match is used, lowercased with the default locale so the contains and
		// indexOf checks match lowercase keywords.
		directReplyString = matches.get(0).toLowerCase(Locale.getDefault());
		NotificationService.appendLog("TTSService::RecognitionActivity:onPartialResults:matches:"+directReplyString);
		if (NotificationService.bVocalCommandsTest)
			Toast.makeText(TTSService.context, "["+directReplyString+"]", Toast.LENGTH_SHORT).show();
		isrecording=false;
		errorCode=0;
		nerrors3or7=0;
		ManageReply();
	}

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// Same handling as partial results: the first match is stored and the error counters are
		// cleared.
		directReplyString = matches.get(0).toLowerCase(Locale.getDefault());
		NotificationService.appendLog("TTSService::RecognitionActivity:onResults:matches:"+directReplyString);
		if (NotificationService.bVocalCommandsTest)
			Toast.makeText(TTSService.context, "["+directReplyString+"]", Toast.LENGTH_SHORT).show();

		isrecording=false;

		errorCode=0;
		nerrors3or7=0;

        // ManageReply lets the next timer tick process the stored answer.
        ManageReply();
    }

    /**
     * Maps each WAIT_FOR_LISTENING state to its PROCESS state. A result arriving after the 30 s
     * window has moved on leaves submode unchanged.
     */
    private void ManageReply() {
        if (submode == SUBMODE.WAIT_FOR_LISTENING_ASK_COMMAND) {
            submode = SUBMODE.PROCESS_REPLY_TO_ASK_COMMAND;
        } else if (submode == SUBMODE.WAIT_FOR_LISTENING_READ_CONFIRM) {
            submode = SUBMODE.PROCESS_REPLY_TO_READ_CONFIRM;
        } else if (submode == SUBMODE.WAIT_FOR_LISTENING_DR) {
            submode = SUBMODE.PROCESS_REPLY_TO_DR;
        } else if (submode == SUBMODE.WAIT_FOR_LISTENING_DRSEND_CONFIRM) {
            submode = SUBMODE.PROCESS_REPLY_FOR_DRSEND;
        }

        // In mixed mode 2, phone emulation is switched back on and given 1000 ms before the phase
        // is reset to 0.
        if (NotificationService.bCommandMixedMode2 && NotificationService.checkIfPhoneEmulationMode(TTSService.context)) {
            NotificationService.sendPhoneEmulationCommand(TTSService.context, "ON");
            try {
                Thread.sleep(1000);
            } catch (Exception e) {}
            NotificationService.nCommandMixedMode2Phase=0;
        }
    }

    /**
     * Looks up a phone number by contact display name and returns the first row's number, or "???"
     * when there is no match or the query fails.
     */
    public static String getNumberFromContactName(String sender, Context context) {
		Cursor cursor=null;
		String number = "???";
		String where="";
    	try {
			where = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?";
			String[] projection = new String[]
					{
							ContactsContract.CommonDataKinds.Phone.NUMBER,
					};

			// Only the NUMBER column is requested, so the result is read from column 0.
			cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, where, new String[] { sender }, null);
			if (cursor.moveToFirst()) {
				number = cursor.getString(0);
			}
			else
				number=null;
			cursor.close();
		} catch (Exception e) {
    		NotificationService.appendLog("TTSService::getNumberFromContactName:ERROR:"+e.getMessage());
    		number = "???";
		}
		// A missing row and a failed query both end as "???", which the caller checks before
		// dialing.
		if (number==null) number="???";
		NotificationService.appendLog("TTSService::getNumberFromContactName("+sender+"):"+number);
    	return number;
    }

	/**
	 * Lifecycle reported by isSpeakingTTS; INITERROR marks an engine or language failure while the
	 * service is still alive.
	 */
	public enum SERVICEMODE {
		INIT,
		INITERROR,
		INITIALIZED,
		CLOSED
	}
}
