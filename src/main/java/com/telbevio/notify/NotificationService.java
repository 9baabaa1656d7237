package com.telbevio.notify;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Nearly all state is static, so it is shared by every instance and by other classes in the
 * process. It survives the service being unbound and rebound, and returns to these initial values
 * only when the process restarts.
 */
public class NotificationService extends NotificationListenerService implements SensorEventListener {
    private static String TAG = "NOTIFY";

    private static Context contextNS;
    private static SensorEventListener mListener;
    private static Sensor senAccelerometer;
    private static SensorManager senSensorManager;

    /**
     * Created at class load, before any service instance exists.
     */
    public static StoredPreferences storedPreferences = new StoredPreferences();

    private static NotificationService instance = null;

    /**
     * Handler() with no arguments binds to the Looper of the thread that first initializes this
     * class, and throws if that thread has no Looper. The first access to any static member of
     * this class must therefore come from a thread with a Looper, normally the main thread.
     */
    private static Handler handler = new Handler();
    public static int thCycle = 5000;
    private static int numberCycles = -1;

    /**
     * It starts equal to TelephonyManager.EXTRA_STATE_IDLE, so string comparisons against the
     * EXTRA_STATE_* values work before any update is stored.
     */
    public static String callState = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * All eight slots start as null, not "", until something assigns them, so readers must allow
     * for null.
     */
    public static String[] debugLine = new String[8];
    public static int screenBrightness = 0;

    public static String versionName = "";
    public static String storedversion = "";
    public static int targetSdkVersion = 0;

    public static int nOptionStack = 0;
    public static ArrayList<Integer> optionList = new ArrayList<Integer>();
    public static int nExpertLevel = -1;
    public static boolean bVocalCommandMode = false;
    public static boolean bVocalCommandPrivateMode = false;

    public static long volumeNotif = 100;
    public static boolean bSettingsAlreadyRead = false;
    public static boolean benabled = true;
    public static boolean bprivate_mode = false;
    public static int nOnly_short_messages = 0;

    public static boolean bwarning_if_BT_connection = false;
    public static boolean bwarning_if_BT_enabled = false;
    public static boolean bwarning_if_battery_low = false;
    public static boolean bwarning_if_AUTOENABLE = false;
    public static boolean bwarning_orario = false;
    public static boolean bwarning_if_phone_call = false;
    public static boolean bwarningsound = false;
    public static boolean banti_silent_mode = false;
    public static boolean benqueue_when_muted = false;
    public static boolean benqueue_when_disabled = false;

    public static boolean bshake_mode = false;
    public static boolean bheadset_mode = false;
    public static boolean bSilenceONScreenOn_mode = false;
    public static boolean bdebug_mode = false;
    public static boolean bConfigurationCalendar = false;
    public static boolean bConfigurationsAreSavedExternally = true;
    public static boolean bLogicAndOnAutoEnable = true;

    public static boolean bAutoenableoncharge_mode = false;
    public static boolean bcheck_if_locked = false;
    public static boolean bConnectAndStart_mode = false;
    public static boolean bAutoenableonmovement_mode = false;
    public static int AutoEnablingCondition = -1;
    public static boolean bsleep_mode = false;
    public static boolean bsleep_override_mode = false;
    public static boolean bsleep_override_connection_mode = false;
    public static boolean bwas_sleeping = false;
    public static int autoBTcondition = -1;


    public enum SCOCONNECTIONSTATE {
        NA, CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED
    }

    /**
     * NA is separate from DISCONNECTED, so a check for a disconnected link does not match this
     * initial state.
     */
    public static SCOCONNECTIONSTATE scoconnectionstate = SCOCONNECTIONSTATE.NA;


    /**
     * Created once at class load and shared by all instances of the service.
     */
    private static MediaPlayer mpSound = new MediaPlayer();
    public static AssetFileDescriptor bleepsound = null;
    public static AssetFileDescriptor beepnorec = null;
    public static AssetFileDescriptor beeperror = null;

    public static String jsonStringNotifiche = "";
    public static int MAXHISTNOTIF = 50;
    static boolean isPlugged = false;
    public static String passwordMessages = "";
    public static boolean bTimeFormat24H = true;

    public static int milliToWaitToConcatenate = 0;
    public static int nCommandMixedMode2Phase = 0;

    public static String curStorageDir = "";

    /**
     * Read as hours*100+minutes, 2300 is 23:00 and 700 is 07:00. The start is later than the end,
     * so any range check on these two values must handle a span that crosses midnight.
     */
    public static int riposo_starttime = 2300;
    public static int riposo_endtime = 700;
    public static int batteria_soglia = 20;
    public static int batteria_soglia_high = 90;
    public static int delayVocalizationTime = 0;

