package com.telbevio.notify;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.service.notification.NotificationListenerService;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends NotificationListenerService implements SensorEventListener {
    public static StoredPreferences storedPreferences = new StoredPreferences();
    public static String backupDirName = "";

    public static String jsonStringNotifiche = "";
    /**
     * Upper bound on the number of notifications loaded from jsonStringNotifiche.
     */
    public static int MAXHISTNOTIF = 50;
    public static String app_gmail = "com.google.android.gm";
    public static String app_mms = "com.android.mms";
    public static String app_whatsapp = "com.whatsapp";
    public static String app_telegram = "org.telegram.messenger";
    public static String app_calendar = "com.android.calendar";
    public static String app_deskclock = "com.android.deskclock";

    /**
     * Static state, shared by every instance of the service and by static callers.
     */
    public static ArrayList<MsgInfo> msgInfoList;

    static {
        msgInfoList = new ArrayList<>();
    }

    public static class BCONNECT {
        public String name;
        public boolean flagexist;
        public boolean enabled, connected;
        public boolean onlyphonemode;
        public boolean noaudiocapability;

        /**
         * flagexist is always set to true on construction. It is not a constructor argument.
         */
        BCONNECT(String name, boolean enabled, boolean connected, boolean onlyphonemode, boolean noaudiocapability) {
            this.name = name;
            this.enabled = enabled;
            this.connected = connected;
            this.onlyphonemode = onlyphonemode;
            this.noaudiocapability = noaudiocapability;
            this.flagexist = true;
        }
    }

    public static ArrayList<BCONNECT> bluetoothConnectableDevices;

    static {
        bluetoothConnectableDevices = new ArrayList<>();
    }

    private static String jsonConnectableDevices = "";

    static String javaCodeFilename = "";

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
                            // The search includes the ':' so that only a whole name-field prefix
                            // is looked up, not any text inside a record.
                            int substrcfinom = javaCodeFilename.indexOf(curCodeFileName + ":");
                            if (substrcfinom >= 0) {
                                int substrcfinop = javaCodeFilename.indexOf(";", substrcfinom);
                                javaCodeFilename = javaCodeFilename.replace(javaCodeFilename.substring(substrcfinom, substrcfinop + 1), "");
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
                    if (!javaCodeFilename.contains(jsonFile)) javaCodeFilename += jsonFile + "disabled:;";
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

}
