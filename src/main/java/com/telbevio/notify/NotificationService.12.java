package com.telbevio.notify;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.SensorEventListener;
import android.service.notification.NotificationListenerService;
import android.widget.Toast;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends NotificationListenerService implements SensorEventListener {

    public static StoredPreferences storedPreferences = new StoredPreferences();
    public static AssetFileDescriptor bleepsound = null;
    public static String app_local = "com.telbevio.notify";

    public static String notify_apps = "xxx";


    public static void populatePeriodsFromJson(Context context, String jsonName, ArrayList<CALENDAR> periods) {
        // Cleared before parsing, so any failure below leaves an empty or partial list, never the
        // caller's old entries.
        periods.clear(); // it has to be cleared somewhere !
        try {
            String jsonSleepPeriods = "";
            // Only "jsonSleepPeriods" comes from the regular preferences; every other name is read
            // from the config preferences.
            if (jsonName.equals("jsonSleepPeriods")) jsonSleepPeriods = storedPreferences.getPreferenceStringVariable(context, jsonName, "");
            else jsonSleepPeriods = storedPreferences.getConfigPreferenceStringVariable(context, jsonName, "");
            appendLog("NotificationService::populatePeriodsFromJson():"+jsonName+":'"+jsonSleepPeriods+"'");
            // A missing preference gives "", which fails to parse and ends up in the JSONException
            // catch with the list left empty.
            JSONObject obj = new JSONObject(jsonSleepPeriods);
            JSONArray sleepPeriods = obj.getJSONArray("SleepPeriods");
            for (int j = 0; j < sleepPeriods.length(); j++) {
                // A non-object element throws here and is caught by the outer catch, which ends
                // the loop; entries already added stay in the list.
                JSONObject sleepPeriod = (JSONObject) sleepPeriods.get(j);
                boolean enabled = false;
                int start = 0, end = 0;
                long dateST = 0, dateET = 0;
                boolean d1 = true, d2 = true, d3 = true, d4 = true, d5 = true, d6 = true, d7 = true;
                String name = "";

                try {
                    enabled = sleepPeriod.getBoolean("enabled");
                    start = sleepPeriod.getInt("start");
                    end = sleepPeriod.getInt("end");
                    dateST = sleepPeriod.getLong("dateST");
                    dateET = sleepPeriod.getLong("dateET");
                    d1 = sleepPeriod.getBoolean("d1");
                    d2 = sleepPeriod.getBoolean("d2");
                    d3 = sleepPeriod.getBoolean("d3");
                    d4 = sleepPeriod.getBoolean("d4");
                    d5 = sleepPeriod.getBoolean("d5");
                    d6 = sleepPeriod.getBoolean("d6");
                    d7 = sleepPeriod.getBoolean("d7");
                    try {
                        name = sleepPeriod.getString("name");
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

    public static class CALENDAR {
        public boolean enabled;
        public int start;
        public int end;
        public long dateST;
        public long dateET;
        public boolean d1;
        public boolean d2;
        public boolean d3;
        public boolean d4;
        public boolean d5;
        public boolean d6;
        public boolean d7;
        public String name;

        CALENDAR(boolean enabled, int start, int end, long dateST, long dateET, boolean d1, boolean d2, boolean d3, boolean d4, boolean d5, boolean d6, boolean d7, String name) {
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

}
