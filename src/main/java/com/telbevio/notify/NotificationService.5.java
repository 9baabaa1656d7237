package com.telbevio.notify;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NotificationService extends NotificationListenerService implements SensorEventListener {
    public enum SOUNDMEDIA {MUTE, SPEAKER, BLUETOOTH, BLUETOOTHONMUSIC, HEADSET};
    private static Context contextNS = null;
    public static boolean benabled = true;
    public static boolean banti_silent_mode = false;
    public static boolean benqueue_when_muted = false;
    public static boolean benqueue_when_disabled = false;
    public static String app_local = "com.telbevio.notify";
    public static ArrayList<BCONNECT> bluetoothConnectableDevices = new ArrayList<>();
    public static BluetoothHeadset mBluetoothHeadset = null;
    static SOUNDMEDIA currentSoundMedia = SOUNDMEDIA.SPEAKER;
    public static boolean bPassAllNotifications = false;
    /**
     * Regex character class, not a literal string. Every character listed inside the brackets
     * (here U+200E, the left-to-right mark) is deleted from message fields by
     * eliminaCaratteriSpuri.
     */
    public static String listaCaratteriSpuri = "[\u200e]";
    public static int nSentNotifications = 0;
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
}