    public static long lasttime_devBT_conn = 0;
    public static long lasttime_headset_conn = 0;
    public static String SMS_default_app="";

    /**
     * The same type backs both sleepPeriods and configPeriods.
     */
    public static class CALENDAR {
        public boolean enabled;
        public int start;
        public int end;
        public long dateST, dateET;
        public boolean d1, d2, d3, d4, d5, d6, d7;
        public String name;

        CALENDAR(boolean enabled,
                 int start,
                 int end,
                 long dateST,
                 long dateET,
                 boolean d1,
                 boolean d2,
                 boolean d3,
                 boolean d4,
                 boolean d5,
                 boolean d6,
                 boolean d7,
                 String name) {
            this.enabled = enabled;
            this.start = start;
            this.end = end;
            this.dateST = dateST;
            this.dateET = dateET;

            this.d1 = d1;
            this.d2 = d2;
            this.d3 = d3;
            this.d4 = d4;
            this.d5 = d5;
            this.d6 = d6;
            this.d7 = d7;
            this.name = name;
        }
    }

    /**
     * This is the element type of bluetoothConnectableDevices.
     */
    public static class BCONNECT {
        public String name;
        public boolean enabled;
        public boolean connected;
        public boolean onlyphonemode;
        public boolean noaudiocapability;
        /**
         * This is not a constructor argument: every new BCONNECT starts with flagexist set to
         * true.
         */
        public boolean flagexist;

        // 5 campi...
        BCONNECT(String name,
                 boolean enabled, boolean connected, boolean onlyphonemode, boolean noaudiocapability) {
            this.name = name;
            this.enabled = enabled;
            this.connected = connected;
            this.onlyphonemode = onlyphonemode;
            this.noaudiocapability = noaudiocapability;
            flagexist = true;
        }
    }

    public static ArrayList<BCONNECT> bluetoothConnectableDevices = new ArrayList<BCONNECT>();
    private static String jsonConnectableDevices = "";
    public static BluetoothHeadset mBluetoothHeadset = null;

    public static String[] settingsfilelist = new String[]{"default"};
    public static int posconfigfile = -1;
    public static long lasttimeconfigfile = 0;
    public static long lasttime_RESTART = 0;
    public static int number_consecutive_restarts = 0;

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, which is one hour.
     */
    public static int warning_orario_interval = 1000 * 60 * 60;
    public static int SHAKE_BASE = 500;
    public static int number_repeats_call_warning = 1;
    public static int number_repeats_notification = 1;
    public static int time_interval_between_notification = 2;

    public static final String PRIVATECOMMAND = "PrivateCommand";
    public static final String ENABLECOMMAND = "EnableCommand";
    public static final String CALLCOMMAND = "CallCommand";

    public static final String AUTOCOMMAND = "AutoCommand";
    public static final String ENABLECALENDAR = "EnableCalendar";
    public static final String CONFIGCOMMAND = "ConfigCommand";
    public static final String PAUSECOMMAND = "PauseCommand";
    public static final String READCONFIRMCOMMAND = "ReadConfirmCommand";
    public static final String DIRECTREPLYCOMMAND = "DirectReplhyCommand";
    public static final String AUTOCHARGECOMMAND = "AutoCharge";

    public static final String MANAGEVOLCOMMAND = "ManageVolCommand";
    public static final String WARNCALLCOMMAND = "WarnCallCommand";
    public static final String WARNBATTCOMMAND = "WarnBattCommand";
    public static final String WARNTIMECOMMAND = "WarnTimeCommand";
    public static final String WARNTONECOMMAND = "WarnToneCommand";
    public static final String SILENCEPERIODSCOMMAND = "SilencePeriodsCommand";
    public static final String SHAKETOSILENCECOMMAND = "ShakeToSilenceCommand";
    public static final String AUTOREPLYTOPHONECALLCOMMAND = "AutoReplyToPhoneCallCommand";
    public static final String AUTOSCREENOFFCOMMAND = "AutoScreenOff";
    public static final String SELFTESTCOMMAND = "SelfTestCommand";
    public static final String VOCALCOMMAND = "VocalCommand";
    public static final String AUTOONMOVEMENT = "AutoOnMovement";

    public static final String UPDATECOMMAND = "UpdateCommand";

