package com.telbevio.notify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class NotificationService extends NotificationListenerService implements SensorEventListener {
    /**
     * Set in onCreate from getApplicationContext; the static helpers and callbacks here rely on
     * it.
     */
    private static Context contextNS;
    private static SensorEventListener mListener;
    public static StoredPreferences storedPreferences = new StoredPreferences();

    /**
     * Set in onCreate and cleared at the start of onDestroy; non-null means the service is alive.
     */
    private static NotificationService instance = null;

    // period of the verification task in milliseconds
    public static int thCycle = 5000;

  // variables for version control
  public static String versionName = "";
  public static String storedversion ="";
  public static int targetSdkVersion = 0;

  // variables for defining the options filter to show on the options list
  public static int nOptionStack = 0;
  public static int nExpertLevel = -1;

    static public boolean bSettingsAlreadyRead = false;

  // general app settings
  public static boolean benabled = true;
  public static boolean bSilenceONScreenOn_mode = false;
  public static boolean bAutoenableonmovement_mode = false;
  public static boolean bsleep_mode = false;
    public static long lasttime_warning_orario = 0;

  // raw files for beeps
  public static AssetFileDescriptor bleepsound = null;
  public static AssetFileDescriptor beepnorec = null;
    public static AssetFileDescriptor beeperror = null;

  public static ArrayList<MsgInfo> msgInfoList = new ArrayList<>();
    public static String message_format_phone_call = "";
    public static String message_time_signal = "";
    public static String message_format_battery_status = "";
    public static String message_format_battery_status_high = "";
    public static String message_is_too_long = "";
    public static String message_btconnecttext = "";
    public static String message_btdisconnecttext = "";
    public static String message_autoenabletext = "";
    public static String message_autodisabletext = "";
    public static String message_sleepenabletext = "";
    public static String message_sleepdisabletext = "";

  // kind of entry in the options list
  enum OPTIONTYPE {
    HEADER,
    BUTTON,
    BUTTONWCHK,
    SELECTION,
    CHECKBOX
  }

  /**
   * A bonded device entry. flagexist is true on construction; updateBondedDevices uses it to mark
   * entries still bonded.
   */
  public static class BCONNECT {
    BCONNECT(String Name,boolean Enabled,boolean Connected,boolean OnlyPhoneMode,boolean NoAudioCapability) {
      name = Name;
      enabled = Enabled;
      connected = Connected;
      onlyphonemode = OnlyPhoneMode;
      noaudiocapability = NoAudioCapability;
      flagexist = true;
    }
    public String name;
    public boolean enabled;
    public boolean connected;
    public boolean onlyphonemode;
    public boolean noaudiocapability;
    public boolean flagexist;
  }
  public static ArrayList<BCONNECT> bluetoothConnectableDevices = new ArrayList<>();

    // media used for vocalization messages
    public enum SOUNDMEDIA {
        MUTE,
        SPEAKER,
        BLUETOOTH,
        BLUETOOTHONMUSIC,
        HEADSET
    }

    /**
     * MUTE turns the enabled status from green to orange.
     */
    static SOUNDMEDIA currentSoundMedia = SOUNDMEDIA.SPEAKER;

    /**
     * -1 and -2 are treated as no language available; -10 is the value before any check.
     */
    public static int languageAvailability = -10;
    public static int initial_phase=0;

    // component to receive sensor event about activity recognized
  public GoogleApiClient mApiClientForActivity;
  private Handler mHandler = new Handler();
  PendingIntent pendingIntentForActivity=null;
  /**
   * Detection interval in milliseconds passed to requestActivityUpdates.
   */
  private int actcycle = 5 * 1000; // 5 seconds;

  private BroadcastReceiver mPowerScreenOnOffReceiver = null;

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
} // class NotificationService
