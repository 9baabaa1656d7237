/*
 * Handles phone-state broadcasts: each state is copied into NotificationService.callState, and,
 * while the service runs and is enabled, the receiver can answer a ringing call after a delay,
 * stops current speech on ring-in, missed-call and off-hook transitions, restores saved volumes
 * when a call ends, and turns a ringing call into a call-warning message. That message is added to
 * the message list, spoken or marked as spoken, and passed to the "onPhoneCall" script hook. The
 * static state and prevstate fields carry the last state across broadcasts, so transitions are
 * detected by comparing the two. Static helpers answer or end a call, look up a contact name and
 * turn on the speakerphone.
 */
package com.telbevio.notify;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhoneCallReceiver extends BroadcastReceiver {
    /**
     * Time in ms of the last handled or dropped ring; a ring within 10000 ms of it is dropped and
     * moves it forward.
     */
    private static long lastPhoneCallTime = 0;
    /**
     * Static so that the delayed check posted from onReceive reads the newest state set by later
     * broadcasts, not the state when it was posted.
     */
    private static String state="";
    /**
     * Starts as IDLE so the first RINGING seen counts as a ring-in transition.
     */
    private static String prevstate = TelephonyManager.EXTRA_STATE_IDLE;
    private static final String MANUFACTURER_HTC = "HTC";
    /**
     * Per-instance guard that stops a second auto-answer being scheduled while one is pending; it
     * is cleared on IDLE and 3 s after the answer attempt.
     */
    private boolean bReplying=false;
    private static String TAG = "NOTIFY";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // If the intent has no state extra, state becomes null and the first equals call below
            // throws, which ends in the outer catch.
            state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // Published before the service checks, so the call state stays current even while the
            // service is stopped or disabled.
            NotificationService.callState = state;
            Log.d(TAG, "PhoneCallReceiver::onReceive:state:"+state);

            // These two returns happen before prevstate is stored, so the next broadcast is
            // compared with the state seen before the service was off.
            if (!NotificationService.isNotificationServiceRunning())
                return;

            if (!NotificationService.benabled)
                return;

            // disable auto reply (automatic answer) when call ends
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
                bReplying = false;

            // Auto-answer waits 5000 ms per configured ring, e.g. 3 rings give 15000 ms. It then
            // answers and turns on the speakerphone 750 ms later.
            if (NotificationService.bAutoReplyToCall && state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                if (!bReplying) {
                    bReplying = true;

                    // Handler() binds to the looper of the calling thread, so the delayed answer
                    // runs on the same thread as onReceive.
                    final Handler replyhandler = new Handler();
                    replyhandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PhoneCallReceiver.acceptCall(context);
                            PhoneCallReceiver.activateLiveVoice(context, 750);

                            Toast.makeText(context, "AUTO-REPLY...", Toast.LENGTH_LONG).show();

                            // reset bReplying after 3 sec
                            final Handler checkhandler = new Handler();
                            checkhandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // If the shared state is still RINGING 3 s after the answer
                                    // attempt, the call was not answered, so the user is warned.
                                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                        Toast.makeText(context, context.getResources().getString(R.string.cantreplyautomaticallytophonecall), Toast.LENGTH_LONG).show();
                                        Log.d(TAG, "PhoneCallReceiver::onReceive:" + context.getResources().getString(R.string.cantreplyautomaticallytophonecall));
                                    }
                                    bReplying = false;
                                }
                            }, 3000);
                        }
                    }, 5000 * NotificationService.number_rings_before_reply_to_call);
                }
            }

            Log.d(TAG, "PhoneCallReceiver::onReceive:state:" + state + ", prev:" + prevstate);

            // Ring-in from idle stops speech and sets the TTS service mode to CLOSED.
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) && prevstate.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // ring in
                NotificationService.stopCurrentVocalization(context);
                TTSService.serviceMode= TTSService.SERVICEMODE.CLOSED;
            }
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && prevstate.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                // miss a call
                NotificationService.stopCurrentVocalization(context);
            }
            // Any move into OFFHOOK from another state also stops speech.
            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && !prevstate.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // call in progress
                //eg: if vocalizing in progress stop
                NotificationService.stopCurrentVocalization(context);
            }

            // From here on each early exit still stores prevstate, so the next broadcast compares
            // against this one.
            if (!NotificationService.bwarning_if_phone_call) {
                prevstate=state;
                return;
            }

            // on Android P and later skip the call warning
            if (NotificationService.bwarning_if_phone_call && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                prevstate=state;
                return;
            }

            if (NotificationService.isAppSleeping(context)) {
                prevstate=state;
                return;
            }

            // While the sound output is MUTE, the warning is built only if anti-silent mode is on.
            if ((NotificationService.currentSoundMedia==NotificationService.SOUNDMEDIA.MUTE) && !NotificationService.banti_silent_mode) {
                prevstate=state;
                return;
            }

            // in-call to idle back
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && prevstate.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // Only volume method 0 restores volumes, 1000 ms after an OFFHOOK-to-IDLE change,
                // using the originals saved in TTSService.
                if(NotificationService.changeVolumeMethod == 0) {
                    // wait 1 sec
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // connect AudioManager
                            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                            if (mAudioManager != null) {
                                // restore music volume
                                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, TTSService.originalMusicVolume, 0);
                                NotificationService.appendLog("TTSService::restoreOriginalVolumes(musicVol:" + TTSService.originalMusicVolume + ")");
                                // restore ringer volume
                                mAudioManager.setStreamVolume(AudioManager.STREAM_RING, TTSService.originalRingVolume, 0);
                                NotificationService.appendLog("TTSService::restoreOriginalVolumes(ringVol:" + TTSService.originalRingVolume + ")");
                            }
                        }
                    },1000);
                }
            }

            // Stored before the ringing branch, so prevstate stays current even when the ring is
            // dropped by the 10 s window below.
            prevstate=state;

            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                try {
                    String callerF;
                    String callerME = "";

                    // Naming: a contact match sets both names to the contact; an unknown number
                    // gives a split form for the title and the raw number for the header; no
                    // number gives the private-number string with an empty callerME.
                    if (incomingNumber != null && !incomingNumber.equals("")) {
                        callerME = getContactFromNumber(incomingNumber, context);
                        if (callerME.equals("")) {
                            callerME = NotificationService.separatePhoneNumber(incomingNumber);
                            callerF = incomingNumber;
                        } else
                            callerF = callerME;
                    } else
                        callerF = context.getResources().getString(R.string.private_number);

                    NotificationService.MsgInfo mi = new NotificationService.MsgInfo();

                    mi.pkgname = NotificationService.app_local_avviso_chiamata;
                    // Example: an unknown number gives the split form from separatePhoneNumber as
                    // title and the raw number as header.
                    mi.title = callerME.equals("") ? callerF : callerME;
                    mi.object = "";
                    mi.text = "";
                    mi.notification_when = new Date().getTime();

                    // The content is the ring time in day/month/year hour:minute form, in the
                    // device locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy HH:mm", Locale.getDefault());
                    String output = sdf.format(new Date(mi.notification_when));

                    long now = new Date().getTime();
                    // Example: rings at 0 ms, 4000 ms and 12000 ms: only the first is handled,
                    // because each dropped ring moves the reference time (8000 ms < 10000 ms).
                    if (now - lastPhoneCallTime < 10000) {
                        // negleting event
                        lastPhoneCallTime = now;
                        return;
                    }
                    lastPhoneCallTime = new Date().getTime();

                    mi.header = callerF;
                    mi.content = output;

                    mi.vocmsg = NotificationService.placeVariableBlocksInMessage(context, mi, NotificationService.message_format_phone_call, 2);

                    mi.type = NotificationService.MsgInfo.MSGTYPE.CALLWARNING;
                    NotificationService.addNotificationToMsgList(context, mi);

                    // In phone emulation mode, speech is stopped and the message is marked as
                    // already spoken instead of being queued through checkVocalizations.
                    if (NotificationService.checkIfPhoneEmulationMode(context)) {
                        // if on Call close current vocalization
                        if (TTSService.isSpeakingTTS())
                            NotificationService.stopCurrentVocalization(context);

                        mi.vocalized = TTSService.VOCSTATE.VOCALIZED;
                    } else {
                        NotificationService.checkVocalizations(context, mi);
                    }
                    NotificationService.RunJavaScript(context, "onPhoneCall", mi);
                }
                catch (Exception e1) {
                    NotificationService.appendLog("PhoneCallReceiver::onReceive:ERROR0:" + e1.getMessage());
                }
            }
        }
        catch (Exception e) {
            NotificationService.appendLog("PhoneCallReceiver::onReceive:ERROR1:" + e.getMessage());
        }
    }

    /**
     * Looks up the display name of the first PhoneLookup row for the URI-encoded number; returns
     * "" when there is no row, a null cursor or an exception, which the caller reads as no
     * contact.
     */
    public static String getContactFromNumber(String phoneNumber, Context context) {
        String contactName="";
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor cursor=context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst())
                    contactName=cursor.getString(0);
                cursor.close();
            }
            return contactName;

        } catch (Exception e) {
            NotificationService.appendLog("PhoneCallReceiver::getContactFromNumber:ERROR:" + e.getMessage());
        }
        return contactName;
    }

    // end the call
    public static void endCall(Context context) {
        Log.d(TAG, "PhoneCallReceiver::endCall()");

        try {
            // Below API 28 the hidden TelephonyManager.endCall is invoked by reflection; from 28
            // on TelecomManager.endCall is used. Any failure is only logged.
            if (Build.VERSION.SDK_INT < 28) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null)
                    throw new NullPointerException("tm == null");
                // hidden API, invoked by reflection
                tm.getClass().getMethod("endCall").invoke(tm);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                if (tm == null)
                    throw new NullPointerException("tm == null");
                boolean success = tm.endCall();
                Log.d(TAG, "PhoneCallReceiver::tm.endCall() = " + success);
            }
        } catch (Exception e) {
            Log.d(TAG, "PhoneCallReceiver::endcall:ERROR:" + e.getMessage());
        }
    }

    // answer to call
    public static void acceptCall(Context context) {
        // Tries TelecomManager.acceptRingingCall, with a headset-hook key broadcast as fallback
        // when that path throws.
        Log.d(TAG, "PhoneCallReceiver::acceptCall()");

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // If HTC device, we need to simulate a headset press to answer the call
        boolean sentHeadsetPressDuringCall = MANUFACTURER_HTC.equalsIgnoreCase(Build.MANUFACTURER) && !audioManager.isWiredHeadsetOn();
        if(sentHeadsetPressDuringCall)
            broadcastHeadsetConnected(context, false);

        try {
            // Below API 26, or with no TelecomManager, the throw sends control to the media-button
            // fallback. Without ANSWER_PHONE_CALLS nothing is done and the fallback is not used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                throw new NullPointerException("Build.VERSION.SDK_INT < Build.VERSION_CODES.O");
            // API Level 26 compliant
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null)
                throw new NullPointerException("tm == null");

            // check if granted
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                tm.acceptRingingCall();
                Log.d(TAG, "PhoneCallReceiver::acceptcall:tm.acceptRingingCall()");
            }
        } catch (Exception e) {
            Log.d(TAG, "PhoneCallReceiver::acceptcall:ERROR:" + e.getMessage());

            // If during call just emulate a media button
            try {
                // The first intent carries the key-down event and the second the key-up. Both go
                // out as ordered broadcasts only to receivers holding CALL_PRIVILEGED.
                Intent answer = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                        Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_HEADSETHOOK));
                Intent answerDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                        Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_HEADSETHOOK));

                context.sendOrderedBroadcast(answer, "android.permission.CALL_PRIVILEGED");
                context.sendOrderedBroadcast(answerDown, "android.permission.CALL_PRIVILEGED");

                Log.d(TAG, "PhoneCallReceiver::acceptcall:ACTION_MEDIA_BUTTON");
            }
            catch (Exception e1) {
                Log.d(TAG, "PhoneCallReceiver::acceptcall:ERROR1:" + e1.getMessage());
            }
        }
        finally {
            // Runs whether answering succeeded, failed or fell back.
            if(sentHeadsetPressDuringCall)
                broadcastHeadsetConnected(context, false);
        }
    }

    /**
     * Sends an ordered ACTION_HEADSET_PLUG broadcast with state 1 or 0 to receivers registered at
     * runtime only, because of the flag. Failures are only logged.
     */
    private static void broadcastHeadsetConnected(Context context, boolean connected) {
        Intent localIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
        localIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        localIntent.putExtra("state", connected ? 1 : 0);
        localIntent.putExtra("name", "mysms");
        try {
            context.sendOrderedBroadcast(localIntent, null);
        } catch (Exception e) {
            NotificationService.appendLog("PhoneCallReceiver::broadcastHeadsetConnected:ERROR:" + e.getMessage());
        }
    }

    /**
     * Does nothing unless isVivaVoce is set; otherwise after delay ms it puts audio in
     * MODE_IN_CALL and turns the speakerphone on.
     */
    public static void activateLiveVoice(final Context context, int delay) {
        Log.d(TAG, "PhoneCallReceiver::activateLiveVoice()");

        // attiva l'uso dell'altoparlante solo se abilitato da opzione
        if (NotificationService.isVivaVoce) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(true);
                }
            }, delay);
        }
    }
}