    /**
     * Order matters here. widgetCmd2Option is matched to this array by position, so both must keep
     * the same 22 entries in the same order. A command inserted here without a matching entry (or
     * null) there shifts every later option onto the wrong command.
     */
    public static String[] widgetCommands = new String[]{
            ENABLECOMMAND,
            CALLCOMMAND,
            AUTOCOMMAND,
            PAUSECOMMAND,
            PRIVATECOMMAND,
            CONFIGCOMMAND,
            READCONFIRMCOMMAND,
            DIRECTREPLYCOMMAND,
            AUTOCHARGECOMMAND,
            WARNCALLCOMMAND,
            WARNBATTCOMMAND,
            WARNTIMECOMMAND,
            MANAGEVOLCOMMAND,
            SILENCEPERIODSCOMMAND,
            SHAKETOSILENCECOMMAND,
            WARNTONECOMMAND,
            AUTOREPLYTOPHONECALLCOMMAND,
            SELFTESTCOMMAND,
            VOCALCOMMAND,
            AUTOSCREENOFFCOMMAND,
            AUTOONMOVEMENT,
            ENABLECALENDAR
    };

    // option toggled by each entry of widgetCommands (null: no option)
    public static OPTIONS[] widgetCmd2Option = new OPTIONS[]{
            OPTIONS.ENABLE,
            null,
            OPTIONS.AUTOENABLEENABLE,
            null,
            OPTIONS.PRIVATA,
            OPTIONS.RELOADSETTINGS,
            OPTIONS.CONFIRMREADENABLE,
            OPTIONS.DIRECTREPLYENABLE,
            OPTIONS.AUTOENABLEONCHARGEBUTTON,
            OPTIONS.WARNCALLENABLE,
            OPTIONS.WARNBATTERYENABLE,
            OPTIONS.WARNTIMEENABLE,
            OPTIONS.MODIFYVOLUMES,
            OPTIONS.SLEEPENABLE,
            OPTIONS.SHAKEENABLE,
            OPTIONS.WARNTONEENABLE,
            OPTIONS.AUTOREPLYTOPHONECALL,
            null,
            OPTIONS.VOCALCOMMANDMODE,
            OPTIONS.BLKSCRN,
            OPTIONS.AUTOENABLEONMOVEMENT,
            OPTIONS.CHANGECONFIGENABLE
    };

    /**
     * type is not the ordinal: PROFILE3 carries 10 and SPEAKER carries 2. Code that stores or
     * compares profiles must use type, and reordering the constants leaves each type unchanged.
     */
    enum AUDIOPROFILE {
        PROFILE1(0),
        PROFILE2(1),
        PROFILE3(10),
        SPEAKER(2);

        public int type;
        AUDIOPROFILE(int type) {
            this.type = type;
        }
    }

    /**
     * Entry i lines up with widgetCommands[i + 1], because ENABLECOMMAND has no name here. This
     * array therefore holds 21 entries, one fewer than widgetCommands, and reordering either array
     * must be mirrored in the other.
     */
    public static int[] commandwholenames = new int[]{
            R.string.CMD_CALL,
            R.string.CMD_AUTO,
            R.string.CMD_PAUSE,
            R.string.CMD_PRIVATE,
            R.string.CMD_CONFIG,
            R.string.CMD_READCONFIRM,
            R.string.CMD_DIRECTREPLY,
            R.string.CMD_AUTOCHARGE,
            R.string.CMD_WARNCALL,
            R.string.CMD_WARNBATT,
            R.string.CMD_WARNTIME,
            R.string.CMD_MANAGEVOLUMES,
            R.string.CMD_SLEEPPERIODS,
            R.string.CMD_SHAKETOSILENCE,
            R.string.CMD_WARNINGTONE,
            R.string.CMD_AUTOREPLY,
            R.string.CMD_SELFTEST,
            R.string.CMD_VOCALCOMMAND,
            R.string.CMD_BLKSCRNOFF,
            R.string.CMD_AUTOONMOVEMENT,
            R.string.CMD_CHANGECONFIGENABLE
    };

    /**
     * These are the first 16 entries of widgetCommands, in the same order. A command added to or
     * moved in widgetCommands is not shown here unless it is also listed here.
     */
    public static String[] widgetbutton = new String[]
            {ENABLECOMMAND,
                    CALLCOMMAND,
                    AUTOCOMMAND,
                    PAUSECOMMAND,
                    PRIVATECOMMAND,
                    CONFIGCOMMAND,
                    READCONFIRMCOMMAND,
                    DIRECTREPLYCOMMAND,
                    AUTOCHARGECOMMAND,
                    WARNCALLCOMMAND,
                    WARNBATTCOMMAND,
                    WARNTIMECOMMAND,
                    MANAGEVOLCOMMAND,
                    SILENCEPERIODSCOMMAND,
                    SHAKETOSILENCECOMMAND,
                    WARNTONECOMMAND
            };


