package com.telbevio.notify;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly all state is static, so it is shared by every instance and by other classes in the
 * process. It survives the service being unbound and rebound, and returns to these initial values
 * only when the process restarts.
 *
 * Notification listener whose shared state lives in static fields, read and written by the
 * receivers and the periodic verification task below.
 *
 * Listens for posted notifications and turns them into queued messages to be read aloud.
 *
 * Notification listener that also receives sensor events. Settings live in public static fields so
 * other components can read them without holding an instance; getPreferences refreshes them from
 * storage.
 *
 * Listener service whose static fields hold the live copy of every user option. Each option is
 * kept in two places, the static field and a stored preference, and setOption keeps the two in
 * step.
 *
 * The system binds this as a NotificationListenerService only after the user grants notification
 * access. As a SensorEventListener it gets sensor callbacks only while registered with a
 * SensorManager.
 */
//
// NotificationService is the main Android Service used to receive the Android System Notifications
//
@SuppressLint("NewApi")
public class NotificationService extends NotificationListenerService implements SensorEventListener {
    private static String TAG = "NOTIFY";

    /**
     * Set in onCreate from getApplicationContext; the static helpers and callbacks here rely on
     * it.
     */
    private static Context contextNS;
    private static SensorEventListener mListener;
    private static Sensor senAccelerometer;
    private static SensorManager senSensorManager;

    /**
     * These statics are process-wide, so every caller of the static helpers sees the same
     * settings.
     */
	/**
	 * A single shared preferences helper. Every read and write in getPreferences goes through it.
	 */
    /**
     * Created at class load, before any service instance exists.
     */
    public static StoredPreferences storedPreferences = new StoredPreferences();

    /**
     * Set in onCreate and cleared at the start of onDestroy; non-null means the service is alive.
     */
    private static NotificationService instance = null;

    /**
     * new Handler() binds to the Looper of the thread that loads this class. Runnables posted by
     * vocalizeSelf run there.
     */
    /**
     * Handler() with no arguments binds to the Looper of the thread that first initializes this
     * class, and throws if that thread has no Looper. The first access to any static member of
     * this class must therefore come from a thread with a Looper, normally the main thread.
     */
    private static Handler handler = new Handler();
    /**
     * Period of the verification task in ms. It must stay between 1 and 60000 (see the per-minute
     * widget check).
     */
    // period of the verification task in milliseconds
    
    public static int thCycle = 5000;
    /**
     * Starts at -1 so that the first cycle counts as 0.
     */
    private static int numberCycles = -1;

  // check status interval
    
    /**
     * It starts equal to TelephonyManager.EXTRA_STATE_IDLE, so string comparisons against the
     * EXTRA_STATE_* values work before any update is stored.
     */
    public static String callState = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * One slot per debug category. See setDebugMessage for which id writes which slot.
     */
    /**
     * All eight slots start as null, not "", until something assigns them, so readers must allow
     * for null.
     */
    public static String[] debugLine = new String[8];
    public static int screenBrightness = 0;

  // variables for version control
  
    public static String versionName = "";
    public static String storedversion = "";
	/**
	 * Stays 0 unless assigned elsewhere. At 0 the SDK check in getPreferences never forces
	 * modeWAvocal to 0.
	 */
    public static int targetSdkVersion = 0;

  // variables for defining the options filter to show on the options list
  
	
	/**
	 * Set to 0 when expert mode is turned off or option lookup ends, and to -1 while option lookup
	 * is active.
	 */
    public static int nOptionStack = 0;
    public static ArrayList<Integer> optionList = new ArrayList<Integer>();
	/**
	 * Set to 1 or 0 by the EXPERT option; it starts at -1 until that option is set.
	 */
    public static int nExpertLevel = -1;
    public static boolean bVocalCommandMode = false;
    public static boolean bVocalCommandPrivateMode = false;

    public static long volumeNotif = 100;
    public static boolean bSettingsAlreadyRead = false;
  // general app settings
  
    // global preferences recovered from file:
    
    public static boolean benabled = true;
    public static boolean bprivate_mode = false;
	
	/**
	 * 0 means all messages, 1 is set by SHORTMESSAGEENABLE and 2 by SHORTMESSAGEMAILENABLE. Both
	 * options write this same field and key.
	 */
    public static int nOnly_short_messages = 0;

    public static boolean bwarning_if_BT_connection = false;
    public static boolean bwarning_if_BT_enabled = false;
    public static boolean bwarning_if_battery_low = false;
 // last status recovered
    
    public static boolean bwarning_if_AUTOENABLE = false;
    public static boolean bwarning_orario = false;
                 // 1 -> only allow short vocal messages
    
 // notifications are enabled
    
    public static boolean bwarning_if_phone_call = false;
    public static boolean bwarningsound = false;
    public static boolean banti_silent_mode = false;
 // warning on enabling and/or disabling
    
    public static boolean benqueue_when_muted = false;
 // enqueue messages when muted
    
    public static boolean benqueue_when_disabled = false;

	
	//shake and media button modes
	
 // enqueue messages when not enabled
    
    public static boolean bshake_mode = false;
    public static boolean bheadset_mode = false;
    public static boolean bSilenceONScreenOn_mode = false;
 // shake to stop
    
    public static boolean bdebug_mode = false;
    public static boolean bConfigurationCalendar = false;
    public static boolean bConfigurationsAreSavedExternally = true;
 // debug mode
    
    public static boolean bLogicAndOnAutoEnable = true;

    public static boolean bAutoenableoncharge_mode = false;
    public static boolean bcheck_if_locked = false;
    public static boolean bConnectAndStart_mode = false;
    public static boolean bAutoenableonmovement_mode = false;
    public static int AutoEnablingCondition = -1;
 // 0 = disable, 1 = enable, -1 = unchanged

    
    public static boolean bsleep_mode = false;
    public static boolean bsleep_override_mode = false;
 // auto-enabling conditions override sleep
    
    public static boolean bsleep_override_connection_mode = false;
 // bluetooth connection overrides sleep
    
    public static boolean bwas_sleeping = false;
    public static int autoBTcondition = -1;


 //30 secs

    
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
  // raw files for beeps
  
    public static AssetFileDescriptor bleepsound = null;
    public static AssetFileDescriptor beepnorec = null;
    public static AssetFileDescriptor beeperror = null;

    /**
     * In-memory copy of the notification history, mirrored to the "jsonNotifiche" preference on
     * every change.
     */
    public static String jsonStringNotifiche = "";
    /**
     * Cap shared by msgInfoList and the JSON history.
     */
	/**
	 * Default history cap. getPreferences overrides it from the key "max_hist_notif", not from the
	 * field name.
	 */
    /**
     * Upper bound on the number of notifications loaded from jsonStringNotifiche.
     */
    public static int MAXHISTNOTIF = 50;
    static boolean isPlugged = false;
    public static String passwordMessages = "";
    public static boolean bTimeFormat24H = true;

                    // exclusions list
    /**
     * 0 means messages are never held back for concatenation.
     */
    /**
     * Milliseconds to keep merging messages from one sender before speaking. 0 disables merging.
     */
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

    // -----------------------------------------
    
    /**
     * Time window with HHMM start and end, inclusive epoch-millisecond date bounds and d1..d7
     * indexed by DAY_OF_WEEK - 1.
     */
    // Class to define custom calendar options for the profiles
    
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
     * Every new entry has flagexist set to true.
     */
  /**
   * A bonded device entry. flagexist is true on construction; updateBondedDevices uses it to mark
   * entries still bonded.
   */
    // -----------------------------------------
    
    /**
     * One bluetooth device known to the app; flagexist always starts true.
     */
    // static class to retain bluetooth connections/disconnections
    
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
    // -----------------------------------------
    
    private static String jsonConnectableDevices = "";
    public static BluetoothHeadset mBluetoothHeadset = null;

    public static String[] settingsfilelist = new String[]{"default"};
    /**
     * -1 means no configuration has been picked yet; the first ConfigCommand moves it to index 0.
     */
    public static int posconfigfile = -1;
    public static long lasttimeconfigfile = 0;
    public static long lasttime_RESTART = 0;
    public static int number_consecutive_restarts = 0;

 //in msec
    /**
     * Must be at least 60000 ms, because the time-signal check divides it by one minute.
     */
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
     * getBTAudioProfile numbers these profiles 1 to 4 by their order here and never reads the type
     * values (0, 1, 10, 2), so changing a type does not change the "-BTn" status label.
     */
	/**
	 * Each profile carries an AudioManager mode value in type.
	 */
    //audio profile
    
    // Audio profile id
    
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
	/**
	 * The prompt and answer strings stay null until getPreferences reaches them. Their defaults
	 * come from string resources, not from the previous field value.
	 */
    public static String answer_call;
    public static String answer_send;

    public static String ask_for_confirm_sending;
    public static String answer_read;
    public static String answer_read_again;

    public static String ask_for_reading;

    public static String message_is_too_long = "";

    /**
     * Holds the action label texts.
     */
    public static String answer_voice_command_disable;
    public static String answer_voice_command_enable;
    public static String answer_voice_command_configure;
    //

    public static String lastErrorSubstitution = "";
    public static String substitutionDictionary = "";

    public static boolean bDeclareMsgSizeMode = false;
    ///////////////////////////////////////////////////////////////////////////////////
    // global preferences:

    // accelerometer -> tts
    
    public static int shake_level = 3;
          // time in milliseconds to wait for concatenating messages
    
    public static int long_message_length = 250;
             // max message length allowed in case nOnly_short_messages==1
    /**
     * 12*60*60*1000 = 43200000 ms.
     */
    /**
     * As milliseconds, 43,200,000 is 12 hours (12 × 3,600,000).
     */
    public static int donotrepeat_interval = 43200000;

    public static boolean isWiredHeadsetOn = false;

   // 12 hours in milliseconds, max time until same message is repeated
    
    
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
	/**
	 * Equals this package's name. getPreferences uses it to drop the app itself from notify_apps.
	 */
    public static String app_local = "com.telbevio.notify";
    public static String notify_apps = "xxx";

    public static String whatsapp_vocal_note_keywords = "";
    public static String telegram_vocal_note_keywords = "";

    private static int absMsgInfoIdx = 0;
    /**
     * Oldest message at index 0. New messages are appended at the end.
     */
    /**
     * Static state, shared by every instance of the service and by static callers.
     */
    // lista di attesa voci se squilla il telefono

    
    public static ArrayList<MsgInfo> msgInfoList = new ArrayList<MsgInfo>();

    public static long previousbatterylevel = 0;
    public static long lasttimebatterylevel = 0;
    public static long lasttimewidgetupdate = 0;

    // Placeholder blocks that placeVariableBlocksInMessage substitutes, indexed by their switch case
    
    private static String[] message_block = {"{PACKAGE}", "{TITLE}", "{TICKER}", "{OBJECT}"
            , "{TEXT}", "{WTITLE}", "{WOBJECT}", "{NONUMBER}"};


    /**
     * Last posted title and text. Used to skip unchanged posts.
     */
    public static String notificationTitle = "";
    public static String notificationText = "";
    public static String sMedia = "";


    /**
     * 1000 * 60 * 15 = 900,000 ms, which is 15 minutes.
     */
    static final int OLDMESSAGETIME = 1000 * 60 * 15;


    /**
     * MUTE turns the enabled status from green to orange.
     */
    static SOUNDMEDIA currentSoundMedia = SOUNDMEDIA.SPEAKER;

    static String chosenAdvicetone = "";
    static AUDIOPROFILE audioProfile = AUDIOPROFILE.PROFILE1;
    static boolean audioProfileInCallMode = true;
    static boolean audioProfileVoicecallMode = true;


    final static int MINVOLUME = 5;


    static boolean audioProfileNoSpeakerManaged = true;
    static boolean audioProfileSpeakerMode = false;

    static boolean bWakeupScreenOnNotification = false;
            // wake up screen each time a notification is received
    
    static boolean bWakeupOntopActivity = false;

    public static String connectedBTs = "";
    public static int nBTDeviceConnected = 0;
   // number of connected BT devices
    
    public static int nBTNoSAudioDeviceConnected = 0;
   // number of connected No SAudio device BT devices
    
    public static int nBTPhoneEmulationDeviceConnected = 0;
    public static int nBTPhoneEmulationDeviceConfigured = 0;


    public static ArrayList<CALENDAR> sleepPeriods = new ArrayList<CALENDAR>();
    public static ArrayList<CALENDAR> configPeriods = new ArrayList<CALENDAR>();
   // number of connected Auto Phone Emulation BT devices

    
    public static String currentconfigfilename = "";
    public static long currentconfiglasttime = 0;
    public static boolean isConfigurationChanged = false;
    public static String bluetoothForcedMode = "";

    // media used for vocalization messages
    
//can be blank, or FORCED, or MUSIC
    
    // Sound route ids
    
    public static enum SOUNDMEDIA {MUTE, SPEAKER, BLUETOOTH, BLUETOOTHONMUSIC, HEADSET}


 //1 hours
    
    public static long lasttime_warning_orario = 0;

         // allow call warning messages while the phone is ringing
    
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
 // global condition for auto-[en|dis]abling
    
    public static boolean bautoenableOnHeadset = true;

    public static String sequenceToRemove = "";
    public static String appsToAdd = "";

    public static boolean bURLremoval = false;
    public static boolean bSpecialsremoval = false;
    public static boolean bSubstitution = false;

    public static boolean bConfirmRead = false;
         // allow messages from WhatsApp GROUPS
    
 // legge il nome dell'app e il messaggio e attende conferma
    
    public static boolean bDirectReply = false;

    public static boolean bCommandMixedMode1 = false;
    public static boolean bCommandMixedMode2 = false;

    public static boolean bBeepBeforeSpeaking = false;

    public static boolean bRestoreOnCrash = false;
 // attende la risposta al messaggio dell'app
    
    public static String backupDirName = "";

    public static boolean bHorizontalMode = false;

 // contiene la directory di backup dei dati
    
    public static boolean bAutoReplyToCall = false;
    public static int number_rings_before_reply_to_call = 3;
    public static boolean isVivaVoce = false;

    public static String exclusionslist = "";
    public static String engineTTS = "default";

    public static boolean bVocalCommandsTest = false;


    public static boolean bForcedMultimediaMode = false;
   // autoreply into phone calls
    
    public static boolean bForcedCarStereoMode = false;


    public static boolean bCallWarningForcedOnSpeaker = false;

    public static boolean bWhatsappBusiness = false;
    /**
     * true queues messages during a call. false lets checkVocalizations speak them during the
     * call.
     */
    public static boolean bAccodaDuranteTelefonata = true;


    /**
     * -1 and -2 are treated as no language available; -10 is the value before any check.
     */
    /**
     * The starting value -10 is neither -1 nor -2, so "-NOLANGUAGE" is not shown before a real
     * value is stored.
     */
    public static int languageAvailability = -10;
    public static List<Locale> localeList = new ArrayList<Locale>();
    /**
     * -1 is not a valid index into localeList. Check it before calling get(), which would throw
     * IndexOutOfBoundsException.
     */
    public static int localeListSelected = -1;

    public static int max_cycles_for_reply = 3;
    public static int modeWAvocal = 1;

                 // text appended to truncated messages

    
    public static boolean bPassAllNotifications = false;
 // audio profile is in speaker mode
    
    public static boolean bSuspendMessages = false;

    public static int optionsDescrSizeNorm = 10;
    public static int optionsDescrSizeBig = 13;
	
	/**
	 * The sign and the size are stored together. The magnitude is the description size, and a
	 * negative value means OPTIONSICON is on.
	 */
    public static int optionsDescrSize = 10;
    public static boolean bWidgetOpaque = false;
    public static boolean bWidgetInHomePage = false;
    public static int nWidgetFrameSize = 8;
    public static boolean bDarkTheme = false;
    public static int TabHostActivityReloadMode = 0;
    public static boolean bNoMoreWarnings = false;
    public static int initial_phase = 0;

    /**
     * A message waiting for its audio file is dropped once its tolerance counter exceeds this
     * value.
     */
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
     * Interval between onTimer script runs.
     */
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
     * Regex character class, not a literal string. Every character listed inside the brackets
     * (here U+200E, the left-to-right mark) is deleted from message fields by
     * eliminaCaratteriSpuri.
     */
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


    /**
     * Minimum change in battery percentage between two battery warnings. Also the rounding unit
     * for previousbatterylevel.
     */
    private static int battery_step = 5;

    public static boolean bFirstRun = true;
    public static boolean bSelfTestAtStartup = true;

 // contiene le definizioni dei codici Java da eseguire (vuoto se nessuno, altrimenti separato da ;)

    
    public static int nSentNotifications = 0;
      // numero di notifiche inviate dopo l'ultimo test di autovalutazione
    
    public static long timeLastSentNotifications = 0;

    /*
    Bluetooth connection Receiver (e.g. Headset m/c, car)
    Handling of connection/disconnection.
    */
    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch(state) {
                case BluetoothAdapter.STATE_OFF:
                    appendLog("NotificationService::BroadcastAdapter:ACTION_STATE_CHANGED(OFF)");
                    StoredPreferences.writeLogData(context,"BLUETOOTH", "BLUETOOTH(OFF)");
                    updateSoundMedia(context);
                    break;
                case BluetoothAdapter.STATE_ON:
                    appendLog("NotificationService::BroadcastAdapter:ACTION_STATE_CHANGED(ON)");
                    StoredPreferences.writeLogData(context,"BLUETOOTH", "BLUETOOTH(ON)");
                    updateSoundMedia(context);
                    break;
                }
            }
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String btname = "";
                // A device or its name may be null. The announcement then uses an empty name.
                if(device!=null && device.getName()!=null)
                    btname = device.getName().trim();
                appendLog("NotificationService::BroadcastReceiver:ACTION_ACL_CONNECTED:"+btname);
                StoredPreferences.writeLogData(context,"BLUETOOTH", "CONNECTED:"+btname);

                lasttime_devBT_conn = new Date().getTime();;

                int posd = updateBondedDevices(context, 1, btname);
                // An unknown or out-of-range device index returns here. That also skips the
                // sound-media update and the onBluetooth script call at the end of onReceive.
                if (posd < 0 || posd >= bluetoothConnectableDevices.size()) {
                    return;
                }
                updateSoundMedia(context);
                if(bwarning_if_BT_connection && !bSuspendMessages) {
                    boolean bfound = false;
                    for(int i=0;i<bluetoothConnectableDevices.size();i++) {
                        BCONNECT bconnect = bluetoothConnectableDevices.get(i);
                        if(bconnect.name.equals(btname) && bconnect.enabled){
                            bfound=true;
                            break;
                        }
                    }
                    // Announces every device when the per-device filter is off. Otherwise it
                    // announces only devices listed and enabled.
                    if ((bwarning_if_BT_enabled==false) || (bwarning_if_BT_enabled && bfound)) {
                        String voc = message_btconnecttext.replace("{BTDEVICE}", btname);
                        vocalizeSelf(context, OPTIONS.WARNBTCONNECTBUTTON.ID, 1, voc, delayVocalizationTime+3500);
                    }
                }
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String btname = "";
                if(device!=null && device.getName()!=null)
                    btname = device.getName().trim();
                appendLog("NotificationService::BroadcastReceiver:ACTION_ACL_DISCONNECTED:"+btname);
                StoredPreferences.writeLogData(context,"BLUETOOTH", "DISCONNECTED:"+btname);
                int posd = updateBondedDevices(context, 2, btname);

                // Same early return as on connect: no media update, no announcement and no
                // onBluetooth script call.
                if (posd < 0 || posd >= bluetoothConnectableDevices.size()) {
                    return;
                }
                updateSoundMedia(context);
                if(bwarning_if_BT_connection && !bSuspendMessages) {
                    boolean bfound = false;
                    for(int i=0;i<bluetoothConnectableDevices.size();i++) {
                        BCONNECT bconnect = bluetoothConnectableDevices.get(i);
                        if(bconnect.name.equals(btname) && bconnect.enabled){
                            bfound=true;
                            break;
                        }
                    }
                    if ((bwarning_if_BT_enabled==false) || (bwarning_if_BT_enabled && bfound)) {
                        String voc = message_btdisconnecttext.replace("{BTDEVICE}", btname);
                        vocalizeSelf(context, OPTIONS.WARNBTCONNECTBUTTON.ID, 2, voc, delayVocalizationTime+2500);
                    }
                }
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                updateSoundMedia(context);
            }
            else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
                int audioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if(audioState==AudioManager.SCO_AUDIO_STATE_CONNECTED){
                    scoconnectionstate=SCOCONNECTIONSTATE.CONNECTED;
                    appendLog("NotificationService::BroadcastReceiver:SCO_AUDIO_STATE_CONNECTED");
                    StoredPreferences.writeLogData(context,"BLUETOOTH", "SCO/CONNECTED");
                } else if(audioState==AudioManager.SCO_AUDIO_STATE_DISCONNECTED){
                    scoconnectionstate=SCOCONNECTIONSTATE.DISCONNECTED;
                    appendLog("NotificationService::BroadcastReceiver:SCO_AUDIO_STATE_DISCONNECTED");

                    // When SCO audio drops in phone emulation mode, the current speech is stopped.
                    // Mixed mode 2 allows this only in phase 0.
                    if(checkIfPhoneEmulationMode(context)) {
                        if (!bCommandMixedMode2){
                            stopCurrentVocalization(context);
                        }
                        else if (bCommandMixedMode2 && nCommandMixedMode2Phase==0){
                            stopCurrentVocalization(context);
                        }

                        StoredPreferences.writeLogData(context,"BLUETOOTH", "SCO/DISCONNECTED");

                    }
                }
            }

            // Runs after every action this receiver handles, including unrecognised adapter
            // states, but not after the early returns above.
            RunJavaScript(context,"onBluetooth",null);
        }
    };


    private static final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override public void onReceive(Context arg0, Intent intent){
            try {
                appendLog("NotificationService::mBatInfoReceiver()");
                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // EXTRA_VOLTAGE is in millivolts. The integer division happens before the double
                // assignment, so 4187 becomes 41, and the next line gives 4.1 V, truncated to one
                // decimal.
                double voltage=intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,0)/100;
                voltage=((int)voltage)/10.0;
                // Temperature arrives in tenths of a degree Celsius: 312 becomes 31.2.
                double temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0;

                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,0);
                isPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;

                // The wireless charging constant exists only from API 17, hence the version check.
                if(android.os.Build.VERSION.SDK_INT>16)
                    isPlugged = isPlugged || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

                String status = "";
                if(isPlugged){
                    status = arg0.getResources().getString(R.string.charging_status);
                } else {
                    status = arg0.getResources().getString(R.string.not_charging_status);
                }

                // The sound media is refreshed before the early returns below, so it stays current
                // even when battery warnings are off.
                NotificationService.updateSoundMedia(arg0);

                if (!NotificationService.bSuspendMessages && !isAppSleeping(arg0)) {
                    // Silent media suppresses the warning unless anti-silent mode is on.
                    if (currentSoundMedia == SOUNDMEDIA.MUTE && banti_silent_mode == false){
                        return;
                    }

                    if(benabled==false){
                        return;
                    }

                    if(!bwarning_if_battery_low) {
                        return;
                    }

                    appendLog("NotificationService::mBatInfoReceiver:level:"+level+" ["+batteria_soglia+"-"+batteria_soglia_high+"]"+", isplugged="+isPlugged);

                    // Warns only while discharging at or below the low threshold, or while
                    // charging at or above the high threshold.
                    if( (!isPlugged && level<=batteria_soglia) || (isPlugged && level>=batteria_soglia_high) ) {

                        Date d = new Date();
                        long time = d.getTime();

                        // A warning is raised only when the level has moved at least battery_step
                        // points from the last reported level, in either direction.
                        if (((level % battery_step) == 0 && (Math.abs(level - previousbatterylevel) >= battery_step)) ||
                                Math.abs(level - previousbatterylevel) >= battery_step) {
                            lasttimebatterylevel = time;
                            // Stores the level rounded down to a multiple of battery_step. For
                            // example, level 17 with step 5 stores 15, so the next warning needs
                            // 10 or less, or 20 or more. Starting from 0, the first low-battery
                            // reading at or below the threshold (20) always qualifies.
                            previousbatterylevel = (level / battery_step) * battery_step;

                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.getDefault());
                            String currentDateTime = sdf.format(new Date());

                            MsgInfo msg = new MsgInfo();
                            msg.pkgname = app_local;
                            msg.title = arg0.getResources().getString(R.string.message_battery);
                            msg.object = level + "% " + temperature + "°C " + voltage + "VOLT " + status;
                            msg.object = "";
                            msg.ticker = "";
                            msg.text = "";
                            msg.lastextraline = "";
                            msg.notification_when = time;
                            msg.header = msg.title;

                            String mformatbatstatus = message_format_battery_status;
                            if(level>=batteria_soglia_high){
                                mformatbatstatus = message_format_battery_status_high;
                            }

                            // Celsius times 1.8 plus 32, truncated to one decimal. For example,
                            // 31.2 gives (int)(320+561.6)=881, which becomes 88.1.
                            double temperaturef = (int)(320+(18*temperature))/10.0;

                            msg.vocmsg = mformatbatstatus.replace("{CHARGE}", ""+(level)+"%");
                            msg.vocmsg = msg.vocmsg.replace("{TEMPC}", ""+temperature+"° Celsius");
                            msg.vocmsg = msg.vocmsg.replace("{TEMPF}", ""+temperaturef+"° Fahrenheit");
                            msg.vocmsg = msg.vocmsg.replace("{VOLTAGE}", ""+voltage+" "+arg0.getResources().getString(R.string.VOLT));
                            msg.vocmsg = msg.vocmsg.replace("{VOLTAGENOV}", ""+voltage);
                            msg.vocmsg = msg.vocmsg.replace("{STATUS}", ""+status);
                            msg.content = msg.vocmsg+"\n"+currentDateTime;

                            msg.type = MsgInfo.MSGTYPE.AVVISOBATTERIA;

                            addNotificationToMsgList(arg0,msg);
                            checkVocalizations(arg0,null);
                        }
                    }
                }
            } catch(Exception e) {
                appendLog("NotificationService::mBatInfoReceiver:ERROR:"+ e.getMessage());

            }
        }
    };


    private float last_x, last_y, last_z;
    private static int SHAKE_THRESHOLD = 1500;

    private Handler mHandler = new Handler();
    PendingIntent pendingIntentForActivity = null;
    // component to receive sensor event about activity recognized
  
    // ACTIVITY RECOGNITION START
    
    public GoogleApiClient mApiClientForActivity;
  /**
   * Detection interval in milliseconds passed to requestActivityUpdates.
   */
    private int actcycle = 5000;
 // 5 seconds;

  
    private BroadcastReceiver mPowerScreenOnOffReceiver = null;

    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender must put a "type" extra on the intent. Values not listed below are
            // ignored.
            String type = intent.getStringExtra("type");
            if (type.equals("checkvocalizations")) {
                appendLog("NotificationService::onNotice:checkvocalizations");
                checkVocalizations(context, null);
                updateNotificationListToJson(context);
            } else if (type.equals("startActivityUpdates")) {
                appendLog("NotificationService::onNotice:startActivityUpdates");
                startActivityUpdates(context, true);
            } else if (type.equals("stopActivityUpdates")) {
                appendLog("NotificationService::onNotice:stopActivityUpdates");
                startActivityUpdates(context, false);
            }

        }
    };

           // for debugging purposes, skips the message filters

