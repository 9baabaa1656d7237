package com.telbevio.notify;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class NotificationService extends NotificationListenerService implements SensorEventListener {

    /**
     * These statics are process-wide, so every caller of the static helpers sees the same
     * settings.
     */
    public static StoredPreferences storedPreferences = new StoredPreferences();

    /**
     * One slot per debug category. See setDebugMessage for which id writes which slot.
     */
    public static String[] debugLine = new String[8];
    public static boolean bprivate_mode = false;
    public static int nOnly_short_messages = 0;

    public static String exclusionslist = "";

    // Placeholder blocks that placeVariableBlocksInMessage substitutes, indexed by their switch case
    private static String[] message_block = {"{PACKAGE}", "{TITLE}", "{TICKER}", "{OBJECT}", "{TEXT}", "{WTITLE}",
            "{WOBJECT}", "{NONUMBER}"};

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

    /**
     * Holds the action intent and remote inputs of the first wearable action that accepts a reply.
     */
    public static class NotificationWear {
        public PendingIntent actionIntent;
        public RemoteInput[] RemoteInputs;
    }

    public static int long_message_length = 250;
    public static String message_is_too_long = "";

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

}