    // S T A R T    the variables to read from resources
    public static String ask_for_command;

    public static String answer_stop;
    public static String answer_skip;
    public static String answer_repeat;
    public static String answer_wait;

    public static String message_sleepenabletext = "";
    public static String message_autoenabletext = "";
    public static String message_sleepdisabletext = "";
    public static String message_autodisabletext = "";

    public static String message_btconnecttext = "";
    public static String message_btdisconnecttext = "";

    public static String message_format_battery_status_high="";
    public static String message_format_battery_status="";

    public static String message_format_phone_call = "";
    public static String message_time_signal = "";

    public static String ask_for_direct_reply;
    public static String answer_call;
    public static String answer_send;

    public static String ask_for_confirm_sending;
    public static String answer_read;
    public static String answer_read_again;

    public static String ask_for_reading;

    public static String message_is_too_long = "";

    public static String answer_voice_command_disable;
    public static String answer_voice_command_enable;
    public static String answer_voice_command_configure;
    //

    public static String lastErrorSubstitution = "";
    public static String substitutionDictionary = "";

    public static boolean bDeclareMsgSizeMode = false;
    public static int shake_level = 3;
    public static int long_message_length = 250;
    /**
     * As milliseconds, 43,200,000 is 12 hours (12 × 3,600,000).
     */
    public static int donotrepeat_interval = 43200000;

    public static boolean isWiredHeadsetOn = false;

    public static String app_gmail = "com.google.android.gm";
    public static String app_mms = "com.android.mms";
    public static String app_whatsapp = "com.whatsapp";
    public static String app_whatsapp_business = "com.whatsapp.w4b";
    public static String app_telegram = "org.telegram.messenger";
    public static String app_calendar = "com.android.calendar";
    public static String app_deskclock = "com.android.deskclock";
    public static String app_facebook = "com.facebook.katana";
    public static String app_instagram = "com.instagram.android";
    public static String app_messenger = "com.facebook.orca";
    public static String app_youtube = "com.google.android.youtube";


    public static String app_local_avviso_chiamata = "com.android.phone";
    public static String app_local = "com.telbevio.notify";
    public static String notify_apps = "xxx";

    public static String whatsapp_vocal_note_keywords = "";
    public static String telegram_vocal_note_keywords = "";

    private static int absMsgInfoIdx = 0;
    public static ArrayList<MsgInfo> msgInfoList = new ArrayList<MsgInfo>();

    public static long previousbatterylevel = 0;
    public static long lasttimebatterylevel = 0;
    public static long lasttimewidgetupdate = 0;

    private static String[] message_block = {"{PACKAGE}", "{TITLE}", "{TICKER}", "{OBJECT}"
            , "{TEXT}", "{WTITLE}", "{WOBJECT}", "{NONUMBER}"};


    public static String notificationTitle = "";
    public static String notificationText = "";
    public static String sMedia = "";


    /**
     * 1000 * 60 * 15 = 900,000 ms, which is 15 minutes.
     */
    static final int OLDMESSAGETIME = 1000 * 60 * 15;


    static SOUNDMEDIA currentSoundMedia = SOUNDMEDIA.SPEAKER;

    static String chosenAdvicetone = "";
    static AUDIOPROFILE audioProfile = AUDIOPROFILE.PROFILE1;
    static boolean audioProfileInCallMode = true;
    static boolean audioProfileVoicecallMode = true;


    final static int MINVOLUME = 5;


    static boolean audioProfileNoSpeakerManaged = true;
    static boolean audioProfileSpeakerMode = false;

    static boolean bWakeupScreenOnNotification = false;
    static boolean bWakeupOntopActivity = false;

    public static String connectedBTs = "";
    public static int nBTDeviceConnected = 0;
    public static int nBTNoSAudioDeviceConnected = 0;
    public static int nBTPhoneEmulationDeviceConnected = 0;
    public static int nBTPhoneEmulationDeviceConfigured = 0;


    public static ArrayList<CALENDAR> sleepPeriods = new ArrayList<CALENDAR>();
    public static ArrayList<CALENDAR> configPeriods = new ArrayList<CALENDAR>();
    public static String currentconfigfilename = "";
    public static long currentconfiglasttime = 0;
    public static boolean isConfigurationChanged = false;
    public static String bluetoothForcedMode = "";

    public static enum SOUNDMEDIA {MUTE, SPEAKER, BLUETOOTH, BLUETOOTHONMUSIC, HEADSET};


    public static long lasttime_warning_orario = 0;

    // parametri modificabili
    public static boolean bdonotrepeat = true;
    public static boolean bskipnotreplyablemessages = true;

