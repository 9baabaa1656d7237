package com.telbevio.notify;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.telephony.TelephonyManager;
import android.util.Log;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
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
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class NotificationService extends NotificationListenerService implements SensorEventListener {
    private static Context contextNS;

    public static StoredPreferences storedPreferences = new StoredPreferences();

    public static int      thCycle          = 5000;  // check status interval
    public static String   callState        = TelephonyManager.EXTRA_STATE_IDLE;
    public static String   versionName      = "";
    public static int      targetSdkVersion = 0;
    static boolean bWakeupScreenOnNotification = false;

    public static int     nExpertLevel                = -1;
    public static boolean bVocalCommandMode           = false;
    public static boolean benabled                    = true; // notifications are enabled
    public static boolean bwarning_if_phone_call      = false;
    public static boolean bConfigurationCalendar      = false;
    public static boolean bLogicAndOnAutoEnable       = true; public static boolean bConnectAndStart_mode   = false;
    public static boolean bAutoenableoncharge_mode    = false; public static boolean bcheck_if_locked = false;
    public static boolean bAutoenableonmovement_mode  = false;
    public static boolean bdonotrepeat                = true;
    public static boolean bConfirmRead                = false; // legge il nome dell'app e il messaggio e attende conferma
    public static boolean bDirectReply                = false; // attende la risposta al messaggio dell'app
    public static          String  backupDirName      = ""; // contiene la directory di backup dei dati
    public static boolean bAutoReplyToCall             = false;   // autoreply into phone calls
    public static boolean bForcedCarStereoMode        =  false;
    public static boolean bAccodaDuranteTelefonata    = true;    // lista di attesa voci se squilla il telefono

    public static ArrayList<MsgInfo>  msgInfoList   = new ArrayList<MsgInfo>();
    public static int nBTDeviceConnected            = 0;   // number of connected BT devices
    public static int nBTNoSAudioDeviceConnected    = 0;   // number of connected No SAudio device BT devices
    public static int nBTPhoneEmulationDeviceConnected  = 0;   // number of connected Auto Phone Emulation BT devices

    public static String currentconfigfilename = ""; public static long currentconfiglasttime = 0;
    public static String bluetoothForcedMode   = "";
    static boolean audioProfileSpeakerMode = false; // audio profile is in speaker mode
    public static boolean bSuspendMessages = false;

    static String javaCodeFilename = ""; // contiene le definizioni dei codici Java da eseguire (vuoto se nessuno, altrimenti separato da ;)

    public static int  nSentNotifications    = 0;      // numero di notifiche inviate dopo l'ultimo test di autovalutazione
    public static long timeLastSentNotifications = 0L; // time last notification was sent

    // get special warnings
    public static String[] getSpecialWarnings(Context context) {
        String[] result = new String[3]; result[0] = ""; result[1] = "0"; result[2] = "";

        try {

            long nowms = new Date().getTime();
            // verifica che il TTS funzioni altrimenti blocca l'app
            if (nSentNotifications>0 && (nowms - timeLastSentNotifications) >= thCycle) {
                result[0] += "\n- " + context.getResources().getString(R.string.testo_errorautotest_breve);
                result[1] = "2131624183"; result[2] = "E";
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
                result[1] = "2131624130";
            }
            if (!bdonotrepeat) {
                result[0] += "\n- " + context.getResources().getString(R.string.warning_app_is_repeating);
                result[1] = "2131624159";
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
                result[1] = "2131624155"; result[2] = "E"; bGiàSegnalato = true;
            }
            if (!TabHostActivity.hasPermission(context, "android.permission.READ_CONTACTS") && bwarning_if_phone_call) {
                result[0] += "\n- " + context.getResources().getString(R.string.warning_app_not_has_perm_contatti);
                if (!bGiàSegnalato) result[1] = "2131624147"; result[2] = "E"; bGiàSegnalato = true;
            }
            if (!TabHostActivity.hasPermission(context, "android.permission.RECORD_AUDIO") && (bConfirmRead || bDirectReply)) {
                result[0] += "\n- " + context.getResources().getString(R.string.warning_app_not_has_perm_record);
                if (!bGiàSegnalato) result[1] = "2131624149"; result[2] = "E"; bGiàSegnalato = true;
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
                    if (!bGiàSegnalato) result[1] = "2131624670"; result[2] = "E"; bGiàSegnalato = true;
                }
            }
            if (Build.VERSION.SDK_INT == 29) { // android 10
                if (!Settings.canDrawOverlays(context) && bWakeupScreenOnNotification) {
                    result[0] += "\n- " + context.getResources().getString(R.string.app_need_overlay_permission_ANDROID10);
                    if (!bGiàSegnalato) result[1] = "2131624122"; result[2] = "E"; bGiàSegnalato = true;
                }
            }
            if (Build.VERSION.SDK_INT > 29 /*(Q)*/
                    && (bDirectReply || bConfirmRead || bVocalCommandMode)
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    && (!Settings.canDrawOverlays(context) || !bWakeupScreenOnNotification)) {

                result[0] += "\n- " + context.getResources().getString(R.string.app_need_overlay_permission_ANDROID11);
                if (!bGiàSegnalato) result[1] = "2131624124"; result[2] = "E"; bGiàSegnalato = true;
            }

            // connessi ma con volumi bassi
            BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                if (!NotificationService.isBluetoothConnected(context).equals("") && nBTDeviceConnected==0) {
                    result[0] += "\n- " + context.getResources().getString(R.string.warning_app_BTconnected_but_no_device_connected);
                    if (!bGiàSegnalato) result[1] = "2131624170"; result[2] = "E"; bGiàSegnalato = true;
                } else if (nBTDeviceConnected > 0 && nBTDeviceConnected == nBTNoSAudioDeviceConnected) {
                    result[0] += "\n- " + context.getResources().getString(R.string.warning_app_BTconnected_but_only_noaudio_device);
                    if (!bGiàSegnalato) result[1] = "2131624172"; result[2] = "E"; bGiàSegnalato = true;
                } else if ((nExpertLevel>=0 && isBluetoothConnected(context).equals("") && (nBTDeviceConnected>0 && nBTPhoneEmulationDeviceConnected==0)) ||
                           (nExpertLevel<0 &&  isBluetoothConnected(context).equals("") && (nBTDeviceConnected>0 && !bForcedCarStereoMode))) {
                    result[0] += "\n- " + context.getResources().getString(R.string.warning_app_BTconnected_but_low_volume);
                    if (!bGiàSegnalato) result[1] = "2131624174"; result[2] = "E"; bGiàSegnalato = true;
                }
            }

            // controlla errori TTS
            if (TTSService.nerrors3or7 >= 2) {
                result[0] += "\n- " + context.getResources().getString(R.string.warning_app_error3or7);
                if (!bGiàSegnalato) result[1] = "2131624212"; result[2] = "E"; bGiàSegnalato = true;
            }

            // controlla presenza stacktrace
            try {
                FileInputStream fInput = context.openFileInput("stack.trace.txt");
                if (fInput != null) {
                    result[0] += "\n- " + context.getResources().getString(R.string.warning_app_has_error_stack);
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

    // ACTIVITY RECOGNITION START
    public     GoogleApiClient    mApiClientForActivity;
    PendingIntent                 pendingIntentForActivity = null;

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
            OutputStream out = new FileOutputStream(outputPath + "/" + inputFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            appendLog("NotificationService::copyFile:ERROR:" + e.getMessage());
        }
    }

    // accoda il messaggio al file <fileName>.txt nella directory Messages
    public static void saveMessage(Context context, String fileName, MsgInfo msgInfo) {
        String empty = "";
        try {
            File dir = getConfigurationDirectory(context, backupDirName + "/Messages");
            File file = new File(dir, fileName + ".txt");
            BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
            bw.write(msgInfo.pkgname + " " + msgInfo.swhen + "\n" + msgInfo.header + "\n" + msgInfo.content +
                    (!msgInfo.text.equals("") ? "\n" + msgInfo.text : empty) + "\n\n");
            bw.close();
        } catch (Exception e) {
            appendLog("MessageActivity::saveMessage:ERROR:" + e.getMessage());
        }
    }

    public enum SCOCONNECTIONSTATE {
        NA,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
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

    // contiene gli intent per voice reply
    public static class NotificationWear {
        public PendingIntent actionIntent;
        public RemoteInput[] RemoteInputs; }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}

    public enum WIDGET4 {SUSPEND(0), PRIVATE(1);

        public int ID;
        private WIDGET4(int id) {ID = id;}
    }
}
