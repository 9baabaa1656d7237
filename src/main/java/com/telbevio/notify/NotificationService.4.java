package com.telbevio.notify;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.telephony.TelephonyManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NotificationService extends NotificationListenerService implements SensorEventListener
{
    /**
     * getBTAudioProfile numbers these profiles 1 to 4 by their order here and never reads the type
     * values (0, 1, 10, 2), so changing a type does not change the "-BTn" status label.
     */
    enum AUDIOPROFILE { PROFILE1(0), PROFILE2(1),PROFILE3(10), SPEAKER(2);
        public int type;
        AUDIOPROFILE(int value) {type=value;}};

    private static Context contextNS;
    public static String callState = TelephonyManager.EXTRA_STATE_IDLE;
    public static String versionName="";
    public static boolean bVocalCommandMode = false;
    public static long volumeNotif = 100L;
    public static boolean benabled = true;
    public static boolean bprivate_mode = false;
    public static int nOnly_short_messages= 0;
    public static boolean bwarning_if_BT_connection=false;
    public static boolean bwarning_if_battery_low=false;
    public static boolean bwarning_orario=false;
    public static boolean bwarning_if_phone_call=false;
    public static boolean bwarningsound=false;
    public static boolean banti_silent_mode=false;
    public static boolean benqueue_when_muted=false;
    public static boolean bshake_mode=false;
    public static boolean bConfigurationCalendar = false;
    public static boolean bLogicAndOnAutoEnable=true;
    public static boolean bAutoenableoncharge_mode=false;
    public static boolean bcheck_if_locked=false;
    public static boolean bConnectAndStart_mode=false;
    public static boolean bAutoenableonmovement_mode=false;
    public static boolean bsleep_mode=false;
    public static boolean bdonotrepeat=true;
    public static boolean bdonotchangevolumes=true;
    public static int changeVolumeMethod=1;
    public static boolean bdonotchangevolumeNotification=false;
    public static boolean bWhatsappGroups = true;
    public static boolean bFullStatusText = false;
    public static boolean bURLremoval = false;
    public static boolean bSpecialsremoval = false;
    public static boolean bSubstitution = false;
    public static boolean bConfirmRead=false;
    public static boolean bDirectReply=false;
    public static String backupDirName="";
    public static boolean bAutoReplyToCall=false;

    public static String [] settingsfilelist = {"default"};
    /**
     * -1 means no configuration has been picked yet; the first ConfigCommand moves it to index 0.
     */
    public static int  posconfigfile = -1;
    public static long lasttimeconfigfile =0;
    public static int milliToWaitToConcatenate = 0;
    public static boolean bAccodaDuranteTelefonata = true;
    public static int delayVocalizationTime=0;
    public static long lasttime_devBT_conn =0;
    public static long lasttime_headset_conn =0;
    public static boolean isWiredHeadsetOn=false;
    public static String app_local = "com.telbevio.notify";
    public static ArrayList<MsgInfo> msgInfoList= new ArrayList<>();
    public static String sMedia="";
    public static String connectedBTs="";
    public static int nBTDeviceConnected = 0, nBTNoSAudioDeviceConnected = 0, nBTPhoneEmulationDeviceConnected = 0, nBTPhoneEmulationDeviceConfigured = 0;
    public static ArrayList<BCONNECT> bluetoothConnectableDevices= new ArrayList<>();

    public static String currentconfigfilename="";
    public static boolean isConfigurationChanged = false;
    public static String bluetoothForcedMode ="";//can be blank, or FORCED, or MUSIC
    public enum SOUNDMEDIA { MUTE, SPEAKER, BLUETOOTH, BLUETOOTHONMUSIC, HEADSET };
    static SOUNDMEDIA currentSoundMedia = SOUNDMEDIA.SPEAKER;
    static AUDIOPROFILE audioProfile = AUDIOPROFILE.PROFILE1;

    /**
     * The starting value -10 is neither -1 nor -2, so "-NOLANGUAGE" is not shown before a real
     * value is stored.
     */
    public static int languageAvailability = -10;
    public static int modeWAvocal = 1;
    public static boolean bSuspendMessages = false;

    /**
     * Returns 0 only when audioProfile is null, because every comparison then fails.
     */
    public static int getBTAudioProfile() { if (audioProfile == AUDIOPROFILE.PROFILE1) return 1; else if (audioProfile == AUDIOPROFILE.PROFILE2) return 2; else if (audioProfile == AUDIOPROFILE.PROFILE3) return 3; else if (audioProfile == AUDIOPROFILE.SPEAKER) return 4; else return 0; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStart(intent, startId);
        appendLog("NotificationService::onStartCommand(intent:" + intent + ")");
        if (intent != null) {
            String action = intent.getAction();
            appendLog("NotificationService::action:" + action);
            if (action != null) {
                if (action.equals("EnableCommand") || action.equals("UpdateCommand")) {
                    // Unlike the other toggles, benabled is not flipped here; only its negation is
                    // passed to setOption. UpdateCommand takes the same path.
                    setOption(contextNS, OPTIONS.ENABLE, !benabled);
                    appendLog("NotificationService::onStartCommand1:updateWidgetViews()");
                    com.telbevio.notify.NotificationWidgetProvider.updateWidgetViews(contextNS);
                } else if (action.equals("CallCommand")) {
                    Intent intent2 = contextNS.getPackageManager().getLaunchIntentForPackage(contextNS.getPackageName());
                    if (null != intent2) {
                        intent2.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent2);
                    }
                } else if (action.equals("AutoCommand")) {
                    bConnectAndStart_mode = !bConnectAndStart_mode;
                    setOption(contextNS, OPTIONS.AUTOENABLEENABLE, bConnectAndStart_mode);
                } else if (action.equals("AutoOnMovement")) {
                    bAutoenableonmovement_mode = !bAutoenableonmovement_mode;
                    setOption(contextNS, OPTIONS.AUTOENABLEMOVEMENT, bAutoenableonmovement_mode);
                }else if (action.equals("PauseCommand")) {
                    bSuspendMessages = !bSuspendMessages;
                    Intent intent_pause = new Intent("Msg");
                    intent_pause.putExtra("type", "refreshsuspend");
                    LocalBroadcastManager.getInstance(contextNS).sendBroadcast(intent_pause);
                } else if (action.equals("PrivateCommand")) {
                    bprivate_mode = !bprivate_mode;
                    setOption(contextNS, OPTIONS.PRIVATA, bprivate_mode);
                } else if (action.equals("ConfigCommand")) {
                    try {
                        updateSettingFilesList(contextNS);
                        // updateSettingFilesList leaves the list null when no ".txt" file is found
                        // or listing fails, so both checks are needed before indexing.
                        if ((settingsfilelist != null) && (settingsfilelist.length > 0)) {

                            // Cycles through the file list and wraps at the end. With 3 files: -1
                            // -> 0 -> 1 -> 2 -> 0. If the list has shrunk since the last call, an
                            // index past the end also restarts at 0.
                            posconfigfile++;
                            if (posconfigfile >= settingsfilelist.length) {
                                posconfigfile = 0;
                            }
                            // Records when the selection changed.
                            lasttimeconfigfile = new Date().getTime();
                            appendLog("NotificationService::onStartCommand2:updateWidgetViews()");
                            com.telbevio.notify.NotificationWidgetProvider.updateWidgetViews(contextNS);
                        }
                    } catch (Exception e) {
                        appendLog("NotificationService:onStartCommand(CONFIGCOMMAND):ERROR:" + e.getMessage());
                    }
                } else if (action.equals("ReadConfirmCommand")) {
                    bConfirmRead = !bConfirmRead;
                    setOption(contextNS, OPTIONS.CONFIRMREADENABLE, bConfirmRead);
                } else if (action.equals("DirectReplhyCommand")) {
                    bDirectReply = !bDirectReply;
                    setOption(contextNS, OPTIONS.DIRECTREPLYENABLE, bDirectReply);
                } else if (action.equals("AutoCharge")) {
                    setOption(contextNS, OPTIONS.AUTOENABLEONCHARGEBUTTON, !bAutoenableoncharge_mode);
                } else if (action.equals("AutoScreenOff")) {
                    setOption(contextNS, OPTIONS.BLKSCRN, !bcheck_if_locked);
                } else if (action.equals("WarnCallCommand")) {
                    bwarning_if_phone_call = !bwarning_if_phone_call;
                    setOption(contextNS, OPTIONS.WARNCALLENABLE, bwarning_if_phone_call);
                } else if (action.equals("WarnBattCommand")) {
                    bwarning_if_battery_low = !bwarning_if_battery_low;
                    setOption(contextNS, OPTIONS.WARNBATTERYENABLE, bwarning_if_battery_low);
                } else if (action.equals("WarnTimeCommand")) {
                    bwarning_orario = !bwarning_orario;
                    setOption(contextNS, OPTIONS.WARNTIMEENABLE, bwarning_orario);
                } else if (action.equals("ManageVolCommand")) {
                    bdonotchangevolumes = !bdonotchangevolumes;
                    setOption(contextNS, OPTIONS.MODIFYVOLUMES, !bdonotchangevolumes);
                } else if (action.equals("SilencePeriodsCommand")) {
                    bsleep_mode = !bsleep_mode;
                    setOption(contextNS, OPTIONS.SLEEPENABLE, bsleep_mode);
                } else if (action.equals("ShakeToSilenceCommand")) {
                    bshake_mode = !bshake_mode;
                    setOption(contextNS, OPTIONS.SHAKEENABLE, bshake_mode);
                } else if (action.equals("WarnToneCommand")) {
                    bwarningsound = !bwarningsound;
                    setOption(contextNS, OPTIONS.WARNTONEENABLE, bwarningsound);
                } else if (action.equals("AutoReplyToPhoneCallCommand")) {
                    bAutoReplyToCall = !bAutoReplyToCall;
                    setOption(contextNS, OPTIONS.AUTOREPLYTOPHONECALL, bAutoReplyToCall);
                } else  if (action.equals("SelfTestCommand")) {
                    NotificationService.vocalizeSelf(contextNS, 0, 0, "", 0);
                }
                else
                if (action.equals("VocalCommand")) {
                    bVocalCommandMode = !bVocalCommandMode;
                    setOption(contextNS, OPTIONS.VOCALCOMMANDMODE, bVocalCommandMode);
                }
                else if (action.equals("EnableCalendar")) {
                    bConfigurationCalendar = !bConfigurationCalendar;
                    setOption(contextNS, OPTIONS.CHANGECONFIGENABLE, bConfigurationCalendar);
                }
                // Runs for every non-null action, including unknown ones, so Enable, Update and
                // Config refresh the widget twice.
                appendLog("NotificationService::onStartCommand3:updateWidgetViews()");
                com.telbevio.notify.NotificationWidgetProvider.updateWidgetViews(contextNS);
            }
        }
        // Each start request is finished here after its one action.
        stopSelf(startId);
        return START_STICKY;
    }

    public static void updateSettingFilesList(final Context context)
    {
        try {
            File dir = NotificationService.getConfigurationDirectory(context, NotificationService.backupDirName);
            // Cleared first, so a failed or empty listing leaves null rather than the old names.
            // If listFiles returns null, the exception is caught and the list stays null.
            settingsfilelist = null;
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // The match is case-sensitive, so a name ending in ".TXT" is skipped.
                    return file.getPath().endsWith(".txt");
                }
            });
            if (files.length > 0) {
                settingsfilelist = new String[files.length];

                for (int i = 0; i < files.length; i++)
                {
                    // replace removes every ".txt" in the name: "a.txt.txt" becomes "a". Entries
                    // follow the order listFiles returns.
                    settingsfilelist[i]=files[i].getName().replace(".txt","");
                }
            }
        }
        catch (Exception e)
        {
            appendLog("OptionsActivity::getSettingFilesList:ERROR"+e.getMessage());
        }
    }

    public static void updateSoundMedia(Context context) {
        // Rebuilt on every call as a quoted, comma-separated list, for example 'A','B'.
        connectedBTs="";
        try {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            String BTMediaThrees;
            String headsetMediaThrees = "-HEADSET";
            String speakerMediaThrees = "-FSPEAKER ";
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With the adapter missing or off, no device can be connected, so stale flags are
            // cleared before counting.
            if (((bluetoothAdapter==null) || (!bluetoothAdapter.isEnabled()))&&(bluetoothConnectableDevices!=null))  //if not enabled, set connected status to false
            {
                for (int i=0;i<bluetoothConnectableDevices.size();i++)
                {
                    bluetoothConnectableDevices.get(i).connected=false;
                }
            }

            if ((bluetoothAdapter != null)&&(bluetoothAdapter.isEnabled() ))
            {
                // Compared against values that include the pipes. In the forced and music modes
                // the device counters below are not reset and keep their last values.
                if (bluetoothForcedMode.equals("|FORCED|"))
                {
                    currentSoundMedia = SOUNDMEDIA.BLUETOOTH;
                    BTMediaThrees="-BT"+getBTAudioProfile() +"-FORCED";//used in case of forced Bluetooth audio
                    speakerMediaThrees="";
                }
                else if (bluetoothForcedMode.equals("|MUSIC|"))
                {
                    currentSoundMedia = SOUNDMEDIA.BLUETOOTHONMUSIC;
                    BTMediaThrees="-BT"+getBTAudioProfile() +"-MUSIC";//used in case of Bluetooth audio on the music stream
                    speakerMediaThrees="";
                }
                else {
                    if (bluetoothConnectableDevices == null) {
                        BTMediaThrees = "";
                        speakerMediaThrees = "";
                    } else {
                        //Count the connected and configured devices
                        nBTDeviceConnected = 0;
                        nBTNoSAudioDeviceConnected = 0;
                        nBTPhoneEmulationDeviceConnected = 0;
                        nBTPhoneEmulationDeviceConfigured = 0;
                        for (int i = 0; i < bluetoothConnectableDevices.size(); i++) {
                            if (bluetoothConnectableDevices.get(i).onlyphonemode)
                                nBTPhoneEmulationDeviceConfigured++;
                            if (bluetoothConnectableDevices.get(i).connected) {
                                connectedBTs += (((nBTDeviceConnected==0)?"'":",'")+bluetoothConnectableDevices.get(i).name+"'");
                                nBTDeviceConnected++;
                                if (bluetoothConnectableDevices.get(i).onlyphonemode)
                                    nBTPhoneEmulationDeviceConnected++;
                                if (bluetoothConnectableDevices.get(i).noaudiocapability)
                                    nBTNoSAudioDeviceConnected++;
                            }
                        }
                        if (nBTDeviceConnected <= 0) {
                            currentSoundMedia = SOUNDMEDIA.SPEAKER;
                            speakerMediaThrees = (audioProfile == AUDIOPROFILE.SPEAKER) ? "-FSPEAKER " : "-SPEAKER";
                            BTMediaThrees = "";
                        } else {
                            // If every connected device lacks audio capability, output falls back
                            // to the speaker while the label still names the devices.
                            if (nBTDeviceConnected > nBTNoSAudioDeviceConnected)
                                currentSoundMedia = SOUNDMEDIA.BLUETOOTH;
                            else
                                currentSoundMedia = SOUNDMEDIA.SPEAKER;

                            // Example: PROFILE2 with A and B connected gives "-BT2('A','B')".
                            BTMediaThrees = "-BT"+getBTAudioProfile() +"("+connectedBTs+")";
                            speakerMediaThrees =  (audioProfile == AUDIOPROFILE.SPEAKER) ? "-FSPEAKER " : "";
                        }
                    }
                }
                if ((audioManager != null) && (audioManager.isWiredHeadsetOn())) {
                    // The timestamp is taken only on the change from unplugged to plugged, so
                    // repeated calls keep the original connection time.
                    if (!isWiredHeadsetOn)//detect the connection
                    {
                        isWiredHeadsetOn = true;
                        lasttime_headset_conn = new Date().getTime();//new connection
                    }
                    // With no Bluetooth label the headset always wins; otherwise the later of the
                    // two connection times decides.
                    if ((lasttime_headset_conn>lasttime_devBT_conn)||(BTMediaThrees.equals("")))
                        currentSoundMedia = SOUNDMEDIA.HEADSET;//the most recent connection has priority
                    else
                        currentSoundMedia = SOUNDMEDIA.BLUETOOTH;//the most recent connection has priority

                    speakerMediaThrees = "";
                } else {isWiredHeadsetOn = false;headsetMediaThrees = "";}
            } else {
                // With Bluetooth unavailable, a wired headset is always the output.
                if ((audioManager != null) && (audioManager.isWiredHeadsetOn())) {
                    currentSoundMedia = SOUNDMEDIA.HEADSET;
                    if (!isWiredHeadsetOn)//detect the connection
                    {
                        isWiredHeadsetOn = true;
                        lasttime_headset_conn = new Date().getTime();//new connection
                    }
                    BTMediaThrees = "";//since Bluetooth is disabled
                    speakerMediaThrees = "";
                } else {
                    currentSoundMedia = SOUNDMEDIA.SPEAKER;
                    headsetMediaThrees = "";
                    speakerMediaThrees = (audioProfile == AUDIOPROFILE.SPEAKER) ? "-FSPEAKER " : "-SPEAKER";
                    BTMediaThrees = "";
                    isWiredHeadsetOn = false;
                }
            }
            // Labels are ordered by the most recent connection: headset first if it connected
            // after Bluetooth, otherwise speaker, Bluetooth, then headset. Empty labels are
            // dropped.
            if (lasttime_headset_conn>lasttime_devBT_conn)
                sMedia = " "+(headsetMediaThrees.equals("")?"":(headsetMediaThrees+" "))+(speakerMediaThrees.equals("")?"":(speakerMediaThrees+" "))+(BTMediaThrees.equals("")?"":(BTMediaThrees+" "));
            else
                sMedia = " "+(speakerMediaThrees.equals("")?"":(speakerMediaThrees+" "))+(BTMediaThrees.equals("")?"":(BTMediaThrees+" "))+(headsetMediaThrees.equals("")?"":(headsetMediaThrees+" "));

            // Mute checks run in this order and stop at the first match. banti_silent_mode
            // overrides the silent ringer, zero ring volume and do-not-disturb, but not
            // volumeNotif <= 5. With a silent ringer and banti_silent_mode set, the volume and
            // do-not-disturb checks are skipped.
            if ((audioManager != null) && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT))  {
                if (!banti_silent_mode) {
                    currentSoundMedia = SOUNDMEDIA.MUTE;
                    sMedia = " -MUTE-PROF-SIL";
                }
            } else if (((audioManager != null) && (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0))) {
                if (!banti_silent_mode) {
                    currentSoundMedia = SOUNDMEDIA.MUTE;
                    sMedia = " -MUTE-VOL-RING-ZERO";
                }
            } else if (volumeNotif <= 5) {
                currentSoundMedia = SOUNDMEDIA.MUTE;
                sMedia = " -MUTE-VOL-GEN-ZERO";
            } else //only if the three previous are false
            {
                // getCurrentInterruptionFilter exists only from API 23. Errors here are caught
                // locally so the rest of the status is still built.
                if (Build.VERSION.SDK_INT >= 23) {//check on "do not disturb"
                        try {
                            NotificationManager NM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            int res = NM.getCurrentInterruptionFilter();
                            if ((res == NotificationManager.INTERRUPTION_FILTER_NONE) || (res == NotificationManager.INTERRUPTION_FILTER_ALARMS) || (res == NotificationManager.INTERRUPTION_FILTER_PRIORITY)) {
                                if (!banti_silent_mode) {
                                    currentSoundMedia = SOUNDMEDIA.MUTE;
                                    // The numeric filter value is appended to the label.
                                    sMedia = " -MUTE-NOTIF-SIL" + NM.getCurrentInterruptionFilter();
                                }
                            }
                        }catch(Exception e)
                        {appendLog("NotificationService::updateSoundMedia:ERROR(DND):"+e.getMessage());}
                }
            }

            // These three checks replace sMedia entirely, and the last one that matches wins, so
            // "-NOSERVICE" has priority over "-NOACCESS", which has priority over "-NOLANGUAGE".
            if ((languageAvailability==-1)||(languageAvailability==-2))
            {
                sMedia = " -NOLANGUAGE";
            }

            if (!isNotificationListenerEnabled(context))
            {
                sMedia = " -NOACCESS";
            }


            if (!isNotificationServiceRunning()) {
                sMedia = " -NOSERVICE";
            }

            String msg = (benabled)? context.getResources().getString(R.string.app_activated):context.getResources().getString(R.string.app_deactivated);

            String configText = "";
            if ((NotificationService.bFullStatusText)&&(!NotificationService.currentconfigfilename.equals(""))) {
                configText = (" -LC:" + NotificationService.currentconfigfilename+(NotificationService.isConfigurationChanged?"*":""));
            }

            String sleepText = isAppSleeping(context) ? " -SLEEP" : "";
            // Shows the newest message, or "..." when the list is empty. For this app's own
            // messages the content is left out and only the header is shown.
            int nOld = msgInfoList.size();
            // 24-hour time in the device locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            String text = "...";
            if  ((nOld>0) && (!msgInfoList.get(nOld-1).pkgname.equals(app_local))) {
                text = simpleDateFormat.format(msgInfoList.get(nOld-1).notification_when)+" ("+msgInfoList.get(nOld-1).pkgname + ") "+ msgInfoList.get(nOld-1).header+" > " + msgInfoList.get(nOld-1).content;
            }
            else
            if (nOld>0) {
                text = simpleDateFormat.format(msgInfoList.get(nOld-1).notification_when)+" ("+msgInfoList.get(nOld-1).pkgname + ") "+ msgInfoList.get(nOld-1).header;
            }
            sendNotification(context, msg + sMedia + configText + sleepText, text);
             // The debug lines are built only while MessageActivity has a context.
             if (MessageActivity.getCustomAppContext() != null) {
                 // Compact flag summary. With the default field values it reads "[AM: M:R0TGGU
                 // W:]". "C" appears in AM for charge and in M for auto-reply, and "G" is added
                 // twice when bWhatsappGroups is set.
                 String ListOfActiveOptions = "[AM:"+(bConnectAndStart_mode?"B":"")+ (bAutoenableoncharge_mode?"C":"")+(bcheck_if_locked?"D":"")+(bAutoenableonmovement_mode?"M":"")+(bsleep_mode?"S":"")+" M:"+(bdonotrepeat?"R":"")+(bVocalCommandMode?"V":"")+
                         (bAutoReplyToCall?"C":"") + (bprivate_mode?"P":"")+nOnly_short_messages+(banti_silent_mode?"A":"")+(!benqueue_when_muted?"":"M")+(bAccodaDuranteTelefonata?"T":"")+(milliToWaitToConcatenate>0?"U":"")+(bWhatsappGroups?"G":"")+(!(bSpecialsremoval||bURLremoval||bSubstitution)?"":"S")
                                       + (!bWhatsappGroups?"":"G")
                                       + (modeWAvocal<=0?"":"U")
                                       + " W:"+(!bwarning_if_phone_call?"":"C")+(!bwarning_if_battery_low?"":"B")+(bwarning_orario?"O":"")
                                       + (!bwarning_if_BT_connection?"":"T")+"]";
                setDebugMessage(context, "STS", null, msg + sMedia + isBluetoothConnected(context)+" ["+GetAppStatusString(context)+"] "+ListOfActiveOptions+(bSuspendMessages?" [SUSPEND]":"")+(bConnectAndStart_mode?" [AUTO]":"")+" [CALL:"+callState+"] ["+versionName+"]");
                setDebugMessage(context, "PRF", null, audioProfile.toString()+ " [STM]"+TTSService.AudioStream[TTSService.NotificationAudio]+" [BTF]"+(bluetoothForcedMode.equals("")?"NO":bluetoothForcedMode)+" [GV]"+(bdonotchangevolumes?"":"V")+changeVolumeMethod+(bdonotchangevolumeNotification?"":"N")+delayVocalizationTime+(bwarningsound?"W":""));
            }
            // Runs on every update, after the status notification has been sent.
            CheckAndSetEnablingConditions(context,bLogicAndOnAutoEnable);

            //send broadcast message for updating status
            Intent intent = new Intent("Msg");
            // Listeners registered for "Msg" refresh on type "updatemedia".
            intent.putExtra("type", "updatemedia");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        catch (Exception e)
        {
            // Any exception above skips everything after it, including the enabling check and the
            // broadcast; the only trace is this log line.
            appendLog("NotificationService::updateSoundMedia:ERROR:"+e.getMessage());
        }
    }
}
