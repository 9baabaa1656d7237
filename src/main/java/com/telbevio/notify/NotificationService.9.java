package com.telbevio.notify;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class NotificationService extends NotificationListenerService implements SensorEventListener  {

    /**
     * Holds the action label texts.
     */
    public static String answer_voice_command_disable;
    public static String answer_voice_command_enable;

    public static boolean benabled = true;
    public static boolean bConfigurationCalendar = false;
    public static boolean bStatusIcon = true;

    /**
     * Last posted title and text. Used to skip unchanged posts.
     */
    public static String notificationTitle = "";
    public static String notificationText = "";

    /**
     * Time window with HHMM start and end, inclusive epoch-millisecond date bounds and d1..d7
     * indexed by DAY_OF_WEEK - 1.
     */
    public static class CALENDAR {
        public boolean enabled;
        public int start;
        public int end;
        public long dateST;
        public long dateET;
        public boolean d1, d2, d3, d4, d5, d6, d7;
        public String name;
        CALENDAR (boolean enabled, int start, int end, long dateST, long dateET, boolean d1, boolean d2, boolean d3, boolean d4, boolean d5, boolean d6, boolean d7, String name) {
            this.enabled = enabled; this.start = start; this.end = end; this.dateST = dateST; this.dateET = dateET;
            this.d1 = d1; this.d2 = d2; this.d3 = d3; this.d4 = d4; this.d5 = d5; this.d6 = d6; this.d7 = d7;
            this.name = name;
        }
    }
    public static ArrayList<CALENDAR> sleepPeriods = new ArrayList<CALENDAR>(),
            configPeriods = new ArrayList<CALENDAR>();
    public static String currentconfigfilename = "";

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

    public static ArrayList<MsgInfo> msgInfoList = new ArrayList<MsgInfo>();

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

    public static StoredPreferences storedPreferences = new StoredPreferences();
    public static int nExpertLevel = -1;

    public static String notify_apps = "xxx";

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

    public static String app_gmail = "com.google.android.gm";
    public static String app_whatsapp = "com.whatsapp";
    public static String app_telegram = "org.telegram.messenger";
    public static String SMS_default_app = "";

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

}
