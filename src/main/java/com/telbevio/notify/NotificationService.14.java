package com.telbevio.notify;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.util.Log;
import android.widget.Toast;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NotificationService extends NotificationListenerService implements SensorEventListener {

    private static String TAG = "NOTIFY";

    public enum SOUNDMEDIA {
        MUTE,
        SPEAKER,
        BLUETOOTH,
        BLUETOOTHONMUSIC,
        HEADSET
    }

    public enum SCOCONNECTIONSTATE {
        NA,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    public static StoredPreferences storedPreferences = new StoredPreferences();

    public static int nExpertLevel = -1;

    // global preferences recovered from file:
    public static boolean benabled = true; // last status recovered
    public static boolean bwarning_if_AUTOENABLE = false; // warning on enabling and/or disabling
    public static boolean benqueue_when_muted = false; // enqueue messages when muted
    public static boolean benqueue_when_disabled = false; // enqueue messages when not enabled
    public static boolean bshake_mode = false; // shake to stop
    public static boolean bdebug_mode = false; // debug mode
    public static boolean bLogicAndOnAutoEnable = true;
    public static boolean bAutoenableoncharge_mode = false;
    public static boolean bcheck_if_locked = false;
    public static boolean bConnectAndStart_mode = false;
    public static boolean bAutoenableonmovement_mode = false;
    public static int  AutoEnablingCondition = -1; // 0 = disable, 1 = enable, -1 = unchanged

    public static boolean bsleep_mode = false;
    public static boolean bsleep_override_mode = false; // auto-enabling conditions override sleep
    public static boolean bsleep_override_connection_mode = false; // bluetooth connection overrides sleep
    public static boolean bwas_sleeping = false;

    public static int autoBTcondition = -1; // global condition for auto-[en|dis]abling
    public static boolean bautoenableOnHeadset = true;

    public static String curStorageDir = "";

    public static String app_whatsapp = "com.whatsapp";
    public static String app_whatsapp_business = "com.whatsapp.w4b";
    public static String app_telegram = "org.telegram.messenger";

    public static int delayVocalizationTime = 0;

    ///////////////////////////////////////////////////////////////////////////////////
    // global preferences:

    // accelerometer -> tts
    public static int shake_level = 3;
    public static int SHAKE_BASE = 500;
    private static int SHAKE_THRESHOLD = 1500;
    private float last_x;
    private float last_y;
    private float last_z;
    private long lastUpdate = 0;

    private static Context contextNS;
    private static SensorEventListener mListener;
    private static SensorManager senSensorManager;
    private static Sensor senAccelerometer;

    private static MediaPlayer mpSound = new MediaPlayer();
    public static AssetFileDescriptor bleepsound = null;

    public static String message_autoenabletext = "";
    public static String message_autodisabletext = "";
    public static String message_sleepenabletext = "";
    public static String message_sleepdisabletext = "";

    public static ArrayList<BCONNECT> bluetoothConnectableDevices = new ArrayList<BCONNECT>();

    /**
     * One bluetooth device known to the app; flagexist always starts true.
     */
    static public class BCONNECT {
        public String name;
        public boolean enabled;
        public boolean connected;
        public boolean onlyphonemode;
        public boolean noaudiocapability;
        public boolean flagexist;

        BCONNECT(String in_name, boolean in_enabled, boolean in_connected, boolean in_onlyphonemode, boolean in_noaudiocapability)
        {
            name = in_name;
            enabled = in_enabled;
            onlyphonemode = in_onlyphonemode;
            noaudiocapability = in_noaudiocapability;
            connected = in_connected;
            flagexist = true;
        }
    }

    static SOUNDMEDIA currentSoundMedia = SOUNDMEDIA.SPEAKER;
    static boolean audioProfileSpeakerMode = false;
    public static boolean bForcedCarStereoMode = false;

    public static boolean bCallWarningForcedOnSpeaker = false;
    public static boolean bSuspendMessages = false;

    public static boolean isInMovement = false;
    public static SCOCONNECTIONSTATE scoconnectionstate = SCOCONNECTIONSTATE.NA;

    public static ArrayList<MsgInfo> msgInfoList = new ArrayList<MsgInfo>();

    /**
     * Works out AutoEnablingCondition from the active auto modes and sets benabled from it. Each
     * mode value is -1 when its mode is off, 0 when not met, 1 when met.
     */
    public static void CheckAndSetEnablingConditions(Context checkand, boolean bcallfromserver) {
        int autobt = -1, autodsleepmode = -1, autoscreenmode = -1, automovementmode = -1;
        // Reset first, so a failure in the bluetooth check leaves autoBTcondition at -1 rather
        // than a stale value.
        AutoEnablingCondition = -1;
        autoBTcondition = -1;

        try {
            final BluetoothAdapter mBluetoothAdapter =
                    BluetoothAdapter.getDefaultAdapter();
            // A wired headset counts as a met connection even with bluetooth off.
            if (bautoenableOnHeadset && (currentSoundMedia == SOUNDMEDIA.HEADSET)) {
                autoBTcondition = 1;
            } else if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
                // Bluetooth on but no enabled device connected gives 0.
                autoBTcondition = 0;
                int i;
                for (i = 0; i < bluetoothConnectableDevices.size(); i++) {
                    BCONNECT currentbc = bluetoothConnectableDevices.get(i);
                    if (currentbc.connected && currentbc.enabled) {
                        autoBTcondition = 1;
                        break;
                    }
                }
            } else
                autoBTcondition = 0;
            appendLog("NotificationService::CheckAndSetEnablingConditions(AUTOBT:" + autoBTcondition + ")");

        } catch (Exception e) {appendLog("NotificationService::CheckAndSetEnablingConditions:ERROR0:" + e.getMessage());}

        // The connection result only takes part when connect-and-start mode is on; otherwise
        // autobt stays -1.
        if (bConnectAndStart_mode)
            autobt = autoBTcondition;

        if (bAutoenableoncharge_mode) {
            autodsleepmode = (NotificationService.isPlugged ? 1 : 0);
            appendLog("NotificationService::CheckAndSetEnablingConditions(AUTOCHARGE:" + autodsleepmode + ")");
        }

        if (bcheck_if_locked) {
            try {
                PowerManager pm = (PowerManager) checkand.getSystemService(Context.POWER_SERVICE);
                // A screen that is off counts as locked (1); no PowerManager or an error gives 0.
                if (pm != null)
                    autoscreenmode = (pm.isScreenOn() ? 0 : 1);
                else
                    autoscreenmode = 0;
            } catch (Exception e) {
                appendLog("NotificationService::CheckAndSetEnablingConditions:ERROR1:" + e.getMessage());
                autoscreenmode = 0;
            }
            appendLog("NotificationService::CheckAndSetEnablingConditions(AUTOSCROFF:" + autoscreenmode + ")");
        }

        if (bAutoenableonmovement_mode) {
            automovementmode = (NotificationService.isInMovement ? 1 : 0);
            appendLog("NotificationService::CheckAndSetEnablingConditions(AUTOMOV:" + automovementmode + ")");
        }

        // AND logic: a mode that is off leaves its value at -1, which passes (only 0 fails). If no
        // mode is on, AutoEnablingCondition stays -1.
        if (bLogicAndOnAutoEnable) {
            if (bConnectAndStart_mode || bAutoenableoncharge_mode || bcheck_if_locked || bAutoenableonmovement_mode) {
                // ENABLING ...
                if (
                        (autobt != 0) &&
                        (autodsleepmode != 0) &&
                        (autoscreenmode != 0) &&
                        (automovementmode != 0)
                )
                    AutoEnablingCondition = 1;
                else
                    AutoEnablingCondition = 0;
            }
        } else {
            // OR logic: only a value of 1 counts, so a mode that is off or failed (-1) never
            // enables.
            if (bConnectAndStart_mode || bAutoenableoncharge_mode || bcheck_if_locked || bAutoenableonmovement_mode) {
                if (
                        (autobt == 1) ||
                        (autodsleepmode == 1) ||
                        (autoscreenmode == 1) ||
                        (automovementmode == 1)
                )
                    AutoEnablingCondition = 1;
                else
                    AutoEnablingCondition = 0;
            }
        }

        if ((AutoEnablingCondition == 1) && (!benabled)) {
            if (bwarning_if_AUTOENABLE)
                vocalizeSelf(checkand, NotificationService.OPTIONS.WARNBTCONNECTBUTTON.ID, 1,  message_autoenabletext, delayVocalizationTime);
            // The log tags only the conditions at 1 for enabling and, below, only those at 0 for
            // disabling.
            StoredPreferences.writeLogData(checkand, "AUTO-ENABLE", ((!bLogicAndOnAutoEnable) ? "(OR)" : "(AND)") + ((autobt != 1) ? "" : ("[BT]")) + ((autodsleepmode != 1) ? "" : ("[CH]")) + ((autoscreenmode != 1) ? "" : ("[SCR]")) + ((automovementmode != 1) ? "" : ("[MOV]")) + (isAppSleeping(checkand) ? "[S]" : ""));
        } else if ((AutoEnablingCondition == 0) && (benabled)) {
            if (bwarning_if_AUTOENABLE)
                vocalizeSelf(checkand, NotificationService.OPTIONS.WARNBTCONNECTBUTTON.ID, 1, message_autodisabletext, delayVocalizationTime);
            StoredPreferences.writeLogData(checkand, "AUTO-DISABLE", ((!bLogicAndOnAutoEnable) ? "(OR)" : "(AND)") + ((autobt != 0)?"":("[BT]")) + ((autodsleepmode != 0)?"":("[CH]")) + ((autoscreenmode != 0)?"":("[SCR]")) + ((automovementmode != 0)?"":("[MOV]")) + (isAppSleeping(checkand) ? "[S]" : ""));
        }

        // 1 always enables; 0 disables only outside sleep time; -1, or 0 while sleeping, restores
        // the stored status.
        if (AutoEnablingCondition == 1)
            benabled = true;
        else if ((AutoEnablingCondition == 0) && (!isAppSleeping(checkand)))
            benabled = false;
        else // otherwise restore the stored status
            benabled = storedPreferences.getPreferenceBooleanVariable(checkand, "benabled", benabled);
        appendLog("NotificationService::CheckAndSetEnablingConditions(condition:" + AutoEnablingCondition + " >>> ENABLE:" + benabled + ")");
    }

    /**
     * Returns whether sleep time applies now, after the overrides; it may speak a warning and
     * always updates bwas_sleeping.
     */
    public static boolean isAppSleeping(Context contextss) {
        boolean bisappsleeping = false;
        if (bsleep_mode && isSleepTime()) {
            bisappsleeping = true;
        }
        // These overrides read AutoEnablingCondition and autoBTcondition as last set by
        // CheckAndSetEnablingConditions, so a call before it sees the previous values.
        if (bisappsleeping && bsleep_override_mode && (AutoEnablingCondition == 1))
            bisappsleeping = false;
        if (bisappsleeping && bsleep_override_connection_mode && (autoBTcondition == 1))
            bisappsleeping = false;

        // Each call updates bwas_sleeping, so the warning is spoken once per change; later calls
        // in the same pass stay silent.
        if (bwarning_if_AUTOENABLE && (bwas_sleeping != bisappsleeping)) {
            vocalizeSelf(contextss, NotificationService.OPTIONS.WARNBTCONNECTBUTTON.ID, 1, (bisappsleeping ? message_sleepenabletext : message_sleepdisabletext), delayVocalizationTime);
        }

        bwas_sleeping = bisappsleeping;

        return bisappsleeping;
    }

    public static void appendLog(String text) {
        Log.d(TAG, text);

        // Logcat always gets the line; the file only in debug mode.
        if (!bdebug_mode)
            return;

        File logFile = null;
        boolean bok;
        try {
            // If building the path throws, bok stays false and the line goes to logcat only.
            logFile = new File(getExternalRootDirectory(contextNS) + "/Android" + "/logFN.txt");
            bok = true;
        } catch (Exception e) {
            bok = false;
        }

        if (bok && !logFile.exists())
        {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                bok = false;
            }
        }
        if (bok)
        {
            try
            {
                //BufferedWriter for performance, true to set append to file flag
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));

                // Each line starts with a timestamp, e.g. "05/Mar/2021 14:02:09-" followed by the
                // text.
                buf.append(new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date()) + "-" + text);
                buf.newLine();
                buf.close();
            }
            catch (IOException e) {}
        }
    }

    static boolean isPlugged = false;

    public static void toggleNotificationListenerService(Context contextMAIN) {
        appendLog("NotificationService::toggleNotificationListenerService()");
        PackageManager pm = contextMAIN.getPackageManager();
        // Disabling and then enabling the component makes the system bind the listener again;
        // DONT_KILL_APP keeps the process alive between the two calls.
        pm.setComponentEnabledSetting(new ComponentName(contextMAIN, NotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(contextMAIN, NotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Toast.makeText(contextMAIN, "RECOVERING SERVICE STOPPED BY ANDROID\nWAIT ABOUT 10 SECONDS BEFORE OPERATING...", Toast.LENGTH_LONG).show();
        Toast.makeText(contextMAIN, "RECOVERING SERVICE STOPPED BY ANDROID\nWAIT ABOUT 10 SECONDS BEFORE OPERATING...", Toast.LENGTH_LONG).show();
        playErrorSound(NotificationService.bleepsound);
    }

    /**
     * Returns the most recently modified entry of dirPath, or null when the folder is missing or
     * empty or the newest entry is too old. bcheckpcksname true skips the time check.
     */
    private static File getLatestFilefromDir(String dirPath, NotificationService.MsgInfo m, boolean bcheckpcksname) { // bcheckpcksname: TRUE to skip the check on the message time
        appendLog("NotificationService::getLatestFilefromDir(" + dirPath + ")");
        File returnfile = null;
        // The notification time is the reference unless the time check is skipped, in which case 0
        // makes the limit -5000 ms.
        long toleranceCheckMs = m.notification_when; // tolerance time
        if (bcheckpcksname) { // do not check the time
            toleranceCheckMs = 0;
        }

        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        File lastModifiedFile = null;

        if (files != null) {
            if ((files != null) && (files.length != 0)) {
                lastModifiedFile = files[0];
                for (int i = 1; i < files.length; i++) {
                    if (lastModifiedFile.lastModified() < files[i].lastModified()) {
                        lastModifiedFile = files[i];
                    }
                }

                // A newest file older than the reference time minus 5 s counts as not yet saved:
                // it bumps the message's counter and nothing is returned. E.g. with
                // notification_when 1,000,000 only files modified at 995,000 or later pass; with a
                // reference of 0 any file passes.
                if (lastModifiedFile.lastModified() < (toleranceCheckMs - 5 * 1000)) {
                    m.tolerance_before_vocal_message++;
                } else
                    returnfile = lastModifiedFile;
            }
        }

        return returnfile;
    }

    public static String getLastVocalMessage(Context baseApplicationContext, NotificationService.MsgInfo m) {
        appendLog("NotificationService::getLastVocalMessage(" + "pkgname:" + m.pkgname + ")");
        String returnvalue = null;

        try {
            if ((m.pkgname != null) && ((m.pkgname.indexOf(app_whatsapp) != -1) || (m.pkgname.indexOf(app_whatsapp_business) != -1))) {
                // An empty curStorageDir falls back to the external root directory.
                String curAndroidDir = (curStorageDir.equals("") ? getExternalRootDirectory(baseApplicationContext) : curStorageDir);

                String subdir = curAndroidDir + "/WhatsApp/Media/WhatsApp Voice Notes";
                if ((m.pkgname != null) && ((m.pkgname.indexOf(app_whatsapp_business) != -1))) {
                    subdir = curAndroidDir + "/WhatsApp Business/Media/WhatsApp Business Voice Notes";
                }

                // First pick the newest subfolder of the voice notes folder without a time check,
                // then the newest file inside it with the time check.
                File dfiles = getLatestFilefromDir(subdir, m, true);

                if (dfiles != null) {
                    dfiles = getLatestFilefromDir(dfiles.getAbsolutePath(), m, false);

                    if (dfiles != null) {
                        returnvalue = dfiles.getAbsoluteFile().toString();
                    }
                }
            } else if ((m.pkgname != null) && ((m.pkgname.indexOf(app_telegram) != -1))) {
                String curAndroidDir = getExternalRootDirectory(baseApplicationContext);
                String subdir = curAndroidDir + "/Telegram/Telegram Audio";
                // Telegram audio is looked up one level deep, with the time check.
                File dfiles = getLatestFilefromDir(subdir, m, false);
                if (dfiles != null) {
                    returnvalue = dfiles.getAbsoluteFile().toString();
                }
            }
        } catch (Exception e) {
            appendLog("NotificationService::getLastVocalMessage:ERROR:" + e.getMessage());
        }

        appendLog("NotificationService::getLastVocalMessage(" + returnvalue + ")");

        return returnvalue;
    }


    /**
     * Registers or unregisters the static mListener on the default accelerometer; nothing happens
     * without a SensorManager.
     */
    public static void activateShakeDetection(Context contextSF, boolean set) {

        // Use the accelerometer.
        senSensorManager = (SensorManager) contextSF.getSystemService(Context.SENSOR_SERVICE);

        if (senSensorManager != null) {
            senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (set)
                senSensorManager.registerListener(mListener, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            else
                senSensorManager.unregisterListener(mListener, senAccelerometer);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Nothing is done and the last values are not updated while shake mode is off.
        if (!NotificationService.bshake_mode)
            return;

        // The threshold follows the shake level each time, e.g. the default level 3 gives (3+1) *
        // 500 = 2000; level 0 gives 500.
        SHAKE_THRESHOLD = (NotificationService.shake_level+1) * NotificationService.SHAKE_BASE;

        Sensor mSensor = sensorEvent.sensor;
        if (mSensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];

            long curTime = System.currentTimeMillis();
            // only allow one update every 100ms.
            if ((curTime - lastUpdate) > 100) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;

                // The change in the sum of the three axes per millisecond, scaled by 10000, e.g. a
                // change of 3 over 150 ms gives 3 / 150 * 10000 = 200. On the first reading
                // lastUpdate is 0, so the gap is the whole clock value and the speed is near 0;
                // that reading only seeds last_x/y/z.
                float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;

                last_x = x;
                last_y = y;
                last_z = z;

                if (speed > SHAKE_THRESHOLD) {
                    // yes, this is a shake action! Do something about it!
                    stopCurrentVocalization(contextNS);
                    // keep the queue untouched when messages are suspended or kept queued

                    if (bSuspendMessages || (isAppSleeping(contextNS) && benqueue_when_muted))
                        return;

                    if ((currentSoundMedia == SOUNDMEDIA.MUTE) && benqueue_when_muted ||
                            !benabled && benqueue_when_disabled)
                        return;

                    // mark the pending messages as interrupted
                    int i;
                    for (i = 0; i < NotificationService.msgInfoList.size(); i++) {
                        MsgInfo m = NotificationService.msgInfoList.get(i);
                        // Only messages not yet spoken become INTERRUPTED; ones already in another
                        // state keep it.
                        if (m.vocalized == TTSService.VOCSTATE.NONE)
                            m.vocalized = TTSService.VOCSTATE.INTERRUPTED;
                    }
                    // save ready to vocalize content
                    updateNotificationListToJson(contextNS);
                }
            }
        }
    }

    /**
     * Hands the message to TTSService as a SPEAK command; all text travels as intent extras.
     */
    public static void doSpeak(Context contextRS, int idmsg, String sender, String msg, String privatemsg, String msgvoc, String appname, int type) {

        // call warnings are forced on the speaker unless muted
        if ((type == MsgInfo.MSGTYPE.CALLWARNING.ID) && (NotificationService.bCallWarningForcedOnSpeaker && (NotificationService.currentSoundMedia != SOUNDMEDIA.MUTE)))
            NotificationService.currentSoundMedia = SOUNDMEDIA.SPEAKER;

        appendLog("NotificationService::doSpeak()");
            Intent efIntent = new Intent(contextRS, TTSService.class);
            efIntent.putExtra("idcmd", TTSService.TTSCOMMAND.SPEAK.ID);
            efIntent.putExtra("idmsg", idmsg);
            efIntent.putExtra("sender", sender);
            efIntent.putExtra("hdrmsg", msg);
            efIntent.putExtra("hdrprivatemsg", privatemsg);
            efIntent.putExtra("vocmsg", msgvoc);
            efIntent.putExtra("appname", appname);
            efIntent.putExtra("type", type);
            contextRS.startService(efIntent);
    }

    public static void doAskForCommand(Context contextAC) {
        appendLog("NotificationService::doAskForCommand()");
            Intent efIntent = new Intent(contextAC, TTSService.class);
            efIntent.putExtra("idcmd", TTSService.TTSCOMMAND.ASK_FOR_COMMAND.ID);
            efIntent.putExtra("idmsg", -1);
            efIntent.putExtra("hdrmsg", "");
            efIntent.putExtra("hdrprivatemsg", "");
            efIntent.putExtra("vocmsg", "");
            contextAC.startService(efIntent);
    }

    public static void doCheckLanguage(Context contextAC) {
            Intent efIntent = new Intent(contextAC, TTSService.class);
            efIntent.putExtra("idcmd", TTSService.TTSCOMMAND.CHECK_LANGUAGE.ID);
            efIntent.putExtra("idmsg", -1);
            efIntent.putExtra("hdrmsg", "");
            efIntent.putExtra("hdrprivatemsg", "");
            efIntent.putExtra("vocmsg", "");
            contextAC.startService(efIntent);
    }


    public static void stopCurrentVocalization(Context contextKCV) {

        appendLog("NotificationService::stopCurrentVocalization()");
        if (contextKCV != null) {
            // CLEAN TTSS
            Intent efIntent = new Intent(contextKCV, TTSService.class);
            // Stopping the service ends whatever it is speaking; a null context does nothing.
            contextKCV.stopService(efIntent);
        }
    }

    public static void playErrorSound(final AssetFileDescriptor afd) {

        try {
            // The one MediaPlayer is shared with playTone, so reset is needed before each new
            // source and a new sound cuts off the one playing.
            mpSound.reset();
            mpSound.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mpSound.setAudioStreamType(TTSService.NotificationAudio);
            mpSound.setLooping(false);
            mpSound.prepare();
            mpSound.start();
        } catch (Throwable ie) { appendLog("NotificationService::playErrorSound::ERROR:" + ie.getMessage());}
    }

    public static void playTone(Context contextPM, String tone, boolean blooping) {

        try {
            mpSound.reset();
            // The tone string is parsed as a URI; looping keeps playing until the shared player is
            // reset.
            mpSound.setDataSource(contextPM, Uri.parse(tone));
            mpSound.setAudioStreamType(TTSService.NotificationAudio);
            mpSound.setLooping(blooping);
            mpSound.prepare();
            mpSound.start();
        } catch (Throwable ie) { appendLog("NotificationService::playTone::ERROR:" + ie.getMessage()); }
    }

    public static boolean checkIfPhoneEmulationMode(Context contextPE) {
        boolean bphonemode = false;

        // Forced speaker mode never uses phone mode.
        if (audioProfileSpeakerMode) {
            scoconnectionstate = SCOCONNECTIONSTATE.NA;
            appendLog(">>> NotificationService::checkIfPhoneEmulationMode(FORCESPEAKERMODE:FALSE)");
            return false;
        }

        try
        {
            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
                // Below expert level with forced car stereo, phone mode is assumed without
                // checking devices.
                if ((nExpertLevel < 0) && bForcedCarStereoMode) {
                    appendLog(">>> NotificationService::checkIfPhoneEmulationMode(TRUE, BEGINNER)");
                    return true;
                }
                int i;
                for (i = 0; i < bluetoothConnectableDevices.size(); i++) {
                    BCONNECT currentbc = bluetoothConnectableDevices.get(i);
                    // The first connected device marked phone-only turns phone mode on.
                    if (currentbc.connected && currentbc.onlyphonemode) {
                        appendLog(">>> NotificationService::checkIfPhoneEmulationMode(TRUE, dev:" + currentbc.name + ")");
                        return true;
                    }
                }
            }
        } catch (Exception e)
        {
            appendLog("NotificationService::checkIfPhoneEmulationMode(ERROR):" + e.getMessage());
        }
        // The SCO state is reset to NA whenever phone mode is not used.
        scoconnectionstate = SCOCONNECTIONSTATE.NA;
        appendLog(">>> NotificationService::checkIfPhoneEmulationMode(FALSE)");
        return bphonemode;
    }

    public static void sendPhoneEmulationCommand(Context contextPE, String command) {
        AudioManager audioManager;

        // do not go on/off bluetooth SCO if we are forcing speaker mode:
        if (audioProfileSpeakerMode) {
            scoconnectionstate = SCOCONNECTIONSTATE.NA;
            appendLog(">>> NotificationService::sendPhoneEmulationCommand(FORCESPEAKERMODE:FALSE)");
            return;
        }

        try {
            audioManager = (AudioManager)contextPE.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Only "ON" and "OFF" act; any other command is ignored, and a null command is
                // caught and logged.
                if (command.equals("ON")) {
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                    // The link comes up asynchronously, so the state records CONNECTING rather
                    // than CONNECTED.
                    scoconnectionstate = SCOCONNECTIONSTATE.CONNECTING;
                    appendLog(">>>" + "NotificationService::sendPhoneEmulationCommand(" + command + ")");
                } else if (command.equals("OFF")) {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    // Likewise DISCONNECTING until the link is reported down.
                    scoconnectionstate = SCOCONNECTIONSTATE.DISCONNECTING;
                    appendLog(">>>" + "NotificationService::sendPhoneEmulationCommand(" + command + ")");
                }
            }
        } catch (Exception e)
        {
            appendLog("NotificationService::phoneEmulation:ERROR0");
        }
    }

    /**
     * Spells a number out one character at a time so each digit is read alone, e.g. "+39 (12)"
     * gives "+ 3 9 1 2 ". Characters without a numeric value, such as spaces and brackets, are
     * skipped.
     */
    public static String separatePhoneNumber(String num) {
        String separatenum = "";

        try
        {
            int i;
            for (i = 0; i < num.length(); i++) {
                final char ch = num.charAt(i);
                if ((ch == '+') || (ch == '-')) {
                    separatenum += ch + " ";
                } else if ((Character.getNumericValue(ch) >= 0)) {
                    boolean bOK = true;
                    // A character with a numeric value that is not a digit, e.g. a letter, rejects
                    // the whole number and returns an empty string.
                    if (!Character.isDigit(ch))
                        bOK = false;
                    if (bOK) {
                        separatenum += ch + " ";
                    } else {
                        appendLog("NotificationService::separatePhoneNumber:ERROR1(" + num + "):ch:<" + Character.getNumericValue(ch) + ">");
                        return "";
                    }
                }
            }
        } catch (Exception e)
        {
            // A null number ends up here and returns an empty string.
            appendLog("NotificationService::separatePhoneNumber:ERROR:" + e.getMessage());
        }
        return separatenum;
    }


};
