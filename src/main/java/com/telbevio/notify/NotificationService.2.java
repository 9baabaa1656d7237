package com.telbevio.notify;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.telephony.TelephonyManager;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.api.GoogleApiClient;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Notification listener whose shared state lives in static fields, read and written by the
 * receivers and the periodic verification task below.
 */
public class NotificationService extends NotificationListenerService implements SensorEventListener {
    private static Context contextNS;

    /**
     * Period of the verification task in ms. It must stay between 1 and 60000 (see the per-minute
     * widget check).
     */
    public static int thCycle = 5000;
    /**
     * Starts at -1 so that the first cycle counts as 0.
     */
    private static int numberCycles = -1;

    public static String callState = TelephonyManager.EXTRA_STATE_IDLE;

    public static boolean benabled = true;
    public static boolean bwarning_if_BT_connection = false;
    public static boolean bwarning_if_BT_enabled = false;
    public static boolean bwarning_if_battery_low = false;
    public static boolean bwarning_orario = false;
    public static boolean banti_silent_mode = false;

    public static boolean bCommandMixedMode2 = false;
    public static int nCommandMixedMode2Phase = 0;

    public static String[] settingsfilelist = { "default" };
    public static int posconfigfile = -1;
    public static long lasttimeconfigfile = 0;

    public static int batteria_soglia = 20;
    public static int batteria_soglia_high = 90;
    public static int delayVocalizationTime = 0; //in msec
    /**
     * Must be at least 60000 ms, because the time-signal check divides it by one minute.
     */
    public static int warning_orario_interval = 60 * 60 * 1000; //1 hours
    public static long lasttime_warning_orario = 0;
    public static long lasttime_devBT_conn = 0;

    static boolean isPlugged = false;
    public static boolean bTimeFormat24H = true;

    public static String app_local = "com.telbevio.notify";

    public static ArrayList<MsgInfo> msgInfoList = new ArrayList<MsgInfo>();

    public static long previousbatterylevel = 0;
    public static long lasttimebatterylevel = 0;
    /**
     * Minimum change in battery percentage between two battery warnings. Also the rounding unit
     * for previousbatterylevel.
     */
    private static int battery_step = 5;

    public static String message_time_signal = "";
    public static String message_format_battery_status = "";
    public static String message_format_battery_status_high = "";
    public static String message_btconnecttext = "";
    public static String message_btdisconnecttext = "";

    /**
     * Every new entry has flagexist set to true.
     */
    public static class BCONNECT{ //Bluetooth connection status and settings
        public String name;
        public boolean enabled;
        public boolean connected;
        public boolean onlyphonemode;
        public boolean noaudiocapability;
        public boolean flagexist;
        BCONNECT(String aname, boolean aenabled, boolean aconnected, boolean aonlyphonemode, boolean anoaudiocapability){
            name=aname;
            enabled=aenabled;
            connected=aconnected;
            onlyphonemode=aonlyphonemode;
            noaudiocapability=anoaudiocapability;
            flagexist=true;
        }
    }

    public static ArrayList<BCONNECT> bluetoothConnectableDevices = new ArrayList< BCONNECT >();

    public enum SOUNDMEDIA {MUTE, SPEAKER, BLUETOOTH, BLUETOOTHONMUSIC, HEADSET}

    static SOUNDMEDIA currentSoundMedia = SOUNDMEDIA.SPEAKER;

    static AUDIOPROFILE audioProfile = AUDIOPROFILE.PROFILE1;

    public static boolean bSuspendMessages = false;

    /**
     * A message waiting for its audio file is dropped once its tolerance counter exceeds this
     * value.
     */
    public static long max_tolerance_before_vocal_message = 3;

    static long lastJavaScriptTimerRun = 0;
    /**
     * Interval between onTimer script runs.
     */
    static long timerJava = 30000; //30 secs

    public enum SCOCONNECTIONSTATE{NA, CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED}
    public static SCOCONNECTIONSTATE scoconnectionstate=SCOCONNECTIONSTATE.NA;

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
    public GoogleApiClient mApiClientForActivity;
    private int actcycle = 5000;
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

}
