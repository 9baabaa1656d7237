/*
 * Runs a self-rescheduling wake-up cycle. Each alarm broadcast refreshes the notification widget,
 * checks whether the notification listener service needs restarting, and then books the next alarm
 * at the following 15-minute boundary. The restart check reads and updates shared static counters
 * on NotificationService and also saves them through its stored preferences, so the throttling
 * still holds after the process is killed. The static pendingIntent is created on the first
 * broadcast and reused for later alarms, so scheduleNextAlarm depends on onReceive having set it
 * first.
 */
package com.telbevio.notify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import java.util.Date;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "NOTIFY";
    /**
     * Alarm period in milliseconds: 900000, or 15 minutes. It is also the grid that the next alarm
     * time is rounded down to.
     */
    private static int cycleAlarmTime = 15*60*1000;
    public static PendingIntent pendingIntent=null;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationService.appendLog("AlarmReceiver::onReceive()");
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Held while the widget update and restart check run, so the device stays awake until the
        // next alarm is booked.
        PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        mWakeLock.acquire();
        try {
            NotificationService.appendLog("AlarmReceiver::onReceive:updateWidgetViews()");
            NotificationWidgetProvider.updateWidgetViews(context);

            checkifRestartIsNeeded(context);

        } finally {
            // Sits inside finally so the next alarm is still booked and the wake lock released
            // when a step above throws; without it, one exception would end the alarm cycle.
            if (pendingIntent==null) {
                pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
            }
            scheduleNextAlarm(context, cycleAlarmTime);
            mWakeLock.release();
        }

    }

    /**
     * Restarts the listener service only when it is stopped, restoring is enabled and access is
     * granted, and never within 30 seconds of the previous restart. Within 5 minutes of that
     * restart it acts only while fewer than 3 consecutive restarts have happened. Example: with
     * the count at 1 after a restart at minute 0, restarts at minutes 2 and 4 raise it to 2 and 3.
     * A check at minute 7 is then skipped, and the first check from minute 9 on restarts the
     * service and resets the count to 1.
     */
    public static void checkifRestartIsNeeded(Context context){

        try{
            NotificationService.appendLog("AlarmReceiver::checkifRestartIsNeeded()");
            long currtime = new Date().getTime();
            long difftime = currtime - NotificationService.lasttime_RESTART;
            if (difftime < 30*1000) {
                return;
            }

            if (NotificationService.bRestoreOnCrash && NotificationService.hasNotificationAccess(context)) {
                if (!NotificationService.isNotificationServiceRunning()) {
                    NotificationService.appendLog("AlarmReceiver::checkifRestartIsNeeded(difftime:" + difftime + ", ncr:" + NotificationService.number_consecutive_restarts + ")");
                    if (difftime < 5 * 60 * 1000) {
                        if (NotificationService.number_consecutive_restarts < 3) {
                            NotificationService.appendLog("AlarmReceiver::checkifRestartIsNeeded:DoRestart1()");
                            NotificationService.toggleNotificationListenerService(context);
                            StoredPreferences.writeLogData(context, "ERROR2", "RESTART ON SERVICE STOP");
                            // The timestamp and counter go to preferences as well as to the static
                            // fields, so the throttle survives a process restart.
                            NotificationService.lasttime_RESTART = currtime;
                            NotificationService.storedPreferences.setPreferenceLongVariable(context, "lasttime_RESTART", NotificationService.lasttime_RESTART);
                            NotificationService.number_consecutive_restarts++;
                            NotificationService.storedPreferences.setPreferenceIntVariable(context, "number_consecutive_restarts", NotificationService.number_consecutive_restarts);
                        }
                    } else {
                        NotificationService.appendLog("AlarmReceiver::checkifRestartIsNeeded:DoRestart2()");
                        NotificationService.toggleNotificationListenerService(context);
                        StoredPreferences.writeLogData(context, "ERROR2", "RESTART ON SERVICE STOP");
                        NotificationService.lasttime_RESTART = currtime;
                        NotificationService.storedPreferences.setPreferenceLongVariable(context, "lasttime_RESTART", NotificationService.lasttime_RESTART);
                        NotificationService.number_consecutive_restarts = 1;
                        NotificationService.storedPreferences.setPreferenceIntVariable(context, "number_consecutive_restarts", NotificationService.number_consecutive_restarts);
                    }
                }
            }
        } catch (Exception e) {
            NotificationService.appendLog("AlarmReceiver::onReceive:checkifRestartIsNeeded(ERROR):" + e.getMessage());
        }


    }

    private void scheduleNextAlarm(Context context, int nextTimeMS){
        // Restart alarm.
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Adds one period, then rounds down to a multiple of it since the epoch, so alarms land on
        // fixed 15-minute marks. At 10:07:30 UTC the target 10:22:30 becomes 10:15:00, which is
        // 7.5 minutes away.
        long nextTimeFromNow = System.currentTimeMillis() + nextTimeMS;
        // Round nextTime down to a multiple of the interval
        nextTimeFromNow -= nextTimeFromNow%nextTimeMS;
        String nextTimeHMS = AlarmReceiver.getHMSFromSeconds(nextTimeFromNow/1000);
        // Picks the alarm call by API level: plain set below 19, setExact for 19 to 22, and
        // setExactAndAllowWhileIdle from 23 on so the alarm still fires while the device idles in
        // Doze.
        if (Build.VERSION.SDK_INT < 19) {
            mgr.set(AlarmManager.RTC_WAKEUP, nextTimeFromNow, pendingIntent);
            NotificationService.appendLog("AlarmReceiver::startTimer.set(" + nextTimeHMS + ")");
        } else {
            if (Build.VERSION.SDK_INT <23) {
                mgr.setExact(AlarmManager.RTC_WAKEUP, nextTimeFromNow, pendingIntent);
                NotificationService.appendLog("AlarmReceiver::startTimer.setExact(" + nextTimeHMS + ")");
            } else {
                mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTimeFromNow, pendingIntent);
                NotificationService.appendLog("AlarmReceiver::startTimer.setExactAndAllowWhileIdle(" + nextTimeHMS + ")");
            }
        }
    }

    /**
     * Formats epoch seconds as HH:MM:SS for the log. The day is cut with a plain modulo and no
     * time zone, so the result is UTC time of day; 3725 seconds gives 01:02:05.
     */
    public static String getHMSFromSeconds(long seconds) {
        seconds = seconds % (24*3600);
        long hour = seconds / 3600;
        seconds %= 3600;

        long minutes = seconds / 60;
        seconds %= 60;

        String hms = String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minutes, seconds);
        return hms;
    }
}