/* HEADER, CONTENT AND VOCALIZE FIELDS ARE LOADED FROM STORED PREFERENCES, THEN THE MESSAGE IS FILTERED AND QUEUED. */

    
    private final Map<String, Long> pkgLastNotificationWhen = new HashMap<>();

    /*
    * TIMED TASK
    */
    private Runnable mVerificationTask = new Runnable() {
        @Override
        public void run() {

            appendLog("NotificationService::mVerificationTask(E:"+benabled+", PROFILE:"+audioProfile+", Media:"+currentSoundMedia+")");

            Date d = new Date();
            long time = d.getTime();

            numberCycles++;

            // Uses the static context because this task has no context of its own.
            checkAndSetConfigurations(contextNS);

            int n = 0;
            while (n<msgInfoList.size()) {
                MsgInfo msgToSpeek=msgInfoList.get(n);
                if(msgToSpeek.vocalized == TTSService.VOCSTATE.WAITINGVOCFILE){
                    String opus = getLastVocalMessage(contextNS,msgToSpeek);
                    appendLog("NotificationService:mVerificationTask:checkVocalFile("+msgToSpeek.content+")");
                    //Sometimes the file audio has not yet been ready
                    if(opus==null && msgToSpeek.tolerance_before_vocal_message>NotificationService.max_tolerance_before_vocal_message){
                        // A message is dropped only when its audio file is still missing and its
                        // tolerance counter exceeds max_tolerance_before_vocal_message. Otherwise
                        // it keeps waiting for later cycles.
                        msgInfoList.remove(n);
                        updateNotificationListToJson(contextNS);
                        // Steps back after a removal so the n++ below lands on the element that
                        // moved into slot n.
                        n--;
                    }
                    else if(opus!=null){
                        msgToSpeek.OPUS=opus;
                        msgToSpeek.vocalized=TTSService.VOCSTATE.NONE;
                        appendLog("NotificationService:mVerificationTask:checkVocalFile["+n+"]:"+opus);

                        Intent rintent = new Intent("Msg");
                        rintent.putExtra("type", "messagevocalizationupdate");
                        LocalBroadcastManager.getInstance(contextNS).sendBroadcast(rintent);
                    }
                }
                n++;
            }

            // The onTimer script runs at most every timerJava ms: with the defaults, every sixth
            // cycle.
            if(time-lastJavaScriptTimerRun>=timerJava) {
                RunJavaScript(contextNS, "onTimer", null);
                lastJavaScriptTimerRun = time;
            }

            ServiceActivityRecognized.checkActivity();
            ServiceActivityRecognized.check_TIMEOUT_onMovement(0);

            if(benabled && bwarning_orario && !bSuspendMessages && !isAppSleeping(contextNS)) {
                if ((currentSoundMedia != SOUNDMEDIA.MUTE || banti_silent_mode==true) && callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    //check warning_orario
                    if ( ((time-lasttime_warning_orario)>(60*1000) ) && ( ((time / (60*1000)) % (warning_orario_interval / (60 * 1000))) == 0 || ((time - lasttime_warning_orario) >= warning_orario_interval))) {
                        try{
                            if(!TTSService.isSpeakingTTS()) {
                                // The timestamp is set only when nothing is being spoken. A busy
                                // cycle is retried on the next run instead of losing the signal.
                                lasttime_warning_orario = time;
                                SimpleDateFormat sdft;
                                SimpleDateFormat sdfd;
                                try {
                                    if(bTimeFormat24H)
                                        sdft = new SimpleDateFormat("HH:mm", Locale.ITALIAN);
                                    else
                                        sdft = new SimpleDateFormat("hh:mm aa", Locale.US);

                                    sdfd = new SimpleDateFormat("dd/MMMM/yyyy", Locale.getDefault());
                                } catch (Exception e1) {//OLD FORMAT
                                    sdft = new SimpleDateFormat("HH:mm", Locale.ITALIAN);
                                    sdfd = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                                    appendLog("NotificationService::mVerificationTask:bwarning_orario:ERROR0:" + e1.getMessage());
                                }
                                try {
                                    String vmsg = message_time_signal.replace("{TIME}", sdft.format(new Date()));
                                    vmsg = vmsg.replace("{DATE}", sdfd.format(new Date()));
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy HH:mm", Locale.getDefault());

                                    MsgInfo msg = new MsgInfo();
                                    msg.pkgname = app_local;
                                    msg.title = "";
                                    msg.object = "";
                                    msg.text = "";
                                    msg.notification_when = new Date().getTime();
                                    msg.header = vmsg;
                                    msg.content = contextNS.getResources().getString(R.string.opt_warnorariobutton) + "\n" + sdf.format(new Date(time));
                                    msg.vocmsg = vmsg;
                                    msg.type = MsgInfo.MSGTYPE.AVVISOORARIO;

                                    addNotificationToMsgList(contextNS, msg);
                                    checkVocalizations(contextNS, null);
                                }catch (Exception e) {
                                    appendLog("NotificationService::mVerificationTask:bwarning_orario:ERROR1:" + e.getMessage());
                                }

                            }
                        } catch (Exception e) {
                            appendLog("NotificationService::mVerificationTask:bwarning_orario:ERROR:" + e.getMessage());
                        }
                    }
                }
            }

            updateSoundMedia(contextNS);
            checkVocalizations(contextNS,null);
            ActivityHelpTool.checkHelpDialogue(contextNS,-1,false);

            // 60000/thCycle is the number of cycles per minute: 12 at the default of 5000 ms.
            // thCycle must stay between 1 and 60000, or this is a modulo by zero. numberCycles
            // starts at -1 and is incremented first, so the very first run also refreshes the
            // widget.
            if(numberCycles%(60000/thCycle)==0) {//Only one time a minute
                try {
                    appendLog("NotificationService::mVerificationTask:updateWidgetViews()");
                    NotificationWidgetProvider.updateWidgetViews(contextNS);
                } catch (Exception e) {
                    appendLog("NotificationService::mVerificationTask:UpdateWidget(ERROR):" + e.getMessage());
                }
            }

            // A selected settings file is loaded only once 1500 ms have passed since
            // lasttimeconfigfile. -1 means nothing is pending.
            if(posconfigfile!=-1 && (new Date().getTime())>=(lasttimeconfigfile+1500)){

                try {
                    boolean bp = StoredPreferences.loadPreferencesFromFile(contextNS, settingsfilelist[posconfigfile], 0);

                    if (bp) {
                        Toast.makeText(contextNS, contextNS.getResources().getString(R.string.settings_file_restored_text) + " " + settingsfilelist[posconfigfile], Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(contextNS, contextNS.getResources().getString(R.string.no_settings_file_warning_text) + " " + settingsfilelist[posconfigfile], Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e_load){
                    appendLog("NotificationService::mVerificationTask:loadPreferencesFromFile(ERROR):"+e_load.getMessage());
                }
                // Cleared whether or not loading succeeded, so each selection is attempted only
                // once.
                posconfigfile=-1;
                NotificationWidgetProvider.updateWidgetViews(contextNS);
            }

            ////// linearize timer
            d = new Date();
            time = d.getTime();
            // Aligns the next run to the next multiple of thCycle on the clock, so drift from slow
            // cycles does not build up. For example, with thCycle 5000 and time ending in 12300,
            // time%5000 is 2300 and delta is 2700. Delta always lies between 1 and thCycle, so the
            // task is never reposted with zero delay.
            long delta = thCycle-(time%thCycle);

            mHandler.postDelayed(this, delta);
        }
    };

    private long lastUpdate=0;

    /**
     * The kind of row for each OPTIONS entry. In this table HEADER appears only on separator
     * entries, and BUTTONWCHK appears only on the entry whose id names a group other than its own
     * parent.
     */
    // Option types
    
  // kind of entry in the options list
  enum OPTIONTYPE {
    HEADER,
    BUTTON,
    BUTTONWCHK,
    SELECTION,
    CHECKBOX
  }

    // once connected, request the activity updates and refresh the options
    GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            try {
                Intent intent = new Intent(contextNS, ServiceActivityRecognized.class);
                // FLAG_UPDATE_CURRENT with request code 0 reuses the same PendingIntent across
                // reconnections and refreshes its extras.
                pendingIntentForActivity = PendingIntent.getService(contextNS, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mApiClientForActivity, actcycle, pendingIntentForActivity);
                appendLog("ServicePosition:onCreate:mApiClient:onConnected");
                // The options are refreshed both on success and on failure, so the list is redrawn
                // whichever way the connection ends.
                Intent refreshIntent = new Intent("Msg");
                refreshIntent.putExtra("type", "refreshoptions");
                LocalBroadcastManager.getInstance(TabHostActivity.getCustomAppContext()).sendBroadcast(refreshIntent);
            }
            catch (Exception e) {
                appendLog("MyService::onConnected:ERROR:" + e.getMessage());
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            try {
                appendLog("ServicePosition:onCreate:mApiClient:onConnectionSuspended");
            }
            catch (Exception e) {
                appendLog("MyService::onConnectionSuspended:ERROR:" + e.getMessage());
            }
        }
    };

    // on failure just refresh the options
    GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            appendLog("ServicePosition:onCreate:mApiClient:onConnectionFailed");
            Intent refreshIntent = new Intent("Msg");
            refreshIntent.putExtra("type", "refreshoptions");
            LocalBroadcastManager.getInstance(TabHostActivity.getCustomAppContext()).sendBroadcast(refreshIntent);
        }
    };

  // true while the service instance is alive
  static public boolean isNotificationServiceRunning() {
    return instance != null;
  }

    @Override
    public void onCreate() {
        appendLog("NotificationService::onCreate");
        super.onCreate();
        // register the top exception handler
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());
        contextNS = getApplicationContext();
        // initialize variables
        mListener = this; // set reference for the sensor events
        instance = this;  // set reference for static finding
        lasttime_warning_orario =  new Date().getTime();
        // initialize ID of options
        OPTIONS.refreshID(contextNS);
        // default message formats
        message_format_phone_call = contextNS.getResources().getString(R.string.message_phone_call) + " {TITLE}";
        message_time_signal = contextNS.getResources().getString(R.string.message_time_signal) + " {TIME}";
        message_format_battery_status = contextNS.getResources().getString(R.string.message_battery_status) + " {CHARGE}";
        message_format_battery_status_high = contextNS.getResources().getString(R.string.message_battery_status) + " {CHARGE}";
        message_btconnecttext = "{BTDEVICE} " + contextNS.getResources().getString(R.string.device_connected);
        message_btdisconnecttext = "{BTDEVICE} " + contextNS.getResources().getString(R.string.device_disconnected);
        message_autoenabletext = contextNS.getResources().getString(R.string.warning_autoenabletext);
        message_autodisabletext = contextNS.getResources().getString(R.string.warning_autodisabletext);
        message_sleepenabletext = contextNS.getResources().getString(R.string.warning_sleepenabletext);
        message_sleepdisabletext = contextNS.getResources().getString(R.string.warning_sleepdisabletext);
        message_is_too_long = contextNS.getResources().getString(R.string.message_too_long);
      // read all settings from preferences variables
      if (!bSettingsAlreadyRead) {
        // The flag becomes whatever getPreferences returns. Because it is static, a re-created
        // service in the same process skips this block once a read has succeeded.
        bSettingsAlreadyRead = getPreferences(contextNS);
          setMessageFormatsForDefaultApps(contextNS);
          StoredPreferences.loadPreferencesFromFile(contextNS, "CALENDAR", 1);
          updateSettingFilesList(contextNS);
      }
        // start connection to google activity recognition if is enabled
        if (bAutoenableonmovement_mode && TabHostActivity.hasPermission(contextNS, "android.permission.ACTIVITY_RECOGNITION"))
        startActivityUpdates(contextNS,true);
      // initialize the notifying apps
      InitializeNotifyingApps(contextNS);
      // start timer to check periodically the settings, aligned to the next cycle boundary
      long now = new Date().getTime();
      // Round down to a multiple of thCycle, then add one cycle, so the first check lands on the
      // next cycle boundary. Example with thCycle 5000: now 12345 gives 10000 + 5000 = 15000, so
      // the offset is 2655 ms. When now sits exactly on a boundary, the offset is a full 5000,
      // never 0.
      long next_tone_quarter = (now / thCycle) * thCycle + thCycle;
      long init_offset = next_tone_quarter - now;
      mHandler.postDelayed(mVerificationTask,init_offset);
        String activated_notify = getResources().getString(R.string.app_activated);
        sendNotification(contextNS, activated_notify, "STARTED");
        // initialize the BroadcastReceiver for refresh of app status
        LocalBroadcastManager.getInstance(this).registerReceiver(
                onNotice, new IntentFilter("Msg"));
        // register the battery and bluetooth receivers
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        IntentFilter f1 = new IntentFilter();
        f1.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter f2 = new IntentFilter();
        f2.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter f3 = new IntentFilter();
        f3.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter f4 = new IntentFilter();
        f4.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        IntentFilter f5 = new IntentFilter();
        f5.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        // register the listener
        registerReceiver(mBTReceiver, f1);
        registerReceiver(mBTReceiver, f2);
        registerReceiver(mBTReceiver, f3);
        registerReceiver(mBTReceiver, f4);
        registerReceiver(mBTReceiver, f5);
        // get beep raw files
        try {
            bleepsound = contextNS.getResources().openRawResourceFd(R.raw.bleepsound);
            beepnorec = contextNS.getResources().openRawResourceFd(R.raw.beepnorec);
            beeperror = contextNS.getResources().openRawResourceFd(R.raw.errorbeep);
        }
        catch (Exception e) {
            appendLog("NotificationService::onCreate:getBeeps(ERROR):" + e.getMessage());
        }
        // check if there are active TTS engines with the language available
        try {
            appendLog("NotificationService::onCreate:doCheckLanguage()");
            doCheckLanguage(contextNS);
        } catch (Exception e) {
            appendLog("NotificationService::onCreate:doCheckLanguage(ERROR):" + e.getMessage());
        }
        // read JSON file of supported apps
        populateMsgInfoFromJSON();
        // copy version number on a static variable
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            appendLog("NotificationService::onCreate:checkVersion:stored:'" + storedversion + "', ver:'"+versionName+"'");
            // Any non-empty stored version moves the setup straight to phase 8, both in memory and
            // in the stored preferences.
            if (!storedversion.equals("")) {
                initial_phase=8;
                storedPreferences.setPreferenceIntVariable(contextNS,"initial_phase",8);
            }
            // get the target sdk version
            ApplicationInfo ai = pInfo.applicationInfo;
            targetSdkVersion = ai.targetSdkVersion;
        } catch (Exception e) {
            appendLog("NotificationService::onCreate:GetPackageVersion(ERROR):" + e.getMessage());
        }
        try {
            appendLog("NotificationService::onCreate(AlarmReceiver)");
            // start the alarm receiver
            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(contextNS, 0, intent, 0);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // A trigger time of 0 lies in the past, so the alarm fires at once and wakes the
            // device. Request code 0 with flags 0 reuses any matching PendingIntent already held
            // by the system.
            am.set(AlarmManager.RTC_WAKEUP, 0, pi);
        } catch (Exception e) {
            appendLog("NotificationService::onCreate:StartAlarmReceiver(ERROR):" + e.getMessage());
        }
        // get screen power on/off receiver
        registerScreenStateReceiver();
        // check for bluetooth initial state
        CheckupBluetooth(contextNS);
    }

    private void registerScreenStateReceiver() {
        final IntentFilter theFilter = new IntentFilter();
        /** System Defined Broadcast */
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);

        mPowerScreenOnOffReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String strAction = intent.getAction();

                // Both screen actions are delivered, but only ACTION_SCREEN_ON is acted upon.
                if (strAction.equals(Intent.ACTION_SCREEN_ON)) {
                    if (bSilenceONScreenOn_mode) {
                        int idInExecution = TTSService.getCurrentVocalizationIndex();
                        // -1 means nothing is being vocalized. Call warnings keep playing when the
                        // screen turns on; everything else is cut off.
                        if (idInExecution != -1 && msgInfoList.get(idInExecution).type != MsgInfo.MSGTYPE.CALLWARNING)
                            stopCurrentVocalization(contextNS);
                    }
                }
            }

        };

        // Registered on the application context, so the unregister must use the same context.
        getApplicationContext().registerReceiver(mPowerScreenOnOffReceiver, theFilter);
    }

    private void unregisterScreenStateReceiver() {
        try {
            getApplicationContext().unregisterReceiver(mPowerScreenOnOffReceiver);
        }
        catch (IllegalArgumentException e) {
            // IllegalArgumentException means the receiver was not registered. The reference is
            // dropped only in that case.
            mPowerScreenOnOffReceiver = null;
        }
    }

    public static boolean checkOptionsFilter(Context context, OPTIONS opt) {
    // nOptionStack -1 selects the root and search view, which filters by text and availability.
    // Any other value filters by stack and by expert level.
    if (nOptionStack!=-1) {
      if (opt.option_stack!=nOptionStack)
        return false;
      // With the initial nExpertLevel of -1, every option whose user_level is 0 or more is hidden.
      if (opt.user_level>nExpertLevel)
        return false;
    }
    else {
      // hide buttons of root
      if ((opt.type== OPTIONTYPE.BUTTON || opt.type== OPTIONTYPE.BUTTONWCHK) && opt.next_stack!=1001)
        return false;
      // no headers if we are searching
      if (!OptionsActivity.lookfor_text.equals("") && opt.type== OPTIONTYPE.HEADER)
        return false;
      // check the for text if exists
      if (opt.option_text!=0) {
        String op_text = context.getResources().getString(opt.option_text).toLowerCase();
        String op_mess = context.getResources().getString(opt.option_message).toLowerCase();
        if (op_text.contains(OptionsActivity.lookfor_text.toLowerCase())==false && op_mess.contains(OptionsActivity.lookfor_text.toLowerCase())==false)
          return false;
      }
      // check if it is available
      boolean bAvailable = opt.iconOption!=-1;
      if (!bAvailable)
        return false;
    }
    return true;
  }

    public static boolean hasNotificationAccess(Context context) {
        try {
            // The setting is null when no listener has been granted access. Otherwise the check is
            // a substring match on this package name.
            String sss = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            String ss2 = context.getApplicationContext().getPackageName();
            if (sss == null)
                return false;
            if (sss.indexOf(ss2) != -1)
                return true;
        }
        catch (Exception e) {
            appendLog("OptionsActivity::hasNotificationAccess:ERROR:"+e.getMessage());
        }
        return false;
    }

    /**
     * Precedence: service stopped, no notification access, no language, sleeping, then sound media
     * and enabled state. If an exception occurs, the result stays 0.
     */
    public static int GetAppStatusColor(Context context) {
        int color = 0;
        try {
            if (!isNotificationServiceRunning()) // service stopped
                color = Color.rgb(0x80, 0x80, 0x80);
            else {
              if (!hasNotificationAccess(context)) // no allow from user
                color = Color.rgb(0xFF, 0x00, 0xFF);
              else {
                  // Only -1 and -2 count as missing language, so the initial -10 shows the normal
                  // states.
                  if (languageAvailability == -1 || languageAvailability == -2) { // not language available
                      color = Color.rgb(0xE0, 0xE0, 0x20);
                  }
                  else {
                    if (benabled && isAppSleeping(context))
                        color = Color.rgb(0x40, 0x40, 0xE0);
                    else if (benabled && currentSoundMedia!=SOUNDMEDIA.MUTE)
                        color = Color.rgb(0x00, 0xc0, 0x00);
                    else if (benabled && currentSoundMedia==SOUNDMEDIA.MUTE)
                        color = Color.rgb(0xff, 0x80, 0x00);
                    else
                        color = Color.rgb(0xff, 0x00, 0x00);
                  }
                }
            }
        }
        catch (Exception e) {
            appendLog("NotificationService::GetAppStatusColor:"+e.getMessage());
        }

        return color;
    }

    public static String GetAppStatusColorString(Context context) {
        String color = "gray";
        try {
            if (!isNotificationServiceRunning()) // service stopped
                color = "gray";
            else {
                if (!isNotificationListenerEnabled(context)) // no allow from user
                    color = "violet";
                else {
                    if (languageAvailability == -1 || languageAvailability == -2) // not language available
                        color = "yellow";
                    else {
                        // Unlike GetAppStatusColor, blue here also requires bsleep_mode.
                        if (benabled && bsleep_mode && isAppSleeping(context))
                            color = "blue";
                        else {
                            if (benabled && currentSoundMedia != SOUNDMEDIA.MUTE)
                                color = "green";
                            else {
                                if (benabled && currentSoundMedia == SOUNDMEDIA.MUTE)
                                    color = "orange";
                                else
                                    color = "red";
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
          appendLog("NotificationService::GetAppStatusColorString:"+e.getMessage());
        }

        return color;
    }

    private static String GetAppStatusString(Context context) {
        String color = "NOSERVICE";
        try {
            if (!isNotificationServiceRunning()) // service stopped
                color = "NOSERVICE";
            else {
                if (!isNotificationListenerEnabled(context)) // no allow from user
                    color = "NOLISTENER";
                else {
                    if (languageAvailability == -1 || languageAvailability == -2) // not language available
                        color = "NOLANG";
                    else {
                        // This string has no sleeping state. A sleeping but enabled app reports
                        // ENABLED or MUTE.
                        if (benabled && currentSoundMedia != SOUNDMEDIA.MUTE)
                            color = "ENABLED";
                        else {
                            if (benabled && currentSoundMedia == SOUNDMEDIA.MUTE)
                                color = "MUTE";
                            else
                                color = "DISABLED";
                        }
                    }
                }
            }
        }
        catch (Exception e) {
          appendLog("NotificationService::GetAppStatusString:"+e.getMessage());
        }

        return color;
    }

    // icon of the app status
    private static int GetAppStatusIcon() {
        int iconrestored=R.drawable.ic_running;

        // The icon does not check notification access. Without access it still shows the running,
        // mute or disabled icon.
        if (!isNotificationServiceRunning()) // service stopped
            iconrestored = R.drawable.ic_stopped;
        else {
            if (languageAvailability == -1 || languageAvailability == -2) // not language available
                iconrestored = R.drawable.ic_language;
            else {
                if (benabled && currentSoundMedia != SOUNDMEDIA.MUTE)
                    iconrestored = R.drawable.ic_running;
                else {
                    if (benabled && currentSoundMedia == SOUNDMEDIA.MUTE)
                        iconrestored = R.drawable.ic_mute;
                    else
                        iconrestored = R.drawable.ic_disabled;
                }
            }
        }

        return iconrestored;
    }

    // checks directly the connection state of the headset, health and A2DP profiles
    private static boolean isBluetoothConnectedOnProfiles() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean bHeadSetConnected = (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)==BluetoothProfile.STATE_CONNECTED);
        boolean bHealthConnected = (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH)==BluetoothProfile.STATE_CONNECTED);
        boolean bA2dpConnected = (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP)==BluetoothProfile.STATE_CONNECTED);
        // True when any one of the three profiles reports STATE_CONNECTED.
        boolean bconn = bHeadSetConnected|bHealthConnected|bA2dpConnected;
        appendLog("NotificationService::isBluetoothConnected("+bconn+") HEADSET:"+bHeadSetConnected+",HEALTH:"+bHealthConnected+",A2DP:"+bA2dpConnected);
        return bconn;
    }

    // returns " +A2dp" if bluetooth A2DP audio is on
    // and " +Sco" if bluetooth SCO audio is on
    public static String isBluetoothConnected(Context context) {
        // Stays empty when neither audio route is on or the check fails. Both on gives " +A2dp
        // +Sco".
        String bconn = "";
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null)
                bconn = (audioManager.isBluetoothA2dpOn() ? " +A2dp":"") + (audioManager.isBluetoothScoOn()?" +Sco":"");
        }
        catch (Exception e) {
            appendLog("NotificationService::isBluetoothConnected:ERROR:"+e.getMessage());
        }
        return bconn;
    }

    // update the list of current bonded devices for bluetooth, return the index of modified device (-1 if error)
    // index 0 base
    public static int updateBondedDevices(Context context, int bt_flag, String bt_name) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        int foundchanged = -1;

        Set<BluetoothDevice> pairedDevices;
        try {
            pairedDevices = mBluetoothAdapter.getBondedDevices();
        }
        catch (Exception e) {
            // Returns -1 without touching the list when the bonded set cannot be read.
            return foundchanged;
        }

        // If there are paired devices
        if (pairedDevices.size() > 0) {
            try {
                // Loop through paired devices
                // check if already present
                for (int i = 0; i < bluetoothConnectableDevices.size(); i++)
                    bluetoothConnectableDevices.get(i).flagexist = false;
                for (BluetoothDevice device : pairedDevices) {
                    String newname = device.getName().trim();
                    // check if the device is already in the list
                    int iadd;
                    // Mark and sweep over the bonded set. Every known entry was unmarked above;
                    // matching a paired name re-marks it, and new entries are marked by their
                    // constructor. The sweep below then drops whatever stayed unmarked.
                    for (iadd = 0; iadd < bluetoothConnectableDevices.size(); iadd++) {
                        BCONNECT aDevice = bluetoothConnectableDevices.get(iadd);
                        // check if is the device right now changed
                        if (bt_flag > 0 && aDevice.name.equals(bt_name)) {
                            // modify the status if found
                            aDevice.connected = (bt_flag == 1) ? true : false;
                            foundchanged = iadd;
                        }
                        if (newname.equals(aDevice.name)) {
                            aDevice.flagexist = true;
                            break;
                        }
                    } // for bluetoothConnectableDevices
                    if (iadd >= bluetoothConnectableDevices.size()) {
                        //  NEW ADDED
                        // if not end of list, this device is present and no need to add
                        BCONNECT newBT = new BCONNECT(device.getName(),true ,false,false,false);
                        if (bt_flag > 0 && newBT.name.equals(bt_name)) {
                            // modify the status if found
                            newBT.connected = (bt_flag == 1)?true:false;
                            newBT.flagexist = true;
                            bluetoothConnectableDevices.add(newBT);
                            // iadd equals the list size before the add, so it is the index the new
                            // entry gets.
                            foundchanged = iadd;
                        }
                        else
                            bluetoothConnectableDevices.add(newBT);
                    }
                } // for devices
                // remove devices that are not bonded anymore
                for (int i = 0; i < bluetoothConnectableDevices.size(); i++) {
                    if (!bluetoothConnectableDevices.get(i).flagexist) {
                        bluetoothConnectableDevices.remove(i);
                        // just removed from list, no need to address current element
                        i--;
                    }
                }
                // update json bluetooth connectable devices
                updateBluetoothDeviceInJson(context);
            } catch (Exception e) {
                appendLog("NotificationService::updateBondedDevices:ERROR:"+e.getMessage());
            }

        }

        return foundchanged;
    }

    private static boolean isNotificationListenerEnabled(Context context) {
        try {
            String sss = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            String ss2 = context.getApplicationContext().getPackageName();
            if (sss == null)
                return false;
            if (sss.indexOf(ss2) != -1)
                return true;
        }
        catch (Exception e){
            appendLog("NotificationService::isNotificationListenerEnabled:ERROR:"+e.getMessage());
        }
        return false;
    }

    @Override
    public void onDestroy() {
      appendLog( "NotificationService::onDestroy()");
      // Cleared first, so the status helpers report the service as stopped while the cleanup below
      // still runs.
      instance = null;
        try {
            Intent servIntent = new Intent(contextNS, TTSService.class);
            contextNS.stopService(servIntent);
        }
        catch (Exception e) {
            appendLog("NotificationService::onDestroy:stopService:ERROR:"+e.getMessage());
        }
        // Each unregister sits in its own try, so one that fails does not prevent the others.
        try {
            unregisterReceiver(mBatInfoReceiver);
        }
        catch (Exception e) {
            appendLog("NotificationService::onDestroy:unregisterReceiver(Battery):ERROR:"+e.getMessage());
        }
        try {
            unregisterReceiver(mBTReceiver);
        }
        catch (Exception e) {
            appendLog("NotificationService::onDestroy:unregisterReceiver(mBTReceiver):ERROR:"+e.getMessage());
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
        }
        catch (Exception e) {
            appendLog("NotificationService::onDestroy:unregisterReceiver(LocalBroadcastManager):ERROR:"+e.getMessage());
        }
        try {
            unregisterScreenStateReceiver();
        }
        catch (Exception e) {
            appendLog("NotificationService::onDestroy:unregisterReceiver(ScreenState):ERROR:"+e.getMessage());
        }
        // stop timer for check verify
        mHandler.removeCallbacksAndMessages(null);  // stop timer for check operation
        String deactivated_notify = getResources().getString(R.string.app_deactivated);
        sendNotification(contextNS,deactivated_notify,"STOPPED");
        appendLog("NotificationService::onDestroy:deactivated");
    }

    /**
     * Only logs; no start work is done here.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        appendLog( "NotificationService::onStart");
    }

    public void onStop(Intent intent, int startId) {
        appendLog( "NotificationService::onStop");
    }

    /**
     * After this call, the unregister of mBTReceiver in onDestroy throws and only logs the error.
     */
    public void onStopBluetoothReceiver() {
        unregisterReceiver(mBTReceiver);
    }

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
    /**
     * Works asynchronously: connected flags are updated later, in the proxy callback, not before
     * this method returns. This code only ever sets them to true.
     */
    public static void CheckupBluetooth(Context context) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        BluetoothProfile.ServiceListener headsetListener = new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    try {
                        mBluetoothHeadset = (BluetoothHeadset) proxy;
                        for(int i=0;i<bluetoothConnectableDevices.size();i++) {
                            for(int j=0; j<mBluetoothHeadset.getConnectedDevices().size(); j++) {
                                // Devices are matched by name only. The break leaves just the
                                // inner loop, so each configured device is marked at most once per
                                // callback.
                                if(bluetoothConnectableDevices.get(i).name.equals(mBluetoothHeadset.getConnectedDevices().get(j).getName())) {
                                    appendLog("NotificationService::CheckupBluetooth("+bluetoothConnectableDevices.get(i).name+").CONNECTED");
                                    bluetoothConnectableDevices.get(i).connected = true;
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        appendLog("NotificationService::CheckupBluetooth():ERROR:" + e.getMessage());
                    }
                }
            }
            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    mBluetoothHeadset = null;
                }
            }
        };
        try {
            // getDefaultAdapter returns null on hardware without Bluetooth. The resulting
            // exception is caught and logged here.
            btAdapter.getProfileProxy(context, headsetListener, BluetoothProfile.HEADSET);
        } catch (Exception e) {
            appendLog("NotificationService::CheckupBluetooth(btAdapter):ERROR:"+e.getMessage());
        }
    }

    @Override
    public void onNotificationRankingUpdate(RankingMap rankingMap) {
        appendLog("NotificationService::onNotificationRankingUpdate()");
    }
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if(sbn!=null) {
            try {
                appendLog("NotificationService::onNotificationRemoved()::ID:" + sbn.getId() + ",tickertext:" + sbn.getNotification().tickerText + ",package:" + sbn.getPackageName());
            } catch (Exception e) {
                appendLog("NotificationService::onNotificationRemoved():ERROR:" + e.getMessage());
            }
        }
    }
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        MsgInfo minfo=null;
        String ticker = "";
        String title = "";
        String object = "";
        String text = "";
        String pkgname="";
        appendLog("NotificationService::onNotificationPosted:"+sbn.getPackageName());
        // Reset on every posted notification, before any of the filters below run.
        nSentNotifications = 0;
        // The gates run in order (disabled, then sleeping, then muted). Each lets the notification
        // through only when its matching queue flag allows it.
        if(!benabled && !benqueue_when_disabled) {
            appendLog("SKIPPED:NotificationService::onNotificationPosted:enabled:"+benabled);
            return;
        }
        if(isAppSleeping(contextNS) && !benqueue_when_muted) {
            appendLog("SKIPPED:NotificationService::onNotificationPosted(SLEEPING):benqueue_when_muted:"+benqueue_when_muted);
            return;
        }
        // A muted medium still passes when anti-silent mode or queue-when-muted is on.
        if(currentSoundMedia==SOUNDMEDIA.MUTE && !banti_silent_mode && !benqueue_when_muted) {
            appendLog("SKIPPED:NotificationService::onNotificationPosted(MUTED):benqueue_when_muted:"+benqueue_when_muted);
            return;
        }
        try {
            pkgname = sbn.getPackageName();
            appendLog("- onNotificationPosted::Package:" + pkgname);
            // In pass-all mode, every package except this app's own passes. Otherwise only
            // packages accepted by isNotifyingApp pass.
            if(!bPassAllNotifications) {
                if (isNotifyingApp(pkgname) == false) {
                    appendLog("SKIPPED:NotificationService::onNotificationPosted:pack:" + pkgname);
                    setDebugMessage(contextNS, "XXX", null, pkgname);
                    return;
                }
            } else {
                if(pkgname.equals(app_local)) { // skip this app's own notifications
                    return;
                }
            }
        } catch (Exception e)
        {
            // Any failure while reading the package drops the notification.
            appendLog("SKIPPED:NotificationService::onNotificationPosted:getNotification(pack):ERROR:"+e.getMessage());
            return;
        }
        try {
            title = sbn.getNotification().extras.getString("android.title");
            appendLog("- onNotificationPosted::Title:'" + title+"'");
        } catch (Exception e)
        {
            appendLog("NotificationService::onNotificationPosted:getNotification(title):ERROR:"+e.getMessage());
        }
        // Empty string instead of null, so the regex clean-up in eliminaCaratteriSpuri does not
        // throw on this field.
        if(title==null) title="";
        // Ticker message
        try {
            if(sbn.getNotification().tickerText!=null) {
                ticker = sbn.getNotification().tickerText.toString();
                appendLog("- onNotificationPosted::Ticker:'" + ticker+"'");
            } else {
                ticker = "";
            }
        } catch (Exception e)
        {
            appendLog("NotificationService::onNotificationPosted:getNotification(tickertext):ERROR:"+e.getMessage());
        }

        // Object message
        try {
            CharSequence oggetto = sbn.getNotification().extras.getCharSequence("android.text");
            if(oggetto!=null) {
                object = oggetto.toString();
            } else {
                object = "";
            }
            appendLog("- onNotificationPosted::Object:'" + object+"'");
        } catch (Exception e)
        {
            appendLog("onNotificationPosted::getNotification(object):ERROR:"+e.getMessage());
        }
        if(object==null) object="";

        // Text message
        try {
            // bigText is only read on API 21 and above. Older devices always get empty text.
            if(Build.VERSION.SDK_INT >= 21) {
                CharSequence testo = sbn.getNotification().extras.getCharSequence("android.bigText");
                if (!TextUtils.isEmpty(testo)) {
                    text = testo.toString();
                    // Each run of line breaks becomes one ". ", so "a\r\nb\n\nc" turns into "a. b.
                    // c".
                    String purezza1 = text.replaceAll("(\\r|\\n|\\r\\n)+", ". ");
                    // collapse line breaks into sentence separators
                    text = purezza1;
                    appendLog("- onNotificationPosted::Text:'" + text + "'");
                } else {
                    text = "";
                }
            } else {
                text = "";
            }
        } catch (Exception e)
        {
            appendLog("NotificationService::onNotificationPosted:getNotification(bigText):ERROR:"+e.getMessage());
        }
        if(text==null) {
            text="";
        }
        CharSequence[] extraLines = null;
        try {
            extraLines = sbn.getNotification().extras.getCharSequenceArray("android.textLines");
            if (extraLines != null) {
                // Every line is logged, but only the last one is kept (see lastextraline below).
                for (int i = 0; i < extraLines.length; i++) {
                    appendLog("- onNotificationPosted::extraLines:'" + extraLines[i]+"'");
                }
            }
        } catch (Exception e)
        {
            appendLog("NotificationService::onNotificationPosted:getNotification(extraLines):ERROR:"+e.getMessage());
        }
        try {
            minfo = new MsgInfo();
            minfo.pkgname=pkgname;
            minfo.title=title;
            minfo.ticker=ticker;
            minfo.object=object;
            minfo.text=text;
            // Called before the post time and last extra line are filled in, so the debug message
            // sees only the five fields set above.
            setDebugMessage(contextNS, "APP", minfo, null);
            try {
                // Uses the post time, not the notification's own when field. Both are logged for
                // comparison.
                minfo.notification_when = sbn.getPostTime();
                // Day/abbreviated month/year with 24-hour time in the device locale, so the month
                // text varies by language.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.getDefault());
                Date resultdate = new Date(minfo.notification_when);
                minfo.swhen = simpleDateFormat.format(resultdate);
                appendLog("- onNotificationPosted::notification_when:" + minfo.swhen+" [when=" + sbn.getNotification().when + ",post="+sbn.getPostTime()+"]");
            } catch (Exception e) {
                // Unlike the earlier field reads, a failure here cancels the notification and
                // stops processing.
                appendLog("SKIPPED:NotificationService:onNotificationPosted::when:ERROR:"+e.getMessage());
                cancelCurrentNotification(sbn);
                return;
            }
            try {
                if (extraLines != null && extraLines.length > 0)
                    minfo.lastextraline = extraLines[extraLines.length - 1].toString();
            } catch (Exception e2) {
                appendLog("NotificationService::onNotificationPosted:getNotification(extraLines2):ERROR:"+e2.getMessage());
            }

            // Stripping runs before formatAndFilterMessage, so the filters see the cleaned text.
            eliminaCaratteriSpuri(minfo);
            // True forwards the message to the script handler. False cancels the notification.
            if(formatAndFilterMessage(contextNS, minfo, sbn)) {
                RunJavaScript(contextNS, "onMessage", minfo);
            } else {
                cancelCurrentNotification(sbn);
            }
        } catch (Exception e) {
            appendLog("NotificationService::onNotificationPosted:MsgInfo:ERROR:"+e.getMessage());
        }
    }
    private void eliminaCaratteriSpuri(MsgInfo minfo) {
        try {
            // Fields are cleaned in order. If one throws, the earlier fields stay cleaned and the
            // later ones are left unchanged.
            minfo.title = minfo.title.replaceAll(listaCaratteriSpuri,"");
            minfo.object = minfo.object.replaceAll(listaCaratteriSpuri,"");
            minfo.ticker = minfo.ticker.replaceAll(listaCaratteriSpuri,"");
            minfo.text = minfo.text.replaceAll(listaCaratteriSpuri,"");
            minfo.lastextraline = minfo.lastextraline.replaceAll(listaCaratteriSpuri,"");
        } catch (Exception e)
        {
            appendLog("NotificationService::eliminaCaratteriSpuri:ERROR:"+e.getMessage());
        }
    }

 
 /**
  * Fills the header, content and vocal fields from the per-app templates, then runs the age,
  * repeat, group and text filters. Returns false when the message is skipped.
  */
 public boolean formatAndFilterMessage(Context context, MsgInfo msgInfo, StatusBarNotification sbn){ 
    boolean     bappcallwarning, bappskipmessage, bappset = false;
    long        lLastTime, lCurrentWhen = 0;
    String      header, content, headerfilterin, contentfilterin, headerfilterex, contentfilterex;
    String      vocalmsg;
    boolean     bnul, bnocase;
    long             n=0;
    boolean isvocalmessage = false, bfoundinstr= false;
      
    try{
// 1.- Check which text messages should be loaded to be vocalized
        header           =storedPreferences.getPreferenceStringVariable(context,msgInfo.pkgname+".HDR",context.getResources().getString(R.string.message_generic_header));
        content          =storedPreferences.getPreferenceStringVariable(context,msgInfo.pkgname+".CNT",context.getResources().getString(R.string.message_generic_content));
        vocalmsg         =storedPreferences.getPreferenceStringVariable(context,msgInfo.pkgname+".VOC",context.getResources().getString(R.string.message_generic_vocalization));
        bappcallwarning  =storedPreferences.getPreferenceBooleanVariable(context,msgInfo.pkgname+".APPCALLWARNING",false);

            // messaging apps skip messages without direct reply by default
            bappset=false;
            // This is a substring test, so any package name that contains one of these ids is
            // treated the same way.
            if(!(msgInfo.pkgname.indexOf(app_gmail)==-1)||!(msgInfo.pkgname.indexOf(app_whatsapp)==-1)||!(msgInfo.pkgname.indexOf(app_telegram)==-1)){
                bappset=true;
            }
            // Defaults to true for Gmail, WhatsApp and Telegram, and to false for every other app,
            // MMS included.
            bappskipmessage = storedPreferences.getPreferenceBooleanVariable(context,msgInfo.pkgname+".APPSKIPMESSAGE",bappset);
            // An app marked for call warnings is read only while the phone rings and the global
            // option is on. At any other time its messages are dropped.
            if((bappcallwarning)&&(bwarning_if_phone_call)&&(this.callState.equals(TelephonyManager.EXTRA_STATE_RINGING))){
                msgInfo.type = MsgInfo.MSGTYPE.CALLWARNING;
            }else if(bappcallwarning){
                appendLog("SKIPPED:NotificationService:formatAndFilterMessage:bappcallwarning:"+bappcallwarning);
                return false;
            }

// 2.- Check message content variables
            msgInfo.hdrmsg=placeVariableBlocksInMessage(context, msgInfo, vocalmsg, 3);
            msgInfo.hdrprivatemsg=this.placeVariableBlocksInMessage(context, msgInfo, vocalmsg, 4);
            appendLog("NotificationService::formatAndFilterMessage:hdrprivatemsg:"+msgInfo.hdrprivatemsg);

// 3.- PATCH PARA LOS MENSAJES DE GMAIL!
            if(!(msgInfo.pkgname.indexOf(app_gmail)==-1)){
                if(sbn != null){
                    if((NotificationService.getNotificationWear(sbn)==null)&&(bappskipmessage)){
                        appendLog("SKIPPED:NotificationService:formatAndFilterMessage(GMAIL:NODIRECTREPLY");
                        return false;
                    }
                }
                msgInfo.header = placeVariableBlocksInMessage(context, msgInfo, header, 0);
                msgInfo.content = placeVariableBlocksInMessage(context, msgInfo, content, 1);
                msgInfo.vocmsg = placeVariableBlocksInMessage(context, msgInfo, vocalmsg, 2);
// 4.- PATCH PARA LOS MENSAJES DE MMS!
            }else if(msgInfo.pkgname.indexOf(app_mms)!=-1){
                if(sbn != null){
                    if((NotificationService.getNotificationWear(sbn)==null)&&(bappskipmessage)){
                        appendLog("SKIPPED:NotificationService:formatAndFilterMessage(APP_MMS):NODIRECTREPLY");
                        return false;
                    }
                }
                // The text is cleared before the templates are filled, so they see it empty.
                msgInfo.text="";
                msgInfo.header = placeVariableBlocksInMessage(context, msgInfo, header, 0);
                msgInfo.content = placeVariableBlocksInMessage(context, msgInfo, content, 1);
                msgInfo.vocmsg = placeVariableBlocksInMessage(context, msgInfo, vocalmsg, 2);
            }else if(!(msgInfo.pkgname.indexOf(app_whatsapp)==-1)) {
                if (sbn != null) {
                    if((NotificationService.getNotificationWear(sbn) == null)&&(bappskipmessage)){
                        appendLog("SKIPPED:NotificationService:formatAndFilterMessage(WHATSAPP):NODIRECTREPLY");
                        return false;
                    }
                }
                if (bdonotrepeat) {
                    // avoid messages like: john (2 messages)
                    String lastmessageindicator = context.getResources().getString(R.string.newmsg_header_filter);
                    StringTokenizer st = new StringTokenizer(lastmessageindicator, "\n"); // get the filtered words
                    while (st.hasMoreTokens()) {
                        String filterword = st.nextToken();
                        int index = msgInfo.title.indexOf(filterword);
                        // The indicator must appear after the first character, so a title that
                        // starts with it is left as it is.
                        if(index > 0) { // found a new messages indicator, remove the "(...)" part from the title
                            index = msgInfo.title.lastIndexOf("(");
                            if (index > 0) { // "John (2 messages)" -> "John "
                                // Cuts from the last "(" to the next ")" and also drops the
                                // character before "(", which is taken to be a space. For "John (2
                                // messages)", "(" is at 5, so the result is "John" + " " + "" =
                                // "John ".
                                msgInfo.title = msgInfo.title.substring(0,index-1)+" "+ msgInfo.title.substring(msgInfo.title.indexOf(")",index)+1);
                                break;
                            }
                        }
                    }
                }
                msgInfo.text = "";
                msgInfo.header  = placeVariableBlocksInMessage(context, msgInfo, header,0);
                msgInfo.content = placeVariableBlocksInMessage(context, msgInfo, content,1);
                msgInfo.vocmsg  = placeVariableBlocksInMessage(context, msgInfo, vocalmsg,2);

                // a vocal note is recognized by its keywords in the last line or in the object
                String[] exclusions = NotificationService.whatsapp_vocal_note_keywords.split("\n");
                String textobject = "";
                // The last extra line takes priority; the object is used only when that line is
                // empty.
                if(!msgInfo.lastextraline.equals(""))textobject=msgInfo.lastextraline;
                else textobject = msgInfo.object;
                for(n = 0; n < exclusions.length; n++){
                    if(exclusions[(int)n] != null) {
                        if(textobject.contains(exclusions[(int) n])) {
                            isvocalmessage = true;
                            msgInfo.vocmsg = placeVariableBlocksInMessage(context, msgInfo, context.getResources().getString(R.string.message_vocal_text), 2);
                            String mOPUS = getLastVocalMessage(context, msgInfo);
                            // No audio file is found yet, so the message waits for it with a "..."
                            // placeholder.
                            if(mOPUS == null){
                                msgInfo.OPUS = "...";
                                msgInfo.vocalized = TTSService.VOCSTATE.WAITINGVOCFILE;
                            }else {
                                msgInfo.OPUS = mOPUS;
                            }
                            appendLog("NotificationService:formatAndFilterMessage(WHATSAPP VOCAL: "+mOPUS+")");
                            break;
                        }
                    }
                }
            }else if ((!(msgInfo.pkgname.indexOf(app_telegram) == -1))) {
                if (sbn != null) {
                    if( (NotificationService.getNotificationWear(sbn) == null) && (bappskipmessage) ){
                        appendLog("NotificationService:formatAndFilterMessage(TELEGRAM):NODIRECTREPLY");
                        // Telegram without a direct-reply action is not dropped outright: it
                        // passes only if it matches a vocal-note keyword.
                        String[] exclusions = NotificationService.telegram_vocal_note_keywords.split("\n");
                        String textobject = "";
                        if(!msgInfo.lastextraline.equals(""))textobject=msgInfo.lastextraline;
                        else textobject = msgInfo.object;
                        // the first keyword must match the whole text, the others may be contained in it
                        for(n = 0; n < exclusions.length; n++){
                            try {
                                if (exclusions[(int) n] != null) {
                                    if (n == 0) {
                                        if (textobject.equals(exclusions[(int) n])) {
                                            bfoundinstr = true;
                                            break;
                                        }
                                    } else {
                                        if (n > 0) {
                                            if (textobject.contains(exclusions[(int) n])) {
                                                bfoundinstr = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }catch(Exception e){
                                appendLog("NotificationService::formatAndFiltermessage:isvocalmessage:ERROR:"+e.getMessage());
                            }
                        }
                        if(!bfoundinstr){
                            appendLog("EXIT:NotificationService::formatAndFiltermessage:!isvocalmessage");
                            return false; // without direct reply only vocal messages are accepted
                        }
                    }
                }
                if (bdonotrepeat) {
                    String lastmessageindicator = context.getResources().getString(R.string.newmsg_header_filter);
                    StringTokenizer st = new StringTokenizer(lastmessageindicator, "\n"); // get the filtered words
                    while (st.hasMoreTokens()) {
                        String filterword = st.nextToken();
                        int index = msgInfo.title.indexOf(filterword);
                        if(index > 0) { // found a new messages indicator, remove the "(...)" part from the title
                            index = msgInfo.title.lastIndexOf("(");
                            if (index > 0) { // "John (2 messages)" -> "John"
                                // Same cut as for WhatsApp, but the trim below turns "John " into
                                // "John".
                                msgInfo.title = msgInfo.title.substring(0,index-1)+" "+ msgInfo.title.substring(msgInfo.title.indexOf(")",index)+1);
                                msgInfo.title = msgInfo.title.trim();
                                break;
                            }
                        }
                    }
                }

                msgInfo.text = "";
                msgInfo.header  = placeVariableBlocksInMessage(context, msgInfo, header,0);
                msgInfo.content = placeVariableBlocksInMessage(context, msgInfo, content,1);
                msgInfo.vocmsg  = placeVariableBlocksInMessage(context, msgInfo, vocalmsg,2);

                String[] exclusions = NotificationService.telegram_vocal_note_keywords.split("\n");
                String textobject = "";
                if(!msgInfo.lastextraline.equals(""))textobject=msgInfo.lastextraline;
                else textobject = msgInfo.object;
                for(n = 0; n < exclusions.length; n++){
                    if(exclusions[(int)n] != null) {
                        if(n == 0) {
                            if(textobject.equals(exclusions[(int) n])) {
                                isvocalmessage = true;
                                msgInfo.vocmsg = placeVariableBlocksInMessage(context, msgInfo, context.getResources().getString(R.string.message_vocal_text), 2);
                                // Telegram notes are not fetched here; OPUS holds a marker built
                                // from the message id, and the state stays NONE.
                                msgInfo.OPUS = "("+msgInfo.id+":not downloaded)";
                                msgInfo.vocalized = TTSService.VOCSTATE.NONE;
                                appendLog("NotificationService:formatAndFilterMessage(TELEGRAM VOCAL)");
                                break;
                            }
                        }else{
                            if(n > 0){
                                if(textobject.contains(exclusions[(int)n])) {
                                    isvocalmessage = true;
                                    msgInfo.vocmsg = placeVariableBlocksInMessage(context, msgInfo, context.getResources().getString(R.string.message_vocal_text), 2);
                                    msgInfo.OPUS = "("+msgInfo.id+":not downloaded)";
                                    msgInfo.vocalized = TTSService.VOCSTATE.NONE;
                                    appendLog("NotificationService:formatAndFilterMessage(TELEGRAM VOCAL)");
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                if (sbn != null) {
                    if((NotificationService.getNotificationWear(sbn) == null)&&(bappskipmessage)){
                        appendLog("SKIPPED:NotificationService:formatAndFilterMessage(ANYAPP):NODIRECTREPLY");
                        return false;
                    }
                }
                // clear the text if no template uses it
                if(!header.contains("{TEXT}") && !content.contains("{TEXT}") && !vocalmsg.contains("{TEXT}")){
                    msgInfo.text="";
                }
                msgInfo.header  = placeVariableBlocksInMessage(context, msgInfo, header,0);
                msgInfo.content = placeVariableBlocksInMessage(context, msgInfo, content,1);
                msgInfo.vocmsg  = placeVariableBlocksInMessage(context, msgInfo, vocalmsg,2);
            }

    }catch(Exception e){
        appendLog("NotificationServive::formatAndFiltermessage:ERROR:"+e.getMessage());
    }

    appendLog("NotificationService::formatAndFiltermessage(pack: "+msgInfo.pkgname+",header: "+msgInfo.header+",content: "+msgInfo.content+",time: "+msgInfo.swhen+")");

    setDebugMessage( context, "APP", msgInfo , null);

    try {
        n = (new Date().getTime()) - msgInfo.notification_when;
        // 1000*60*15 = 900000 ms. A notification 15 minutes old or older is dropped.
        if(n >= 1000 * 60 * 15){ // more than 15 minutes then remove old message
            appendLog("SKIPPED:NotificationService::formatAndFiltermessage(OLD_MESSAGE)");
            setDebugMessage( context, "OLD", msgInfo , null);
            return false;
        }
    }catch(Exception e){
        appendLog("NotificationService::formatAndFiltermessage:removeOldMessage:ERROR:"+e.getMessage());
    }

    try {
        if(!bPassAllNotifications) { // if not debugging then verify message texts
            if((!bWhatsappGroups)&&(msgInfo.isgroup)) {
                appendLog("SKIPPED:NotificationService::formatAndFiltermessage:FILTER-WHATSAPP-GROUPS");
                setDebugMessage( context, "FLT", msgInfo , null);
                return false;
            }else {
                // Call warnings skip the long repeat check and get their own 30-second check
                // below.
                if( (bdonotrepeat) && (msgInfo.type != MsgInfo.MSGTYPE.CALLWARNING)){
// 2.- Check if the message was already received
                    lCurrentWhen= (new Date()).getTime();
                    if(!checkexclusions(msgInfo,5)) { // if not excluded then check the repetition interval
                        lLastTime = checkIfRepeatedMessage(msgInfo, donotrepeat_interval );
                        if( lLastTime>0){
                            appendLog("SKIPPED:NotificationService::formatAndFiltermessage(OLD_REC_MESSAGE)");
                            setDebugMessage( context, "REP", msgInfo , null);
                            return false;
                        }
                    }else{ // if excluded then only skip duplicates received within 5 seconds
                        // Excluded messages still go through the repeat lookup, but they are
                        // dropped only as near-duplicates. A gap under 5000 ms between now and the
                        // last time counts as one.
                        lLastTime = checkIfRepeatedMessage(msgInfo, donotrepeat_interval );
                        if( lLastTime>0){
                            if ( (lCurrentWhen-lLastTime) < 1000*5 ){
                                setDebugMessage( context, "REP", null,"[EXCLUDE]<"+exclusionslist+"><"+msgInfo.header+"><"+msgInfo.content+">");
                                appendLog("SKIPPED:NotificationService::formatAndFiltermessage:[EXCLUDE]");
                                return false;
                            }
                        }
                    }
                } else if( (msgInfo.type == MsgInfo.MSGTYPE.CALLWARNING) ){
                    lCurrentWhen= (new Date()).getTime();
                    lLastTime = checkIfRepeatedMessage(msgInfo, 1000*30 );
                    // A repeated call warning within 30000 ms is dropped only while the call state
                    // is not idle.
                    if( (lLastTime>0) && !(this.callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) ) {
                        appendLog("SKIPPED:NotificationService::formatAndFiltermessage:[DUPLICATED CALLWARNING]");
                        return false;
                    }
                }
// 3.- SEARCH FILTERS (HEADER, CONTENT, EXCLUDE-HEADER,EXCLUDE-CONTENT)
                 headerfilterin           =storedPreferences.getPreferenceStringVariable(context,msgInfo.pkgname+".FLTINCLUDEHDR","");
                 contentfilterin          =storedPreferences.getPreferenceStringVariable(context,msgInfo.pkgname+".FLTINCLUDECNT","");
                 headerfilterex           =storedPreferences.getPreferenceStringVariable(context,msgInfo.pkgname+".FLTEXCLUDEHEADER","");
                 contentfilterex          =storedPreferences.getPreferenceStringVariable(context,msgInfo.pkgname+".FLTEXCLUDECNT","");
                 bnul                     =storedPreferences.getPreferenceBooleanVariable(context,msgInfo.pkgname+".NUL",false);
                 bnocase                  =storedPreferences.getPreferenceBooleanVariable(context,msgInfo.pkgname+".NOCASE",false);

                 // An empty filter turns that check off. The include filters run before the
                 // exclude filters, and the first one that fails returns false.
                 if(!headerfilterin.equals("")){
                      if(!containsplitted(msgInfo.header,headerfilterin,bnocase)){      // INCLUDE FILTER, not found in header
                          appendLog("SKIPPED:NotificationService::formatAndFiltermessage:FILTER_IN_HDR["+headerfilterin+"]:"+msgInfo.header);
                          setDebugMessage( context, "FIH", msgInfo , null);
                          return false;
                      }
                   }
                 if(!contentfilterin.equals("")){
                     if(!containsplitted(msgInfo.content,contentfilterin,bnocase)){  // INCLUDE FILTER, not found in content
                         appendLog("SKIPPED:NotificationService::formatAndFiltermessage:FILTER_IN_CNT["+contentfilterin+"]:"+msgInfo.content);
                         setDebugMessage( context, "FIC", msgInfo , null);
                         return false;
                     }
                 }
                 if(!headerfilterex.equals("")){
                     if(containsplitted(msgInfo.header, headerfilterex,bnocase)){   // EXCLUSION FILTER, found in header
                         appendLog("SKIPPED:NotificationService::formatAndFiltermessage:FILTER_EX_HDR["+headerfilterex+"]:"+msgInfo.header);
                         setDebugMessage( context, "FEH", msgInfo , null);
                         return false;
                     }
                 }
                 if(!contentfilterex.equals("")){
                     if(containsplitted(msgInfo.content, contentfilterex,bnocase)){  // EXCLUSION FILTER, found in content
                         appendLog("SKIPPED:NotificationService::formatAndFiltermessage:FILTER_EX_CNT["+contentfilterex+"]:"+msgInfo.content);
                         setDebugMessage( context, "FEC", msgInfo , null);
                         return false;
                     }
                 }
                try{
                    // Only when the NUL preference is set. For MMS, WhatsApp and Telegram the text
                    // was cleared earlier, so for those apps this check rests on title and object
                    // alone.
                    if (bnul && (msgInfo.title.equals(""))&&(msgInfo.object.equals(""))&&(msgInfo.text.equals(""))) { // do not manage empty messages
                        appendLog("SKIPPED:NotificationService::formatAndFiltermessage:FILTER_EMPTY_MSG[]");
                        setDebugMessage( context, "FEE", msgInfo , null);
                        return false;
                    }
                }catch (Exception e){
                    appendLog("NotificationServive::formatAndFiltermessage(EMPTY):ERROR:"+e.getMessage());
                }
            }
        }

        // Vocal notes get a per-package check: a group summary is dropped, and so is any
        // notification whose when is not strictly newer than the last one accepted from that
        // package. An exception here, such as a null sbn, is logged and the message goes on.
        if(isvocalmessage){
            try {
                if ((sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                    appendLog("SKIPPED:NotificationService::formatAndFilterMessage(SKIPPED):FLAG_GROUP_SUMMARY("+msgInfo.pkgname+","+msgInfo.title+")");
                    return false;
                }else{
                    Long lastWhen =  pkgLastNotificationWhen.get(sbn.getPackageName());
                    if (lastWhen == null || lastWhen < sbn.getNotification().when) {
                        pkgLastNotificationWhen.put(sbn.getPackageName(), sbn.getNotification().when);
                    }else {
                        appendLog("SKIPPED:NotificationService::formatAndFilterMessage(SKIPPED):lastWhen("+msgInfo.pkgname+","+msgInfo.title+")");
                        return false; // skip duplicated notification
                    }
                }
            }catch (Exception e){
                appendLog("onNotificationPosted::formatAndFilterMessage(FLAG_GROUP_SUMMARY-lastWhen):ERROR:"+e.getMessage());
            }
        }

        // Truncation comes after the filters, so they saw the full text. With 250, a text of 250
        // or more characters keeps its first 250, then ". " and the too-long notice.
        if (NotificationService.nOnly_short_messages == 1) {
            if (msgInfo.vocmsg.length() >= NotificationService.long_message_length) {
                msgInfo.vocmsg = msgInfo.vocmsg.substring(0, long_message_length)+". "+NotificationService.message_is_too_long;
            }
        }

        msgInfo.sbn = sbn;

        boolean bappconcatenate = storedPreferences.getPreferenceBooleanVariable(context,msgInfo.pkgname+".APPCONCATENATE",true);
        // Vocal notes always have OPUS set, so they never wait for concatenation. The per-app
        // switch defaults to true, and a global wait of 0 turns the wait off.
        if(milliToWaitToConcatenate > 0 && bappconcatenate && msgInfo.OPUS.equals("")){
            msgInfo.vocalized= TTSService.VOCSTATE.WAITINGCONCAT;
            appendLog("NotificationService::formatAndFiltermessage:WAITINGCONCAT:"+msgInfo.vocalized);
        }

// 5.- Add Message to "NotificationList" queue in order to be vocalized and manage direct replies
        addNotificationToMsgList(context,msgInfo);

        if(bPassAllNotifications)msgInfo.header = "["+msgInfo.pkgname+"]\n"+msgInfo.header;

// 6.- Wake up screen if preferences selected
        PowerManager pm = (PowerManager) NotificationService.this.getSystemService(Context.POWER_SERVICE);
        // Up to SDK 29 the screen is woken only if it is off. Above 29 it is woken whenever the
        // option is set, without checking the screen.
        if ( ((Build.VERSION.SDK_INT <= 29)&&( !pm.isScreenOn() ) && (bWakeupScreenOnNotification))  || ((Build.VERSION.SDK_INT > 29)&&(bWakeupScreenOnNotification))){
            appendLog("NotificationService::formatAndFiltermessage:bWakeupScreenOnNotification:"+bWakeupScreenOnNotification);
            // Set before the activity starts, so it can tell it was brought up by a notification.
            bWakeupOntopActivity=true;
            Intent activityIntent = new Intent(this, TabHostActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(activityIntent);
        }

// Manage Pending Vocalizations
        checkVocalizations(context,msgInfo.type == MsgInfo.MSGTYPE.CALLWARNING ? msgInfo : null);

        if(msgInfo.type == MsgInfo.MSGTYPE.CALLWARNING){

            RunJavaScript(context,"onPhoneCall",msgInfo);
        }

        // With direct reply on, the notification stays in the status bar; otherwise it is removed
        // once queued.
        if(!bDirectReply) {
// 7.- Cancel Current Notification because it has been saved in "NotificationList"
            cancelCurrentNotification(sbn);
        }

    }catch(Exception e){
        appendLog("NotificationService::formatAndFiltermessage:checkSkipMessage:ERROR:"+e.getMessage());
    }
    // Any exception after the first formatting stage is logged and still returns true.
    return true;
}

    // Sums the low byte of every character of the text
    public static int hashingText(String atext){
        int ahash = 0;
        for (int i = 0; i < atext.length(); i++) {
            // The cast keeps the low 8 bits as a signed byte, so characters whose low byte is 0x80
            // or more subtract: "A" adds 65 and "é" adds -23. Empty text gives 0.
            ahash += (byte) atext.charAt(i);
        }
        return(ahash);
    }

    // contiene gli intent per voice reply
    
    /**
     * Holds the action intent and remote inputs of the first wearable action that accepts a reply.
     */
    public static class NotificationWear {
        public PendingIntent actionIntent;
        public RemoteInput[] RemoteInputs;
    }

    public static void importOldFilter(Context context, String pkgn, String tail) {
        // "#" is the default for a missing key and means there is nothing to import.
        String query = storedPreferences.getPreferenceStringVariable(context, pkgn+"."+tail,"#");
        if (!query.equals("#")) {
            StringTokenizer excl = new StringTokenizer(query, "-");
            String ll_excl="";
            String ll_incl="";
            while (excl.hasMoreTokens()) {
                String temp = excl.nextToken();
                // StringTokenizer drops empty tokens, so substring(0,1) always has a character. A
                // leading "$" marks an include entry: "a-$b-c" gives exclude "a\nc" and include
                // "b".
                if (temp.substring(0,1).equals("$")) {
                    ll_incl += temp.substring(1)+"-";
                } else {
                    ll_excl += temp+"-";
                }
            }
            // The trailing "-" becomes a trailing newline, which trim removes.
            ll_excl = ll_excl.replaceAll("-","\n").trim();
            ll_incl = ll_incl.replaceAll("-","\n").trim();
            if (tail.equals("FLT")) {
                storedPreferences.setPreferenceStringVariable(context, pkgn+".FLTEXCLUDEHEADER",ll_excl);
                storedPreferences.setPreferenceStringVariable(context, pkgn+".FLTINCLUDEHDR",ll_incl);
            } else if (tail.equals("FLTOBJ")) {
                storedPreferences.setPreferenceStringVariable(context, pkgn+".FLTEXCLUDECNT",ll_excl);
                storedPreferences.setPreferenceStringVariable(context, pkgn+".FLTINCLUDECNT",ll_incl);
            }
            // Resetting the source key to "#" makes the import run once. Any tail other than FLT
            // or FLTOBJ is reset without writing lists.
            storedPreferences.setPreferenceStringVariable(context, pkgn+"."+tail,"#");
        }
    }

    public static NotificationWear getNotificationWear(StatusBarNotification sbn) {
        if (sbn == null) {
            return null;
        }
        NotificationWear r = new NotificationWear();
        android.os.Bundle extras = sbn.getNotification().extras;
        for (String key : extras.keySet()) {
            Object v = extras.get(key);
            if ("android.wearable.EXTENSIONS".equals(key)) {
                Bundle bu = (Bundle)v;
                for (String key1 : bu.keySet()) {
                    Object v1 = bu.get(key1);
                    if (key1 == null || v1 == null) {
                        continue;
                    }
                    // Only the first action in the wearable extensions that has remote inputs is
                    // used. Null is returned when there is no such action or no such extras.
                    if ("actions".equals(key1) && (v1 instanceof ArrayList)) {
                        ArrayList<Notification.Action> as = new ArrayList<>();
                        as.addAll((ArrayList<Notification.Action>) v1);
                        for (Notification.Action a : as) {
                            if (a != null && a.getRemoteInputs() != null) {
                                r.actionIntent = a.actionIntent;
                                r.RemoteInputs = a.getRemoteInputs();
                                appendLog("NotificationService::getNotificationWear:ri="+r.RemoteInputs+",ai="+r.actionIntent);
                                return r;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public static void reply(Context context, RemoteInput[] ri, Bundle results, PendingIntent actionIntent, String message) {
        appendLog("NotificationService::reply:ri="+ri+",b="+results+",pi="+actionIntent);
        // A missing input array, results bundle or intent returns without sending anything.
        if (ri == null || results == null || actionIntent == null) {
            return;
        }
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every remote input gets the same message under its own result key. The caller's results
        // bundle is changed, and it must be filled before addResultsToIntent copies it into the
        // intent.
        for (RemoteInput in : ri) {
            results.putCharSequence(in.getResultKey(), message);
        }
        RemoteInput.addResultsToIntent(ri, localIntent, results);
        try {
            actionIntent.send(context, 0, localIntent);
        } catch (PendingIntent.CanceledException e) {
            Log.e("", "replyToLastNotification error: " + e.getLocalizedMessage());
        }
    }

    public static void setDebugMessage(Context context, String id, MsgInfo NotificationInfo, String debugmessage) {
        try {
            SimpleDateFormat s = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            String output = s.format(new Date());
            // Each id owns one slot in debugLine, except that REP and NEW share slot 5 and the
            // four filter ids share slot 6. Newlines become spaces so each slot stays one line.
            if (id.equals("STS")) {
                debugLine[0] = "["+id+"] "+output+" "+debugmessage.replaceAll("\n"," ");
                if (NotificationService.isAppSleeping(context)) {
                    debugLine[0] += " [SLEEP]";
                }
            } else if (id.equals("PRF")) {
                debugLine[1] = "["+id+"] "+output+" "+debugmessage.replaceAll("\n"," ");
            } else if (id.equals("XXX")) {
                debugLine[2] = "["+id+"] "+output+" [APP]"+debugmessage.replaceAll("\n"," ");
            } else if (id.equals("APP")) {
                if (NotificationInfo == null) {
                    debugLine[3] = "["+id+"] "+output+" [APP]"+debugmessage.replaceAll("\n"," ");
                } else {
                    debugLine[3] = "["+id+"] "+output+" [APP]"+NotificationInfo.pkgname+" [TIT]"+NotificationInfo.title +
                            " [OBJ]"+NotificationInfo.object.replaceAll("\n"," ") +
                            " [EXT]"+NotificationInfo.lastextraline.replaceAll("\n"," ");
                }
            } else if (id.equals("OLD")) {
                // substring(12) needs swhen to be at least 12 characters long. This id, NEW and
                // the filter ids also need a non-null NotificationInfo. Any exception is caught
                // below, and then no broadcast is sent.
                debugLine[4] = "["+id+"] "+output+" [PT]"+NotificationInfo.swhen.substring(12)+
                        " [HDR]"+NotificationInfo.title+" [CNT]"+NotificationInfo.content.replaceAll("\n"," ");
            } else if (id.equals("REP")) {
                if (NotificationInfo == null) {
                    debugLine[5] = "["+id+"] "+output+" "+debugmessage;
                } else {
                    debugLine[5] = "["+id+"] "+output+" [HDR]"+NotificationInfo.title+" [CNT]"+NotificationInfo.content.replaceAll("\n"," ");
                }
            } else if (id.equals("NEW")) {
                debugLine[5] = "["+id+"] "+output+" [HDR]"+NotificationInfo.title+" [CNT]"+NotificationInfo.content.replaceAll("\n"," ");
            } else if (id.equals("FIH") || id.equals("FIC") || id.equals("FEH") || id.equals("FEC")) {
                String testo = NotificationInfo.header+" - "+NotificationInfo.content;
                debugLine[6] = "["+id+"] "+output+" [MSG]"+testo.replaceAll("\n"," ");
            } else if (id.equals("TTS")) {
                debugLine[7] = "["+id+"] "+output+" "+debugmessage.replaceAll("\n"," ");
            }
            try {
                // The broadcast only signals a change, and receivers read debugLine directly. It
                // is also sent for an unknown id, which changes no line.
                Intent intent = new Intent("Msg");
                intent.putExtra("type", "debug");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (Exception e) {
                appendLog("NotificationService::setDebugMessage:LocalBroadcastManager:ERROR:"+e.getMessage());
            }
        } catch (Exception e) {
            appendLog("NotificationService::setDebugMessage:ERROR:"+e.getMessage());
        }
    }

    private boolean containsplitted(String source, String compare, boolean checkcase) {
        if (checkcase) {
            // When checkcase is true both strings are lowercased, so the match ignores case. When
            // false the match is case-sensitive.
            compare = compare.toLowerCase();
            source = source.toLowerCase();
        }
        String[] rows = compare.split("\r\n|\n");
        for (int i = 0; i < rows.length; i++) {
            // An empty row matches any source, so an empty compare or a blank line inside it makes
            // this return true.
            if (source.contains(rows[i])) {
                return (true);
            }
        }
        return (false);
    }

    private boolean checkexclusions(MsgInfo input, int ccindex) {
        if (exclusionslist.equals("")) {
            return(false);
        }
        StringTokenizer excl = new StringTokenizer(exclusionslist, "\n");
        while (excl.hasMoreTokens()) {
            String temp = excl.nextToken();
            int test = input.header.indexOf(temp);
            // A line counts only if it starts before index ccindex in the header or the content,
            // so a ccindex of 0 or less never excludes anything. StringTokenizer skips blank
            // lines, so here an empty line never matches.
            if ((test >= 0) && (test < ccindex)) {
                return(true);
            } else {
                test = input.content.indexOf(temp);
                if ((test >= 0) && (test < ccindex)) {
                    return(true);
                }
            }
        }
        return(false);
    }

    public static String placeVariableBlocksInMessage(Context context, MsgInfo NotificationInfo, String message, int importanceofnotification) {
        String tga_name = context.getResources().getString(R.string.whataspp_name);
        String tgb_name = context.getResources().getString(R.string.telegram_name);
        String result = message;
        Boolean private_mode_app = NotificationService.storedPreferences.getPreferenceBooleanVariable(context, NotificationInfo.pkgname+".PRIVATEMODE", true);
        // Blocks are replaced in array order and every occurrence is replaced. A value inserted
        // for an earlier block that itself contains a later block, such as {TEXT}, is substituted
        // again.
        for (int i=0;i<message_block.length;i++) {
            if (result.contains(message_block[i])) {
                switch (i) {
                    case 0:
                        try {
                            String package_name = NotificationInfo.pkgname;
                            final PackageManager pm = context.getPackageManager();
                            List<PackageInfo> list = pm.getInstalledPackages(0);
                            for (int n = 0; n < list.size(); n++) {
                                PackageInfo packageinfo = list.get(n);
                                if (packageinfo.packageName.equals(NotificationInfo.pkgname)) {
                                    ApplicationInfo app = packageinfo.applicationInfo;
                                    package_name = app.loadLabel(context.getPackageManager()).toString();
                                    break;
                                }
                            }
                            // If the lookup throws, this replace is skipped and {PACKAGE} stays in
                            // the result. When no installed package matches, the package name is
                            // used.
                            result = result.replace(message_block[i], package_name);
                        } catch (Exception e) {
                            appendLog("NotificationService::placeVariableBlocksInMessage(PACKAGE):ERROR:" + e.getMessage());
                        }
                        break;
                    case 1:
                    case 7:
                        try {
                            // At importance 2, a non-empty result from separatePhoneNumber goes
                            // into {TITLE}, and {NONUMBER} gets the unknown_number string.
                            // Otherwise both get the title unchanged. Private mode is not applied
                            // to titles.
                            if ((importanceofnotification == 2) && !NotificationInfo.title.equals("")) {
                                String uti = separatePhoneNumber(NotificationInfo.title);
                                if (uti.equals("")) {
                                    if (i == 1)
                                        result = result.replace(message_block[i], NotificationInfo.title);
                                    else
                                        result = result.replace(message_block[i], NotificationInfo.title);
                                } else {
                                    if (i == 1)
                                        result = result.replace(message_block[i], uti);
                                    else
                                        result = result.replace(message_block[i], context.getResources().getString(R.string.unknown_number));
                                }
                            } else {
                                // An empty title is replaced by the app label, or by "UNKNOWN"
                                // when the label is empty, or by the package name when no
                                // installed package matches.
                                if (NotificationInfo.title.equals("")) {
                                    String package_name = NotificationInfo.pkgname;
                                    // A failed label lookup is logged and the package name is used instead
                                    try {
                                        final PackageManager pm = context.getPackageManager();
                                        List<PackageInfo> list = pm.getInstalledPackages(0);
                                        for (int n = 0; n < list.size(); n++) {
                                            PackageInfo packageinfo = list.get(n);
                                            if (packageinfo.packageName.equals(NotificationInfo.pkgname)) {
                                                ApplicationInfo app = packageinfo.applicationInfo;
                                                package_name = app.loadLabel(context.getPackageManager()).toString();
                                                if ((package_name == null) || package_name.equals("")) {
                                                    package_name = "UNKNOWN";
                                                }
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        appendLog("NotificationService::placeVariableBlocksInMessage(TITLE):ERROR:" + e.getMessage());
                                    }
                                    if (i == 1)
                                        result = result.replace(message_block[i], package_name);
                                    else
                                        result = result.replace(message_block[i], package_name);
                                } else {
                                    // Titles stay visible up to importance 3, one level more than
                                    // the ticker, object and text blocks.
                                    if (importanceofnotification <= 3) {
                                        if (i == 1) {
                                            result = result.replace(message_block[i], NotificationInfo.title);
                                        } else {
                                            result = result.replace(message_block[i], NotificationInfo.title);
                                        }
                                    } else
                                        result = result.replace(message_block[i], "");
                                }
                            }
                        } catch (Exception e) {
                            appendLog("NotificationService::placeVariableBlocksInMessage(TITLE):ERROR:" + e.getMessage());
                        }
                        break;
                    case 2:
                        try {
                            String title = NotificationInfo.ticker;
                            // The ticker is shown only below importance 3, and not at importance 2
                            // when both the global and the per-app private mode are on. The
                            // per-app flag defaults to true when unset. {OBJECT}, {TEXT} and
                            // {WOBJECT} use the same test.
                            if (!(bprivate_mode && private_mode_app && (importanceofnotification==2)) && (importanceofnotification < 3))
                                result = result.replace(message_block[i], title);
                            else
                                result = result.replace(message_block[i], "");
                        } catch (Exception e) {
                            appendLog("NotificationService::placeVariableBlocksInMessage(TICKER):ERROR:" + e.getMessage());
                        }
                        break;
                    case 3:
                        try {
                            String object = NotificationInfo.object;
                            if (!(bprivate_mode && private_mode_app && (importanceofnotification==2)) && (importanceofnotification < 3))
                                result = result.replace(message_block[i], object);
                            else
                                result = result.replace(message_block[i], "");
                        } catch (Exception e) {
                            appendLog("NotificationService::placeVariableBlocksInMessage(OBJECT):ERROR:" + e.getMessage());
                        }
                        break;
                    case 4:
                        try {
                            String text = NotificationInfo.text;
                            // With nOnly_short_messages set to 2, text of 250 characters or more
                            // is cut to long_message_length and followed by ". " and
                            // message_is_too_long. Text of exactly 250 characters keeps all of
                            // them but still gets the suffix.
                            if ((nOnly_short_messages == 2) && (text.length() >= long_message_length))
                                text = text.substring(0, long_message_length)+". "+message_is_too_long;
                            if (!(bprivate_mode && private_mode_app && (importanceofnotification==2)) && (importanceofnotification < 3))
                                result = result.replace(message_block[i], text);
                            else
                                result = result.replace(message_block[i], "");
                        } catch (Exception e) {
                            appendLog("NotificationService::placeVariableBlocksInMessage(TEXT):ERROR:" + e.getMessage());
                        }
                        break;
                    case 5:
                        try {
                            String arrayparamsgroup = NotificationInfo.title;
                            if (NotificationInfo.title.equals(tga_name) || NotificationInfo.title.equals(tgb_name)) {
                                String lname = !NotificationInfo.lastextraline.equals("") ? NotificationInfo.lastextraline : NotificationInfo.object;
                                int rr = lname.indexOf(":");
                                // rr > 0 ignores a colon at index 0. "Anna @ Team: hi" gives "Anna
                                // @ Team", and the text after '@' gives "Team" and marks a group.
                                // Without '@' the part before the colon is used and isgroup is
                                // left unchanged.
                                if (rr > 0) {
                                    arrayparamsgroup = lname.substring(0, rr).trim();
                                    int rx = arrayparamsgroup.indexOf("@");
                                    if (rx > 0) {
                                        arrayparamsgroup = arrayparamsgroup.substring(rx + 1).trim();
                                        NotificationInfo.isgroup = true;
                                    }
                                }
                            } else {
                                // When the title holds both characters, '@' wins: "Anna @ Team"
                                // gives "Team" and "Team: Anna" gives "Team". Both paths set
                                // isgroup as a side effect of building the message.
                                if (NotificationInfo.title.contains("@") || NotificationInfo.title.contains(":")) {
                                    if (NotificationInfo.title.contains("@")) {
                                        arrayparamsgroup = arrayparamsgroup.substring(arrayparamsgroup.indexOf("@") + 1).trim();
                                        NotificationInfo.isgroup = true;
                                    } else {
                                        arrayparamsgroup = arrayparamsgroup.substring(0, arrayparamsgroup.indexOf(":")).trim();
                                        NotificationInfo.isgroup = true;
                                    }
                                }
                            }
                            if (importanceofnotification <= 3) {
                                result = result.replace(message_block[i], arrayparamsgroup);
                            } else
                                result = result.replace(message_block[i], "");
                        } catch (Exception e) {
                            appendLog("NotificationService::placeVariableBlocksInMessage(WTITLE):ERROR:" + e.getMessage());
                        }
                        break;
                    case 6:
                        try {
                            String title = NotificationInfo.title;
                            String text = !NotificationInfo.lastextraline.equals("") ? NotificationInfo.lastextraline : NotificationInfo.object;
                            if (NotificationInfo.title.equals(tga_name) || NotificationInfo.title.equals(tgb_name)) {
                                int rr = text.indexOf(":");
                                if (rr > 0) {
                                    String arrayparamsgroup = text.substring(0, rr);
                                    // rr + 2 skips the colon and the one character after it, which
                                    // is expected to be a space, so "Anna @ Team: hi" gives
                                    // plainmsg "hi".
                                    String plainmsg = text.substring(rr + 2);
                                    int rx = arrayparamsgroup.indexOf("@");
                                    // Only a sender before an '@' is kept as a prefix, so "Anna @
                                    // Team: hi" becomes "Anna: hi", while "Anna: hi" without '@'
                                    // becomes just "hi". A prefix of one character or less is
                                    // dropped.
                                    if (rx > 0) {
                                        arrayparamsgroup = arrayparamsgroup.substring(0, rx).trim();
                                        if (arrayparamsgroup.length() > 1) {
                                            arrayparamsgroup = arrayparamsgroup + ": ";
                                        } else
                                            arrayparamsgroup = "";
                                    } else {
                                        arrayparamsgroup = "";
                                    }
                                    text = arrayparamsgroup + plainmsg;
                                }
                            } else {
                                // This is the same split as {WTITLE} but keeps the other side as a
                                // prefix: "Anna @ Team" and "Team: Anna" both prefix "Anna: ".
                                if (NotificationInfo.title.contains("@") || NotificationInfo.title.contains(":")) {
                                    String arrayparamsgroup = "";
                                    if (NotificationInfo.title.contains("@")) {
                                        arrayparamsgroup = title.substring(0, title.indexOf("@")).trim();
                                        if (arrayparamsgroup.length() > 1) {
                                            arrayparamsgroup = arrayparamsgroup + ": ";
                                        } else
                                            arrayparamsgroup = "";
                                    } else {
                                        arrayparamsgroup = title.substring(title.indexOf(":") + 1).trim();
                                        if (arrayparamsgroup.length() > 1) {
                                            arrayparamsgroup = arrayparamsgroup + ": ";
                                        } else
                                            arrayparamsgroup = "";
                                    }
                                    text = arrayparamsgroup + text;
                                }
                            }
                            if (!(bprivate_mode && private_mode_app && (importanceofnotification==2)) && (importanceofnotification < 3))
                                result = result.replace(message_block[i], text);
                            else
                                result = result.replace(message_block[i], "");
                        } catch (Exception e) {
                            appendLog("NotificationService::placeVariableBlocksInMessage(WOBJECT):ERROR:" + e.getMessage());
                        }
                        break;
                }
            }
        }

        return(result);
    }


        // vocalizza il msg passato oppure, se null, il primo msg non ancora vocalizzato della lista
        public static void checkVocalizations(Context loccontext, MsgInfo msgInput ) {
            appendLog("NotificationService::checkVocalizations(msg:"+msgInput+")");

            if( !benabled && msgInput == null ){
                return;
            }
            // Reached with msgInput non-null only, since null was handled above. A disabled
            // service marks a call warning as already spoken so it is not picked up later. Other
            // explicit messages fall through.
            if( !benabled && msgInput.type==MsgInfo.MSGTYPE.CALLWARNING ){
                msgInput.vocalized = TTSService.VOCSTATE.VOCALIZED;
                return;
            }
            // In mute without anti-silent mode, the queued scan (null) and call warnings are
            // dropped. Any other explicit message still goes on to be spoken.
            if( currentSoundMedia == SOUNDMEDIA.MUTE ){
                if( !banti_silent_mode ) {
                    if( msgInput == null || ( msgInput != null && msgInput.type==MsgInfo.MSGTYPE.CALLWARNING) ) {
                        return;
                    }
                }
            }
            // While the app is sleeping, the same rule applies: the queue scan and call warnings
            // stop, and other explicit messages continue.
            if( isAppSleeping(loccontext) ) {
                if (msgInput == null || (msgInput != null && msgInput.type == MsgInfo.MSGTYPE.CALLWARNING)) {
                    return;
                }
            }
            // parlo se il tts è libero e c'è un msg o nessuna telefonata in corso,
            // oppure durante la telefonata se non vogliamo accodare
            if( !TTSService.isSpeakingTTS() && ( msgInput != null || callState.equals(TelephonyManager.EXTRA_STATE_IDLE) && !bSuspendMessages ) ||
                !callState.equals(TelephonyManager.EXTRA_STATE_IDLE) && !bAccodaDuranteTelefonata && !bSuspendMessages ) {
                appendLog("NotificationService::checkVocalizations(" + msgInput + "),bAccodaDuranteTelefonata:" + bAccodaDuranteTelefonata);
                try {

                    if (msgInput == null) {
                        // parlo il primo msg non vocalizzato ancora
                        if( checkIfMessagesFromSameSenderToConcatenate(loccontext) ){
                            return;
                        }

                        for (int I = 0; I < msgInfoList.size(); I++) {
                            MsgInfo msgL = msgInfoList.get(I);
                            // ERROR0 entries are retried. Each retry bumps the tolerance counter,
                            // and once it reaches 3 the entry becomes ERROR1 and is skipped from
                            // then on.
                            if (msgL.vocalized == TTSService.VOCSTATE.NONE || msgL.vocalized == TTSService.VOCSTATE.ERROR0) {
                                if (msgL.vocalized == TTSService.VOCSTATE.ERROR0) {
                                    msgL.vocalized = TTSService.VOCSTATE.NONE;
                                    msgL.tolerance_before_error1++;
                                    if (msgL.tolerance_before_error1 >= 3) {
                                        msgL.vocalized = TTSService.VOCSTATE.ERROR1;
                                        msgL.tolerance_before_error1 = 0;
                                        StoredPreferences.writeLogData(loccontext, "ERROR5", "vocalization error");
                                        // notifico su listmessage activity l'update dei vocalizzati
                                        Intent intentUP = new Intent("Msg");
                                        intentUP.putExtra("type", "messagevocalizationupdate");
                                        LocalBroadcastManager.getInstance(loccontext).sendBroadcast(intentUP);
                                        continue;
                                    }
                                }
                                try {
                                    // A failure choosing the audio route is logged and does not
                                    // stop the speech attempt.
                                    updateSoundMedia(loccontext);
                                }catch(Exception es){
                                    appendLog("NotificationService::checkVocalizations(null):updateSoundMedia:ERROR:"+es.getMessage());
                                }
                                try {
                                    doSpeak(loccontext, msgL.id, msgL.title, msgL.hdrmsg, msgL.hdrprivatemsg ,msgL.vocmsg, msgL.pkgname, msgL.type.ID);
                                    appendLog("NotificationService::checkVocalizations(null):SPEAK(" + msgL.vocmsg+")");
                                }catch(Exception es){
                                    appendLog("NotificationService::checkVocalizations(null):SPEAK:ERROR:"+es.getMessage());
                                }

                                // notifico su listmessage activity l'update dei vocalizzati
                                Intent intentUP = new Intent("Msg");
                                intentUP.putExtra("type", "messagevocalizationupdate");
                                LocalBroadcastManager.getInstance(loccontext).sendBroadcast(intentUP);
                                // At most one queued message is spoken per call. The next one
                                // waits for a later call.
                                return;
                            }
                        }
                    } else {
                        try {
                            updateSoundMedia(loccontext);
                        }catch(Exception es){
                            appendLog("NotificationService::checkVocalizations(msg):updateSoundMedia:ERROR:"+es.getMessage());
                        }

                        try {
                            doSpeak(loccontext, msgInput.id, msgInput.title, msgInput.hdrmsg, msgInput.hdrprivatemsg, msgInput.vocmsg, msgInput.pkgname, msgInput.type.ID);
                            appendLog("NotificationService::checkVocalizations(msg):SPEAK(" + msgInput.vocmsg+")");
                        }catch(Exception es){
                            appendLog("NotificationService::checkVocalizations(msg):SPEAK:ERROR:"+es.getMessage());
                        }

                        // notifico su listmessage activity l'update dei vocalizzati
                        Intent intentUP = new Intent("Msg");
                        intentUP.putExtra("type", "messagevocalizationupdate");
                        LocalBroadcastManager.getInstance(loccontext).sendBroadcast(intentUP);
                    }
                }catch(Exception e ){
                    appendLog("NotificationService::checkVocalizations:ERROR:"+e.getMessage());
                }
            }
            // The widget is refreshed on every call, including calls that spoke nothing.
            try {
                appendLog("NotificationService::checkVocalizations:updateWidgetViews()");
                NotificationWidgetProvider.updateWidgetViews(loccontext);
            }catch(Exception e ) {
                appendLog("TTSService::onDestroy:updateWidgetViews:ERROR:"+e.getMessage());
            }
        }

        // concateno al msg in attesa i msg successivi dello stesso mittente; true se l'attesa è scaduta
        public static boolean checkIfMessagesFromSameSenderToConcatenate(Context loccontext ) {
            // A wait of 0 turns concatenation off entirely.
            if( milliToWaitToConcatenate == 0 ) return false;
            try {
            for (int I = 0; I < msgInfoList.size(); I++) {
                MsgInfo msgL = msgInfoList.get(I);
                // Only the first WAITINGCONCAT entry is handled per call. Every path inside this
                // block returns.
                if( msgL.vocalized == TTSService.VOCSTATE.WAITINGCONCAT ) {
                    // tocca a me parlare
                    Date da = new Date();
                    // The wait is measured from the first message's notification time. With
                    // when=10000 and wait=5000, the message is released only once now passes
                    // 15000. It becomes NONE and is spoken on a later call, not this one.
                    if ((msgL.notification_when + milliToWaitToConcatenate) < da.getTime()) {
                        msgL.vocalized = TTSService.VOCSTATE.NONE;
                        Intent intentUP = new Intent("Msg");
                        intentUP.putExtra("type", "reloadallmessages");
                        LocalBroadcastManager.getInstance(loccontext).sendBroadcast(intentUP);
                        return true;
                    }
                    boolean bDeleteElementsFromSameListFound=false;
                    int INS=I+1;
                    for (int J = INS; J < msgInfoList.size(); J++) {
                        MsgInfo msgLS = msgInfoList.get(J);
                        // Only later entries with the same package and title merge, and only when
                        // neither carries an opus file. Matches are folded into msgL and removed
                        // from the list.
                        if( msgL.pkgname.equals(msgLS.pkgname) && msgL.title.equals(msgLS.title) && msgL.OPUS.equals("") && msgLS.OPUS.equals("")) {
                            msgL.object += ". "+msgLS.object;
                            msgL.content += ".\u0010"+msgLS.content;
                            msgL.text += ".\u0010"+msgLS.text;

                            int ISemicolon = msgL.vocmsg.indexOf(":");
                            int ISemicolonLS = msgLS.content.indexOf(":");
                            // Drops a repeated "Sender:" prefix. With vocmsg "Team: hi" (colon at
                            // 4) and next content "Team: there" (colon at 4),
                            // vocmsg.substring(0,5) equals "Team:", so only " there" is appended,
                            // giving "Team: hi.  there". ISemicolon >= ISemicolonLS keeps the
                            // substring start from going negative.
                            if( ISemicolon > 0 && ISemicolonLS > 0 && (ISemicolon >= ISemicolonLS) && msgL.vocmsg.substring(ISemicolon - ISemicolonLS, ISemicolon+1).equals(msgLS.content.substring(0,ISemicolonLS+1)) )
                                msgL.vocmsg += ". "+msgLS.content.substring(ISemicolonLS+1);
                            else
                                msgL.vocmsg += ". "+msgLS.content;

                            appendLog("NotificationService::checkIfMessagesFromSameSenderToConcatenate:msgL.vocmsg:"+msgL.vocmsg);

                            msgInfoList.remove(J);
                            // Step back after removal so the element shifted into slot J is not
                            // skipped.
                            J--;
                            bDeleteElementsFromSameListFound = true;
                        }
                    }
                    // Entries were removed from msgInfoList, so the JSON copy must be rebuilt from
                    // the whole list rather than edited.
                    if( bDeleteElementsFromSameListFound ) {
                        // aggiorno il json e la lista
                        updateNotificationListToJson(loccontext);

                        // notifico su listmessage activity
                        Intent intentUP = new Intent("Msg");
                        intentUP.putExtra("type", "reloadallmessages");
                        LocalBroadcastManager.getInstance(loccontext).sendBroadcast(intentUP);
                    }
                    return false;
                }
            }
            }catch (Exception e){
                appendLog("NotificationService::checkIfMessagesFromSameSenderToConcatenate:ERROR:"+e.getMessage());
            }
            return false;
        }
    // ----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    public static void addNotificationToMsgList(Context loccontext, MsgInfo mod ) {

        if( mod != null ) {
            appendLog("MessageActivity::addNotificationToMsgList(PKG[" + mod.pkgname + "],HEADER[" + mod.header + "],CONTENT[" + mod.content + "],WHEN[" + mod.swhen + "],TYPE["+mod.type+"],OPUS["+mod.OPUS+"],VOCSTATE["+mod.vocalized+"])");

            try{
                // aggiungo alla lista
                msgInfoList.add(mod);

                // aggiungo al json
                addNotificationToJson(loccontext, mod);

                // salvo il msg in automatico
                if( messageAutoSaveEnabled )
                    saveMessage(loccontext,"Messages",mod);

                // cancellazione dei record in eccesso
                while( msgInfoList.size()>MAXHISTNOTIF) {
                    msgInfoList.remove(0);
                }
            }catch(Exception e) {
                appendLog("NotificationService::addNotificationToMsgList:ERROR:"+e.getMessage());
            }
            // The reload broadcast is sent even if adding failed above.
            try{
                // notifico su listmessage activity
                final Intent intent = new Intent("Msg");
                intent.putExtra("type", "reloadallmessages");
                LocalBroadcastManager.getInstance(loccontext).sendBroadcast(intent);
            }catch(Exception e) {
                appendLog("NotificationService::addNotificationToMsgList:ERROR:"+e.getMessage());
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    public static void addNotificationToJson(Context loccontext, MsgInfo mod ) {
        if( mod != null ) {
            appendLog("NotificationService::addNotificationToJson(PKG[" + mod.pkgname + "],HEADER[" + mod.header + "],CONTENT[" + mod.content + "],TEXT["+mod.text+"],WHEN[" + mod.swhen + "],OPUS["+mod.OPUS+"],VOCSTATE["+mod.vocalized+"])");

            JSONObject jObject = new JSONObject();
            try {
                jObject.put("package", mod.pkgname);
                jObject.put("header", mod.header);
                jObject.put("content", mod.content);
                jObject.put("vocmsg", mod.vocmsg);
                jObject.put("when", mod.swhen);
                jObject.put("notification_when", mod.notification_when);
                jObject.put("title", mod.title);
                jObject.put("ticker", mod.ticker);
                jObject.put("object", mod.object);
                jObject.put("lastextraline", mod.lastextraline);
                jObject.put("hdrmsg", mod.hdrmsg);
                jObject.put("hdrprivatemsg", mod.hdrprivatemsg);
                jObject.put("text", mod.text);
                jObject.put("vocalized", mod.vocalized.getVocstateNumber());
                jObject.put("opusfile", mod.OPUS);

                // aggiornamento struttura json
                JSONObject jObjectArray = new JSONObject(jsonStringNotifiche);
                JSONArray jArray = jObjectArray.getJSONArray("Notifiche");
                // aggiungo l'oggetto
                jArray.put(jObject);
                appendLog("NotificationService::addNotificationToJson:jsonContatti(" + jArray.length() + ")");
                // cancello record in eccesso
                while( jArray.length()>MAXHISTNOTIF )
                    jArray.remove(0);

                jsonStringNotifiche = jObjectArray.toString();
            } catch (JSONException e) {

                appendLog("NotificationService::addNotificationToJson:ERROR1:" + e.getMessage());

                // nuova struttura json
                JSONArray jArray = new JSONArray();
                // aggiungo l'oggetto
                jArray.put(jObject);

                JSONObject jObjectArray = new JSONObject();
                try {
                    jObjectArray.put("Notifiche", jArray);
                    jsonStringNotifiche = jObjectArray.toString();
                }catch (JSONException e1) {
                    appendLog("NotificationService::addNotificationToJson:ERROR2:" + e.getMessage());
                }
            }
        }
        // salvo nelle pref anche la struttura json
        try {
            storedPreferences.setPreferenceStringVariable(loccontext, "jsonNotifiche", jsonStringNotifiche);
        }catch(Exception e) {
            appendLog("NotificationService::addNotificationToJson:ERROR:" + e.getMessage());
        }
    }

    // ----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    public static void updateNotificationListToJson(Context loccontext ) {
        JSONArray jArray = new JSONArray();
        for( int I = 0; I < msgInfoList.size(); I++) {
            try {
                MsgInfo mod = msgInfoList.get(I);
                JSONObject jObject = new JSONObject();
                jObject.put("package", mod.pkgname);
                jObject.put("header", mod.header);
                jObject.put("content", mod.content);
                jObject.put("vocmsg", mod.vocmsg);
                jObject.put("when", mod.swhen);
                jObject.put("notification_when", mod.notification_when);
                jObject.put("title", mod.title);
                jObject.put("ticker", mod.ticker);
                jObject.put("object", mod.object);
                jObject.put("text", mod.text);
                jObject.put("lastextraline", mod.lastextraline);
                jObject.put("hdrmsg", mod.hdrmsg);
                jObject.put("hdrprivatemsg", mod.hdrprivatemsg);
                jObject.put("text", mod.text);
                jObject.put("vocalized", mod.vocalized.getVocstateNumber());
                jObject.put("opusfile", mod.OPUS);
                jArray.put(jObject);
            }catch(JSONException e) {
                appendLog("NotificationService::updateNotificationListToJson:ERROR1:"+e.getMessage());
            }
        }
        JSONObject jObjectArray = new JSONObject();
        try {
            jObjectArray.put("Notifiche", jArray);
            jsonStringNotifiche = jObjectArray.toString();
        }catch (JSONException e) {
            appendLog("NotificationService::updateNotificationListToJson:ERROR2:" + e.getMessage());
        }

        // salvo nelle pref anche la struttura json
        try {
            storedPreferences.setPreferenceStringVariable(loccontext, "jsonNotifiche", jsonStringNotifiche);
        }catch(Exception e) {
            appendLog("NotificationService::updateNotificationListToJson:ERROR:" + e.getMessage());
        }
    }

    // ----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    public static void vocalizeSelf(Context loccontext,int selftestotest,int enr,String text, int milliWait) {
        // ----------------------------------------------------------------------------
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // creo un msg dell'app da vocalizzare
                    MsgInfo modnew = new MsgInfo();
                    modnew.pkgname = NotificationService.app_local;
                    modnew.title = loccontext.getResources().getString(R.string.app_name);
                    Date da = new Date();
                    modnew.notification_when = da.getTime();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.getDefault());
                    // converting to string
                    String nwhen = sdf.format(new Date(modnew.notification_when));
                    modnew.header = modnew.title;
                    modnew.hdrmsg = modnew.header;
                    modnew.hdrprivatemsg = modnew.header;
                    modnew.content = nwhen;
                    if( !text.equals("") ) {
                        modnew.content = text+"\n"+modnew.content;
                    }
                    modnew.vocmsg = "";
                    // With no text, the spoken message is the header. Otherwise it is the text
                    // alone, while the displayed content gets the text above the timestamp.
                    if( text.equals("") )
                        modnew.vocmsg += modnew.header+". ";
                    if( !text.equals("") )
                        modnew.vocmsg += text;
                    // 0 makes a self-test message. Any other value makes an AVVISOBT message.
                    if( selftestotest == 0 )
                        modnew.type = MsgInfo.MSGTYPE.SELFTEST;
                    else
                        modnew.type = MsgInfo.MSGTYPE.AVVISOBT;
                    addNotificationToMsgList(loccontext,modnew);
                    checkVocalizations(loccontext,modnew);
                }catch(Exception e) {
                    appendLog("NotificationService::vocalizeSelf:"+e.getMessage());
                }
            }
        }, milliWait);
        // ----------------------------------------------------------------------------
    }


    // -----------------------------------------------------------------------------------------
    public static void updateBluetoothDeviceInJson(Context loccontext) {
        // Only name, enabled, onlyphonemode and noaudiocapability are persisted. connected and
        // flagexist are runtime-only.
        JSONArray jArray = new JSONArray();
        for( int I = 0; I<bluetoothConnectableDevices.size(); I++) {

            JSONObject jMpObject = new JSONObject();
            try {
                BCONNECT bt = bluetoothConnectableDevices.get(I);
                jMpObject.put("name", bt.name);
                jMpObject.put("enabled", bt.enabled);
                jMpObject.put("onlyphonemode", bt.onlyphonemode);
                jMpObject.put("noaudiocapability", bt.noaudiocapability);
                jArray.put(jMpObject);
            }catch(JSONException e) {
                appendLog("NotificationService::updateBluetoothDeviceInJson:ERROR1:"+e.getMessage());
            }
        }

        try {
            JSONObject jObjectArray = new JSONObject();
            jObjectArray.put("BluetoothDevices", jArray);
            jsonConnectableDevices = jObjectArray.toString();
            appendLog("NotificationService::updateBluetoothDeviceInJson:jsonConnectableDevices:"+jsonConnectableDevices);

        } catch (JSONException e) {
            appendLog("NotificationService::updateBluetoothDeviceInJson:ERROR3:" + e.getMessage());
        }

        // salvo nelle pref anche la struttura json
        try {
            // If building the JSON failed, the previous jsonConnectableDevices string is saved
            // again.
            storedPreferences.setPreferenceStringVariable(loccontext, "jsonDevices", jsonConnectableDevices);
            appendLog("NotificationService::updateBluetoothDeviceInJson:SAVE:jsonConnectableDevices:"+jsonConnectableDevices);
        }catch(Exception e) {
            appendLog("NotificationService::updateBluetoothDeviceInJson:ERROR:"+e.getMessage());
        }
    }
    // -----------------------------------------------------------------------------------------
    public static void updatePeriodsInJson(Context loccontext,ArrayList<CALENDAR> periods,String pref) {
        JSONArray jArray = new JSONArray();
        for( int I = 0; I<periods.size(); I++) {

            JSONObject jMpObject = new JSONObject();
            try {
                CALENDAR cl = periods.get(I);
                jMpObject.put("enabled", cl.enabled);
                jMpObject.put("start", cl.start);
                jMpObject.put("end", cl.end);
                jMpObject.put("dateST", cl.dateST);
                jMpObject.put("dateET", cl.dateET);
                jMpObject.put("d1", cl.d1);
                jMpObject.put("d2", cl.d2);
                jMpObject.put("d3", cl.d3);
                jMpObject.put("d4", cl.d4);
                jMpObject.put("d5", cl.d5);
                jMpObject.put("d6", cl.d6);
                jMpObject.put("d7", cl.d7);
                jMpObject.put("name", cl.name);
                jArray.put(jMpObject);
            }catch(JSONException e) {
                appendLog("NotificationService::updatePeriodsInJson:ERROR1:"+e.getMessage());
            }
        }

        try {
            JSONObject jObjectArray = new JSONObject();
            jObjectArray.put("SleepPeriods", jArray);
            // "jsonSleepPeriods" goes to the normal preferences. Any other key goes to the config
            // preferences and is also exported to file, with a toast reporting the result. Toasts
            // need a thread with a Looper.
            if( pref.equals("jsonSleepPeriods") ) {
                storedPreferences.setPreferenceStringVariable(loccontext, pref, jObjectArray.toString());
            }else {
                storedPreferences.setConfigPreferenceStringVariable(loccontext, pref, jObjectArray.toString());

                if( StoredPreferences.savePreferencesToFile(loccontext,"CALENDAR",1) )
                    Toast.makeText(loccontext, loccontext.getResources().getString(R.string.settings_file_saved_text)+" CALENDAR", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(loccontext, loccontext.getResources().getString(R.string.error_saving_settings_file_text)+" CALENDAR", Toast.LENGTH_SHORT).show();
            }
            appendLog("NotificationService::updatePeriodsInJson:jsonPeriods(" + pref + "):" + jObjectArray.toString());
        } catch (JSONException e) {
            appendLog("NotificationService::updatePeriodsInJson:ERROR2:" + e.getMessage());
        }
    }

    /**
     * Returns null for null input. If drawing fails, the value returned is null or a bitmap that
     * may be partly drawn.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable == null) {
            return null;
        }
        try {
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            // Drawables with no intrinsic size report values of 0 or less, so a 1x1 bitmap is used
            // instead.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1, drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }catch(Exception e){
            appendLog("NotificationService::drawableToBitmap:ERROR:"+e.getMessage());
        }
        return bitmap;
    }

    public static void sendNotification(Context context, String header, String text) {
        if (!bStatusIcon) {
            return;
        }

        try {
            // Posts only when header or text differs from the last posted pair. The cache is
            // updated only after a successful post, so a call that throws is retried with the same
            // values next time.
            if (!header.equals(notificationTitle) || !text.equals(notificationText)) {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (mNotificationManager == null)
                    return;

                NotificationCompat.Builder mBuilder = null;

                Intent enableReceive = new Intent(context, NotificationService.class);
                enableReceive.setAction("EnableCommand");
                PendingIntent pendingEnableReceive = PendingIntent.getService(context, 0, enableReceive, 0);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel("FNR_notification_channel");
                    // The channel is created only once. Its sound, light and vibration settings
                    // cannot be changed by the app after creation, so edits here only reach new
                    // installs.
                    if (notificationChannel == null) {
                        int importance = NotificationManager.IMPORTANCE_LOW;

                        NotificationChannel mChannel = new NotificationChannel("FNR_notification_channel", "FNR Notification Channel", importance);
                        // Configure the notification channel.
                        mChannel.setDescription("no sound");
                        mChannel.setSound(null, null);
                        mChannel.enableLights(false);
                        mChannel.setLightColor(Color.BLUE);
                        mChannel.enableVibration(false);
                        mChannel.setVibrationPattern(new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0});
                        mNotificationManager.createNotificationChannel(mChannel);
                    }

                    mBuilder = new NotificationCompat.Builder(context, "FNR_notification_channel");

                    Intent notificationIntent;
                    notificationIntent = new Intent(context, TabHostActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

                    int icon = GetAppStatusIcon();
                    mBuilder.setContentTitle(header)
                            .setSmallIcon(icon)
                            .setContentText(text)
                            .addAction(R.drawable.iconenable32, benabled ? context.getResources().getString(R.string.answer_voice_command_disable) : context.getResources().getString(R.string.answer_voice_command_enable), pendingEnableReceive)
                            .setDefaults(0)
                            .setOngoing(true) // always listed
                            .setLights(0, 0, 0)
                            .setVibrate(new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0})
                            .setContentIntent(intent);
                } else {
                    mBuilder = new NotificationCompat.Builder(context, "FNR_notification_channel");

                    Intent notificationIntent;
                    notificationIntent = new Intent(context, TabHostActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

                    int icon = GetAppStatusIcon();
                    mBuilder.setContentTitle(header)
                            .setSmallIcon(icon)
                            .setContentText(text)
                            .addAction(R.drawable.iconenable32, benabled ? context.getResources().getString(R.string.answer_voice_command_disable) : context.getResources().getString(R.string.answer_voice_command_enable), pendingEnableReceive)
                            .setDefaults(0)
                            .setOngoing(true) // always listed
                            .setLights(0, 0, 0)
                            .setVibrate(new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0})
                            .setContentIntent(intent)
                            .setPriority(Notification.PRIORITY_MIN);
                }

                // Fixed id 1, so each post replaces the previous status notification.
                mNotificationManager.notify(1, mBuilder.build());

                // When the listener service is not running, the notification just posted is
                // removed again.
                if (!isNotificationServiceRunning()) {
                    mNotificationManager.cancel(1);
                }

                appendLog("NotificationService::sendNotification:" + header + "/" + text + " <> " + notificationText);
                notificationText = text;
                notificationTitle = header;

                try {
                    NotificationWidgetProvider.updateWidgetViews(context);
                    appendLog("NotificationService::sendNotification:updateWidgetViews()");
                } catch (Exception e) {
                    appendLog(">>>NotificationService::sendNotification:UpdateWidget(ERROR):" + e.getMessage());
                }
            }
        } catch (Exception e) {
            // A null header or text throws in equals and ends here. Nothing is posted and the
            // cache stays unchanged.
            appendLog(">>>NotificationService::sendNotification(ERROR):" + e.getMessage());
        }
    }

    private static long checkIfRepeatedMessage(MsgInfo msgInfo2, int timedelta) {
        for (int i=0; i < msgInfoList.size(); i++) {
            MsgInfo msgInfo = (MsgInfo) msgInfoList.get(i);
            boolean repeated = false;
            // The pattern is a regex, so '.' takes whatever character precedes U+0010 and the
            // separator is two characters long. The loop below indexes msgTexts with positions
            // from msgContent, so text must split into at least as many parts as content.
            String[] msgContent = msgInfo.content.split(".\u0010");
            String[] msgTexts = msgInfo.text.split(".\u0010");
            if (msgInfo.pkgname.equals(msgInfo2.pkgname) && msgInfo.header.equals(msgInfo2.header) && msgInfo.content.equals(msgInfo2.content) && msgInfo.text.equals(msgInfo2.text) && msgInfo.OPUS.equals(msgInfo2.OPUS))
                repeated = true;
            else {
                if (msgContent.length > 1)
                    for (int j = 0; j < msgContent.length; j++) {
                        if (msgInfo.pkgname.equals(msgInfo2.pkgname) && msgInfo.header.equals(msgInfo2.header) && msgContent[j].equals(msgInfo2.content) && msgTexts[j].equals(msgInfo2.text))
                            repeated = true;
                    }
            }
            if (repeated) {
                // The window is strict. A stored entry with when 0 counts as repeated at any time.
                // A match outside the window is only logged and the search goes on.
                if (Math.abs(msgInfo2.notification_when - msgInfo.notification_when) < timedelta || msgInfo.notification_when == 0) {
                    appendLog("NotificationService::checkIfRepeatedMessage(TRUE, header=" + msgInfo.header + ",content=" + msgInfo.content + ",text=" + msgInfo.text + ",difftime:" + Math.abs(msgInfo2.notification_when - msgInfo.notification_when) + ", when=" + msgInfo.notification_when + ")");
                    // A when of 0 is returned as 1, so 0 always means not repeated and any
                    // non-zero result means a repeat within timedelta, in the same units as
                    // notification_when.
                    return (msgInfo.notification_when == 0) ? 1 : msgInfo.notification_when;
                } else
                    appendLog("NotificationService::checkIfRepeatedMessage(FALSE, header=" + msgInfo.header + ",content=" + msgInfo.content + ",text=" + msgInfo.text + ",difftime:" + Math.abs(msgInfo2.notification_when - msgInfo.notification_when) + ", when=" + msgInfo.notification_when + ")");
            }
        }
        appendLog("NotificationService::checkIfRepeatedMessage(0)");

        return 0;
    }

    public static boolean isSleepTime() {
        boolean ret = false;
        Date d = new Date();
        Calendar cal = Calendar.getInstance();
        int dayofweek = cal.get(Calendar.DAY_OF_WEEK);

        for (int i=0; i<sleepPeriods.size(); i++) {
            // Time of day as HHMM, e.g. 22:30 is 2230. The period's start and end use the same
            // form.
            int time = d.getHours()*100+d.getMinutes();
            CALENDAR c = sleepPeriods.get(i);
            boolean daysel[] = {c.d1,c.d2,c.d3,c.d4,c.d5,c.d6,c.d7};
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so d1 is Sunday. The day tested is today's,
            // so after midnight an overnight period also needs the next day selected. dateST and
            // dateET are inclusive epoch milliseconds.
            if (c.enabled && (d.getTime()>=c.dateST) && (d.getTime()<=c.dateET) && daysel[dayofweek-1]) {
                int ctime = c.end;
                // Overnight period: start 2200 and end 0700 give ctime 3100. At 01:30, time 130 is
                // below start, so it becomes 2530, which is inside [2200, 3100]. Both ends are
                // inclusive.
                if (c.start > c.end)
                    ctime = c.end + 100*24;
                if (ctime >= 100*24) {
                    if (time < c.start)
                        time += 100*24;
                }
                // The first matching period wins.
                if ((time >= c.start) && (time <= ctime)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    public static void checkAndSetConfigurations(Context context) {
        if (!bConfigurationCalendar)
            return;

        appendLog("NotificationService::checkAndSetConfigurations:"+"(current:'"+currentconfigfilename+"')");
        Date d = new Date();
        Calendar cal = Calendar.getInstance();
        int dayofweek = cal.get(Calendar.DAY_OF_WEEK);

        for (int i=0; i<configPeriods.size(); i++) {
            int time = d.getHours()*100+d.getMinutes();
            CALENDAR c = configPeriods.get(i);
            boolean daysel[] = {c.d1,c.d2,c.d3,c.d4,c.d5,c.d6,c.d7};
            if (c.enabled && (d.getTime()>=c.dateST) && (d.getTime()<=c.dateET) && daysel[dayofweek-1]) {
                int ctime = c.end;
                if (c.start > c.end)
                    ctime = c.end + 100*24;
                if (ctime >= 100*24) {
                    if (time < c.start)
                        time += 100*24;
                }
                // Same window rules as isSleepTime. The first matching period stops the loop, and
                // a file is loaded only when its name differs from currentconfigfilename.
                if ((time >= c.start) && (time <= ctime)) {
                    try {
                        appendLog("NotificationService::checkAndSetConfigurations:"+"(name:'"+c.name+"')");
                        if (!currentconfigfilename.equals(c.name)) {
                            boolean ret = StoredPreferences.loadPreferencesFromFile(context, c.name, 0);
                            if (ret)
                                Toast.makeText(context, context.getResources().getString(R.string.settings_file_restored_text)+" "+c.name, Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, context.getResources().getString(R.string.no_settings_file_warning_text)+" "+c.name, Toast.LENGTH_SHORT).show();
                         }
                    } catch (Exception e) {appendLog("NotificationService::checkAndSetConfigurations:ERROR:"+e.getMessage());}
                    break;
                }
            }
        }
    }

    /**
     * Returns the index of the name itself when it opens the list, otherwise the index of the ';'
     * before it, or -1. Searching again with the ';' prefix keeps a name that is only the tail of
     * a longer name, as in "x.b:" inside "a.x.b:", from matching. On the "xxx" sentinel it returns
     * -1 for any real package name.
     */
    private static int getPkgPositionInList(String pkgName) {
        int nPos = notify_apps.indexOf(pkgName+":");
        if (nPos > 0)
            nPos = notify_apps.indexOf(";"+pkgName+":");
        return nPos;
    }

    public static boolean isNotifyingApp(String pkgName) {
        return getPkgPositionInList(pkgName) >= 0;
    }

    public void cancelCurrentNotification(StatusBarNotification statusBarNotification) {
        // Only an explicit "N" skips the cancel. "C", "" and "?" all cancel.
        if (getCancelNotificationAppState(statusBarNotification.getPackageName()).equals("N"))
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cancelNotification(statusBarNotification.getPackageName(), statusBarNotification.getTag(), statusBarNotification.getId());
            appendLog("- cancelCurrentNotification::cancelNotification(" + statusBarNotification.getPackageName() + "," + statusBarNotification.getTag() + "," + statusBarNotification.getId() + ")");
        } else {
            cancelNotification(statusBarNotification.getKey());
            appendLog("- cancelCurrentNotification:cancelNotificationLOLLIPOP(" + statusBarNotification.getKey() + ")::" + statusBarNotification.getPackageName() + "," + statusBarNotification.getTag() + "," + statusBarNotification.getId());
        }
    }

    /**
     * Returns "" when the app is not listed and "?" when no ';' follows its state, since indexOf
     * then gives -1 and substring throws.
     */
    public static String getCancelNotificationAppState(String pkgName) { // "N" - never cancel current notification, "C" - cancel current notification
        int nPos = getPkgPositionInList(pkgName);
        int nPos1;

        if (nPos < 0)
            return "";

        nPos1 = notify_apps.indexOf(":", nPos);
        int nStart = nPos1+1;
        nPos1 = notify_apps.indexOf(";", nStart);
        try {
            return (notify_apps.substring(nStart, nPos1).contains("N")) ? "N" : "C";
        } catch (Exception e) {
            appendLog("NotificationService::getCancelNotificationAppState(ERROR):"+e.getMessage());
            return "?";
        }
    }

    public static void setCancelNotificationAppState (Context ctx, String pkgName, String state) { // "N" - never cancel current notification, "C" - cancel current notification
        int nPos = getPkgPositionInList(pkgName);
        int nPos1;

        if (nPos < 0)
            return;

        nPos1 = notify_apps.indexOf(":", nPos);
        int nStart = nPos1+1;
        nPos1 = notify_apps.indexOf(";", nStart);
        // Expects a ';' after the state. The new state should be one character to keep
        // removeNotifyingApp's length arithmetic valid.
        notify_apps = notify_apps.substring(0, nStart)+state+notify_apps.substring(nPos1);
        storedPreferences.setPreferenceStringVariable(ctx, "notify_apps", notify_apps);
        appendLog("NotificationService::setCancelNotificationAppState('"+pkgName+"'):"+notify_apps);
    }

    public static void addNotifyingApp(Context ctx, String pkgName, String state) {
        int nPos = getPkgPositionInList(pkgName);
        // Adding an already listed app does nothing, so its state is not overwritten.
        if (nPos >= 0)
            return;

        notify_apps = notify_apps+pkgName+":"+state+";";
        appendLog("NotificationService::addNotifyingApp('"+pkgName+"'):"+notify_apps);
        StoredPreferences.writeLogData(ctx, "SETOPTION", "ADDAPP"+":"+pkgName);
    }

    public static void removeNotifyingApp(Context ctx, String pkgName) {
        int nPos = getPkgPositionInList(pkgName);
        if (nPos < 0)
            return;
        // Removes name, ':', a one-character state and one separator, so the state must be exactly
        // one character. Example: removing "b" from "a:N;b:C;" gives nPos 3 (the ';'), keeps "a:N"
        // and the tail from index 7, ";", giving "a:N;".
        notify_apps = notify_apps.substring(0, nPos)+notify_apps.substring(nPos+pkgName.length()+2+1);
        appendLog("NotificationService::removeNotifyingApp('" + pkgName + "'):" + notify_apps);
        StoredPreferences.writeLogData(ctx, "SETOPTION", "REMOVEAPP"+":"+pkgName);
    }

    public static void InitializeNotifyingApps(Context ctx)
    {
        // "xxx" marks a list not yet built. Once built, the per-app flags are set to true again
        // each call while nExpertLevel is -1.
        if (!notify_apps.equals("xxx")) {
            if (nExpertLevel == -1) {
                storedPreferences.setPreferenceBooleanVariable(ctx, app_gmail+".READINGCONFIRMATION", true);
                storedPreferences.setPreferenceBooleanVariable(ctx, app_gmail+".DIRECTREPLY", true);
                storedPreferences.setPreferenceBooleanVariable(ctx, app_whatsapp+".READINGCONFIRMATION", true);
                storedPreferences.setPreferenceBooleanVariable(ctx, app_whatsapp+".DIRECTREPLY", true);
                storedPreferences.setPreferenceBooleanVariable(ctx, app_telegram+".READINGCONFIRMATION", true);
                storedPreferences.setPreferenceBooleanVariable(ctx, app_telegram+".DIRECTREPLY", true);
                storedPreferences.setPreferenceBooleanVariable(ctx, SMS_default_app+".READINGCONFIRMATION", true);
                storedPreferences.setPreferenceBooleanVariable(ctx, SMS_default_app+".DIRECTREPLY", true);
            }
            return;
        }
        // Only Gmail and WhatsApp are added, both with state "N", and only when installed. The
        // built list is not written to preferences here.
        notify_apps = "";
        PackageManager pm = ctx.getPackageManager();
        List<PackageInfo> appinfo = pm.getInstalledPackages(0);
        for (int i = 0; i < appinfo.size(); i++) {
            PackageInfo pi = appinfo.get(i);
            if (pi.packageName.equals(app_gmail)) {
                notify_apps += app_gmail+":"+"N"+";";
                storedPreferences.setPreferenceBooleanVariable(ctx, app_gmail+".READINGCONFIRMATION", true);
                storedPreferences.setPreferenceBooleanVariable(ctx, app_gmail+".DIRECTREPLY", true);
            }
            if (pi.packageName.equals(app_whatsapp)) {
                notify_apps += app_whatsapp+":"+"N"+";";
                storedPreferences.setPreferenceBooleanVariable(ctx, app_whatsapp+".READINGCONFIRMATION", true);
                storedPreferences.setPreferenceBooleanVariable(ctx, app_whatsapp+".DIRECTREPLY", true);
            }
        }
        appendLog("NotificationService::InitializeNotifyingApps:notify_apps:"+notify_apps);
    }

	/**
	 * Reloads every stored setting into the static fields and returns true. Most reads pass the
	 * field's current value as the default, so a missing key keeps what is already in memory. The
	 * exceptions are noted below. Any exception stops loading partway: fields read before the
	 * failure hold new values, later ones keep their old values, a toast is shown and false is
	 * returned.
	 */
	public static boolean getPreferences(Context context)
	{
		try {
			notify_apps = storedPreferences.getPreferenceStringVariable(context, "notify_apps", notify_apps);
			appendLog("NotificationService::getPreferences:notify_apps:"+notify_apps);
			// If the app's own package is in the list, it is removed and the list is saved back.
			// That way the removal lasts, and the next call finds nothing to remove.
			if(getPkgPositionInList(app_local)>=0)
			{
				removeNotifyingApp(context, app_local);
				storedPreferences.setPreferenceStringVariable(context, "notify_apps", notify_apps);
			}
			bSelfTestAtStartup = storedPreferences.getPreferenceBooleanVariable(context, "bSelfTestAtStartup", bSelfTestAtStartup);
			// The default is the constant 100, not the current volumeNotif. A missing key
			// therefore resets the volume to 100 even if it was changed in memory.
			volumeNotif = storedPreferences.getPreferenceLongVariable(context, "volume", 100L);
			appendLog("NotificationService::getPreferences:volume:"+volumeNotif);
			benabled = storedPreferences.getPreferenceBooleanVariable(context, "benabled", benabled);
			nExpertLevel = storedPreferences.getPreferenceIntVariable(context, "nExpertLevel", nExpertLevel);
			bcheck_if_locked = storedPreferences.getPreferenceBooleanVariable(context, "bcheck_if_locked", bcheck_if_locked);
			bsleep_mode = storedPreferences.getPreferenceBooleanVariable(context, "bsleep_mode", bsleep_mode);
			// Read through the config preference store rather than the general one, like
			// currentconfigfilename and currentconfiglasttime further down.
			bConfigurationCalendar = storedPreferences.getConfigPreferenceBooleanVariable(context, "bConfigurationCalendar", bConfigurationCalendar);
			bConfigurationsAreSavedExternally= storedPreferences.getPreferenceBooleanVariable(context, "bConfigurationsAreSavedExternally", bConfigurationsAreSavedExternally);
			bprivate_mode = storedPreferences.getPreferenceBooleanVariable(context, "bprivate_mode", bprivate_mode);
			bVocalCommandPrivateMode = storedPreferences.getPreferenceBooleanVariable(context, "bVocalCommandPrivateMode", bVocalCommandPrivateMode);
			bBeepBeforeSpeaking = storedPreferences.getPreferenceBooleanVariable(context, "bBeepBeforeSpeaking", bBeepBeforeSpeaking);
			bDeclareMsgSizeMode = storedPreferences.getPreferenceBooleanVariable(context, "bDeclareMsgSizeMode", bDeclareMsgSizeMode);
			bAutoReplyToCall=storedPreferences.getPreferenceBooleanVariable(context, "bAutoReplyToCall", bAutoReplyToCall);
			nOnly_short_messages = storedPreferences.getPreferenceIntVariable(context, "nOnly_short_messages", nOnly_short_messages);
			bwarning_if_BT_connection = storedPreferences.getPreferenceBooleanVariable(context, "bwarning_if_BT_connection", bwarning_if_BT_connection);
			bwarning_if_AUTOENABLE = storedPreferences.getPreferenceBooleanVariable(context, "bwarning_if_AUTOENABLE", bwarning_if_AUTOENABLE);
			bwarning_if_BT_enabled = storedPreferences.getPreferenceBooleanVariable(context, "bwarning_if_BT_enabled", bwarning_if_BT_enabled);
			bwarning_if_battery_low = storedPreferences.getPreferenceBooleanVariable(context, "bwarning_if_battery_low", bwarning_if_battery_low);
			bwarning_orario = storedPreferences.getPreferenceBooleanVariable(context, "bwarning_orario", bwarning_orario);
			bwarning_if_phone_call = storedPreferences.getPreferenceBooleanVariable(context, "bwarning_if_phone_call", bwarning_if_phone_call);
			bCallWarningForcedOnSpeaker = storedPreferences.getPreferenceBooleanVariable(context, "bCallWarningForcedOnSpeaker", bCallWarningForcedOnSpeaker);
			bwarningsound = storedPreferences.getPreferenceBooleanVariable(context, "bwarningsound", bwarningsound);
			bshake_mode = storedPreferences.getPreferenceBooleanVariable(context, "bshake_mode", bshake_mode);
			bheadset_mode = storedPreferences.getPreferenceBooleanVariable(context, "bheadset_mode", bheadset_mode);
			bSilenceONScreenOn_mode = storedPreferences.getPreferenceBooleanVariable(context, "bSilenceONScreenOn_mode", bSilenceONScreenOn_mode);
			banti_silent_mode = storedPreferences.getPreferenceBooleanVariable(context, "banti_silent_mode", banti_silent_mode);
			benqueue_when_muted = storedPreferences.getPreferenceBooleanVariable(context, "benqueue_when_muted", benqueue_when_muted);
			benqueue_when_disabled = storedPreferences.getPreferenceBooleanVariable(context, "benqueue_when_disabled", benqueue_when_disabled);
			bLogicAndOnAutoEnable = storedPreferences.getPreferenceBooleanVariable(context, "bLogicAndOnAutoEnable", bLogicAndOnAutoEnable);
			// The stored key is all lowercase and differs from the field name. Keep it unchanged,
			// or saved values will no longer be found.
			bConnectAndStart_mode = storedPreferences.getPreferenceBooleanVariable(context, "bconnectandstart_mode", bConnectAndStart_mode);
			bAutoenableoncharge_mode = storedPreferences.getPreferenceBooleanVariable(context, "bAutoenableoncharge_mode", bAutoenableoncharge_mode);
			bAutoenableonmovement_mode = storedPreferences.getPreferenceBooleanVariable(context, "bAutoenableonmovement_mode", bAutoenableonmovement_mode);
			// Tells local "Msg" receivers to start or stop activity updates to match the flag just
			// loaded. Any failure is swallowed so that loading the remaining settings goes on.
			try{Intent localIntent = new Intent("Msg");localIntent.putExtra("type",bAutoenableonmovement_mode?"startActivityUpdates":"stopActivityUpdates");LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);}catch(Exception e){}

			bdonotrepeat = storedPreferences.getPreferenceBooleanVariable(context, "bdonotrepeat", bdonotrepeat);
			bskipnotreplyablemessages = storedPreferences.getPreferenceBooleanVariable(context, "bskipnotreplyablemessages", bskipnotreplyablemessages);
			chosenAdvicetone = storedPreferences.getPreferenceStringVariable(context, "chosenAdvicetone", chosenAdvicetone);
			bdebug_mode = storedPreferences.getPreferenceBooleanVariable(context, "bdebug_mode", bdebug_mode);
			bdonotchangevolumes = storedPreferences.getPreferenceBooleanVariable(context, "bdonotchangevolumes", bdonotchangevolumes);
			bdonotchangevolumeNotification = storedPreferences.getPreferenceBooleanVariable(context, "bdonotchangevolumeNotification", bdonotchangevolumeNotification);
			bWhatsappGroups= storedPreferences.getPreferenceBooleanVariable(context, "bWhatsappGroups", bWhatsappGroups);
			modeWAvocal=storedPreferences.getPreferenceIntVariable(context, "modeWAvocal", modeWAvocal);
			// Above Android Q, and only when targetSdkVersion is at least R, modeWAvocal is forced
			// to 0 whatever was stored. The override is not written back, so the stored value
			// survives and is forced again on every load.
			if ((android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) && (NotificationService.targetSdkVersion>=Build.VERSION_CODES.R))
				modeWAvocal=0;
			scWhatsappGroups= storedPreferences.getPreferenceStringVariable(context, "scWhatsappGroups", scWhatsappGroups);
			bWidgetBig = storedPreferences.getPreferenceBooleanVariable(context, "bWidgetBig", bWidgetBig);
			bStatusIcon = storedPreferences.getPreferenceBooleanVariable(context, "bStatusIcon", bStatusIcon);
			bFullStatusText = storedPreferences.getPreferenceBooleanVariable(context, "bFullStatusText", bFullStatusText);
			// With the status icon turned off, every notification this app has posted is
			// cancelled, not only the status one.
			if(!bStatusIcon)
			{
				try{NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);if (notificationManager != null) {notificationManager.cancelAll();}}catch (Exception e){}
			}
			bShowVolume = storedPreferences.getPreferenceBooleanVariable(context, "bShowVolume", bShowVolume);
			bTabsVisible = storedPreferences.getPreferenceBooleanVariable(context, "bTabsVisible", bTabsVisible);
			bHorizontalMode = storedPreferences.getPreferenceBooleanVariable(context, "bHorizontalMode", bHorizontalMode);

			exclusionslist= storedPreferences.getPreferenceStringVariable(context, "exclusionslist", exclusionslist);
			bdonotremoveautoenable = storedPreferences.getPreferenceBooleanVariable(context, "bdonotremoveautoenable", bdonotremoveautoenable);
			bsleep_override_mode= storedPreferences.getPreferenceBooleanVariable(context, "bsleep_override_mode", bsleep_override_mode);
			bsleep_override_connection_mode= storedPreferences.getPreferenceBooleanVariable(context, "bsleep_override_connection_mode", bsleep_override_connection_mode);
			bautoenableOnHeadset = storedPreferences.getPreferenceBooleanVariable(context, "bautoenableOnHeadset", bautoenableOnHeadset);
			// The key is "sequenceToRemoveNew". The field name lacks the suffix.
			sequenceToRemove = storedPreferences.getPreferenceStringVariable(context, "sequenceToRemoveNew", sequenceToRemove);
			appsToAdd = storedPreferences.getPreferenceStringVariable(context, "appsToAdd", appsToAdd);
			bURLremoval = storedPreferences.getPreferenceBooleanVariable(context, "bURLremoval", bURLremoval);
			bSpecialsremoval = storedPreferences.getPreferenceBooleanVariable(context, "bSpecialsremoval", bSpecialsremoval);
			bSubstitution = storedPreferences.getPreferenceBooleanVariable(context, "bSubstitution", bSubstitution);
			substitutionDictionary = storedPreferences.getPreferenceStringVariable(context, "substitutionDictionary", substitutionDictionary);
			bVocalizeInLowercase= storedPreferences.getPreferenceBooleanVariable(context, "bVocalizeInLowercase", bVocalizeInLowercase);
			// The default depends on the device locale, not on the current field. For example,
			// language "en" gives false (12-hour) and "it" gives true (24-hour). A stored value
			// always wins.
			bTimeFormat24H= storedPreferences.getPreferenceBooleanVariable(context, "bTimeFormat24H", !Locale.getDefault().getLanguage().equals("en"));
			bWakeupScreenOnNotification= storedPreferences.getPreferenceBooleanVariable(context, "bWakeupScreenOnNotification", bWakeupScreenOnNotification);
			storedversion = storedPreferences.getPreferenceStringVariable(context, "storedversion", storedversion);
			appendLog("NotificationService::getPreferences():storedversion:"+storedversion);
			bForcedMultimediaMode = storedPreferences.getPreferenceBooleanVariable(context, "bForcedMultimediaMode", bForcedMultimediaMode);
			bForcedCarStereoMode = storedPreferences.getPreferenceBooleanVariable(context, "bForcedCarStereoMode", bForcedCarStereoMode);
			bVocalCommandMode = storedPreferences.getPreferenceBooleanVariable(context, "bVocalCommandMode", bVocalCommandMode);
			bWhatsappBusiness = storedPreferences.getPreferenceBooleanVariable(context, "bWhatsappBusiness", bWhatsappBusiness);
			curStorageDir = storedPreferences.getPreferenceStringVariable(context, "curStorageDir", curStorageDir);
			changeVolumeMethod = storedPreferences.getPreferenceIntVariable(context, "changeVolumeMethod", changeVolumeMethod);
			SMS_default_app = storedPreferences.getPreferenceStringVariable(context, "SMS_default_app", SMS_default_app);
			bNoMoreWarnings= storedPreferences.getPreferenceBooleanVariable(context, "bNoMoreWarnings", bNoMoreWarnings);

			// Runs after the flags and strings above are loaded but before the numeric settings
			// below are read. At this point those numeric fields still hold their earlier values.
			upgradeConfigurationFiles(context);

			activateShakeDetection(context,bshake_mode);

			riposo_starttime = storedPreferences.getPreferenceIntVariable(context, "riposo_starttime", riposo_starttime);
			riposo_endtime = storedPreferences.getPreferenceIntVariable(context, "riposo_endtime", riposo_endtime);
			long_message_length = storedPreferences.getPreferenceIntVariable(context, "long_message_length", long_message_length);
			batteria_soglia = storedPreferences.getPreferenceIntVariable(context, "batteria_soglia", batteria_soglia);
			batteria_soglia_high = storedPreferences.getPreferenceIntVariable(context, "batteria_soglia_high", batteria_soglia_high);
			delayVocalizationTime = storedPreferences.getPreferenceIntVariable(context, "delayVocalizationTime", delayVocalizationTime);
			milliToWaitToConcatenate= storedPreferences.getPreferenceIntVariable(context, "milliToWaitToConcatenate", milliToWaitToConcatenate);
			warning_orario_interval = storedPreferences.getPreferenceIntVariable(context, "warning_orario_interval", warning_orario_interval);
			shake_level = storedPreferences.getPreferenceIntVariable(context, "shake_level", shake_level);
			number_rings_before_reply_to_call = storedPreferences.getPreferenceIntVariable(context, "number_rings_before_reply_to_call", number_rings_before_reply_to_call);
			// The stored key "max_hist_notif" differs from the field name.
			MAXHISTNOTIF = storedPreferences.getPreferenceIntVariable(context, "max_hist_notif", MAXHISTNOTIF);
			donotrepeat_interval= storedPreferences.getPreferenceIntVariable(context, "donotrepeat_interval", donotrepeat_interval);
			passwordMessages=storedPreferences.getPreferenceStringVariable(context, "passwordMessages", passwordMessages);
			number_repeats_call_warning= storedPreferences.getPreferenceIntVariable(context, "number_repeats_call_warning", number_repeats_call_warning);
			number_repeats_notification= storedPreferences.getPreferenceIntVariable(context, "number_repeats_notification", number_repeats_notification);
			time_interval_between_notification = storedPreferences.getPreferenceIntVariable(context, "time_interval_between_notification", time_interval_between_notification);
			max_cycles_for_reply = storedPreferences.getPreferenceIntVariable(context, "max_cycles_for_reply", max_cycles_for_reply);
			activityID = storedPreferences.getPreferenceStringVariable(context, "activityID", activityID);
			activityConfidence = storedPreferences.getPreferenceIntVariable(context, "activityConfidence", activityConfidence);
			timeoutonmove = storedPreferences.getPreferenceIntVariable(context, "timeoutonmove", timeoutonmove);
			TTSService.ttsLanguageCode = storedPreferences.getPreferenceStringVariable(context, "choosenLanguageCode", TTSService.ttsLanguageCode);
			// The key "forcedSpeakerStatus" holds a type code. It falls back to the current
			// profile's type, so a missing key keeps the current profile.
			int type = storedPreferences.getPreferenceIntVariable(context, "forcedSpeakerStatus", audioProfile.type);
			// Maps the stored code to a profile: 0 gives PROFILE1, 1 gives PROFILE2, 2 gives
			// SPEAKER, and any other value, including a negative or unknown code, gives PROFILE3.
			audioProfile= (type==0)? AUDIOPROFILE.PROFILE1 : (type==1)? AUDIOPROFILE.PROFILE2 : (type==2)? AUDIOPROFILE.SPEAKER : AUDIOPROFILE.PROFILE3;
			audioProfileInCallMode = storedPreferences.getPreferenceBooleanVariable(context, "audioProfileInCallMode", audioProfileInCallMode);
			audioProfileVoicecallMode = storedPreferences.getPreferenceBooleanVariable(context, "audioProfileVoicecallMode", audioProfileVoicecallMode);
			audioProfileNoSpeakerManaged = storedPreferences.getPreferenceBooleanVariable(context, "audioProfileNoSpeakerManaged", audioProfileNoSpeakerManaged);
			audioProfileSpeakerMode = storedPreferences.getPreferenceBooleanVariable(context, "audioProfileSpeakerMode", audioProfileSpeakerMode);
			// PROFILE2 overrides three of the four flags just read, whatever was stored. The
			// forced values are not saved.
			if(audioProfile==AUDIOPROFILE.PROFILE2)
			{
				audioProfileInCallMode=true;
				audioProfileVoicecallMode=true;
				audioProfileNoSpeakerManaged=false;
			}
			bluetoothForcedMode = storedPreferences.getPreferenceStringVariable(context, "bluetoothForcedMode", bluetoothForcedMode);
			// Both restart counters default to 0, not to their in-memory values, so a missing key
			// resets them.
			lasttime_RESTART=storedPreferences.getPreferenceLongVariable(context, "lasttime_RESTART", 0L);
			number_consecutive_restarts=storedPreferences.getPreferenceIntVariable(context, "number_consecutive_restarts", 0);

			message_format_phone_call = storedPreferences.getPreferenceStringVariable(context, "message_format_phone_call", message_format_phone_call);
			message_format_battery_status = storedPreferences.getPreferenceStringVariable(context, "message_format_battery_status", message_format_battery_status);
			message_format_battery_status_high = storedPreferences.getPreferenceStringVariable(context, "message_format_battery_status_high", message_format_battery_status_high);
			message_is_too_long = storedPreferences.getPreferenceStringVariable(context, "message_too_long", message_is_too_long);
			message_time_signal = storedPreferences.getPreferenceStringVariable(context, "message_time_signal", message_time_signal);
			message_btconnecttext= storedPreferences.getPreferenceStringVariable(context, "message_btconnecttext", message_btconnecttext);
			message_btdisconnecttext= storedPreferences.getPreferenceStringVariable(context, "message_btdisconnecttext", message_btdisconnecttext);
			message_autoenabletext= storedPreferences.getPreferenceStringVariable(context, "message_autoenabletext", message_autoenabletext);
			message_autodisabletext= storedPreferences.getPreferenceStringVariable(context, "message_autodisabletext", message_autodisabletext);
			message_sleepenabletext= storedPreferences.getPreferenceStringVariable(context, "message_sleepenabletext", message_sleepenabletext);
			message_sleepdisabletext= storedPreferences.getPreferenceStringVariable(context, "message_sleepdisabletext", message_sleepdisabletext);
			// Migrate old "{TITLE}" placeholders to the specific ones
			if(message_time_signal.contains("{TITLE}"))
			{
				message_time_signal=message_time_signal.replace("{TITLE}","{TIME}");
				storedPreferences.setPreferenceStringVariable(context, "message_time_signal", message_time_signal);
			}
			// If either battery text has the old placeholder, both are rewritten and both are
			// saved. For example, "Battery {TITLE}%" becomes "Battery {CHARGE}%". Saving back
			// means the migration runs only once per stored value.
			if((message_format_battery_status.contains("{TITLE}")) || (message_format_battery_status_high.contains("{TITLE}")))
			{
				message_format_battery_status=message_format_battery_status.replace("{TITLE}","{CHARGE}");
				message_format_battery_status_high=message_format_battery_status_high.replace("{TITLE}","{CHARGE}");
				storedPreferences.setPreferenceStringVariable(context, "message_format_battery_status", message_format_battery_status);
				storedPreferences.setPreferenceStringVariable(context, "message_format_battery_status_high", message_format_battery_status_high);
			}
			// Same rule for the Bluetooth texts: if either contains "{TITLE}", both are migrated
			// to "{BTDEVICE}" and saved.
			if(message_btconnecttext.contains("{TITLE}") || message_btdisconnecttext.contains("{TITLE}"))
			{
				message_btconnecttext=message_btconnecttext.replace("{TITLE}","{BTDEVICE}");
				message_btdisconnecttext=message_btdisconnecttext.replace("{TITLE}","{BTDEVICE}");
				storedPreferences.setPreferenceStringVariable(context, "message_btconnecttext", message_btconnecttext);
				storedPreferences.setPreferenceStringVariable(context, "message_btdisconnecttext", message_btdisconnecttext);
			}
			optionsDescrSize=storedPreferences.getPreferenceIntVariable(context, "optionsDescrSize", optionsDescrSize);
			TTSService.NotificationAudio =storedPreferences.getPreferenceIntVariable(context, "NotificationAudio", TTSService.NotificationAudio);

			// The notification history and the device list default to "", not to their current
			// values, so a missing key clears the in-memory JSON string.
			jsonStringNotifiche = storedPreferences.getPreferenceStringVariable(context, "jsonNotifiche","");
			jsonConnectableDevices = storedPreferences.getPreferenceStringVariable(context, "jsonDevices","");
			appendLog("NotificationService::getPreferences():jsonDevices:'"+jsonConnectableDevices+"'");
			// The device list is rebuilt from JSON only when it is empty. A repeated call keeps
			// the entries already in memory and ignores the newly read JSON for them.
			if(bluetoothConnectableDevices.size()==0)
				populateBluetoothConnectableDevicesFromJson();
			populatePeriodsFromJson(context, "jsonSleepPeriods", sleepPeriods);
			populatePeriodsFromJson(context, "jsonConfigPeriods", configPeriods);

			ActivityHelpTool.last_choice = storedPreferences.getPreferenceIntVariable(context, "help_item_index", ActivityHelpTool.last_choice);
			// The previous help index is set equal to the restored choice, so the two agree right
			// after loading.
			ActivityHelpTool.prev_index = ActivityHelpTool.last_choice;

			// Reads the sixteen widget slots 0 to 15 from keys "widget0" to "widget15".
			// widgetbutton must have at least 16 elements. A shorter array throws, and the catch
			// below turns that into a false return.
			widgetbutton[0] = storedPreferences.getPreferenceStringVariable(context, "widget0", widgetbutton[0]);
			widgetbutton[1] = storedPreferences.getPreferenceStringVariable(context, "widget1", widgetbutton[1]);
			widgetbutton[2] = storedPreferences.getPreferenceStringVariable(context, "widget2", widgetbutton[2]);
			widgetbutton[3] = storedPreferences.getPreferenceStringVariable(context, "widget3", widgetbutton[3]);
			widgetbutton[4] = storedPreferences.getPreferenceStringVariable(context, "widget4", widgetbutton[4]);
			widgetbutton[5] = storedPreferences.getPreferenceStringVariable(context, "widget5", widgetbutton[5]);
			widgetbutton[6] = storedPreferences.getPreferenceStringVariable(context, "widget6", widgetbutton[6]);
			widgetbutton[7] = storedPreferences.getPreferenceStringVariable(context, "widget7", widgetbutton[7]);
			widgetbutton[8] = storedPreferences.getPreferenceStringVariable(context, "widget8", widgetbutton[8]);
			widgetbutton[9] = storedPreferences.getPreferenceStringVariable(context, "widget9", widgetbutton[9]);
			widgetbutton[10] = storedPreferences.getPreferenceStringVariable(context, "widget10", widgetbutton[10]);
			widgetbutton[11] = storedPreferences.getPreferenceStringVariable(context, "widget11", widgetbutton[11]);
			widgetbutton[12] = storedPreferences.getPreferenceStringVariable(context, "widget12", widgetbutton[12]);
			widgetbutton[13] = storedPreferences.getPreferenceStringVariable(context, "widget13", widgetbutton[13]);
			widgetbutton[14] = storedPreferences.getPreferenceStringVariable(context, "widget14", widgetbutton[14]);
			widgetbutton[15] = storedPreferences.getPreferenceStringVariable(context, "widget15", widgetbutton[15]);
			bWidgetOpaque = storedPreferences.getPreferenceBooleanVariable(context, "bWidgetOpaque", bWidgetOpaque);
			bWidgetInHomePage = storedPreferences.getPreferenceBooleanVariable(context, "bWidgetInHomePage", bWidgetInHomePage);
			nWidgetFrameSize=storedPreferences.getPreferenceIntVariable(context, "nWidgetFrameSize", nWidgetFrameSize);
			bDarkTheme = storedPreferences.getPreferenceBooleanVariable(context, "bDarkTheme", bDarkTheme);
			bRestoreOnCrash = storedPreferences.getPreferenceBooleanVariable(context, "bRestoreOnCrash", bRestoreOnCrash);
			bConfirmRead = storedPreferences.getPreferenceBooleanVariable(context, "bConfirmRead", bConfirmRead);
			bDirectReply = storedPreferences.getPreferenceBooleanVariable(context, "bDirectReply", bDirectReply);
			bCommandMixedMode1 = storedPreferences.getPreferenceBooleanVariable(context, "bCommandMixedMode1", bCommandMixedMode1);
			bCommandMixedMode2 = storedPreferences.getPreferenceBooleanVariable(context, "bCommandMixedMode2", bCommandMixedMode2);
			bAccodaDuranteTelefonata = storedPreferences.getPreferenceBooleanVariable(context, "bAccodaDuranteTelefonata", bAccodaDuranteTelefonata);
			// The prompts and spoken answers fall back to the localized resource strings. A
			// missing key yields the resource text for the current language, not the earlier field
			// value.
			ask_for_command =storedPreferences.getPreferenceStringVariable(context, "ask_for_command", context.getResources().getString(R.string.ask_for_command));
			ask_for_reading =storedPreferences.getPreferenceStringVariable(context, "ask_for_reading", context.getResources().getString(R.string.ask_for_reading));
			ask_for_direct_reply =storedPreferences.getPreferenceStringVariable(context, "ask_for_direct_reply", context.getResources().getString(R.string.ask_for_direct_reply));
			ask_for_confirm_sending =storedPreferences.getPreferenceStringVariable(context, "ask_for_confirm_sending", context.getResources().getString(R.string.ask_for_confirm_sending));
			answer_read =storedPreferences.getPreferenceStringVariable(context, "answer_read", context.getResources().getString(R.string.answer_read));
			answer_read_again =storedPreferences.getPreferenceStringVariable(context, "answer_read_again", context.getResources().getString(R.string.answer_read_again));
			answer_stop =storedPreferences.getPreferenceStringVariable(context, "answer_stop", context.getResources().getString(R.string.answer_stop));
			answer_skip =storedPreferences.getPreferenceStringVariable(context, "answer_skip", context.getResources().getString(R.string.answer_skip));
			answer_send =storedPreferences.getPreferenceStringVariable(context, "answer_send", context.getResources().getString(R.string.answer_send));
			answer_repeat =storedPreferences.getPreferenceStringVariable(context, "answer_repeat", context.getResources().getString(R.string.answer_repeat));
			answer_call =storedPreferences.getPreferenceStringVariable(context, "answer_call", context.getResources().getString(R.string.answer_call));
			answer_wait =storedPreferences.getPreferenceStringVariable(context, "answer_wait", context.getResources().getString(R.string.answer_wait));
			answer_voice_command_enable =storedPreferences.getPreferenceStringVariable(context, "answer_voice_command_enable", context.getResources().getString(R.string.answer_voice_command_enable));
			answer_voice_command_disable =storedPreferences.getPreferenceStringVariable(context, "answer_voice_command_disable", context.getResources().getString(R.string.answer_voice_command_disable));
			answer_voice_command_configure =storedPreferences.getPreferenceStringVariable(context, "answer_voice_command_configure", context.getResources().getString(R.string.answer_voice_command_configure));
			whatsapp_vocal_note_keywords = storedPreferences.getPreferenceStringVariable(context, "whatsapp_vocal_note_keywords", context.getResources().getString(R.string.message_vocal));
			// The default Telegram keyword list is two resource strings joined by a newline. The
			// list is therefore newline-separated.
			telegram_vocal_note_keywords = storedPreferences.getPreferenceStringVariable(context, "telegram_vocal_note_keywords", context.getResources().getString(R.string.message_vocal_telegram1)+"\n"+context.getResources().getString(R.string.message_vocal_telegram2));

			enable_bluetooth_on_movement = storedPreferences.getPreferenceBooleanVariable(context, "enable_bluetooth_on_movement", enable_bluetooth_on_movement);
			disable_bluetooth_on_timeout = storedPreferences.getPreferenceBooleanVariable(context, "disable_bluetooth_on_timeout", disable_bluetooth_on_timeout);

			initial_phase = storedPreferences.getPreferenceIntVariable(context, "initial_phase", initial_phase);
			timerJava = storedPreferences.getPreferenceLongVariable(context, "timerJava", timerJava);
			javaCodeFilename = storedPreferences.getPreferenceStringVariable(context, "javaCodeFilename", javaCodeFilename);
			engineTTS = storedPreferences.getPreferenceStringVariable(context, "engineTTS", engineTTS);
			TTSService.SELFCLOSETIME=storedPreferences.getPreferenceIntVariable(context, "SELFCLOSETIME", TTSService.SELFCLOSETIME);

			listaCaratteriSpuri = storedPreferences.getPreferenceStringVariable(context, "listaCaratteriSpuri", listaCaratteriSpuri);
			messageAutoSaveEnabled = storedPreferences.getPreferenceBooleanVariable(context, "messageAutoSaveEnabled", messageAutoSaveEnabled);
			logEnabled = storedPreferences.getPreferenceBooleanVariable(context, "logEnabled", logEnabled);
			// The log list is read through the log preference store, not the general one.
			listaLog = storedPreferences.getLogPreferenceStringVariable(context, "listaLog", listaLog);
			typeLog = storedPreferences.getPreferenceIntVariable(context, "typeLog", typeLog);

			currentconfigfilename = storedPreferences.getConfigPreferenceStringVariable(context, "currentconfigfilename", currentconfigfilename);
			currentconfiglasttime = storedPreferences.getConfigPreferenceLongVariable(context, "currentconfiglasttime", currentconfiglasttime);
			isConfigurationChanged = storedPreferences.getPreferenceBooleanVariable(context, "isConfigurationChanged", isConfigurationChanged);
			// Runs last among the loads, after javaCodeFilename and the configuration name and
			// time above are in place.
			resyncJavaFiles(context);

			// Written only when every read above succeeded.
			StoredPreferences.writeLogData(context,"AUTO-INITIALIZE","GETPREFERENCES");
 		} catch (Exception e) {
			appendLog("NotificationService::getPreferences:ERROR:"+e.getMessage());
			// The error is shown to the user as well as logged. The return value is the only
			// signal to the caller that loading stopped early.
			Toast.makeText(context,"ERROR: READ CONFIGURATION",Toast.LENGTH_SHORT).show();
			StoredPreferences.writeLogData(context,"ERROR5","GETPREFERENCES");
			return false;
		}
		return true;
	}

    static {
        msgInfoList = new ArrayList<>();
    }

    static {
        bluetoothConnectableDevices = new ArrayList<>();
    }

    /**
     * Keeps javaCodeFilename in step with the .java files in the backup configuration directory.
     * It drops records for files that are gone and adds new files as disabled.
     */
    public static void resyncJavaFiles(Context context) {
        try {
            File configDir = getConfigurationDirectory(context, NotificationService.backupDirName);

            File[] filesAndDirs = configDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getPath().endsWith(".java");
                }

            });
            if ((filesAndDirs != null) && (filesAndDirs.length > 0)) {
                // Entries are ';'-terminated "name:...:" records keyed by the text before the
                // first ':'. Each record whose name has no matching .java file in the config
                // directory is cut out, including its ';'.
                String curCodeFileName, codefile[] = javaCodeFilename.split(";");
                if (codefile.length > 0) {
                    for (int i = 0; i < codefile.length; i++) {

                        curCodeFileName = codefile[i].split(":")[0];

                        int j = 0;
                        for (j = 0; j < filesAndDirs.length; j++) {
                            String jsonFile = filesAndDirs[j].getName();
                            jsonFile = jsonFile.replace(".java", "");
                            if (curCodeFileName.equals(jsonFile)) break;
                        }
                        if (j >= filesAndDirs.length) {
                            // The search includes the ';' before the name and the ':' after it, so
                            // that only a whole name field is looked up, not the end of a longer
                            // name or any text inside a record.
                            int substrcfinom = (";" + javaCodeFilename).indexOf(";" + curCodeFileName + ":");
                            if (substrcfinom >= 0) {
                                int substrcfinop = javaCodeFilename.indexOf(";", substrcfinom);
                                javaCodeFilename = javaCodeFilename.substring(0, substrcfinom) + javaCodeFilename.substring(substrcfinop + 1);
                            }
                        }
                    }
                }
                // Any .java file not yet listed is appended as disabled. For example,
                // "a:disabled:;b:disabled:;" with a.java and c.java present becomes
                // "a:disabled:;c:disabled:;".
                for (int j = 0; j < filesAndDirs.length; j++) {
                    String jsonFile = filesAndDirs[j].getName();
                    jsonFile = jsonFile.replace(".java", "");
                    jsonFile+= ":";
                    if (!(";" + javaCodeFilename).contains(";" + jsonFile)) javaCodeFilename += jsonFile + "disabled:;";
                }
            } else {
                javaCodeFilename = "";
            }

            // The result is persisted only if no exception occurred before this point. The log
            // line below runs in either case.
            storedPreferences.setPreferenceStringVariable(context, "javaCodeFilename", javaCodeFilename);
        } catch (Exception e) {
            NotificationService.appendLog("NotificationService::resyncJavaFiles:"+"ERROR:"+e.getMessage());
        }

        NotificationService.appendLog("NotificationService::resyncJavaFiles:"+"javaCodeFilename:" + javaCodeFilename);
    }

    /**
     * Each key is read with the resource string as its default and then written back. A stored
     * value is kept as it is, and a missing key is seeded with the default. Keys are the package
     * name plus ".HDR", ".CNT" or ".VOC".
     */
    private void setMessageFormatsForDefaultApps(Context context) {
        String header, msgheader, content, msgcontent, vocalization, msgvocalization;

        header = app_gmail + ".HDR";
        msgheader = storedPreferences.getPreferenceStringVariable(context, header, context.getResources().getString(R.string.message_gmail_header));
        content = app_gmail + ".CNT";
        msgcontent = storedPreferences.getPreferenceStringVariable(context, content, context.getResources().getString(R.string.message_gmail_content));
        vocalization = app_gmail + ".VOC";
        msgvocalization = storedPreferences.getPreferenceStringVariable(context, vocalization, context.getResources().getString(R.string.message_gmail_vocalization));

        storedPreferences.setPreferenceStringVariable(context, header, msgheader);
        storedPreferences.setPreferenceStringVariable(context, content, msgcontent);
        storedPreferences.setPreferenceStringVariable(context, vocalization, msgvocalization);

        header = app_mms + ".HDR";
        msgheader = storedPreferences.getPreferenceStringVariable(context, header, context.getResources().getString(R.string.message_sms_header));
        content = app_mms + ".CNT";
        msgcontent = storedPreferences.getPreferenceStringVariable(context, content, context.getResources().getString(R.string.message_sms_content));
        vocalization = app_mms + ".VOC";
        msgvocalization = storedPreferences.getPreferenceStringVariable(context, vocalization, context.getResources().getString(R.string.message_sms_vocalization));

        storedPreferences.setPreferenceStringVariable(context, header, msgheader);
        storedPreferences.setPreferenceStringVariable(context, content, msgcontent);
        storedPreferences.setPreferenceStringVariable(context, vocalization, msgvocalization);

        header = app_whatsapp + ".HDR";
        msgheader = storedPreferences.getPreferenceStringVariable(context, header, context.getResources().getString(R.string.message_whatsapp_header));
        content = app_whatsapp + ".CNT";
        msgcontent = storedPreferences.getPreferenceStringVariable(context, content, context.getResources().getString(R.string.message_whatsapp_content));
        vocalization = app_whatsapp + ".VOC";
        msgvocalization = storedPreferences.getPreferenceStringVariable(context, vocalization, context.getResources().getString(R.string.message_whatsapp_vocalization));

        storedPreferences.setPreferenceStringVariable(context, header, msgheader);
        storedPreferences.setPreferenceStringVariable(context, content, msgcontent);
        storedPreferences.setPreferenceStringVariable(context, vocalization, msgvocalization);

        header = app_telegram + ".HDR";
        msgheader = storedPreferences.getPreferenceStringVariable(context, header, context.getResources().getString(R.string.message_telegram_header2));
        content = app_telegram + ".CNT";
        msgcontent = storedPreferences.getPreferenceStringVariable(context, content, context.getResources().getString(R.string.message_telegram_content2));
        vocalization = app_telegram + ".VOC";
        msgvocalization = storedPreferences.getPreferenceStringVariable(context, vocalization, context.getResources().getString(R.string.message_telegram_vocalization2));

        storedPreferences.setPreferenceStringVariable(context, header, msgheader);
        storedPreferences.setPreferenceStringVariable(context, content, msgcontent);
        storedPreferences.setPreferenceStringVariable(context, vocalization, msgvocalization);

        header = app_calendar + ".HDR";
        msgheader = storedPreferences.getPreferenceStringVariable(context, header, context.getResources().getString(R.string.message_calendar_header));
        content = app_calendar + ".CNT";
        msgcontent = storedPreferences.getPreferenceStringVariable(context, content, context.getResources().getString(R.string.message_calendar_content));
        vocalization = app_calendar + ".VOC";
        msgvocalization = storedPreferences.getPreferenceStringVariable(context, vocalization, context.getResources().getString(R.string.message_calendar_vocalization));

        storedPreferences.setPreferenceStringVariable(context, header, msgheader);
        storedPreferences.setPreferenceStringVariable(context, content, msgcontent);
        storedPreferences.setPreferenceStringVariable(context, vocalization, msgvocalization);

        // The clock app takes the calendar strings as its defaults.
        header = app_deskclock + ".HDR";
        msgheader = storedPreferences.getPreferenceStringVariable(context, header, context.getResources().getString(R.string.message_calendar_header));
        content = app_deskclock + ".CNT";
        msgcontent = storedPreferences.getPreferenceStringVariable(context, content, context.getResources().getString(R.string.message_calendar_content));
        vocalization = app_deskclock + ".VOC";
        msgvocalization = storedPreferences.getPreferenceStringVariable(context, vocalization, context.getResources().getString(R.string.message_calendar_vocalization));

        storedPreferences.setPreferenceStringVariable(context, header, msgheader);
        storedPreferences.setPreferenceStringVariable(context, content, msgcontent);
        storedPreferences.setPreferenceStringVariable(context, vocalization, msgvocalization);

    }

    public void populateMsgInfoFromJSON() {
        // The list is emptied first. If parsing fails, it holds only the entries added before the
        // failure.
        msgInfoList.clear();
        try {
            JSONObject obj = new JSONObject(NotificationService.jsonStringNotifiche);
            JSONArray jsonarr = obj.getJSONArray("Notifiche");
            // Drops the oldest entries from the front until at most MAXHISTNOTIF remain. For
            // example, 53 stored entries lose the first 3. Only this parsed copy is trimmed, not
            // jsonStringNotifiche.
            while (jsonarr.length() > MAXHISTNOTIF) {
                jsonarr.remove(0);
            }

            for (int i = 0; i < jsonarr.length(); i++) {
                // A non-object element throws here, and the outer catch stops the loop.
                JSONObject obj3 = (JSONObject) jsonarr.get(i);
                MsgInfo msgInfo = new MsgInfo();

                // An entry whose stored state cannot be read counts as already vocalized.
                msgInfo.vocalized = TTSService.VOCSTATE.VOCALIZED;

                // Each group of keys is read in its own try, so an entry lacking later keys is
                // still added with those fields left unset. Inside a group, the first missing key
                // skips the rest of that group.
                try{
                    msgInfo.pkgname  = obj3.getString("package");
                    msgInfo.header   = obj3.getString("header");
                    msgInfo.content  = obj3.getString("content");
                    msgInfo.swhen    = obj3.getString("when");
                    msgInfo.vocmsg   = obj3.getString("vocmsg");
                    msgInfo.notification_when = obj3.getLong("notification_when");
                }
                catch (Exception e)
                {
                    NotificationService.appendLog("NotificationService::populateMsgInfoFromJSON:"+"ERROR("+i+"):"+e.getMessage());
                }

                try{
                    msgInfo.title   = obj3.getString("title");
                    msgInfo.ticker  = obj3.getString("ticker");
                    msgInfo.object  = obj3.getString("object");
                    msgInfo.lastextraline  = obj3.getString("lastextraline");
                }
                catch (Exception e)
                {
                    NotificationService.appendLog("NotificationService::populateMsgInfoFromJSON-EXTRA(20180507):"+"ERROR("+i+"):"+e.getMessage());
                }

                try{
                    msgInfo.hdrmsg   = obj3.getString("hdrmsg");
                }
                catch (Exception e)
                {
                    NotificationService.appendLog("NotificationService::populateMsgInfoFromJSON-EXTRAREAD(20180825):"+"ERROR("+i+"):"+e.getMessage());
                }

                try{
                    msgInfo.hdrprivatemsg =   obj3.getString("hdrprivatemsg");
                }
                catch (Exception e)
                {
                    NotificationService.appendLog("NotificationService::populateMsgInfoFromJSON-EXTRAREAD(20190727):"+"ERROR("+i+"):"+e.getMessage());
                }

                try{
                    msgInfo.text   = obj3.getString("text");
                }
                catch (Exception e)
                {
                    NotificationService.appendLog("NotificationService::populateMsgInfoFromJSON-EXTRAREAD(20191224):"+"ERROR("+i+"):"+e.getMessage());
                }

                try{
                    msgInfo.vocalized = TTSService.VOCSTATE.getVocstateFromNumber(obj3.getInt("vocalized"));

                    // Any stored state other than these four is loaded as INTERRUPTED.
                    if ( (msgInfo.vocalized!=TTSService.VOCSTATE.NONE) &&
                            (msgInfo.vocalized!=TTSService.VOCSTATE.VOCALIZED) &&
                            (msgInfo.vocalized!=TTSService.VOCSTATE.INTERRUPTED) &&
                            (msgInfo.vocalized!=TTSService.VOCSTATE.ERROR1)) msgInfo.vocalized = TTSService.VOCSTATE.INTERRUPTED;

                    NotificationService.appendLog("NotificationService::populateMsgInfoFromJSON-EXTRAREAD(20200312):msg"+i+").vocalized:"+msgInfo.vocalized+">>>"+msgInfo.vocmsg);
                }
                catch (Exception e)
                {
                    NotificationService.appendLog("NotificationService::populateMsgInfoFromJSON-EXTRAREAD(20200312):"+"ERROR("+i+"):"+e.getMessage());
                    msgInfo.vocalized = TTSService.VOCSTATE.VOCALIZED;
                }

                try{
                    msgInfo.OPUS =   obj3.getString("opusfile");
                }
                catch (Exception e)
                {
                    NotificationService.appendLog("NotificationService::populateMsgInfoFromJSON-OPUS(20200312):"+"ERROR("+i+"):"+e.getMessage());
                }

                msgInfoList.add(msgInfo);
            }
            NotificationService.appendLog("NotificationService::populateMsgInfoFromJSON:completed");
        } catch (JSONException e) {
            NotificationService.appendLog("NotificationService::populateMsgInfoFromJSON:"+"ERROR1:"+e.getMessage());
        } catch (Exception e) {
            NotificationService.appendLog("NotificationService::populateMsgInfoFromJSON:"+"ERROR0:"+e.getMessage());
        }
    }


    /**
     * Rebuilds bluetoothConnectableDevices from jsonConnectableDevices, one BCONNECT per element
     * of "BluetoothDevices". The list is cleared first, so a parse failure leaves it holding only
     * the devices read so far.
     */
    private static void populateBluetoothConnectableDevicesFromJson() {
        bluetoothConnectableDevices.clear();
        try {
            JSONObject obj = new JSONObject(jsonConnectableDevices);
            JSONArray jsonarr = obj.getJSONArray("BluetoothDevices");
            for (int i = 0; i < jsonarr.length(); i++) {
                JSONObject obj3 = (JSONObject) jsonarr.get(i);
                // A missing name leaves the literal text "null". Because name is read first in
                // this block, a failure there also leaves enabled and onlyphonemode false.
                String name = "null";
                boolean enabled = false, onlyphonemode = false;
                boolean noaudiocapability = false;
                try {
                    name = obj3.getString("name");
                    name = name.trim();
                    enabled = obj3.getBoolean("enabled");
                    onlyphonemode = obj3.getBoolean("onlyphonemode");
                } catch (Exception e) {
                    NotificationService.appendLog("NotificationService::populateBluetoothConnectableDevicesFromJson:" + "ERROR(" + i + "):" + e.getMessage());
                    onlyphonemode = false;
                }
                // Read separately so that entries without this key still load, with the capability
                // flag false.
                try {
                    noaudiocapability = obj3.getBoolean("noaudiocapability");
                } catch (Exception e1) {
                    NotificationService.appendLog("NotificationService::populateBluetoothConnectableDevicesFromJson:" + "ERROR1(" + i + "):" + e1.getMessage());
                    noaudiocapability = false;
                }
                // Devices are always loaded as not connected. The constructor marks each one as
                // existing.
                BCONNECT bcon = new BCONNECT(name,enabled,false,onlyphonemode,noaudiocapability);
                bluetoothConnectableDevices.add(bcon);
            }
            NotificationService.appendLog("NotificationService::populateBluetoothConnectableDevicesFromJson:completed");
        } catch (JSONException e) {
            NotificationService.appendLog("NotificationService::populateBluetoothConnectableDevicesFromJson:"+"ERROR:" + "ERROR1:" + e.getMessage());
        } catch (Exception e2) {
            NotificationService.appendLog("NotificationService::populateBluetoothConnectableDevicesFromJson:" + "ERROR:" + "ERROR0:" + e2.getMessage());
        }
    }


    public static void populatePeriodsFromJson(Context context, String jsonName, ArrayList<CALENDAR> periods) {
        // Cleared before parsing, so any failure below leaves an empty or partial list, never the
        // caller's old entries.
        periods.clear(); // it has to be cleared somewhere !
        try {
            String jsonPeriods = "";
            // Only "jsonSleepPeriods" comes from the regular preferences; every other name is read
            // from the config preferences.
            if (jsonName.equals("jsonSleepPeriods")) jsonPeriods = storedPreferences.getPreferenceStringVariable(context, jsonName, "");
            else jsonPeriods = storedPreferences.getConfigPreferenceStringVariable(context, jsonName, "");
            appendLog("NotificationService::populatePeriodsFromJson():"+jsonName+":'"+jsonPeriods+"'");
            // A missing preference gives "", which fails to parse and ends up in the JSONException
            // catch with the list left empty.
            JSONObject obj = new JSONObject(jsonPeriods);
            JSONArray periodArray = obj.getJSONArray("SleepPeriods");
            for (int j = 0; j < periodArray.length(); j++) {
                // A non-object element throws here and is caught by the outer catch, which ends
                // the loop; entries already added stay in the list.
                JSONObject period = (JSONObject) periodArray.get(j);
                boolean enabled = false;
                int start = 0, end = 0;
                long dateST = 0, dateET = 0;
                boolean d1 = true, d2 = true, d3 = true, d4 = true, d5 = true, d6 = true, d7 = true;
                String name = "";

                try {
                    enabled = period.getBoolean("enabled");
                    start = period.getInt("start");
                    end = period.getInt("end");
                    dateST = period.getLong("dateST");
                    dateET = period.getLong("dateET");
                    d1 = period.getBoolean("d1");
                    d2 = period.getBoolean("d2");
                    d3 = period.getBoolean("d3");
                    d4 = period.getBoolean("d4");
                    d5 = period.getBoolean("d5");
                    d6 = period.getBoolean("d6");
                    d7 = period.getBoolean("d7");
                    try {
                        name = period.getString("name");
                    } catch (Exception e) {
                        // a missing name is left empty without logging
                    }
                } catch (Exception e) {
                    appendLog("NotificationService::populatePeriodsFromJson:ERROR("+j+"):"+e.getMessage());
                }
                // An entry is added even when the read above failed partway: fields read before
                // the error keep their values and the rest keep their defaults (disabled, zeros,
                // d1 to d7 true, empty name), so the list has one entry per array element.
                periods.add(new CALENDAR(enabled, start, end, dateST, dateET, d1, d2, d3, d4, d5, d6, d7, name));
            }
            appendLog("NotificationService::populatePeriodsFromJson:periods("+periods.size()+")");

        } catch (JSONException e) {
            appendLog("NotificationService::populatePeriodsFromJson:ERROR1:"+e.getMessage());
        } catch (Exception e) {
            appendLog("NotificationService::populatePeriodsFromJson:ERROR0:"+e.getMessage());
        }
    }

    public static boolean addPreference(Context context, String key, ArrayList<Model> arrPackages, int position, Boolean newValue) {
        // An empty key means the package name is taken from arrPackages at position, which must
        // then be a valid index.
        String tmpkey = (key.equals(""))? arrPackages.get(position).getPkgName() : key;
        appendLog("NotificationService::addPreference:pkg:" + key + ", pkgname:" + tmpkey + ", status:" + newValue);
        if ((boolean) newValue) {

            // This app's own package is refused, and nothing is saved on this path.
            if (tmpkey.equals(app_local)) {
                playErrorSound(bleepsound);
                Toast.makeText(context, context.getResources().getString(R.string.warning_no_add_fnr_to_apps), Toast.LENGTH_LONG).show();
                return false;
            }
            addNotifyingApp(context, tmpkey, "N");
        } else {
            removeNotifyingApp(context, tmpkey);
        }
        // Both the add and remove paths save the current notify_apps string.
        storedPreferences.setPreferenceStringVariable(context, "notify_apps", notify_apps);
        appendLog("NotificationService::setPreferences:"+"notify_apps:"+notify_apps);
        return true;
    }
	
	/**
	 * Applies one boolean option, persists it and refreshes the dependent UI. Returns false only
	 * when a required runtime permission is missing and the help dialog was shown instead. Every
	 * other path returns true, including when the change is refused or still waits on a
	 * confirmation dialog. bValueSet and contextloc are captured by the dialog listeners, so
	 * neither may be reassigned here.
	 */
	public static boolean setOption(final Context contextloc,OPTIONS option,boolean bValueSet)
	{
		appendLog( "NotificationService::setOption("+option+"="+bValueSet+", context:"+contextloc+")" );
		
		// getString throws on an invalid resource id, so every OPTIONS value needs a valid
		// option_text.
		StoredPreferences.writeLogData(contextloc,"SETOPTION",option+":"+bValueSet+";"+contextloc.getResources().getString(option.option_text));
		
		//*******************
		if( option==OPTIONS.ENABLE )
        {
        	// While any automatic-enable mode owns the enabled state, a manual toggle is refused.
        	// The method still returns true so the caller does not treat the refusal as an error.
        	if( bAutoenableoncharge_mode==true )
        	{
        		Toast.makeText(contextloc,contextloc.getResources().getString(R.string.warning_autoenableoncharge_on),Toast.LENGTH_LONG).show();
        		playErrorSound(bleepsound);
        		
        		return true;
        	}
        	
        	if( bcheck_if_locked==true )
        	{
        		Toast.makeText(contextloc,contextloc.getResources().getString(R.string.warning_autoenablescrnoff_on),Toast.LENGTH_LONG).show();
        		playErrorSound(bleepsound);
        		
        		return true;
        	}
        	
        	if( bAutoenableonmovement_mode==true )
        	{
        		Toast.makeText(contextloc,contextloc.getResources().getString(R.string.warning_autoenablemovement_on),Toast.LENGTH_LONG).show();
        		playErrorSound(bleepsound);
        		
        		return true;
        	}
        	
        	// The auto-enable-on-connect mode only blocks a manual toggle when it is marked as not
        	// removable. Otherwise the next block switches it off and lets the manual change
        	// through.
        	if( (bConnectAndStart_mode==true)&&(bdonotremoveautoenable==true) )
        	{
        		Toast.makeText(contextloc,contextloc.getResources().getString(R.string.warning_autoenable_on),Toast.LENGTH_LONG).show();
        		playErrorSound(bleepsound);
        		
        		return true;
        	}
        	
        	if( bConnectAndStart_mode==true )
    		{
    			bConnectAndStart_mode=false;
    			
    			// The key is lowercase and differs from the field name. AUTOENABLEENABLE writes
    			// the same key.
    			storedPreferences.setPreferenceBooleanVariable(contextloc,"bconnectandstart_mode",false);
    			
    			Toast.makeText(contextloc,contextloc.getResources().getString(R.string.warning_autoenable_off),Toast.LENGTH_LONG).show();
    			playErrorSound(bleepsound);
    		}
        	
        	//stop the current reading when disabling
        	if( ((benabled==true)&&(bValueSet==false)) )
    			stopCurrentVocalization(contextloc);
        	
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"benabled",bValueSet);
        	
            benabled=bValueSet;
            
            updateSoundMedia(contextloc);
        }
        else
        if( option==OPTIONS.EXPERT )
        {
        	nExpertLevel=((bValueSet==true)?1:0);
    		
    		storedPreferences.setPreferenceIntVariable(contextloc,"nExpertLevel",(bValueSet==true)?1:0);
        	
        	// Leaving expert mode also ends any option lookup in progress.
        	if( bValueSet==false )
        	{
        		nOptionStack=0;
	        	
	        	Intent msgIntent=new Intent("Msg");
				msgIntent.putExtra("type","updatemedia");
				LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);
        	}
        }
        else
        if( option==OPTIONS.AUTOENABLEMOVEMENT )
        {
        	//check user gives the right to access activity recognition
        	if( (TabHostActivity.hasPermission(contextloc,"android.permission.ACTIVITY_RECOGNITION")==false)&&(Build.VERSION.SDK_INT>=29) )
			{
	    		//index of the help item (items.length when missing)
	    		int nTitResourceId=0;
	    		// Linear search for the help item. If it is absent, nTitResourceId ends at
	    		// items.length, and that value is passed on as is.
	    		while( nTitResourceId<ActivityHelpTool.items.length&&ActivityHelpTool.items[nTitResourceId]!=R.string.help_item_PERMESSI_READ_ATTIVITA )
	    			nTitResourceId++;
	    		
	    		// Resets the help position so the dialog opens on the chosen item.
	    		ActivityHelpTool.prev_index=0;
	    		ActivityHelpTool.checkHelpDialogue(contextloc, nTitResourceId, true);
	    		
	    		return false;
			}
        	
        	// Turning the option off needs no confirmation. Turning it on is applied only from the
        	// dialog's positive button.
        	if( bValueSet==false )
            {
        		storedPreferences.setPreferenceBooleanVariable(contextloc,"bAutoenableonmovement_mode",bValueSet);
        		 
        		bAutoenableonmovement_mode=bValueSet;
        		
        		Intent msgIntent=new Intent("Msg");
    			// bAutoenableonmovement_mode was just set to false, so this always sends
    			// stopActivityUpdates.
    			msgIntent.putExtra("type",((bAutoenableonmovement_mode==true)?"startActivityUpdates":"stopActivityUpdates"));
    			LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);
        		
            	updateSoundMedia(contextloc);
        	}
        	else
        	{
        		String s=contextloc.getResources().getString(R.string.askconfirmationautomovement);
              		
        		String button_si=contextloc.getResources().getString(R.string.yyes),button_no=contextloc.getResources().getString(R.string.nno);
        		
        		try
        		{
	        		// setCancelable(false) forces an explicit yes or no. "No" leaves both the
	        		// field and the stored value untouched.
	        		new AlertDialog.Builder(contextloc).setMessage(s)
	       		           .setCancelable(false)
	       		           .setPositiveButton(button_si,new DialogInterface.OnClickListener()
	       		           		{
	       		               		public void onClick(DialogInterface dialog,int id)
	       		               		{
	       		               			bAutoenableonmovement_mode=bValueSet;
	       		               			
	       		               			storedPreferences.setPreferenceBooleanVariable(contextloc,"bAutoenableonmovement_mode",bValueSet);
	       		               			
	       		               			Intent msgIntent=new Intent("Msg");
	       		               			msgIntent.putExtra("type",((bAutoenableonmovement_mode==true)?"startActivityUpdates":"stopActivityUpdates"));
	       		               			LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);
	       		               			
	       		               			updateSoundMedia(contextloc);
	       		               		}
	       		           		})
	       		           .setNegativeButton(button_no,new DialogInterface.OnClickListener()
	       		           		{
	       		        	   		public void onClick(DialogInterface dialog, int id)
	       		        	   		{
	       		        	   			//do nothing
	       		        	   		}
	       		           		}).show();
        		}catch( Exception e ) {
        			// If the dialog cannot be shown, the movement option stays as it was and only
        			// the media state is refreshed.
        			appendLog( "NotificationService::setOption(AUTOENABLEMOVEMENT,"+contextloc+"):ERROR:"+e.getMessage() );
        			
        			updateSoundMedia(contextloc);
		        }
        	}
        }        
        else
    	if( option==OPTIONS.AUTOENABLEONCHARGEBUTTON )
	    {        	
		    // Turning the option off is immediate. Turning it on is applied only after
		    // confirmation.
		    if( bValueSet==false )
		    {
		    	storedPreferences.setPreferenceBooleanVariable(contextloc,"bAutoenableoncharge_mode",bValueSet);
		    	
		    	bAutoenableoncharge_mode=bValueSet;
	        	
	        	updateSoundMedia(contextloc);
		    }
		    else
		    {
		    	String s=contextloc.getResources().getString(R.string.askconfirmationautocharge);
	          		
		    	String button_si=contextloc.getResources().getString(R.string.yyes),button_no=contextloc.getResources().getString(R.string.nno);
	    		
		    	try
		    	{
	        		// The method returns before the user answers. The field, the preference and
	        		// the media state change only inside the positive-button handler.
	        		new AlertDialog.Builder(contextloc).setMessage(s)
	       		           .setCancelable(false)
	       		           .setPositiveButton(button_si,new DialogInterface.OnClickListener()
	       		           		{
	       		               		public void onClick(DialogInterface dialog, int id)
	       		               		{
	       		            			bAutoenableoncharge_mode=bValueSet;
	       		            			
	       		            			storedPreferences.setPreferenceBooleanVariable(contextloc,"bAutoenableoncharge_mode",bValueSet);
	       		            			
	       		            			updateSoundMedia(contextloc);
	       		               		}
	       		           		})
	       		           .setNegativeButton(button_no,new DialogInterface.OnClickListener()
	       		           		{
	       		        	   		public void onClick(DialogInterface dialog, int id)
	       		        	   		{
	       		        	   			//do nothing
	       		        	   		}
	       		           		}).show();
		    	}catch( Exception e ) {						
					// If the dialog cannot be shown (for example with a non-activity context), the
					// value is applied without confirmation.
					appendLog( "NotificationService::setOption(AUTOENABLEONCHARGEBUTTON,"+contextloc+"):ERROR:"+e.getMessage() );
					
					storedPreferences.setPreferenceBooleanVariable(contextloc,"bAutoenableoncharge_mode",bValueSet);
			    	
			    	bAutoenableoncharge_mode=bValueSet;
		        	
		        	updateSoundMedia(contextloc);
		    	}
		    }
	    }
        else
        if( option==OPTIONS.BLKSCRN )
        {
        	// Same confirm-on-enable pattern as the charge option.
        	if( bValueSet==false )
        	{
        		storedPreferences.setPreferenceBooleanVariable(contextloc,"bcheck_if_locked",bValueSet);
        		
        		bcheck_if_locked=bValueSet;
            	
            	updateSoundMedia(contextloc);
        	}
        	else
        	{
        		String s=contextloc.getResources().getString(R.string.askconfirmationautoblkscrn);
          		
        		String button_si=contextloc.getResources().getString(R.string.yyes),button_no=contextloc.getResources().getString(R.string.nno);
        		
        		try
        		{
	        		new AlertDialog.Builder(contextloc).setMessage(s)
	       		           .setCancelable(false)
	       		           .setPositiveButton(button_si,new DialogInterface.OnClickListener()
	       		           		{
	       		               		public void onClick(DialogInterface dialog, int id)
	       		               		{
	       		               			bcheck_if_locked=bValueSet;
	       		               			
	       		               			storedPreferences.setPreferenceBooleanVariable(contextloc,"bcheck_if_locked",bValueSet);
	       		               			
	       		               			appendLog( "NotificationService::setOption(BLKSCRN,bcheck_if_locked:"+bcheck_if_locked+")" );
	       		               			
	       		               			updateSoundMedia(contextloc);
	       		               		}
	       		           		})
	       		           .setNegativeButton(button_no,new DialogInterface.OnClickListener()
	       		           		{
	       		        	   		public void onClick(DialogInterface dialog, int id)
	       		        	   		{
	       		        	   			//do nothing
	       		        	   		}
	       		           		}).show();
        		}catch( Exception e ) {						
					// As with the charge option, a failed dialog applies the value directly.
					appendLog( "NotificationService::setOption(BLKSCRN,"+contextloc+"):ERROR:"+e.getMessage() );
					
					storedPreferences.setPreferenceBooleanVariable(contextloc,"bcheck_if_locked",bValueSet);
			    	
			    	bcheck_if_locked=bValueSet;
		        	
		        	updateSoundMedia(contextloc);
		    	}
        	}
        }
        else
        if( option==OPTIONS.SELFTESTATSTARTUP )
        {
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bSelfTestAtStartup",bValueSet);
        	
        	bSelfTestAtStartup=bValueSet;
        }
        else
        if( option==OPTIONS.ANDORAUTOENABLE )
        {
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bLogicAndOnAutoEnable",bValueSet);
        	
        	bLogicAndOnAutoEnable=bValueSet;
        }
        else
        if( option==OPTIONS.SLEEPENABLE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bsleep_mode",bValueSet);
        	
        	bsleep_mode=bValueSet;
        }
        else
        if( option==OPTIONS.SLEEPOVERRIDEMODE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bsleep_override_mode",bValueSet);
            	
        	bsleep_override_mode=bValueSet;
        }
        else
        if( option==OPTIONS.SLEEPOVERRIDECONNMODE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bsleep_override_connection_mode",bValueSet);
            	
        	bsleep_override_connection_mode=bValueSet;
        }
        else
        if( option==OPTIONS.CHANGECONFIGENABLE )
        {        	
        	// This flag goes to the configuration preference store, not the main one.
        	storedPreferences.setConfigPreferenceBooleanVariable(contextloc,"bConfigurationCalendar",bValueSet);
        	
        	bConfigurationCalendar=bValueSet;
        	
        	// Clears the active configuration file name so that no named configuration counts as
        	// loaded after the calendar mode changes.
        	currentconfigfilename="";
        	
        	StoredPreferences.savePreferencesToFile(contextloc,"CALENDAR",1);
        	StoredPreferences.writeLogData(contextloc,"CALENDARCONFIG",((bConfigurationCalendar==true)?"START CALENDAR":"STOP CALENDAR"));
        }
        else
	    if( option==OPTIONS.PRIVATA )
        {
            // Disabling private mode is immediate and skips updateSoundMedia. Enabling it asks for
            // confirmation first.
            if( bValueSet==false )
            {
            	storedPreferences.setPreferenceBooleanVariable(contextloc,"bprivate_mode",bValueSet);
            	
                bprivate_mode=bValueSet;
            }
            else
			{
                String s=contextloc.getResources().getString(R.string.askconfirmationprivate);
                
                String button_si=contextloc.getResources().getString(R.string.yyes),button_no=contextloc.getResources().getString(R.string.nno);
                
                try
                {
	                new AlertDialog.Builder(contextloc).setMessage(s)
	                           .setCancelable(false)
	                           .setPositiveButton(button_si,new DialogInterface.OnClickListener()
	                           		{
	                               		public void onClick(DialogInterface dialog, int id)
	                               		{
	                            			bprivate_mode=bValueSet;
	                            			
	                            			storedPreferences.setPreferenceBooleanVariable(contextloc,"bprivate_mode",bValueSet);
	                            			
	                            			updateSoundMedia(contextloc);
	                               		}
	                           		})
	                           .setNegativeButton(button_no,new DialogInterface.OnClickListener()
	                           		{
	                        	   		public void onClick(DialogInterface dialog, int id)
	                        	   		{
	                        	   			//do nothing
	                        	   		}
	                           		}).show();
                }catch( Exception e ) {						
        			// A failed dialog applies private mode without confirmation.
        			appendLog( "NotificationService::setOption(PRIVATE,"+contextloc+"):ERROR:"+e.getMessage() );
        			
        			storedPreferences.setPreferenceBooleanVariable(contextloc,"bprivate_mode",bValueSet);
                	
                	bprivate_mode=bValueSet;
                	
                	updateSoundMedia(contextloc);
    	    	}
			}
        }
        else
        if( option==OPTIONS.CONFIRMPRIVATEENABLE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bVocalCommandPrivateMode",bValueSet);
    		
        	bVocalCommandPrivateMode=bValueSet;
        }
        else
        if( option==OPTIONS.BIPTOSPEAK )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bBeepBeforeSpeaking",bValueSet);
    		
        	bBeepBeforeSpeaking=bValueSet;
        }
        else
        if( option==OPTIONS.DECLAREMSGSIZE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bDeclareMsgSizeMode",bValueSet);
    		
        	bDeclareMsgSizeMode=bValueSet;
        }
        else
        if( option==OPTIONS.AUTOREPLYTOPHONECALL )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bAutoReplyToCall",bValueSet);
    		
        	bAutoReplyToCall=bValueSet;
        }
        else
        if( option==OPTIONS.SHORTMESSAGEENABLE )
        {
        	// Writes the key shared with SHORTMESSAGEMAILENABLE. Turning this off sets 0 even when
        	// mode 2 was active.
        	storedPreferences.setPreferenceIntVariable(contextloc,"nOnly_short_messages",(bValueSet==true)?1:0);
    		
        	nOnly_short_messages=((bValueSet==true)?1:0);
        }
        else
        if( option==OPTIONS.SHORTMESSAGEMAILENABLE )
        {
        	// Writes the key shared with SHORTMESSAGEENABLE. Turning this off sets 0 even when
        	// mode 1 was active.
        	storedPreferences.setPreferenceIntVariable(contextloc,"nOnly_short_messages",(bValueSet==true)?2:0);
    		
        	nOnly_short_messages=((bValueSet==true)?2:0);
        }
        else
        if( option==OPTIONS.WARNCALLENABLE )
        {
        	// The first entry of the contacts permission list must be granted before call warnings
        	// can be turned on.
        	if( TabHostActivity.hasPermission(contextloc,TabHostActivity.permissions_contacts_list[0])==false )
            {
        		//index of the help item (items.length when missing)
        		int nTitResourceId=0;
        		while( nTitResourceId<ActivityHelpTool.items.length&&ActivityHelpTool.items[nTitResourceId]!=R.string.help_item_PERMESSI_CONTATTI )
        			nTitResourceId++;
        		
        		ActivityHelpTool.prev_index=0;
        		ActivityHelpTool.checkHelpDialogue(contextloc, nTitResourceId, true);
        		
        		return false;
            }
        	
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bwarning_if_phone_call",bValueSet);
    		
        	bwarning_if_phone_call=bValueSet;
        }
        else
        if( option==OPTIONS.WARNCALLFORCESPEAKER )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bCallWarningForcedOnSpeaker",bValueSet);
    		
        	bCallWarningForcedOnSpeaker=bValueSet;
        }
        else
        if( option==OPTIONS.WARNBTCONNECTENABLE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bwarning_if_BT_connection",bValueSet);
    		
        	bwarning_if_BT_connection=bValueSet;
        }
        else
        if( option==OPTIONS.WARNBTCONNECTIFENABLED )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bwarning_if_BT_enabled",bValueSet);
    		
        	bwarning_if_BT_enabled=bValueSet;
        }
        else
        if( option==OPTIONS.WARNAUTOENABLEENABLE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bwarning_if_AUTOENABLE",bValueSet);
    		
        	bwarning_if_AUTOENABLE=bValueSet;
        }
        else
        if( option==OPTIONS.LITSCREENONNOTIFICATION )
    	{
        	// VERSION_CODES.Q is 29, so this runs only on API 30 and later; the >=23 test is
        	// always true there. Only a request for overlay permission is broadcast. The option is
        	// stored whether or not that permission is granted.
        	if( (Build.VERSION.SDK_INT>=23)&&(bValueSet==true)&&(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.Q) )
        	{
	        	if( Settings.canDrawOverlays(contextloc)==false )
        		{
	        		Intent msgIntent=new Intent("Msg");
        			msgIntent.putExtra("type","setwriteoverotherapps");
        			LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);
        		}
        	}
			
        	// The value is saved even if overlay permission is still missing.
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bWakeupScreenOnNotification",bValueSet);
    		
        	bWakeupScreenOnNotification=bValueSet;
        	
        	//notify updates in LocalManager (broadcast messages)
			Intent msgIntent=new Intent("Msg");
    		msgIntent.putExtra("type","updatemedia");
    		LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);
    	}
        else
        if( option==OPTIONS.DONOTREMOVEAUTOENABLE )
        {  
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bdonotremoveautoenable",bValueSet);
        		
    		bdonotremoveautoenable=bValueSet;
        }
        else
        if( option==OPTIONS.AUTOENABLEHEADSETENABLE )
        {  
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bautoenableOnHeadset",bValueSet);
        		
    		bautoenableOnHeadset=bValueSet;
        }
        else
        if( option==OPTIONS.WARNBATTERYENABLE )
    	{        	
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bwarning_if_battery_low",bValueSet);
    		
        	bwarning_if_battery_low=bValueSet;
    	}
    	else
        if( option==OPTIONS.WARNTIMEENABLE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bwarning_orario",bValueSet);
    		
        	bwarning_orario=bValueSet;
        }
        else
        if( option==OPTIONS.WARNTONEENABLE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bwarningsound",bValueSet);
    		
        	bwarningsound=bValueSet;
        	
        	// Turning the warning tone off also forgets the chosen tone, so re-enabling it starts
        	// with no selection.
        	if( bwarningsound==false )
    		{
        		chosenAdvicetone="";
		    	
        		storedPreferences.setPreferenceStringVariable(contextloc,"chosenAdvicetone",chosenAdvicetone);
    		}
        }
        else
	    if( option==OPTIONS.ANTISILENCE )
	    {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"banti_silent_mode",bValueSet);
        	
            banti_silent_mode=bValueSet;
        }
        else
        if( option==OPTIONS.ENQUEUEWHENMUTED )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"benqueue_when_muted",bValueSet);
        	
        	benqueue_when_muted=bValueSet;
        }
        else
        if( option==OPTIONS.ENQUEUEWHENDISABLED )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"benqueue_when_disabled",bValueSet);
        	
        	benqueue_when_disabled=bValueSet;
        }
        else
        if( option==OPTIONS.WHATSAPPGROUPSENABLE )
        {
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bWhatsappGroups",bValueSet);
        		
    		bWhatsappGroups=bValueSet;
        }
        else
        if( option==OPTIONS.REMOVEURLENABLE )
        {
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bURLremoval",bValueSet);
        		
    		bURLremoval=bValueSet;
        }
        else
        if( option==OPTIONS.REMOVESPECIALSENABLE )
        {
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bSpecialsremoval",bValueSet);
        		
    		bSpecialsremoval=bValueSet;
        }
        else
        if( option==OPTIONS.SUBSTITUTEENABLE )
        {
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bSubstitution",bValueSet);
        		
    		bSubstitution=bValueSet;
        }
        else
        if( option==OPTIONS.VOCALIZEINLOWERCASE )
        {
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bVocalizeInLowercase",bValueSet);
        	
    		bVocalizeInLowercase=bValueSet;
        }
        else
        if( option==OPTIONS.STATUSICON )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bStatusIcon",bValueSet);
        	
        	bStatusIcon=bValueSet;
        	
        	// Enabling clears the cached status text so that updateSoundMedia rebuilds the
        	// notification. Disabling cancels every notification this app has posted.
        	if( bStatusIcon==true )
        	{
        		notificationText="";
        		
        		updateSoundMedia(contextloc);
        	}
        	else
        	{
        		NotificationManager nm=(NotificationManager)contextloc.getSystemService(Context.NOTIFICATION_SERVICE);
        		if( nm!=null ) nm.cancelAll();
        	}
        }
        else
        if( option==OPTIONS.FULLSTATUSTEXT )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bFullStatusText",bValueSet);
        	
        	bFullStatusText=bValueSet;
        }
        else
        if( option==OPTIONS.ASPECT )
        {
        	// The value is persisted before the activity call, so it survives if that call fails.
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bTabsVisible",bValueSet);
        	
        	bTabsVisible=bValueSet;
        	
        	((TabHostActivity)TabHostActivity.getCustomAppContext()).getTabWidget().setVisibility(!bTabsVisible?View.GONE:View.VISIBLE);
        }
        else
        if( option==OPTIONS.HORIZONTAL )
        {
        	// recreate() rebuilds the activity so the new orientation mode takes effect. The value
        	// is stored first so it is read back after the rebuild.
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bHorizontalMode",bValueSet);
        	
        	bHorizontalMode=bValueSet;
        	
        	((TabHostActivity)TabHostActivity.getCustomAppContext()).recreate();
        }
        else
        if( option==OPTIONS.DARKTHEME )
        {
        	// The value is stored before reload, so the reloaded activity sees the new theme.
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bDarkTheme",bValueSet);
        	
        	bDarkTheme=bValueSet;
        	
        	((TabHostActivity)TabHostActivity.getCustomAppContext()).reload(0);
        }
        else
        if( option==OPTIONS.RESTARTONCRASH )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bRestoreOnCrash",bValueSet);
        	
        	bRestoreOnCrash=bValueSet;
        }
        else
	    if( option==OPTIONS.LOOKFOROPTIONS )
        {
        	// -1 starts option lookup and 0 ends it. This value is not persisted.
        	nOptionStack=((bValueSet==true)?-1:0);
        	
        	//notify updates in LocalManager (broadcast messages)
			Intent msgIntent=new Intent("Msg");
    		msgIntent.putExtra("type","updatemedia");
    		LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);
        }
        else
        if( option==OPTIONS.ENQUEUEWHENCALLING )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bAccodaDuranteTelefonata",bValueSet);
    		
        	bAccodaDuranteTelefonata=bValueSet;
        }
        else
        if( option==OPTIONS.CONFIRMREADENABLE )
        {
        	// Both the confirm-read and direct-reply options need the first permission in
        	// permissions_record_list.
        	if( TabHostActivity.hasPermission(contextloc,TabHostActivity.permissions_record_list[0])==false )
            {
        		//index of the help item (items.length when missing)
        		int nTitResourceId=0;
        		while( nTitResourceId<ActivityHelpTool.items.length&&ActivityHelpTool.items[nTitResourceId]!=R.string.help_item_PERMESSI_MICROFONO )
        			nTitResourceId++;
        		
        		ActivityHelpTool.prev_index=0;
        		ActivityHelpTool.checkHelpDialogue(contextloc, nTitResourceId, true);
        		
        		return false;
            }
        	
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bConfirmRead",bValueSet);
    		
        	bConfirmRead=bValueSet;
        	
            //notify updates in LocalManager (broadcast messages)
			Intent msgIntent=new Intent("Msg");
    		msgIntent.putExtra("type","updatemedia");
    		LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);  		
        }
        else
        if( option==OPTIONS.DIRECTREPLYENABLE )
        {
        	if( TabHostActivity.hasPermission(contextloc,TabHostActivity.permissions_record_list[0])==false )
            {
        		//index of the help item (items.length when missing)
        		int nTitResourceId=0;
        		while( nTitResourceId<ActivityHelpTool.items.length&&ActivityHelpTool.items[nTitResourceId]!=R.string.help_item_PERMESSI_MICROFONO )
        			nTitResourceId++;
        		
        		ActivityHelpTool.prev_index=0;
        		ActivityHelpTool.checkHelpDialogue(contextloc, nTitResourceId, true);
        		
        		return false;
            }
        	
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bDirectReply",bValueSet);
    		
        	bDirectReply=bValueSet;
        	
            //notify updates in LocalManager (broadcast messages)
			Intent msgIntent=new Intent("Msg");
    		msgIntent.putExtra("type","updatemedia");
    		LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);  		
        }
        else
        if( option==OPTIONS.MIXEDMODE1ENABLE )
        {
        	// The two mixed command modes are mutually exclusive. Turning one on clears the other,
        	// and turning one off leaves the other as it was. Both keys are rewritten so the
        	// stored pair matches the fields.
        	bCommandMixedMode1=bValueSet;
        	if(bValueSet==true) bCommandMixedMode2=!bValueSet;
        	
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bCommandMixedMode1",bValueSet);
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bCommandMixedMode2",bCommandMixedMode2);
        }
        else
        if( option==OPTIONS.MIXEDMODE2ENABLE )
        {
        	// Mirror of MIXEDMODE1ENABLE with the roles swapped.
        	bCommandMixedMode2=bValueSet;
        	if(bValueSet==true) bCommandMixedMode1=!bValueSet;
        	
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bCommandMixedMode1",bCommandMixedMode1);
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bCommandMixedMode2",bCommandMixedMode2);
        }
        else
        if( option==OPTIONS.SHAKEENABLE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bshake_mode",bValueSet);
        		
        	bshake_mode=bValueSet;
        
        	// Shake detection is started or stopped at once, not just recorded.
        	activateShakeDetection(contextloc,bshake_mode);
        }
        else
        if( option==OPTIONS.MEDIABUTTON )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bheadset_mode",bValueSet);
        		
        	bheadset_mode=bValueSet;
        }
        else
        if( option==OPTIONS.SILENCEONSCREENON )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bSilenceONScreenOn_mode",bValueSet);
        		
        	bSilenceONScreenOn_mode=bValueSet;
        }
        else
        if( option==OPTIONS.AUTOENABLEENABLE )
        {
        	// Setting this to false also removes the block that this mode puts on manual ENABLE
        	// changes.
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bconnectandstart_mode",bValueSet);
        		
        	bConnectAndStart_mode=bValueSet;
        	
        	// Errors from the refresh are logged and ignored. The new value is already stored.
        	try
        	{        	
        		updateSoundMedia(contextloc);
        		
                ((OptionsActivity)OptionsActivity.getCustomAppContext()).populateOptions();
        	}catch( Exception e ) {						
				appendLog( "NotificationService::setOption(AUTOENABLE):"+e.getMessage() );
	    	}
        }
        else
        if( option==OPTIONS.FORCESPEAKER )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"audioProfileSpeakerMode",bValueSet);
    		
        	audioProfileSpeakerMode=bValueSet;
        	
        	// Speaker mode takes precedence over the in-call, voice-call and speaker-managed
        	// flags.
        	if( audioProfileSpeakerMode==true ) audioProfile=AUDIOPROFILE.SPEAKER;
        	else if( audioProfileInCallMode==true&&audioProfileVoicecallMode==true&&audioProfileNoSpeakerManaged==true ) audioProfile=AUDIOPROFILE.PROFILE1;
        	else if( audioProfileInCallMode==true&&audioProfileVoicecallMode==true&&audioProfileNoSpeakerManaged==false ) audioProfile=AUDIOPROFILE.PROFILE2;
        	else audioProfile=AUDIOPROFILE.PROFILE3;
        	
        	try
        	{        	
        		updateSoundMedia(contextloc);
        		
        		((OptionsActivity)OptionsActivity.getCustomAppContext()).populateOptions();
        	}catch( Exception e ) {						
				appendLog( "NotificationService::setOption(FORCESPEAKER):"+e.getMessage() );
	    	}
        }
        else
        if( option==OPTIONS.DONOTREPEATENABLE )
        {  
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bdonotrepeat",bValueSet);
        		
    		bdonotrepeat=bValueSet;
        }
    	else
        if( option==OPTIONS.MODIFYVOLUMES )
        {  
        	// The stored flag is the inverse of the option. bValueSet true means volumes may be
        	// changed, so "do not change" is stored as false.
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bdonotchangevolumes",!bValueSet);
        		
    		bdonotchangevolumes=!bValueSet;
        }
        else
        if( option==OPTIONS.MODIFYVOLUMENOTIFICATION )
        {  
        	// Stored inverted, as for MODIFYVOLUMES.
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bdonotchangevolumeNotification",!bValueSet);
        		
        	bdonotchangevolumeNotification=!bValueSet;
        }
        else
        if( option==OPTIONS.VOCALCOMMANDMODE )
        {  
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bVocalCommandMode",bValueSet);
        		
        	bVocalCommandMode=bValueSet;
        	
        	//notify updates in LocalManager (broadcast messages)
			Intent msgIntent=new Intent("Msg");
    		msgIntent.putExtra("type","updatemedia");
    		LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);
        }
        else
        if( option==OPTIONS.OPTIONSDESCRSIZE )
        {  
        	// Keeps the current sign and replaces the magnitude. For example, -10 with bValueSet
        	// true gives -13, and 13 with false gives 10. A value of 0 counts as positive.
        	optionsDescrSize=(optionsDescrSize>=0?1:-1)*( (bValueSet==true)?optionsDescrSizeBig:optionsDescrSizeNorm );
        		
        	storedPreferences.setPreferenceIntVariable(contextloc,"optionsDescrSize",optionsDescrSize);
        }
        else
        if( option==OPTIONS.OPTIONSICON )
        {  
        	// Keeps the magnitude and sets the sign. For example, 13 with bValueSet true gives
        	// -13, and -13 with false gives 13.
        	int nOptionsDescrSize=Math.abs(optionsDescrSize);
        	nOptionsDescrSize=bValueSet?-nOptionsDescrSize:nOptionsDescrSize;
        	
        	optionsDescrSize=nOptionsDescrSize;
        	        		
        	storedPreferences.setPreferenceIntVariable(contextloc,"optionsDescrSize",optionsDescrSize);
        }
        else
        {
        	//unhandled option: nothing to log or refresh
        	return true;
        }
        
        // Reached by every handled option that did not return early. Dialog branches reach it
        // before the user has answered.
        appendLog( "NotificationService::setOption(option:"+option+",value:"+bValueSet+")" );
        
        try
    	{        	
    		// A failed widget refresh is logged and does not change the result.
    		NotificationWidgetProvider.updateWidgetViews(contextloc);
    	}catch( Exception e ) {						
			appendLog( "NotificationService::setOption:UpdateWidget(ERROR):"+e.getMessage() );
    	}
        
        return true;
	}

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
                try {
                    buf.append(new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date()) + "-" + text);
                    buf.newLine();
                } finally {
                    buf.close();
                }
            }
            catch (IOException e) {}
        }
    }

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
    } // time last notification was sent

    // get special warnings
    public static String[] getSpecialWarnings(Context context) {
        String[] result = new String[3]; result[0] = ""; result[1] = "0"; result[2] = "";

        try {

            long nowms = new Date().getTime();
            // verifica che il TTS funzioni altrimenti blocca l'app
            if (nSentNotifications>0 && (nowms - timeLastSentNotifications) >= thCycle) {
                result[0] += "\n- " + context.getResources().getString(R.string.testo_errorautotest_breve);
                result[1] = String.valueOf(R.string.help_item_error_AUTOTEST); result[2] = "E";
                return result; // uscita immediata
            }

            if (!benabled)
                result[0] += "\n- " + context.getResources().getString(R.string.warning_app_is_disabled);
            if (!callState.equals(TelephonyManager.EXTRA_STATE_IDLE))
                result[0] += "\n- " + context.getResources().getString(R.string.warning_app_is_in_phone_call);
            if (isAppSleeping(context))
                result[0] += "\n- " + context.getResources().getString(R.string.warning_app_is_sleeping);
            if (bSuspendMessages)
                result[0] += "\n- " + context.getResources().getString(R.string.warning_app_is_paused);
            if (bConfigurationCalendar) {
                String date = new SimpleDateFormat("dd/MMM/yy HH:mm", Locale.getDefault()).format(currentconfiglasttime);
                String conf = "";
                if (!currentconfigfilename.equals("")) conf = " (" + currentconfigfilename + ", " + date + ")";
                result[0] += "\n- " + context.getResources().getString(R.string.warning_app_is_calendarized) + conf;
                result[1] = String.valueOf(R.string.help_item_CALENDAR);
            }
            if (!bdonotrepeat) {
                result[0] += "\n- " + context.getResources().getString(R.string.warning_app_is_repeating);
                result[1] = String.valueOf(R.string.help_item_RIPETIZIONE_MESSAGGI);
            }

            // speaker force and bluetooth
            if (audioProfileSpeakerMode || !bluetoothForcedMode.equals("")) {
                result[0] += "\n- BLUETOOTH:" + (audioProfileSpeakerMode ? " " + context.getResources().getString(R.string.warning_app_is_speaker_forced) : "") +
                        (!bluetoothForcedMode.equals("") ? " " + context.getResources().getString(R.string.warning_app_is_bluetooth_forced) : "");
                result[0] = result[0].substring(0, result[0].length() - 1);
            }

            // auto attivazioni
            if (bConnectAndStart_mode || bAutoenableoncharge_mode || bcheck_if_locked || bAutoenableonmovement_mode) {
                result[0] += "\n- " + context.getResources().getString(R.string.warning_app_autoattivazione) +
                        (bConnectAndStart_mode        ? " " + context.getResources().getString(R.string.warning_app_autoattivazione_bluetooth) : "") +
                        (bAutoenableoncharge_mode     ? " " + context.getResources().getString(R.string.warning_app_autoattivazione_carica)    : "") +
                        (bcheck_if_locked ? " " + context.getResources().getString(R.string.warning_app_autoattivazione_screenoff)   : "") +
                        (bAutoenableonmovement_mode   ? " " + context.getResources().getString(R.string.warning_app_autoattivazione_movimento)  : "");
                result[0] = result[0].substring(0, result[0].length() - 1);
                result[0] = result[0].replace(", ", (bLogicAndOnAutoEnable ? " AND " : " OR "));
            }

            // verifica permessi
            boolean bGiàSegnalato = false;
            if (!TabHostActivity.hasPermission(context, "android.permission.READ_PHONE_STATE") && (bwarning_if_phone_call || bAccodaDuranteTelefonata || bAutoReplyToCall)) {
                result[0] += "\n- " + context.getResources().getString(R.string.warning_app_not_has_perm_phone);
                result[1] = String.valueOf(R.string.help_item_PERMESSI_TELEFONO); result[2] = "E"; bGiàSegnalato = true;
            }
            if (!TabHostActivity.hasPermission(context, "android.permission.READ_CONTACTS") && bwarning_if_phone_call) {
                result[0] += "\n- " + context.getResources().getString(R.string.warning_app_not_has_perm_contatti);
                if (!bGiàSegnalato) result[1] = String.valueOf(R.string.help_item_PERMESSI_CONTATTI); result[2] = "E"; bGiàSegnalato = true;
            }
            if (!TabHostActivity.hasPermission(context, "android.permission.RECORD_AUDIO") && (bConfirmRead || bDirectReply)) {
                result[0] += "\n- " + context.getResources().getString(R.string.warning_app_not_has_perm_record);
                if (!bGiàSegnalato) result[1] = String.valueOf(R.string.help_item_PERMESSI_MICROFONO); result[2] = "E"; bGiàSegnalato = true;
            }
            if (Build.VERSION.SDK_INT >= 28 && bwarning_if_phone_call && SettingApps.installedApps.size() > 0) {
                int i;
                for (i=0; i<SettingApps.installedApps.size();i++) {
                    String pkgName = SettingApps.installedApps.get(i).pname;
                    if (NotificationService.isNotifyingApp(pkgName)) {
                        if (storedPreferences.getPreferenceBooleanVariable(context, pkgName + ".APPCALLWARNING", false)) break;
                    }
                }
                if (i>=SettingApps.installedApps.size()) { // non attivata nessun'app per chiamate in android >9
                    result[0] += "\n- " + context.getResources().getString(R.string.warning_app_android9_call_wearning);
                    if (!bGiàSegnalato) result[1] = String.valueOf(R.string.opt_warncallbutton_android9); result[2] = "E"; bGiàSegnalato = true;
                }
            }
            if (Build.VERSION.SDK_INT == 29) { // android 10
                if (!Settings.canDrawOverlays(context) && bWakeupScreenOnNotification) {
                    result[0] += "\n- " + context.getResources().getString(R.string.app_need_overlay_permission_ANDROID10);
                    if (!bGiàSegnalato) result[1] = String.valueOf(R.string.help_item_ANDROID10RUNAPPS); result[2] = "E"; bGiàSegnalato = true;
                }
            }
            if (Build.VERSION.SDK_INT > 29 /*(Q)*/
                    && (bDirectReply || bConfirmRead || bVocalCommandMode)
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    && (!Settings.canDrawOverlays(context) || !bWakeupScreenOnNotification)) {

                result[0] += "\n- " + context.getResources().getString(R.string.app_need_overlay_permission_ANDROID11);
                if (!bGiàSegnalato) result[1] = String.valueOf(R.string.help_item_ANDROID11RUNAPPS); result[2] = "E"; bGiàSegnalato = true;
            }

            // connessi ma con volumi bassi
            BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                if (!NotificationService.isBluetoothConnected(context).equals("") && nBTDeviceConnected==0) {
                    result[0] += "\n- " + context.getResources().getString(R.string.warning_app_BTconnected_but_no_device_connected);
                    if (!bGiàSegnalato) result[1] = String.valueOf(R.string.help_item_bluetooth_BT_device_not_connected); result[2] = "E"; bGiàSegnalato = true;
                } else if (nBTDeviceConnected > 0 && nBTDeviceConnected == nBTNoSAudioDeviceConnected) {
                    result[0] += "\n- " + context.getResources().getString(R.string.warning_app_BTconnected_but_only_noaudio_device);
                    if (!bGiàSegnalato) result[1] = String.valueOf(R.string.help_item_bluetooth_double_audio); result[2] = "E"; bGiàSegnalato = true;
                } else if ((nExpertLevel>=0 && isBluetoothConnected(context).equals("") && (nBTDeviceConnected>0 && nBTPhoneEmulationDeviceConnected==0)) ||
                           (nExpertLevel<0 &&  isBluetoothConnected(context).equals("") && (nBTDeviceConnected>0 && !bForcedCarStereoMode))) {
                    result[0] += "\n- " + context.getResources().getString(R.string.warning_app_BTconnected_but_low_volume);
                    if (!bGiàSegnalato) result[1] = String.valueOf(R.string.help_item_bluetooth_phone_calls); result[2] = "E"; bGiàSegnalato = true;
                }
            }

            // controlla errori TTS
            if (TTSService.nerrors3or7 >= 2) {
                result[0] += "\n- " + context.getResources().getString(R.string.warning_app_error3or7);
                if (!bGiàSegnalato) result[1] = String.valueOf(R.string.help_item_vocalcommanderrors); result[2] = "E"; bGiàSegnalato = true;
            }

            // controlla presenza stacktrace
            try {
                FileInputStream fInput = context.openFileInput("stack.trace.txt");
                if (fInput != null) {
                    result[0] += "\n- " + context.getResources().getString(R.string.warning_app_has_error_stack);
                    try { fInput.close(); } catch (IOException e) { }
                }
                result[2] = "E";
            } catch (FileNotFoundException ignored) {}

            // messaggi in vocalizzazione
            for (int ii=0; ii<msgInfoList.size(); ii++) {
                MsgInfo msgInfo = msgInfoList.get(ii);
                if (msgInfo.vocalized == TTSService.VOCSTATE.WAITINGVOCFILE || msgInfo.vocalized == TTSService.VOCSTATE.WAITINGCONCAT) {
                    result[0] += "\n- " + context.getResources().getString(R.string.warning_app_processing_messages);
                    return result; // uscita immediata
                }
            }
        } catch (Exception e) {
            appendLog("NotificationService::getSpecialWarnings:ERROR:" + e.getMessage());
        }

        return result;
    }

    public static String[] getStorageDirectories(Context context) {
        // Final set of paths
        final Set<String> rv = new HashSet<String>();

        final File[]        externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);

        for (int i=0; i<externalFilesDirs.length; i++) {
            if (externalFilesDirs[i] != null) { // singola directory
                String path = externalFilesDirs[i].getAbsolutePath();
                int posDir = path.indexOf("/Android/data/");
                if (posDir >=0 && posDir<=path.length()) {
                    path = path.substring(0, posDir);
                    rv.add(path);
                }
            }
        }

        return rv.toArray(new String[rv.size()]);
    }

    public static void customToast(Context context, String text, int tempo) {

        appendLog("NotificationService::customToast:message(" + text + ")");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(text);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                alert.dismiss();
            }
        }, (tempo==0 ? 2500 : 5000));
    }

    static void RunJavaScript(Context context, String type, MsgInfo msgInfo) {

        appendLog("NotificationService::RunJavaScript(type:" + type + ", javaCodes:" + javaCodeFilename + ", msg:" + msgInfo + ")");
        try {
            String javaCodes[] = javaCodeFilename.split(";");

            for (int i=0; i<javaCodes.length; i++) {
                String javaCodeInfo[] = javaCodes[i].split(":");
                appendLog("NotificationService::RunJavaScript(" + javaCodes[i] + ")");
                if (javaCodes[i].contains("enabled") && javaCodes[i].contains(type)) {
                    String javaCode = loadJavaFile(context, javaCodeInfo[0]);
                    String[] jcode = new String[2]; jcode[0] = javaCode; jcode[1] = javaCodeInfo[0];

                    RhinoMachine rhinoMachine = new RhinoMachine();
                    rhinoMachine.setContext(context, msgInfo);
                    rhinoMachine.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jcode);
                }
            }
        } catch (Exception e) {
            appendLog("NotificationService::RunJavaScript():ERROR:" + e.getMessage());
        }
    }

    public static String loadJavaFile(Context context, String fileName) {
        StringBuilder text = new StringBuilder();

        try {
            File file = getConfigurationDirectory(context,backupDirName);
            file = new File(file, fileName + ".java");
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String         line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
            } catch (IOException e) {
                appendLog("NotificationService::loadJavaFile():ERROR:" + e.getMessage());
            }

            appendLog("NotificationService::loadJavaFile(" + fileName + ")");

        } catch (Exception e) {
            appendLog("NotificationService::loadJavaFile():ERROR0:" + e.getMessage());
        }

        return text.toString();
    }

    // enabling/disabling recognition
    private void startActivityUpdates(Context context, boolean iEnable)
    {
        if (iEnable) {
            try {
                // start intent that will receive the broadcasts
                startService(new Intent(context, ServiceActivityRecognized.class));
                // add google activity recogniser
                mApiClientForActivity = new GoogleApiClient.Builder(context)
                        .addApi(ActivityRecognition.API)
                        .addConnectionCallbacks(connectionCallbacks)
                        .addOnConnectionFailedListener(onConnectionFailedListener)
                        .build();
                mApiClientForActivity.connect();

                appendLog("MyService::startActivityUpdates(START):" + mApiClientForActivity);

            } catch (Exception e) {
                appendLog("MyService::startActivityUpdates:ERROR0:" + e.getMessage());
            }
        } else {
            ServiceActivityRecognized.activityStatus            = "UNKNOW";
            ServiceActivityRecognized.activityID                = -1;
            ServiceActivityRecognized.activityConfidence        = 0;

            if (mApiClientForActivity != null) {
                try {
                    ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                            mApiClientForActivity,
                            pendingIntentForActivity);

                    mApiClientForActivity.disconnect();

                    mApiClientForActivity = null;

                    appendLog("MyService::startActivityUpdates(STOP)");

                    // stop intent
                    stopService(new Intent(context, ServiceActivityRecognized.class));

                } catch (Exception e) {
                    appendLog("MyService::startActivityUpdates:ERROR1:" + e.getMessage());
                }
            }
        }
    }

    // directory di configurazione (creata se non esiste)
    public static File getConfigurationDirectory(Context context, String dirName) {
        String subDir = "/Android/" + dirName;
        File dir = null;
        try {
            File newDir;
            if (targetSdkVersion < 30) {
                String root = Environment.getExternalStorageDirectory().toString();
                newDir = new File(root + subDir);
            } else {
                String root = context.getExternalFilesDir(null).toString();
                newDir = new File(root + "/" + dirName);
            }
            newDir.mkdirs();
            dir = newDir;
        } catch (Exception e) {
            appendLog("NotificationService::getCoonfigurationDirectory:ERROR:" + e.getMessage());
        }
        return dir;
    }

    public static String getExternalRootDirectory(Context context) {
        String root;
        try {
            root = Environment.getExternalStorageDirectory().toString();
        } catch (Exception e) {
            appendLog("NotificationService::getExternalRootDirectory:ERROR:" + e.getMessage());
            root = "";
        }
        return root;
    }

    // sposta i file di configurazione da /Android/data/<dir> a /Android/<dir>
    public static boolean upgradeConfigurationFiles(Context context) {
        try {
            boolean hasPermission = TabHostActivity.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (!hasPermission) {
                return false;
            }
            if (storedPreferences.getPreferenceStringVariable(context, "backupDirName", "").equals("")) {
                backupDirName = context.getApplicationContext().getPackageName() + "2";
                storedPreferences.setPreferenceStringVariable(context, "backupDirName", backupDirName);
            } else {
                backupDirName = storedPreferences.getPreferenceStringVariable(context, "backupDirName", backupDirName);
            }
            String origDir = getExternalRootDirectory(context) + "/Android/data/" + backupDirName;
            String destDir = getExternalRootDirectory(context) + "/Android/" + backupDirName;
            File origFile = new File(origDir);
            new File(destDir);
            if (origFile.exists()) {
                appendLog("NotificationService::upgradeConfigurationFiles:origdir:" + origDir + " destdir:" + destDir);
                File[] files = origFile.listFiles();
                for (int i = 0; i < files.length; i++) {
                    copyFile(origDir, files[i].getName(), destDir);
                    appendLog("NotificationService::upgradeConfigurationFiles:copyFile:" + files[i].getName());
                    files[i].delete();
                }
                origFile.delete();
            }
        } catch (Exception e) {
            appendLog("NotificationService::upgradeConfigurationFiles:ERROR:" + e.getMessage());
        }
        return true;
    }

    private static void copyFile(String inputPath, String inputFile, String outputPath) {
        try {
            File dir = new File(outputPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            InputStream in = new FileInputStream(inputPath + "/" + inputFile);
            OutputStream out = null;
            try {
                out = new FileOutputStream(outputPath + "/" + inputFile);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            } finally {
                in.close();
                if (out != null) out.close();
            }
        } catch (Exception e) {
            appendLog("NotificationService::copyFile:ERROR:" + e.getMessage());
        }
    }

    // accoda il messaggio al file <fileName>.txt nella directory Messages
    public static void saveMessage(Context context, String fileName, MsgInfo msgInfo) {
        try {
            File dir = getConfigurationDirectory(context, backupDirName + "/Messages");
            File file = new File(dir, fileName + ".txt");
            BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
            try {
                bw.write(msgInfo.pkgname + " " + msgInfo.swhen + "\n" + msgInfo.header + "\n" + msgInfo.content +
                        (!msgInfo.text.equals("") ? "\n" + msgInfo.text : "") + "\n\n");
            } finally {
                bw.close();
            }
        } catch (Exception e) {
            appendLog("MessageActivity::saveMessage:ERROR:" + e.getMessage());
        }
    }

    // code to write stack traces via chain off current handler.
    public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

        private Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            final String CRLF = "\n";

            String timestamp = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
            StackTraceElement[] arr = e.getStackTrace();
            String report = "FNR version '" + versionName + "'" + CRLF + CRLF;
            report += timestamp + ": " + e.toString() + CRLF + CRLF;
            report += "--------- Stack trace ---------" + CRLF + CRLF;
            for (int i = 0; i < arr.length; i++) {
                report += "    " + arr[i].toString() + "\n";
            }
            report += "-------------------------------" + CRLF + CRLF;

            // If the exception was thrown in a background thread inside
            // AsyncTask, then the actual exception can be found with getCause
            report += "--------- Cause Log ---------" + CRLF + CRLF;
            String cause = Log.getStackTraceString(e);
            if (cause != null) {
                report += cause + CRLF + CRLF;
            }
            report += "--------- Cause ---------" + CRLF;
            Throwable t = e.getCause();
            if (t != null) {
                report += t.toString() + CRLF + CRLF;
                arr = t.getStackTrace();
                for (int i = 0; i < arr.length; i++) {
                    report += "    " + arr[i].toString() + "\n";
                }
            }
            report += "-------------------------------" + CRLF + CRLF;

            try {
                FileOutputStream trace = openFileOutput( "stack.trace.txt", Context.MODE_PRIVATE);
                trace.write(report.getBytes());
                trace.close();

                NotificationService.appendLog("NotificationService::uncaughtException:trace:\n" + report);
                StoredPreferences.writeLogData(contextNS, "ERROR1", "V." + versionName + ":" + e.toString());

            } catch (IOException ioe) {
                NotificationService.appendLog("NotificationService::uncaughtException:ERROR:" + ioe.getMessage());
                StoredPreferences.writeLogData(contextNS, "ERROR0", "V." + versionName + ":" + ioe.toString());

            }

            defaultUEH.uncaughtException(thread, e);
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}

    public enum WIDGET4 {SUSPEND(0), PRIVATE(1);

        public int ID;
        private WIDGET4(int id) {ID = id;}
    }

    // Enum to enlist all available options
    
    /**
     * Settings table: parent group, row type, group id, expert level, title string, message
     * string, text colour, icon. Group 0 is the top level. A group N has a HEADER with parent and
     * id both N, an opening BUTTONWCHK in the enclosing level whose id is N, and members with
     * parent and id both N. Declaration order fixes ordinal() and values() order. Inserting or
     * moving an entry shifts the ordinal of every later entry.
     */
    public enum OPTIONS {
    //0
        SEPMAIN(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_enable, Color.BLACK, 1),


        //silence enable
        ENABLE(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_enable, R.string.opt_enable_message, Color.BLUE, R.drawable.iconenable32),

        //beginner mode
        BEGINNER(0, OPTIONTYPE.BUTTON, 1001, 0, R.string.opt_beginnermode, R.string.opt_beginnermode_message, Color.rgb(0, 128, 0), R.drawable.option_icon_principiante),

        //EXPERT
        EXPERT(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_expert, R.string.opt_expert_message, Color.BLACK, R.drawable.option_icon_expert),


        //LOOKFOROPTIONS
        LOOKFOROPTIONS(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_lookforoptions, R.string.opt_lookforoptions_message, Color.BLACK, R.drawable.option_icon_lente),

        //SELF-TEST AT STARTUP
        SELFTESTATSTARTUP(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_selftestatstartup, R.string.opt_selftestatstartup_message, Color.rgb(0, 128, 0), R.drawable.option_icon_speaker),

        //INSPECT STACK
        INSPECTSTACK(0, OPTIONTYPE.SELECTION, 0, 2, R.string.opt_inspectstack, R.string.opt_inspectstack_message, Color.BLACK, R.drawable.option_icon_inspectstack),


        //AUDIO PROFILING
    //20
        SEPAUDIOGEN(20, OPTIONTYPE.HEADER, 20, 0, 0, R.string.opt_audioprofiling, Color.BLACK, 1),

        //audiosettingsbutton
        AUDIOSETTINGSBUTTON(0, OPTIONTYPE.BUTTONWCHK, 20, 0, R.string.opt_audioprofiling, R.string.opt_audioprofiling_message, Color.BLUE, R.drawable.option_icon_audioprofiling),

        /**
         * Member of group 20 like the rest of that block. Its parent and id must both stay 20, or
         * the row falls out of the audio group.
         */
        MODIFYVOLUMES(20, OPTIONTYPE.CHECKBOX, 20, 0, R.string.opt_donotchangevolume, R.string.opt_donotchangevolume_message, Color.BLUE, R.drawable.option_icon_audioprofiling),

        //modifyvolumemode
        MODIFYVOLUMEMODE(20, OPTIONTYPE.SELECTION, 20, 0, R.string.opt_modifyvolumemode, R.string.opt_modifyvolumemode_message, Color.BLUE, R.drawable.option_icon_managementmode),

        //modifyvolumenotification
        MODIFYVOLUMENOTIFICATION(20, OPTIONTYPE.CHECKBOX, 20, 0, R.string.opt_donotchangevolumenotification, R.string.opt_donotchangevolumenotification_message, Color.BLACK, R.drawable.option_icon_volumesmanagement),

        //audioprofilestream
        AUDIOPROFILESTREAM(20, OPTIONTYPE.SELECTION, 20, 1, R.string.opt_audioprofilestream, R.string.opt_audioprofilestream_message, Color.BLACK, R.drawable.option_icon_audiosource),

        //delaytime
        DELAYTIME(20, OPTIONTYPE.SELECTION, 20, 0, R.string.opt_delaytimeselection, R.string.opt_delaytimeselection_message, Color.BLUE, R.drawable.option_icon_delay),


        //WARNING NOISE SIGNAL
    //22
        SEP22(22, OPTIONTYPE.HEADER, 22, 0, 0, R.string.opt_warningsoundbutton, Color.BLACK, 0),

        //warningtonebutton
        WARNTONEBUTTON(20, OPTIONTYPE.BUTTONWCHK, 22, 0, R.string.opt_warningsoundbutton, R.string.opt_warningsoundbutton_message, Color.BLUE, R.drawable.option_icon_tone),

        //warningtone
        WARNTONEENABLE(22, OPTIONTYPE.CHECKBOX, 22, 0, R.string.opt_warningsoundenable, R.string.opt_warningsoundenable_message, Color.BLUE, R.drawable.iconenable32),

        //warningsound select file
        WARNTONESELECTION(22, OPTIONTYPE.SELECTION, 22, 0, R.string.opt_warningsoundselection, R.string.opt_warningsoundselection_message, Color.BLUE, R.drawable.option_icon_tone),


        //SETTINGS BACKUP AND RELOAD
        //backupreload separator
    //12
        SEPSAVERESTORE(12, OPTIONTYPE.HEADER, 12, 0, 0, R.string.opt_backupandreload, Color.BLACK, 1),

        //backupandreloadbutton
        BACKUPANDRELOADBUTTON(0, OPTIONTYPE.BUTTON, 12, 1, R.string.opt_backupandreload, R.string.opt_backupandreload_message, Color.BLUE, R.drawable.option_icon_disk),

        //backup settings
        BACKUPSETTINGS(12, OPTIONTYPE.SELECTION, 12, 1, R.string.opt_backupsettings, R.string.opt_backupsettings_message, Color.BLUE, R.drawable.option_icon_save),

        //reload settings
        RELOADSETTINGS(12, OPTIONTYPE.SELECTION, 12, 1, R.string.opt_reloadsettings, R.string.opt_reloadsettings_message, Color.BLUE, R.drawable.option_icon_restore),

        //rename setting
        RENAMESETTING(12, OPTIONTYPE.SELECTION, 12, 1, R.string.opt_renamesetting, R.string.opt_renamesetting_message, Color.BLACK, R.drawable.option_icon_save),


        //CONFIG SETTINGS
    //14
        SEP14(14, OPTIONTYPE.HEADER, 14, 0, 0, R.string.opt_configbutton, Color.BLACK, 0),

        //changeconfigbutton
        CHANGECONFIGBUTTON(12, OPTIONTYPE.BUTTONWCHK, 14, 0, R.string.opt_configbutton, R.string.opt_configbutton_message, Color.rgb(0, 128, 0), R.drawable.option_icon_enableonconfig),

        //changeconfig enable
        CHANGECONFIGENABLE(14, OPTIONTYPE.CHECKBOX, 14, 0, R.string.opt_configenable, R.string.opt_configenable_message, Color.BLACK, R.drawable.iconenable32),

        //select setting to be loaded
        CHANGECONFIGSELECTION(14, OPTIONTYPE.SELECTION, 14, 0, R.string.opt_ripososelection, R.string.opt_ripososelection_message, Color.BLACK, R.drawable.icon_app_calendar),

        //enablerestartoncrash
        RESTARTONCRASH(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_restartoncrash, R.string.opt_restartoncrash_message, Color.BLACK, R.drawable.option_icon_restart),

        //SILENCE
        SEP19(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_silence, Color.BLACK, -1),

        //SILENCE SPEAKER
    //11
        SEP11(11, OPTIONTYPE.HEADER, 11, 0, 0, R.string.sep_silence, Color.BLACK, 0),

        /**
         * Opens group 11 from the top level: parent 0, id 11. The two rows below belong to 11
         * because both their parent and id are 11.
         */
        SHAKEBUTTON(0, OPTIONTYPE.BUTTONWCHK, 11, 0, R.string.opt_shakebutton, R.string.opt_shakebutton_message, Color.BLUE, R.drawable.option_icon_shakephone),
        /**
         * Checkbox inside group 11. It is not the BUTTONWCHK that opens the group.
         */
        SHAKEENABLE(11, OPTIONTYPE.CHECKBOX, 11, 0, R.string.opt_shakeenable, R.string.opt_shakeenable_message, Color.BLACK, R.drawable.iconenable32),
        /**
         * Selection inside group 11, paired with the enable checkbox above.
         */
        SHAKESELECTION(11, OPTIONTYPE.SELECTION, 11, 0, R.string.opt_shakeselection, R.string.opt_shakeselection_message, Color.BLACK, R.drawable.option_icon_shakephone),


        //media button
        MEDIABUTTON(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_mediabutton, R.string.opt_mediabutton_message, Color.BLACK, R.drawable.option_icon_headsetbutton),

        /**
         * Top-level row with parent 0 and id 0, so its id does not tell it apart from other
         * top-level rows. Only the constant itself does.
         */
        SILENCEONSCREENON(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_silenceonscreenon, R.string.opt_silenceonscreenon_message, Color.BLACK, R.drawable.option_icon_litscreen),


        //other audio to mute
        OTHERSTOMUTE(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_otherstosilence, R.string.opt_otherstosilence_message, Color.BLACK, R.drawable.option_icon_antisilent),

        //OTHER
        //bluetooth settings
        //separator
        SEPBLUETOOTH(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.opt_btheadsetcapital, Color.BLACK, 1),

        /**
         * Bluetooth rows from here down to FORCESPEAKER sit at the top level (parent 0, id 0),
         * directly under the SEPBLUETOOTH header.
         */
        BTPHONEEMULATION(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_bt_car_mono_selection, R.string.opt_bt_car_mono_selection_message, Color.BLUE, R.drawable.option_icon_carstereo),

        /**
         * Same top-level placement as the row above. Only the later BTHEADSETBUTTON leads into
         * group 30.
         */
        BTNOAUDIOSELECTION(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_autoenablenoaudioselection, R.string.opt_autoenablenoaudioselection_message, Color.BLUE, R.drawable.option_icon_audiosmartwatch),

        /**
         * Checkbox at top level; it does not belong to group 30 even though it is listed among the
         * bluetooth rows.
         */
        FORCESPEAKER(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_forcespeaker, R.string.opt_forcespeaker_message, Color.BLUE, R.drawable.option_icon_speaker),


        //audio profile with connected headset
        BTHEADSETBUTTON(0, OPTIONTYPE.BUTTON, 30, 1, R.string.opt_audioprofile, R.string.opt_btheadset_message, Color.BLACK, R.drawable.option_icon_audioprofiling),

        //separator
        SEP30(30, OPTIONTYPE.HEADER, 30, 0, 0, R.string.opt_btheadset, Color.BLACK, 0),
        //audio level with bluetooth headset
        AUDIOPROFILE(30, OPTIONTYPE.SELECTION, 30, 0, R.string.opt_audioprofile, R.string.opt_audioprofile_message, Color.BLUE, R.drawable.option_icon_audioprofiling),

        //force BT connection with connected headset
        FORCEBT(30, OPTIONTYPE.SELECTION, 30, 1, R.string.opt_audioprofilebt, R.string.opt_audioprofilebt_message, Color.BLACK, R.drawable.option_icon_forcebt),

        //AUTO-ENABLE GENERAL SETTINGS
        SEPAUTOENABLE(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_AUTOENABLE, Color.BLACK, 1),

        //and/or between automatic enable rules
        ANDORAUTOENABLE(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_autoenableandor, R.string.opt_autoenableandor_message, Color.BLUE, R.drawable.option_icon_andor),

        //AUTO-ENABLE ON PHONE CHARGE
        AUTOENABLEONCHARGEBUTTON(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_autoenableonchargeenable, R.string.opt_autoenableonchargeenable_message, Color.BLACK, R.drawable.option_icon_enableoncharge),


        //auto-enable on black screen
        BLKSCRN(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_blkscrn, R.string.opt_blkscrn_message, Color.BLACK, R.drawable.option_icon_enableonscreen),


        //auto-enable bluetooth
    //31
        SEPBLUETOOTHDEMO(31, OPTIONTYPE.HEADER, 31, 0, 0, R.string.opt_autoenableenable, Color.BLACK, 1),
        /**
         * Opens group 31 from the top level. The four rows after it have parent 31 and id 31.
         */
        AUTOENABLEBUTTON(0, OPTIONTYPE.BUTTONWCHK, 31, 0, R.string.opt_autoenableenable, R.string.opt_autoenablebutton_message, Color.BLUE, R.drawable.option_icon_enableautobt),

        //AUTO-ENABLE WITH BLUETOOTH PHONE PAIRED
        AUTOENABLEENABLE(31, OPTIONTYPE.CHECKBOX, 31, 0, R.string.opt_autoenableenable, R.string.opt_autoenableenable_message, Color.BLUE, R.drawable.iconenable32),

        //do not remove auto-enable
        DONOTREMOVEAUTOENABLE(31, OPTIONTYPE.CHECKBOX, 31, 1, R.string.opt_donotremoveautoenable, R.string.opt_donotremoveautoenable_message, Color.BLACK, R.drawable.option_icon_danger),

        /**
         * Member of group 31 with expert 0, unlike DONOTREMOVEAUTOENABLE above it, which has
         * expert 1.
         */
        AUTOENABLEHEADSETENABLE(31, OPTIONTYPE.CHECKBOX, 31, 0, R.string.opt_autoenableheadsetenable, R.string.opt_autoenableheadsetenable_message, Color.BLACK, R.drawable.option_icon_jack),

        //auto-enable selection
        AUTOENABLESELECTION(31, OPTIONTYPE.SELECTION, 31, 0, R.string.opt_autoenableselection, R.string.opt_autoenableselection_message, Color.BLUE, R.drawable.option_icon_enableautobt),


        //AUTO-ENABLE ON MOVEMENT
    //32
        SEP32(32, OPTIONTYPE.HEADER, 32, 0, 0, R.string.opt_automovement, Color.BLACK, 0),
        /**
         * Opens group 32 from the top level. Unlike most openers it sits after the group's header,
         * and the next row follows without a blank line.
         */
        AUTOENABLEONMOVEMENT(0, OPTIONTYPE.BUTTONWCHK, 32, 0, R.string.opt_automovement, R.string.opt_automovement_message, Color.BLUE, R.drawable.option_icon_enableonmove),
        //auto-enable with movement
        AUTOENABLEMOVEMENT(32, OPTIONTYPE.CHECKBOX, 32, 0, R.string.opt_automovement, R.string.opt_autoenablemovement_message, Color.BLUE, R.drawable.iconenable32),

        //enable only if a selected type of activity is recognized
        AUTOENABLEACTIVITY(32, OPTIONTYPE.SELECTION, 32, 0, R.string.opt_autoenableactivity, R.string.opt_autoenableactivity_message, Color.BLUE, R.drawable.option_icon_enableonmove),

        //auto-enable timeout
        AUTOENABLETIMEOUT(32, OPTIONTYPE.SELECTION, 32, 0, R.string.opt_autoenabletimeout, R.string.opt_autoenabletimeout_message, Color.BLUE, R.drawable.option_icon_delay),


        //movement
        MOVEMENT(32, OPTIONTYPE.SELECTION, 32, 0, R.string.opt_Movement, R.string.opt_Movement_message, Color.BLUE, R.drawable.option_icon_carmoveapp),


        //SLEEP OPTIONS
    //10
        SEP10(10, OPTIONTYPE.HEADER, 10, 0, 0, R.string.opt_riposobutton, Color.BLACK, 0),
        //sleepbutton
        SLEEPBUTTON(0, OPTIONTYPE.BUTTONWCHK, 10, 0, R.string.opt_riposobutton, R.string.opt_riposobutton_message, Color.rgb(0, 128, 0), R.drawable.option_icon_enableonperiod),
        //sleepenable
        SLEEPENABLE(10, OPTIONTYPE.CHECKBOX, 10, 0, R.string.opt_riposoenable, R.string.opt_riposoenable_message, Color.BLACK, R.drawable.iconenable32),
        //sleep selection
        SLEEPSELECTION(10, OPTIONTYPE.SELECTION, 10, 0, R.string.opt_ripososelection, R.string.opt_ripososelection_message, Color.BLACK, R.drawable.icon_app_calendar),

        //SLEEP OVERRIDE MODE
        SLEEPOVERRIDEMODE(10, OPTIONTYPE.CHECKBOX, 10, 0, R.string.opt_riposooverridemode, R.string.opt_riposooverridemode_message, Color.BLACK, R.drawable.option_icon_sleep_override),

        //SLEEP OVERRIDE CONNECTION MODE
        SLEEPOVERRIDECONNMODE(10, OPTIONTYPE.CHECKBOX, 10, 0, R.string.opt_riposooverrideconnmode, R.string.opt_riposooverrideconnmode_message, Color.BLACK, R.drawable.option_icon_warnbt),

        //WARNINGS
        SEPAVVISI(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_warning, Color.BLACK, 1),

        //warn call separator
    //50
        SEPAVVISOCHIAMATA(50, OPTIONTYPE.HEADER, 50, 0, 0, R.string.opt_warncallbutton, Color.BLACK, 1),

        //warncallbutton
        WARNCALLBUTTON(0, OPTIONTYPE.BUTTONWCHK, 50, 0, R.string.opt_warncallbutton, R.string.opt_warncallbutton_message, Color.BLUE, R.drawable.option_icon_warncall),

        //warncallenable
        WARNCALLENABLE(50, OPTIONTYPE.CHECKBOX, 50, 0, R.string.opt_warncallenable, R.string.opt_warncallenable_message, Color.RED, R.drawable.iconenable32),

        //warncall With speaker forced on
        WARNCALLFORCESPEAKER(50, OPTIONTYPE.CHECKBOX, 50, 0, R.string.opt_warncallforcedonspeaker, R.string.opt_warncallforcedonspeaker_message, Color.BLACK, R.drawable.option_icon_speaker),

        //warncall text
        WARNCALLCHANGETEXT(50, OPTIONTYPE.SELECTION, 50, 0, R.string.opt_warncalltext, R.string.opt_warncalltext_message, Color.BLACK, R.drawable.option_icon_text),

        //warncall num repetition
        WARNCALLNUMREP(50, OPTIONTYPE.SELECTION, 50, 0, R.string.opt_warncallnumrep, R.string.opt_warncallnumrep_message, Color.BLACK, R.drawable.option_icon_restart),

        //warn battery charge
    //55
        SEP55(55, OPTIONTYPE.HEADER, 55, 0, 0, R.string.opt_warnbattbutton, Color.BLACK, 0),
        //warnbatterybutton
        WARNBATTERYBUTTON(0, OPTIONTYPE.BUTTONWCHK, 55, 0, R.string.opt_warnbattbutton, R.string.opt_warnbattbutton_message, Color.BLACK, R.drawable.option_icon_warnbatt),
        //warnbatteryenable
        WARNBATTERYENABLE(55, OPTIONTYPE.CHECKBOX, 55, 0, R.string.opt_warnbattenable, R.string.opt_warnbattenable_message, Color.BLACK, R.drawable.iconenable32),
        //battery low level
        WARNBATTERYSELECTION(55, OPTIONTYPE.SELECTION, 55, 0, R.string.opt_warnbattselection, R.string.opt_warnbattselection_message, Color.BLACK, R.drawable.option_icon_warnbatt),
        //text to say for low level
        WARNBATTERYCHANGETEXT(55, OPTIONTYPE.SELECTION, 55, 0, R.string.opt_warnbatttext, R.string.opt_warnbatttext_message, Color.BLACK, R.drawable.option_icon_text),
        //battery high level
        WARNBATTERYSELECTIONHIGH(55, OPTIONTYPE.SELECTION, 55, 0, R.string.opt_warnbattselectionhigh, R.string.opt_warnbattselectionhigh_message, Color.BLACK, R.drawable.option_icon_warnbatthi),
        //text to say for high level
        WARNBATTERYCHANGETEXTHIGH(55, OPTIONTYPE.SELECTION, 55, 0, R.string.opt_warnbatttexthigh, R.string.opt_warnbatttexthigh_message, Color.BLACK, R.drawable.option_icon_text),


        //warning on daily time
    //60
        SEP60(60, OPTIONTYPE.HEADER, 60, 0, 0, R.string.opt_warnorariobutton, Color.BLACK, 0),
        //warntimebutton
        WARNTIMEBUTTON(0, OPTIONTYPE.BUTTONWCHK, 60, 0, R.string.opt_warnorariobutton, R.string.opt_warnorariobutton_message, Color.BLACK, R.drawable.option_icon_warnorario),
        //warntimeenable
        WARNTIMEENABLE(60, OPTIONTYPE.CHECKBOX, 60, 0, R.string.opt_warnorarioenable, R.string.opt_warnorarioenable_message, Color.BLACK, R.drawable.iconenable32),
        //time between warnings
        WARNTIMESELECTION(60, OPTIONTYPE.SELECTION, 60, 0, R.string.opt_warnorarioselection, R.string.opt_warnorarioselection_message, Color.BLACK, R.drawable.option_icon_delay),
        //text to say at each warningtime
        WARNTIMECHANGETEXT(60, OPTIONTYPE.SELECTION, 60, 0, R.string.opt_warnorariotext, R.string.opt_warnorariotext_message, Color.BLACK, R.drawable.option_icon_text),

        //bluetooth
    //65
        SEP65(65, OPTIONTYPE.HEADER, 65, 0, 0, R.string.opt_warn_btconnectenable, Color.BLACK, 0),
        //WARNBTCONNECTBUTTON
        WARNBTCONNECTBUTTON(0, OPTIONTYPE.BUTTONWCHK, 65, 0, R.string.opt_warn_btconnect, R.string.opt_warn_btconnect_message, Color.BLACK, R.drawable.option_icon_warnbt),
        //warnbtconnectenable
        WARNBTCONNECTENABLE(65, OPTIONTYPE.CHECKBOX, 65, 0, R.string.opt_warn_btconnectenable, R.string.opt_warn_btconnectenable_message, Color.BLACK, R.drawable.iconenable32),
        //warn on BT connection only if enabled
        WARNBTCONNECTIFENABLED(65, OPTIONTYPE.CHECKBOX, 65, 0, R.string.opt_warn_btconnectifenabled, R.string.opt_warn_btconnectifenabled_message, Color.BLACK, R.drawable.option_icon_warnbt),
        //text to say when connected
        WARNBTCONNECTCHANGETEXT(65, OPTIONTYPE.SELECTION, 65, 0, R.string.opt_warn_btconnecttext, R.string.opt_warn_btconnecttext_message, Color.BLACK, R.drawable.option_icon_text),
        //text to say when disconnected
        WARNBTDISCONNECTCHANGETEXT(65, OPTIONTYPE.SELECTION, 65, 0, R.string.opt_warn_btdisconnecttext, R.string.opt_warn_btdisconnecttext_message, Color.BLACK, R.drawable.option_icon_text),

        //autoenable
    //66
        SEP66(66, OPTIONTYPE.HEADER, 66, 0, 0, R.string.opt_warn_autoenable2, Color.BLACK, 0),
        //WARNAUTOENABLEBUTTON
        WARNAUTOENABLEBUTTON(0, OPTIONTYPE.BUTTONWCHK, 66, 0, R.string.opt_warn_autoenable, R.string.opt_warn_autoenable_message, Color.BLACK, R.drawable.option_icon_warnautoenable),
        //warnautoenableenable
        WARNAUTOENABLEENABLE(66, OPTIONTYPE.CHECKBOX, 66, 0, R.string.opt_warn_autoenable2, R.string.opt_warn_autoenable2_message, Color.BLACK, R.drawable.iconenable32),
        //text to say when autoenable
        WARNAUTOENABLECHANGETEXT(66, OPTIONTYPE.SELECTION, 66, 0, R.string.opt_warn_autoenabletext, R.string.opt_warn_autoenabletext_message, Color.BLACK, R.drawable.option_icon_text),
        //text to say when autodisable
        WARNAUTODISABLECHANGETEXT(66, OPTIONTYPE.SELECTION, 66, 0, R.string.opt_warn_autodisabletext, R.string.opt_warn_autodisabletext_message, Color.BLACK, R.drawable.option_icon_text),
        //text to say when sleepenable
        WARNSLEEPENABLECHANGETEXT(66, OPTIONTYPE.SELECTION, 66, 0, R.string.opt_warn_sleepenabletext, R.string.opt_warn_sleepenabletext_message, Color.BLACK, R.drawable.option_icon_text),
        //text to say when sleepdisable
        WARNSLEEPDISABLECHANGETEXT(66, OPTIONTYPE.SELECTION, 66, 0, R.string.opt_warn_sleepdisabletext, R.string.opt_warn_sleepdisabletext_message, Color.BLACK, R.drawable.option_icon_text),


        //NOTIFICATIONS
        SEPNOTIFICHEAPP(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_notifications, Color.BLACK, 1),

        //GO TO APP NOTIF SETTINGS
        GOTOAPPS(0, OPTIONTYPE.BUTTON, 1002, 0, R.string.opt_gotoapps, R.string.opt_gotoapps_message, Color.BLUE, R.drawable.option_icon_warning),

        //num repetitions
        REPETITIONS(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_warncallnumrep, R.string.opt_numrep_message, Color.BLACK, R.drawable.option_icon_restart),

        //pause between repetitions
        PAUSEBETWEENREPETITIONS(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_pausebwrepetitions, R.string.opt_pausebwrepetitions_message, Color.BLACK, R.drawable.option_icon_delay),

        //display notifications
    //0
        SEP02(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_displaynotifications, Color.BLACK, 0),

        //lit screen on notification
        LITSCREENONNOTIFICATION(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_litscreenonnotification, R.string.opt_litscreenonnotification_message, Color.BLUE, R.drawable.option_icon_litscreen),

        /**
         * Ids 1001, 1002 and 1003 each appear on exactly one BUTTON (BEGINNER, GOTOAPPS,
         * GOTONOTIFICATIONS), and no entry uses them as a parent. They are outside the group
         * numbering used elsewhere.
         */
        GOTONOTIFICATIONS(0, OPTIONTYPE.BUTTON, 1003, 0, R.string.opt_gotonotifications, R.string.opt_gotonotifications_message, Color.BLUE, R.drawable.option_icon_displaynotif),

        //SILENCEOPTIONS
    //0
        SEPOPMODES(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_modes, Color.BLACK, 1),

        //DO NOT REPEAT SWITCH
    //70
        SEP70(70, OPTIONTYPE.HEADER, 70, 0, 0, R.string.opt_donotrepeatbutton, Color.BLACK, 0),

        //donotrepeatbutton
        DONOTREPEATBUTTON(0, OPTIONTYPE.BUTTONWCHK, 70, 0, R.string.opt_donotrepeatbutton, R.string.opt_donotrepeatbutton_message, Color.BLUE, R.drawable.option_icon_donotrepeati),

        //do not repeat notifications enabling
        DONOTREPEATENABLE(70, OPTIONTYPE.CHECKBOX, 70, 0, R.string.opt_donotrepeatenable, R.string.opt_donotrepeatenable_message, Color.RED, R.drawable.iconenable32),

        //do not repeat notifications selection
        DONOTREPEATSELECTION(70, OPTIONTYPE.SELECTION, 70, 0, R.string.opt_donotrepeatselection, R.string.opt_donotrepeatselection_message, Color.BLACK, R.drawable.option_icon_parametrize),

        //do not repeat notifications exclusions
        DONOTREPEATEXCLUSION(70, OPTIONTYPE.SELECTION, 70, 0, R.string.opt_donotrepeatexclusion, R.string.opt_donotrepeatexclusion_message, Color.BLACK, R.drawable.option_icon_donotrepeatexclusion),

        //VOCAL COMMANDS on notifications and on HEADSET
    //74
        SEPVOCALCOMMANDS(74, OPTIONTYPE.HEADER, 74, 0, 0, R.string.opt_readdirectreplybutton, Color.BLACK, 1),

        /**
         * Opens group 74 from the top level. Group 74 has two HEADER rows, SEPVOCALCOMMANDS and
         * SEPVOCALCOMMANDMODE, so id does not identify a single header.
         */
        VOCALCOMMANDSMENU(0, OPTIONTYPE.BUTTONWCHK, 74, 0, R.string.opt_readdirectreplybutton, R.string.opt_readdirectreplybutton_message, Color.BLUE, R.drawable.option_icontts),

        /**
         * Member of group 74 with expert 0.
         */
        CONFIRMREADENABLE(74, OPTIONTYPE.CHECKBOX, 74, 0, R.string.opt_readconfirmenable, R.string.opt_readconfirmenable_message, Color.BLUE, R.drawable.option_icon_micrc),

        /**
         * Member of group 74. It uses red text, as do WARNCALLENABLE, DONOTREPEATENABLE and
         * AUTOREPLYTOPHONECALL.
         */
        DIRECTREPLYENABLE(74, OPTIONTYPE.CHECKBOX, 74, 0, R.string.opt_directreplyenable, R.string.opt_directreplyenable_message, Color.RED, R.drawable.option_icon_micdr),

        /**
         * MIXEDMODE1ENABLE and MIXEDMODE2ENABLE share the same icon; only their strings differ.
         */
        MIXEDMODE1ENABLE(74, OPTIONTYPE.CHECKBOX, 74, 0, R.string.opt_mixedmode1enable, R.string.opt_mixedmode1enable_message, Color.BLUE, R.drawable.option_icon_whatsappvocals),

        /**
         * Same group, type and icon as the row above.
         */
        MIXEDMODE2ENABLE(74, OPTIONTYPE.CHECKBOX, 74, 0, R.string.opt_mixedmode2enable, R.string.opt_mixedmode2enable_message, Color.BLUE, R.drawable.option_icon_whatsappvocals),

        /**
         * Starts the rows in group 74 that have expert 1. DECLAREMSGSIZE, CONFIRMPRIVATEENABLE and
         * BIPTOSPEAK all have expert 1.
         */
        DECLAREMSGSIZE(74, OPTIONTYPE.CHECKBOX, 74, 1, R.string.opt_declaremessagesize, R.string.opt_declaremessagesize_message, Color.BLACK, R.drawable.option_icon_msg_size),

        /**
         * Expert 1 member of group 74.
         */
        CONFIRMPRIVATEENABLE(74, OPTIONTYPE.CHECKBOX, 74, 1, R.string.opt_readconfirmprivateenable, R.string.opt_readconfirmprivateenable_message, Color.BLACK, R.drawable.option_icon_lock),

        /**
         * Expert 1 member of group 74. It reuses the same icon as VOCALCOMMANDSMENU.
         */
        BIPTOSPEAK(74, OPTIONTYPE.CHECKBOX, 74, 1, R.string.opt_biptospeak, R.string.opt_biptospeak_message, Color.BLACK, R.drawable.option_icontts),

        /**
         * Selection in group 74 with expert 0.
         */
        VOCALCOMMANDITERATE(74, OPTIONTYPE.SELECTION, 74, 0, R.string.opt_vocalcommanditerate, R.string.opt_vocalcommanditerate_message, Color.BLACK, R.drawable.option_icon_restart),

        /**
         * Last row before the second HEADER of group 74.
         */
        VOCALCOMMANDSELECTION(74, OPTIONTYPE.SELECTION, 74, 0, R.string.opt_vocalcommandselection, R.string.opt_vocalcommandselection_message, Color.BLUE, R.drawable.option_icon_text),

    //74
        SEPVOCALCOMMANDMODE(74, OPTIONTYPE.HEADER, 74, 0, 0, R.string.opt_vocalcommandmode, Color.BLACK, 1),

        /**
         * Listed after the second header, SEPVOCALCOMMANDMODE, but still has parent and id 74, so
         * by its fields it is an ordinary member of group 74.
         */
        VOCALCOMMANDMODE(74, OPTIONTYPE.CHECKBOX, 74, 0, R.string.opt_vocalcommandmode, R.string.opt_vocalcommandmode_message, Color.BLACK, R.drawable.option_icontts),

        //Auto-reply to phone call
    //72
        SEP72(72, OPTIONTYPE.HEADER, 72, 0, 0, R.string.opt_autoeplytophonecall, Color.BLACK, 0),

        /**
         * Opens group 72 from the top level, after the group's own header SEP72.
         */
        AUTOREPLYTOPHONECALLBUTTON(0, OPTIONTYPE.BUTTONWCHK, 72, 0, R.string.opt_autoeplytophonecallbutton, R.string.opt_autoeplytophonecallbutton_message, Color.BLACK, R.drawable.option_icon_autoreply),

        /**
         * Enable checkbox for group 72, in red text.
         */
        AUTOREPLYTOPHONECALL(72, OPTIONTYPE.CHECKBOX, 72, 0, R.string.opt_autoeplytophonecall, R.string.opt_autoeplytophonecall_message, Color.RED, R.drawable.iconenable32),

        /**
         * Selection in group 72.
         */
        AUTOREPLYTOPHONECALLDELAY(72, OPTIONTYPE.SELECTION, 72, 0, R.string.opt_autoeplytophonecalldelay, R.string.opt_autoeplytophonecalldelay_message, Color.BLACK, R.drawable.option_icon_warncall),

        //private notifications
        PRIVATA(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_private, R.string.opt_private_message, Color.BLUE, R.drawable.option_icon_lock),


        //short messages
    //75
        SEP75(75, OPTIONTYPE.HEADER, 75, 0, 0, R.string.opt_SMbutton, Color.BLACK, 0),

        /**
         * Opens group 75 from the top level. The four rows after it have parent 75 and id 75.
         */
        SHORTMESSAGEBUTTON(0, OPTIONTYPE.BUTTONWCHK, 75, 0, R.string.opt_SMbutton, R.string.opt_SMbutton_message, Color.BLUE, R.drawable.option_icon_textshort),

        //short message enable
        SHORTMESSAGEENABLE(75, OPTIONTYPE.CHECKBOX, 75, 0, R.string.opt_SMAllenable, R.string.opt_SMAllenable_message, Color.BLACK, R.drawable.option_icon_textshort),

        //enable the mail on short message
        SHORTMESSAGEMAILENABLE(75, OPTIONTYPE.CHECKBOX, 75, 0, R.string.opt_SMenable, R.string.opt_SMenable_message, Color.BLACK, R.drawable.option_icon_textshortmail),

        //short message selection
        SHORTMESSAGESELECTION(75, OPTIONTYPE.SELECTION, 75, 0, R.string.opt_SMselection, R.string.opt_SMselection_message, Color.BLACK, R.drawable.option_icon_parametrize),

        //short message text
        SHORTMESSAGETEXT(75, OPTIONTYPE.SELECTION, 75, 0, R.string.opt_SMchangetext, R.string.opt_SMchangetext_message, Color.BLACK, R.drawable.option_icon_text),


        //SPECIAL SILENCE OPTIONS
    //0
        SEPSPECOPMODES(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_special_modes, Color.BLACK, 1),

        //anti-silence
        ANTISILENCE(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_antisilence, R.string.opt_antisilence_message, Color.BLACK, R.drawable.option_icon_antisilent),

        //enqueue notifications when disabled
        ENQUEUEWHENDISABLED(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_enqueuewhendisabled, R.string.opt_enqueuewhendisabled_message, Color.BLACK, R.drawable.option_icon_enqueuewhendisabled),

        //enqueue notifications when muted
        ENQUEUEWHENMUTED(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_enqueuewhenmuted, R.string.opt_enqueuewhenmuted_message, Color.BLACK, R.drawable.option_icon_enqueuewhenmuted),

        //enqueue notifications during calls
        ENQUEUEWHENCALLING(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_enqueuewhencalling, R.string.opt_enqueuewhencalling_message, Color.BLACK, R.drawable.option_icon_enqueuewhencall),

        //concatenate messages
        CONCATENATEMESSAGES(0, OPTIONTYPE.SELECTION, 0, 1, R.string.opt_concatenatemessages, R.string.opt_concatenatemessages_message, Color.BLACK, R.drawable.option_icon_concatenate),


        //removesequencesbutton
    //77
        SEP77(77, OPTIONTYPE.HEADER, 77, 0, 0, R.string.opt_rimuovisequenzebutton, Color.BLACK, 0),
        /**
         * Opens group 77 from the top level. Its members are the two checkboxes below.
         */
        REMOVESEQUENCES(0, OPTIONTYPE.BUTTONWCHK, 77, 0, R.string.opt_rimuovisequenzebutton, R.string.opt_rimuovisequenzebutton_message, Color.BLACK, R.drawable.option_icon_removesubst),
        //remove specials strings from notification
        REMOVESPECIALSENABLE(77, OPTIONTYPE.CHECKBOX, 77, 0, R.string.opt_rimuovispecialsenable, R.string.opt_rimuovispecialsenable_message, Color.BLACK, R.drawable.option_icon_removeemoji),
        //remove URLs from message to be vocalized
        REMOVEURLENABLE(77, OPTIONTYPE.CHECKBOX, 77, 0, R.string.opt_rimuoviurlenable, R.string.opt_rimuoviurlenable_message, Color.BLACK, R.drawable.option_icon_removeurl),


    //79
        SEP79(79, OPTIONTYPE.HEADER, 79, 0, 0, R.string.opt_substitutebutton, Color.BLACK, 0),
        //Substitutebutton
        SUBSTITUTEBUTTON(77, OPTIONTYPE.BUTTONWCHK, 79, 0, R.string.opt_substitutebutton, R.string.opt_substitutebutton_message, Color.BLACK, R.drawable.option_icon_txtsubst),
        /**
         * Group 79 is nested: its opener SUBSTITUTEBUTTON has parent 77, so it sits inside group
         * 77. The same pattern nests 22 inside 20 through WARNTONEBUTTON and 14 inside 12 through
         * CHANGECONFIGBUTTON.
         */
        SUBSTITUTEENABLE(79, OPTIONTYPE.CHECKBOX, 79, 0, R.string.opt_substituteenable, R.string.opt_substituteenable_message, Color.BLACK, R.drawable.iconenable32),
        /**
         * Selection in group 79.
         */
        SUBSTITUTESELECTION(79, OPTIONTYPE.SELECTION, 79, 0, R.string.opt_substituteselection, R.string.opt_substituteselection_message, Color.BLACK, R.drawable.option_icon_text),

        //WHATSAPP GROUP ENABLE
        WHATSAPPGROUPSENABLE(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_wa_groupsenable, R.string.opt_wa_groupsenable_message, Color.BLACK, R.drawable.option_icon_wagroup),

        //WhatsApp vocal messages
        WAVOCALMESSAGESSELECTION(0, OPTIONTYPE.SELECTION, 0, 1, R.string.opt_wa_vocalenableWA, R.string.opt_wa_vocalenable_message, Color.BLACK, R.drawable.option_icon_whatsappvocals),

        //JAVA
    //0
        SEPJAVA(0, OPTIONTYPE.HEADER, 0, 1, 0, R.string.sep_JAVA, Color.BLACK, 1),
        //editjavacode
        EDITJAVACODE(0, OPTIONTYPE.SELECTION, 0, 1, R.string.opt_editjavacode, R.string.opt_editjavacode_message, Color.BLACK, R.drawable.option_icon_java),
        //TTS options
        SEPTTS(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_TTS, Color.BLACK, 1),
        //TTS language
        TTSLANG(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_TTSLanguage, R.string.opt_TTSLanguage_message, Color.BLACK, R.drawable.option_icon_ttslang),
        //SOME TTS SETTINGS
        TTSSETTINGS(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_TTSSettings, R.string.opt_TTSSettings_message, Color.BLUE, R.drawable.option_icon_parametrize),
        //TTS ENGINE
        TTSENGINE(0, OPTIONTYPE.SELECTION, 0, 1, R.string.opt_TTSEngine, R.string.opt_TTSEngine_message, Color.BLACK, R.drawable.option_icon_ttsengine),
        //vocalize in lower case
        VOCALIZEINLOWERCASE(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_vocalizzaminuscolo, R.string.opt_vocalizzaminuscolo_message, Color.BLACK, R.drawable.option_icon_ttsminuscolo),
        //self-close time
        SELFCLOSETIME(0, OPTIONTYPE.SELECTION, 0, 1, R.string.opt_selfclosetime, R.string.opt_selfclosetime_message, Color.BLACK, R.drawable.option_icon_delay),

        //APPEARANCE
        SEPASPECT(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_widget, Color.BLACK, 1),
        //WIDGET
        SETWIDGET(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_widget4, R.string.opt_widget4_message, Color.BLUE, R.drawable.option_icon_widget),
        //DARK THEME
        DARKTHEME(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_darktheme, R.string.opt_darktheme_message, Color.BLACK, R.drawable.option_icon_choosetheme),
        //HORIZONTAL OR VERTICAL LAYOUT
        HORIZONTAL(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_horizontal, R.string.opt_horizontal_message, Color.BLACK, R.drawable.option_icon_orientation),
        //APPLICATION ASPECT
        ASPECT(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_aspect, R.string.opt_aspect_message, Color.BLACK, R.drawable.option_icon_tabs),
        //option description size
        OPTIONSDESCRSIZE(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_descrsize, R.string.opt_descrsize_message, Color.BLACK, R.drawable.option_icon_lente),
        //options with icon
        OPTIONSICON(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_withicon, R.string.opt_withicon_message, Color.BLACK, R.drawable.option_icon_iconized),
        //statusicon on status bar
        STATUSICONBUTTON(0, OPTIONTYPE.BUTTONWCHK, 80, 0, R.string.opt_iconastato, R.string.opt_iconastato_message, Color.BLACK, R.drawable.option_icon_status),
        /**
         * Group 80 holds only STATUSICON and FULLSTATUSTEXT, opened by STATUSICONBUTTON at the top
         * level.
         */
        STATUSICON(80, OPTIONTYPE.CHECKBOX, 80, 0, R.string.opt_iconastato, R.string.opt_iconastato_message, Color.BLACK, R.drawable.option_icon_status),
        /**
         * The semicolon ends the constant list. A new entry goes before it, with a comma after the
         * current last entry.
         */
        FULLSTATUSTEXT(80, OPTIONTYPE.CHECKBOX, 80, 0, R.string.opt_fullstatustext, R.string.opt_fullstatustext_message, Color.BLACK, R.drawable.option_icon_text);

        OPTIONS(int ss, OPTIONTYPE type, int ees, int ull, int tob, int mob, int sob, int iob) {
            option_stack = ss;
            next_stack = ees;
            this.type = type;
            user_level = ull;
            option_text = tob;
            option_message = mob;
            colorOption = sob;
            iconOption = iob;
        }

            public static void refreshID(Context context) {
                try {

                    // Renumber IDs without gaps, skipping options that the filter hides
                    int curid = 0;
                    for (OPTIONS op : OPTIONS.values()) {
                        // Hidden options keep ID -1. Visible ones get consecutive IDs in
                        // declaration order, so with three options and the second hidden the IDs
                        // are 0, -1, 1.
                        op.ID = -1;
                        if ( checkOptionsFilter(context, op))
                            op.ID = curid++;
                    }
                } catch (Exception e) {
                    // An exception here is only logged. Options before the failing one keep their
                    // new IDs; the ones after it keep whatever ID they had before.
                    appendLog("NotificationService::refreshID():ERROR:" + e.getMessage());
                }
            }

        public int ID; // Option ID
        public int option_stack; // nested stack to jump to
        public int next_stack; // internal pointer used to implement a backstack
        public OPTIONTYPE type; // enum type of the option
        public int user_level; // min user_level to show the option on the menu
        public int option_text; // resource id of the visualized option text
        public int option_message; // resource id of the vocalized message related to the option
        public int colorOption; // option color
        public int iconOption; // option icon

    }

    // Class to describe a single notification information
    public static class MsgInfo {

        // Type of notification
        enum MSGTYPE {
            /**
             * ID is set explicitly rather than taken from ordinal(), so reordering the constants
             * does not change it. Each ID must stay unique.
             */
            NOTIFICATION(0), CALLWARNING(1), AVVISOBATTERIA(2), AVVISOORARIO(3), AVVISOBT(4), SELFTEST(5);
            public int ID;

            MSGTYPE(int i) { ID = i;}
        }

        public String pkgname = ""; // package name (es: com.facebook.orca)
        public String title = "";
        public String ticker = "";
        public String object = "";
        public String text = "";
        public String OPUS = "";
        public String lastextraline = "";
        public long notification_when = 0;
        public long tolerance_before_vocal_message = 0;
        public long tolerance_before_error1 = 0;
        public MSGTYPE type = MSGTYPE.NOTIFICATION;
        public String vocmsg = ""; // Vocalized string after prefix/suffix
        /**
         * Unlike the other text fields, hdrmsg and hdrprivatemsg start as null, so readers must
         * check for null before using them.
         */
        public String hdrmsg; // Normal Vocalized string
        public String hdrprivatemsg;
        public String header = "";
        public String content = "";
        public String swhen = ""; // when to be serialized for the saved log file
        public TTSService.VOCSTATE vocalized = TTSService.VOCSTATE.NONE;
        public boolean isgroup = false;
        /**
         * Each new MsgInfo takes the next value of a static counter shared by all instances, so
         * ids grow in creation order and begin again at 0 in a new process.
         */
        public int id = absMsgInfoIdx++;
        public StatusBarNotification sbn = null;
        public boolean selected = false;
    }
}