    public static boolean bdonotchangevolumes = true;
    public static int changeVolumeMethod = 1;
    public static boolean bdonotchangevolumeNotification = false;

    public static boolean bWhatsappGroups = true;
    public static boolean bWidgetBig = false;
    public static boolean bStatusIcon = true;
    public static boolean bFullStatusText = false;

    public static boolean bVocalizeInLowercase = false;

    public static String scWhatsappGroups = "@";

    public static boolean bShowVolume = false;

    public static boolean bTabsVisible = true;

    public static boolean bdonotremoveautoenable = false;
    public static boolean bautoenableOnHeadset = true;

    public static String sequenceToRemove = "";
    public static String appsToAdd = "";

    public static boolean bURLremoval = false;
    public static boolean bSpecialsremoval = false;
    public static boolean bSubstitution = false;

    public static boolean bConfirmRead = false;
    public static boolean bDirectReply = false;

    public static boolean bCommandMixedMode1 = false;
    public static boolean bCommandMixedMode2 = false;

    public static boolean bBeepBeforeSpeaking = false;

    public static boolean bRestoreOnCrash = false;
    public static String backupDirName = "";

    public static boolean bHorizontalMode = false;

    public static boolean bAutoReplyToCall = false;
    public static int number_rings_before_reply_to_call = 3;
    public static boolean isVivaVoce = false;

    public static String exclusionslist = "";
    public static String engineTTS = "default";

    public static boolean bVocalCommandsTest = false;


    public static boolean bForcedMultimediaMode = false;
    public static boolean bForcedCarStereoMode = false;


    public static boolean bCallWarningForcedOnSpeaker = false;

    public static boolean bWhatsappBusiness = false;
    public static boolean bAccodaDuranteTelefonata = true;


    public static int languageAvailability = -10;
    public static List<Locale> localeList = new ArrayList<Locale>();
    /**
     * -1 is not a valid index into localeList. Check it before calling get(), which would throw
     * IndexOutOfBoundsException.
     */
    public static int localeListSelected = -1;

    public static int max_cycles_for_reply = 3;
    public static int modeWAvocal = 1;

    public static boolean bPassAllNotifications = false;
    public static boolean bSuspendMessages = false;

    public static int optionsDescrSizeNorm = 10;
    public static int optionsDescrSizeBig = 13;
    public static int optionsDescrSize = 10;
    public static boolean bWidgetOpaque = false;
    public static boolean bWidgetInHomePage = false;
    public static int nWidgetFrameSize = 8;
    public static boolean bDarkTheme = false;
    public static int TabHostActivityReloadMode = 0;
    public static boolean bNoMoreWarnings = false;
    public static int initial_phase = 0;

    public static long max_tolerance_before_vocal_message = 3;

    public static String[] activities = new String[]{"STILL", "ONWALK", "ONRUN", "ONBIKE", "ONCAR"};
    public static boolean isInMovement = false;
    /**
     * The default is one of the five names in activities.
     */
    public static String activityID = "ONCAR";
    public static int activityConfidence = 1;

    public static int timeoutonmove = 3;
    public static long lastactivitytime = 0;
    public static long lastactivityACTIVEtime = 0;

    public static boolean enable_bluetooth_on_movement = false;
    public static boolean disable_bluetooth_on_timeout = false;

    static String javaCodeFilename = "";

    static long lastJavaScriptTimerRun = 0;
    /**
     * 30 * 1000 = 30,000 ms, which is 30 seconds.
     */
    static long timerJava = 30 * 1000;

    /**
     * Valid indexes are 0..99, and each slot is null until assigned.
     */
    static String[] javaSlots = new String[100];

    /**
     * These are plain HashMaps and are not synchronized. final fixes only the reference, so
     * entries can still be added, replaced and cleared.
     */
    public static final Map<String, String> installedPackagesNames = new HashMap<String, String>();
    public static final Map<String, Drawable> installedPackagesIcons = new HashMap<>();

    public static boolean gotAllPackages = false;

    /**
     * This is a regex character class holding U+200E (left-to-right mark). Further characters
     * belong inside the brackets, so the pattern still matches a single character from the set.
     */
    public static String listaCaratteriSpuri = "[\u200e]";
    public static String listaLog = "";

    // altre preferenze

    public static boolean messageAutoSaveEnabled = false;
    public static boolean logEnabled = false;

    public static int typeLog = 0;


    private static int battery_step = 5;

    public static boolean bFirstRun = true;
    public static boolean bSelfTestAtStartup = true;

    public static int nSentNotifications = 0;
    public static long timeLastSentNotifications = 0;


}
