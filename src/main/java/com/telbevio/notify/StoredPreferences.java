/*
 * Keeps the app's settings in three Android SharedPreferences groups, named by TAG, TAGCONFIG and
 * TAGLOG, through typed getters and setters that commit each write before returning.
 * savePreferencesToFile writes a whole group as a Java-serialized Map into the backup directory.
 * loadPreferencesFromFile reads such a file through a stream that resolves only a short list of
 * collection, string and number classes, replaces the group's content and then refreshes
 * NotificationService state. The "N" accessors keep the same kind of values in the in-memory
 * jsonall object, mirrored to a JSON file in app storage. writeLogData prepends timestamped rows
 * to a log string kept in the log group.
 */
package com.telbevio.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class StoredPreferences {
    /**
     * TAG is both the name of the main preference group and the Log tag, and it prefixes the JSON
     * file name, which gives NOTIFY.json.
     */
    private static String TAG = "NOTIFY";
    private static String TAGCONFIG = "NOTIFYCONFIG";
    private static String TAGLOG = "NOTIFYLOG";
    /**
     * Null until getAllSharedPreferenceVariablesInJSONObject loads it. While it is null, the N
     * setters write nothing and the N getters return their default, because the
     * NullPointerException is caught and logged.
     */
    private JSONObject jsonall = null;

    void setPreferenceBooleanVariable(Context mContext, String vartosave, boolean varvalue) {
        // Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, so the value is on disk
        // before the method returns.
        SharedPreferences.Editor mEditor = mContext.getSharedPreferences(TAG, 0).edit();
        mEditor.putBoolean(vartosave, varvalue);
        mEditor.commit();
    }

    boolean getPreferenceBooleanVariable(Context mContext, String vartoget, boolean defaultvalue) {
        SharedPreferences mPrefs = mContext.getSharedPreferences(TAG, 0);
        return mPrefs.getBoolean(vartoget, defaultvalue);
    }

    void setConfigPreferenceBooleanVariable(Context mContext, String vartosave, boolean varvalue) {
        SharedPreferences.Editor mEditor = mContext.getSharedPreferences(TAGCONFIG, 0).edit();
        mEditor.putBoolean(vartosave, varvalue);
        mEditor.commit();
    }

    boolean getConfigPreferenceBooleanVariable(Context mContext, String vartoget, boolean defaultvalue) {
        SharedPreferences mPrefs = mContext.getSharedPreferences(TAGCONFIG, 0);
        return mPrefs.getBoolean(vartoget, defaultvalue);
    }

    void setPreferenceIntVariable(Context mContext, String vartosave, Integer varvalue) {
        SharedPreferences.Editor mEditor = mContext.getSharedPreferences(TAG, 0).edit();
        // The Integer is unboxed, so a null varvalue throws NullPointerException before anything
        // is stored.
        mEditor.putInt(vartosave, varvalue.intValue());
        mEditor.commit();
    }

    Integer getPreferenceIntVariable(Context mContext, String vartoget, Integer defaultvalue) {
        SharedPreferences mPrefs = mContext.getSharedPreferences(TAG, 0);
        // defaultvalue is unboxed too, so it must be non-null. SharedPreferences throws
        // ClassCastException if the key holds a non-int value.
        return Integer.valueOf(mPrefs.getInt(vartoget, defaultvalue.intValue()));
    }

    void setPreferenceLongVariable(Context mContext, String vartosave, Long varvalue) {
        SharedPreferences.Editor mEditor = mContext.getSharedPreferences(TAG, 0).edit();
        mEditor.putLong(vartosave, varvalue.longValue());
        mEditor.commit();
    }

    void setConfigPreferenceLongVariable(Context mContext, String vartosave, Long varvalue) {
        SharedPreferences.Editor mEditor = mContext.getSharedPreferences(TAGCONFIG, 0).edit();
        mEditor.putLong(vartosave, varvalue.longValue());
        mEditor.commit();
    }

    Long getPreferenceLongVariable(Context mContext, String vartoget, Long defaultvalue) {
        SharedPreferences mPrefs = mContext.getSharedPreferences(TAG, 0);
        return Long.valueOf(mPrefs.getLong(vartoget, defaultvalue.longValue()));
    }

    Long getConfigPreferenceLongVariable(Context mContext, String vartoget, Long defaultvalue) {
        SharedPreferences mPrefs = mContext.getSharedPreferences(TAGCONFIG, 0);
        return Long.valueOf(mPrefs.getLong(vartoget, defaultvalue.longValue()));
    }

    void setPreferenceStringVariable(Context mContext, String vartosave, String varvalue) {
        SharedPreferences.Editor mEditor = mContext.getSharedPreferences(TAG, 0).edit();
        mEditor.putString(vartosave, varvalue);
        mEditor.commit();
    }

    String getPreferenceStringVariable(Context mContext, String vartoget, String defaultvalue) {
        SharedPreferences mPrefs = mContext.getSharedPreferences(TAG, 0);
        return mPrefs.getString(vartoget, defaultvalue);
    }

    void setConfigPreferenceStringVariable(Context mContext, String vartosave, String varvalue) {
        SharedPreferences.Editor mEditor = mContext.getSharedPreferences(TAGCONFIG, 0).edit();
        mEditor.putString(vartosave, varvalue);
        mEditor.commit();
    }

    /**
     * Static so that the static writeLogData can call it without an instance.
     */
    static void setLogPreferenceStringVariable(Context mContext, String vartosave, String varvalue) {
        SharedPreferences.Editor mEditor = mContext.getSharedPreferences(TAGLOG, 0).edit();
        mEditor.putString(vartosave, varvalue);
        mEditor.commit();
    }

    String getConfigPreferenceStringVariable(Context mContext, String vartoget, String defaultvalue) {
        SharedPreferences mPrefs = mContext.getSharedPreferences(TAGCONFIG, 0);
        return mPrefs.getString(vartoget, defaultvalue);
    }

    String getLogPreferenceStringVariable(Context mContext, String vartoget, String defaultvalue) {
        SharedPreferences mPrefs = mContext.getSharedPreferences(TAGLOG, 0);
        return mPrefs.getString(vartoget, defaultvalue);
    }

    /**
     * today selects the group and the file suffix. For example, ("work", 0) writes the TAG group
     * to work.txt and logs SAVECONFIG, while ("CALENDAR", 1) writes the TAGCONFIG group to
     * CALENDAR.cal. Any non-zero today behaves like 1.
     */
    public static boolean savePreferencesToFile(Context mContext, String fileName, int today) {
        NotificationService.appendLog("NotificationService::savePreferencesToFile(" + fileName + ")");
        // A null or empty name returns false before anything is logged or written.
        if (fileName == null || fileName.equals("")) {
            return false;
        }
        boolean res = false;
        String sharedpref = TAG;
        if (today == 0) {
            writeLogData(mContext, "SAVECONFIG", fileName);
        } else {
            sharedpref = TAGCONFIG;
        }
        ObjectOutputStream output = null;
        try {
            File dstDir = NotificationService.getConfigurationDirectory(mContext, NotificationService.backupDirName);
            File dstFile = new File(dstDir, fileName + (today == 0 ? ".txt" : ".cal"));
            NotificationService.appendLog("NotificationService::savePreferencesToFile:file:" + dstFile);
            // Any earlier copy under the same name is removed before the new stream is opened.
            if (dstFile.exists()) {
                dstFile.delete();
            }
            output = new ObjectOutputStream(new FileOutputStream(dstFile));
            SharedPreferences pref = mContext.getSharedPreferences(sharedpref, 0);
            // The loader accepts a top-level map only if its class is java.util.HashMap, so the
            // map written here must serialize as that class to be readable later.
            output.writeObject(pref.getAll());
            // res is set after the flush, so a failed write leaves it false. A failure on close is
            // only logged.
            output.flush();
            res = true;
        } catch (Exception e) {
            NotificationService.appendLog("NotificationService::savePreferencesToFile:ERROR0:" + e.getMessage());
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e2) {
                    NotificationService.appendLog("NotificationService::savePreferencesToFile:ERROR:" + e2.getMessage());
                }
            }
        }
        return res;
    }

    /**
     * Uses the same today convention as savePreferencesToFile to pick the .txt or .cal file and
     * the TAG or TAGCONFIG group. On success the group's content is replaced by the file's
     * entries, and for the main group dependent service state is refreshed afterwards.
     */
    public static boolean loadPreferencesFromFile(Context mContext, String configFileName, int today) {
        if (configFileName == null || configFileName.equals("")) {
            return false;
        }
        if (today == 0) {
            writeLogData(mContext, "LOADCONFIG", configFileName);
        }
        // Taken before the load so it can be compared after getPreferences has reread the
        // settings, to detect a theme switch.
        boolean bDarkTheme = NotificationService.bDarkTheme;
        boolean res = false;
        ObjectInputStream input = null;
        FileInputStream fileInput = null;
        try {
            File srcDir = NotificationService.getConfigurationDirectory(mContext, NotificationService.backupDirName);
            File srcFile = new File(srcDir, configFileName + (today == 0 ? ".txt" : ".cal"));
            NotificationService.appendLog("NotificationService::loadPreferencesFromFile(" + srcFile + ")");
            // A missing file records the name as current and returns at once. The refresh and the
            // today == 0 bookkeeping further down are both skipped.
            if (!srcFile.exists()) {
                NotificationService.currentconfigfilename = configFileName;
                return false;
            }
            fileInput = new FileInputStream(srcFile);
            // Each class descriptor in the stream, including the descriptors of superclasses,
            // passes through this check before it is resolved. A rejected class throws
            // InvalidClassException, which is an IOException, so the load ends in the IOException
            // handler with res false.
            input = new ObjectInputStream(fileInput) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isPreferenceClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in preferences file");
                    }
                    return super.resolveClass(desc);
                }
            };
            SharedPreferences.Editor prefEdit = mContext.getSharedPreferences(today == 0 ? TAG : TAGCONFIG, 0).edit();
            // The Editor applies clear() before the puts on commit, so the group ends up holding
            // exactly the entries copied below. If readObject fails, commit is never reached and
            // the stored group stays as it was.
            prefEdit.clear();
            Map<?, ?> entries = (Map<?, ?>) input.readObject();
            for (Map.Entry<?, ?> entry : entries.entrySet()) {
                try {
                    Object v = entry.getValue();
                    // The per-entry try means a non-String key, or any other error on one entry,
                    // drops only that entry.
                    String key = (String) entry.getKey();
                    NotificationService.appendLog("NotificationService::loadPreferencesFromFile:key:" + key + ", v:" + v);
                    // The value is read from the TAG group before commit, so it is the pre-load
                    // list. This holds even when the group being loaded is TAGCONFIG.
                    if (key.equals("jsonNotifiche")) {
                        // keep the current notification list instead of the stored one
                        NotificationService.jsonStringNotifiche = NotificationService.storedPreferences.getPreferenceStringVariable(mContext, "jsonNotifiche", "");
                        prefEdit.putString(key, NotificationService.jsonStringNotifiche.toString());
                    } else if (v instanceof Boolean) {
                        prefEdit.putBoolean(key, (Boolean) v);
                    } else if (v instanceof Float) {
                        prefEdit.putFloat(key, (Float) v);
                    } else if (v instanceof Integer) {
                        prefEdit.putInt(key, (Integer) v);
                    } else if (v instanceof Long) {
                        prefEdit.putLong(key, (Long) v);
                    } else if (v instanceof String) {
                        prefEdit.putString(key, (String) v);
                    }
                } catch (Exception e) {
                    NotificationService.appendLog("NotificationService::loadPreferencesFromFile:ERROR00:" + e.getMessage());
                }
            }
            // The clear and all the puts are written as one batch here; res turns true only after
            // this step.
            prefEdit.commit();
            res = true;
        } catch (FileNotFoundException e) {
            NotificationService.appendLog("NotificationService::loadPreferencesFromFile:ERROR0:" + e.getMessage());
        } catch (IOException e) {
            NotificationService.appendLog("NotificationService::loadPreferencesFromFile:ERROR1:" + e.getMessage());
        } catch (ClassNotFoundException e) {
            NotificationService.appendLog("NotificationService::loadPreferencesFromFile:ERROR2:" + e.getMessage());
        } finally {
            // Both streams are closed. Close failures are logged and do not change res.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    NotificationService.appendLog("NotificationService::loadPreferencesFromFile:ERROR3:" + e.getMessage());
                }
            }
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e) {
                    NotificationService.appendLog("NotificationService::loadPreferencesFromFile:ERROR3:" + e.getMessage());
                }
            }
        }
        // Runs only after a successful load of the main group. It resets the removal sequence,
        // empties the Bluetooth device list and reloads the service fields from the new
        // preferences. It also restarts the tab UI if the theme changed, stamps the running
        // version as the stored one and reruns the Bluetooth check.
        if (res && today == 0) {
            NotificationService.sequenceToRemove = "";
            NotificationService.storedPreferences.setPreferenceStringVariable(mContext, "sequenceToRemoveNew", NotificationService.sequenceToRemove);
            NotificationService.bluetoothConnectableDevices.clear();
            NotificationService.getPreferences(mContext);
            if (bDarkTheme != NotificationService.bDarkTheme) {
                // A failure to reload the tab host is ignored, so the load still counts as
                // successful.
                try {
                    ((TabHostActivity) TabHostActivity.getCustomAppContext()).reload(0);
                } catch (Exception e) {
                }
            }
            NotificationService.storedversion = NotificationService.versionName;
            NotificationService.storedPreferences.setPreferenceStringVariable(mContext, "storedversion", NotificationService.storedversion);
            NotificationService.CheckupBluetooth(mContext);
        }
        // For the main group this runs even when reading failed, though not after the early return
        // for a missing file. It records the file name and the current time in milliseconds and
        // clears the changed flag.
        if (today == 0) {
            NotificationService.currentconfigfilename = configFileName;
            NotificationService.currentconfiglasttime = new Date().getTime();
            NotificationService.isConfigurationChanged = false;
            NotificationService.storedPreferences.setPreferenceBooleanVariable(mContext, "isConfigurationChanged", NotificationService.isConfigurationChanged);
            NotificationService.storedPreferences.setConfigPreferenceStringVariable(mContext, "currentconfigfilename", NotificationService.currentconfigfilename);
            NotificationService.storedPreferences.setConfigPreferenceLongVariable(mContext, "currentconfiglasttime", NotificationService.currentconfiglasttime);
            // Runs after the two TAGCONFIG writes above, so the CALENDAR.cal snapshot already
            // holds the new file name and time.
            savePreferencesToFile(mContext, "CALENDAR", 1);
        }
        return res;
    }

    /**
     * Only exact class names pass, so subclasses and types such as Double or ArrayList are
     * rejected. java.lang.Number is listed because Integer, Long and Float carry its descriptor as
     * their serializable superclass, and without it those values could not be read.
     */
    private static boolean isPreferenceClass(String name) {
        return name.equals("java.util.HashMap")
                || name.equals("java.util.HashSet")
                || name.equals("java.lang.String")
                || name.equals("java.lang.Boolean")
                || name.equals("java.lang.Number")
                || name.equals("java.lang.Integer")
                || name.equals("java.lang.Long")
                || name.equals("java.lang.Float");
    }

    /**
     * Copies every entry of the TAG group into a JSONObject and writes it to NOTIFY.json in the
     * app's files directory. An entry that JSONObject refuses is logged and skipped.
     */
    void convertAllSharedPreferenceVariables(Context mContext) {
        JSONObject jstr = new JSONObject();
        SharedPreferences sharedPref = mContext.getSharedPreferences(TAG, 0);
        Map<String, ?> prefs = sharedPref.getAll();
        Log.d(TAG, "StoredPrefrences::getAllSharedPreferenceVariables(" + prefs.size() + ")");
        for (Map.Entry<String, ?> e : prefs.entrySet()) {
            try {
                jstr.put(e.getKey(), e.getValue());
            } catch (Exception e2) {
                Log.d(TAG, "convertAllSharedPreferenceVariables::error:" + e2.getMessage());
            }
        }
        Log.d(TAG, "convertAllSharedPreferenceVariables::list:\n" + jstr.toString());
        writeSettings(mContext, TAG + ".json", jstr);
    }

    /**
     * Replaces jsonall with the file's content. A missing or empty file gives an empty object, and
     * unparsable text gives null.
     */
    void getAllSharedPreferenceVariablesInJSONObject(Context mContext) {
        this.jsonall = readSettings(mContext, TAG + ".json");
        Log.d(TAG, "getAllSharedPreferenceVariablesInJSONObject::list:\n" + this.jsonall);
    }

    /**
     * FileWriter opens the file without append, so each call replaces the whole file. The text
     * reaches disk only when close() flushes the buffer in the finally block. Failures are only
     * logged.
     */
    void writeSettings(Context context, String fileName, JSONObject jsonObject) {
        BufferedWriter bufferedWriter = null;
        try {
            String jsonString = jsonObject.toString();
            File file = new File(context.getFilesDir(), fileName);
            FileWriter fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(jsonString);
        } catch (Exception e) {
            Log.d(TAG, "writeSettings::error:" + e.getMessage());
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e2) {
                    Log.d(TAG, "writeSettings::error:" + e2.getMessage());
                }
            }
        }
    }

    /**
     * Joins the file's lines with newline characters, then parses them. On a missing file the
     * FileReader throws, jsonString keeps its initial value and the method returns an empty
     * JSONObject.
     */
    JSONObject readSettings(Context context, String fileName) {
        String jsonString = "";
        try {
            File file = new File(context.getFilesDir(), fileName);
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line = bufferedReader.readLine();
            while (line != null) {
                stringBuilder.append(line).append("\n");
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
            jsonString = stringBuilder.toString();
            JSONObject jprop = new JSONObject(jsonString);
        } catch (Exception e) {
            Log.d(TAG, "readSettings::error0:" + e.getMessage());
        }
        JSONObject jprop2 = null;
        try {
            // Text that was read but cannot be parsed reaches the catch below and yields null
            // rather than an empty object.
            return !jsonString.equals("") ? new JSONObject(jsonString) : new JSONObject();
        } catch (Exception e2) {
            Log.d(TAG, "readSettings::error1:" + e2.getMessage());
            return jprop2;
        }
    }

    /**
     * Every N setter updates jsonall and then rewrites the entire JSON file, so each single change
     * costs one full file write.
     */
    void setPreferenceBooleanVariableN(Context mContext, String vartosave, boolean varvalue) {
        try {
            this.jsonall.put(vartosave, varvalue);
        } catch (Exception e) {
            Log.d(TAG, "setPreferenceBooleanVariable::" + vartosave + "=" + varvalue + " ERROR:" + e.getMessage());
        }
        writeSettings(mContext, TAG + ".json", this.jsonall);
    }

    /**
     * A missing key, or a value JSONObject cannot read as a boolean, is logged and the default is
     * returned.
     */
    boolean getPreferenceBooleanVariableN(Context mContext, String vartoget, boolean defaultvalue) {
        Boolean obj = Boolean.valueOf(defaultvalue);
        try {
            obj = Boolean.valueOf(this.jsonall.getBoolean(vartoget));
        } catch (Exception e) {
            Log.d(TAG, "getPreferenceBooleanVariable::" + vartoget + "=" + obj + " ERROR:" + e.getMessage());
        }
        return obj.booleanValue();
    }

    void setPreferenceIntVariableN(Context mContext, String vartosave, Integer varvalue) {
        try {
            this.jsonall.put(vartosave, varvalue);
        } catch (Exception e) {
            Log.d(TAG, "setPreferenceIntVariable::" + vartosave + "=" + varvalue + " ERROR:" + e.getMessage());
        }
        writeSettings(mContext, TAG + ".json", this.jsonall);
    }

    /**
     * getInt can coerce numeric values, so a stored 3.7 comes back as 3. A missing or non-numeric
     * key keeps defaultvalue.
     */
    Integer getPreferenceIntVariableN(Context mContext, String vartoget, Integer defaultvalue) {
        Integer obj = defaultvalue;
        try {
            obj = Integer.valueOf(this.jsonall.getInt(vartoget));
        } catch (Exception e) {
            Log.d(TAG, "getPreferenceIntVariable::" + vartoget + "=" + obj + " ERROR:" + e.getMessage());
        }
        return obj;
    }

    void setPreferenceLongVariableN(Context mContext, String vartosave, Long varvalue) {
        try {
            this.jsonall.put(vartosave, varvalue);
        } catch (Exception e) {
            Log.d(TAG, "setPreferenceLongVariable::" + vartosave + "=" + varvalue + " ERROR:" + e.getMessage());
        }
        writeSettings(mContext, TAG + ".json", this.jsonall);
    }

    /**
     * Follows the same pattern as the int getter: any read failure is logged and defaultvalue is
     * returned unchanged, even when that default is null.
     */
    Long getPreferenceLongVariableN(Context mContext, String vartoget, Long defaultvalue) {
        Long obj = defaultvalue;
        try {
            obj = Long.valueOf(this.jsonall.getLong(vartoget));
        } catch (Exception e) {
            Log.d(TAG, "getPreferenceLongVariable::" + vartoget + "=" + obj + " ERROR:" + e.getMessage());
        }
        return obj;
    }

    void setPreferenceStringVariableN(Context mContext, String vartosave, String varvalue) {
        try {
            this.jsonall.put(vartosave, varvalue);
        } catch (Exception e) {
            Log.d(TAG, "setPreferenceStringVariable::" + vartosave + "=" + varvalue + " ERROR:" + e.getMessage());
        }
        writeSettings(mContext, TAG + ".json", this.jsonall);
    }

    /**
     * A missing key leaves defaultvalue, which may be null.
     */
    String getPreferenceStringVariableN(Context mContext, String vartoget, String defaultvalue) {
        String obj = defaultvalue;
        try {
            obj = this.jsonall.getString(vartoget);
        } catch (Exception e) {
            Log.d(TAG, "getPreferenceStringVariable::" + vartoget + "=" + obj + " ERROR:" + e.getMessage());
        }
        return obj;
    }

    /**
     * A row is recorded only while logging is enabled, or when the row contains "LOGENABLE:", so
     * that switching logging on is itself recorded.
     */
    static void writeLogData(Context mContext, String detail, String strLogToAppendRow) {
        if (NotificationService.logEnabled || strLogToAppendRow.contains("LOGENABLE:")) {
            // The timestamp is day/abbreviated month/year, a dot, then hours:minutes:seconds,
            // using the device's default locale for the month name.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy.HH:mm:ss", Locale.getDefault());
            String newlog = sdf.format(new Date());
            // Each row has the form timestamp;detail;text and ends with a newline.
            String newlog2 = newlog + ";" + detail + ";" + strLogToAppendRow + "\n";
            // New rows go in front, so the newest entry comes first. The whole accumulated string
            // is stored again on every call.
            NotificationService.listaLog = newlog2 + NotificationService.listaLog;
            setLogPreferenceStringVariable(mContext, "listaLog", NotificationService.listaLog);
            // A SETOPTION row marks the configuration as changed unless its text names one of the
            // listed actions. For example, detail SETOPTION with text "LOGENABLE:true" leaves the
            // flag untouched. Because this check sits inside the logging branch, options changed
            // while logging is off are never flagged.
            if (detail.equals("SETOPTION") && !strLogToAppendRow.contains("RELOADLIST") && !strLogToAppendRow.contains("DELETEALLNOTIFICATIONS") && !strLogToAppendRow.contains("PASTENOTIFICATION") && !strLogToAppendRow.contains("SAVELOGTOFILE") && !strLogToAppendRow.contains("LOGENABLE") && !strLogToAppendRow.contains("messageAutoSaveEnabled")) {
                NotificationService.isConfigurationChanged = true;
                NotificationService.storedPreferences.setPreferenceBooleanVariable(mContext, "isConfigurationChanged", NotificationService.isConfigurationChanged);
            }
        }
    }
}
