package com.telbevio.notify;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.telephony.TelephonyManager;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService  extends NotificationListenerService implements SensorEventListener {
    public static enum SOUNDMEDIA { MUTE,SPEAKER,BLUETOOTH,BLUETOOTHONMUSIC,HEADSET}

    public static StoredPreferences storedPreferences = new StoredPreferences();

    /**
     * new Handler() binds to the Looper of the thread that loads this class. Runnables posted by
     * vocalizeSelf run there.
     */
    private static Handler handler = new Handler();
    public static String callState = TelephonyManager.EXTRA_STATE_IDLE;
    public static boolean benabled = true;
    public static boolean banti_silent_mode = false;

    /**
     * Milliseconds to keep merging messages from one sender before speaking. 0 disables merging.
     */
    public static int milliToWaitToConcatenate = 0;
    /**
     * true queues messages during a call. false lets checkVocalizations speak them during the
     * call.
     */
    public static boolean bAccodaDuranteTelefonata = true;
    /**
     * In-memory copy of the notification history, mirrored to the "jsonNotifiche" preference on
     * every change.
     */
    public static String jsonStringNotifiche = "";
    /**
     * Cap shared by msgInfoList and the JSON history.
     */
    public static int MAXHISTNOTIF = 50;
    public static String app_local = "com.telbevio.notify";

    /**
     * Oldest message at index 0. New messages are appended at the end.
     */
    public static ArrayList<MsgInfo> msgInfoList = new ArrayList<>();
    public static ArrayList<BCONNECT> bluetoothConnectableDevices = new ArrayList<BCONNECT>();

    // -----------------------------------------
    public static class CALENDAR {
        public boolean enabled = false;
        public int start = 0;
        public int end = 0;
        public long dateST = 0;
        public long dateET = 0;
        public boolean d1 = false;
        public boolean d2 = false;
        public boolean d3 = false;
        public boolean d4 = false;
        public boolean d5 = false;
        public boolean d6 = false;
        public boolean d7 = false;
        public String name = "";

        CALENDAR(boolean enable, int st, int et, long dst, long det, boolean dd1, boolean dd2, boolean dd3, boolean dd4, boolean dd5, boolean dd6, boolean dd7, String nm) {
            this.enabled = enable;
            this.start = st;
            this.end = et;
            this.dateST = dst;
            this.dateET = det;
            this.d1 = dd1;
            this.d2 = dd2;
            this.d3 = dd3;
            this.d4 = dd4;
            this.d5 = dd5;
            this.d6 = dd6;
            this.d7 = dd7;
            this.name = nm;
        }
    }
    // -----------------------------------------
    public static class BCONNECT {
        public String name = "";
        public boolean enabled = false;
        public boolean connected = false;
        public boolean onlyphonemode = false;
        public boolean noaudiocapability = false;
        public boolean flagexist = false;

        BCONNECT(String nm, boolean enable, boolean connect, boolean onlyphone, boolean noaudiocapab) {
            this.name = nm;
            this.enabled = enable;
            this.connected = connect;
            this.onlyphonemode = onlyphone;
            this.noaudiocapability = noaudiocapab;
            this.flagexist = true;
        }
    }
    // -----------------------------------------
    private static String jsonConnectableDevices = "";
    static SOUNDMEDIA currentSoundMedia = SOUNDMEDIA.SPEAKER;
    public static boolean bSuspendMessages = false;
    public static boolean messageAutoSaveEnabled = false;


        // vocalizza il msg passato oppure, se null, il primo msg non ancora vocalizzato della lista
        public static void checkVocalizations(Context loccontext, MsgInfo msgInput ) {
            appendLog("NotificationService::checkVocalizations(msg:"+msgInput+")");

            if( !benabled && msgInput == null ){
                return;
            }
            // Reached with msgInput non-null only, since null was handled above. A disabled
            // service marks a call warning as already spoken so it is not picked up later. Other
            // explicit messages fall through.
            if( !benabled && msgInput.type==MsgInfo.MSGTYPE.CALLWARNING ){
                msgInput.vocalized = TTSService.VOCSTATE.VOCALIZED;
                return;
            }
            // In mute without anti-silent mode, the queued scan (null) and call warnings are
            // dropped. Any other explicit message still goes on to be spoken.
            if( currentSoundMedia == SOUNDMEDIA.MUTE ){
                if( !banti_silent_mode ) {
                    if( msgInput == null || ( msgInput != null && msgInput.type==MsgInfo.MSGTYPE.CALLWARNING) ) {
                        return;
                    }
                }
            }
            // While the app is sleeping, the same rule applies: the queue scan and call warnings
            // stop, and other explicit messages continue.
            if( isAppSleeping(loccontext) ) {
                if (msgInput == null || (msgInput != null && msgInput.type == MsgInfo.MSGTYPE.CALLWARNING)) {
                    return;
                }
            }
            // parlo se il tts è libero e c'è un msg o nessuna telefonata in corso,
            // oppure durante la telefonata se non vogliamo accodare
            if( !TTSService.isSpeakingTTS() && ( msgInput != null || callState.equals(TelephonyManager.EXTRA_STATE_IDLE) && !bSuspendMessages ) ||
                !callState.equals(TelephonyManager.EXTRA_STATE_IDLE) && !bAccodaDuranteTelefonata && !bSuspendMessages ) {
                appendLog("NotificationService::checkVocalizations(" + msgInput + "),bAccodaDuranteTelefonata:" + bAccodaDuranteTelefonata);
                try {

                    if (msgInput == null) {
                        // parlo il primo msg non vocalizzato ancora
                        if( checkIfMessagesFromSameSenderToConcatenate(loccontext) ){
                            return;
                        }

                        for (int I = 0; I < msgInfoList.size(); I++) {
                            MsgInfo msgL = msgInfoList.get(I);
                            // ERROR0 entries are retried. Each retry bumps the tolerance counter,
                            // and once it reaches 3 the entry becomes ERROR1 and is skipped from
                            // then on.
                            if (msgL.vocalized == TTSService.VOCSTATE.NONE || msgL.vocalized == TTSService.VOCSTATE.ERROR0) {
                                if (msgL.vocalized == TTSService.VOCSTATE.ERROR0) {
                                    msgL.vocalized = TTSService.VOCSTATE.NONE;
                                    msgL.tolerance_before_error1++;
                                    if (msgL.tolerance_before_error1 >= 3) {
                                        msgL.vocalized = TTSService.VOCSTATE.ERROR1;
                                        msgL.tolerance_before_error1 = 0;
                                        StoredPreferences.writeLogData(loccontext, "ERROR5", "vocalization error");
                                        // notifico su listmessage activity l'update dei vocalizzati
                                        Intent intentUP = new Intent("Msg");
                                        intentUP.putExtra("type", "messagevocalizationupdate");
                                        LocalBroadcastManager.getInstance(loccontext).sendBroadcast(intentUP);
                                        continue;
                                    }
                                }
                                try {
                                    // A failure choosing the audio route is logged and does not
                                    // stop the speech attempt.
                                    updateSoundMedia(loccontext);
                                }catch(Exception es){
                                    appendLog("NotificationService::checkVocalizations(null):updateSoundMedia:ERROR:"+es.getMessage());
                                }
                                try {
                                    doSpeak(loccontext, msgL.id, msgL.title, msgL.hdrmsg, msgL.hdrprivatemsg ,msgL.vocmsg, msgL.pkgname, msgL.type.ID);
                                    appendLog("NotificationService::checkVocalizations(null):SPEAK(" + msgL.vocmsg+")");
                                }catch(Exception es){
                                    appendLog("NotificationService::checkVocalizations(null):SPEAK:ERROR:"+es.getMessage());
                                }

                                // notifico su listmessage activity l'update dei vocalizzati
                                Intent intentUP = new Intent("Msg");
                                intentUP.putExtra("type", "messagevocalizationupdate");
                                LocalBroadcastManager.getInstance(loccontext).sendBroadcast(intentUP);
                                // At most one queued message is spoken per call. The next one
                                // waits for a later call.
                                return;
                            }
                        }
                    } else {
                        try {
                            updateSoundMedia(loccontext);
                        }catch(Exception es){
                            appendLog("NotificationService::checkVocalizations(msg):updateSoundMedia:ERROR:"+es.getMessage());
                        }

                        try {
                            doSpeak(loccontext, msgInput.id, msgInput.title, msgInput.hdrmsg, msgInput.hdrprivatemsg, msgInput.vocmsg, msgInput.pkgname, msgInput.type.ID);
                            appendLog("NotificationService::checkVocalizations(msg):SPEAK(" + msgInput.vocmsg+")");
                        }catch(Exception es){
                            appendLog("NotificationService::checkVocalizations(msg):SPEAK:ERROR:"+es.getMessage());
                        }

                        // notifico su listmessage activity l'update dei vocalizzati
                        Intent intentUP = new Intent("Msg");
                        intentUP.putExtra("type", "messagevocalizationupdate");
                        LocalBroadcastManager.getInstance(loccontext).sendBroadcast(intentUP);
                    }
                }catch(Exception e ){
                    appendLog("NotificationService::checkVocalizations:ERROR:"+e.getMessage());
                }
            }
            // The widget is refreshed on every call, including calls that spoke nothing.
            try {
                appendLog("NotificationService::checkVocalizations:updateWidgetViews()");
                NotificationWidgetProvider.updateWidgetViews(loccontext);
            }catch(Exception e ) {
                appendLog("TTSService::onDestroy:updateWidgetViews:ERROR:"+e.getMessage());
            }
        }

        // concateno al msg in attesa i msg successivi dello stesso mittente; true se l'attesa è scaduta
        public static boolean checkIfMessagesFromSameSenderToConcatenate(Context loccontext ) {
            // A wait of 0 turns concatenation off entirely.
            if( milliToWaitToConcatenate == 0 ) return false;
            try {
            for (int I = 0; I < msgInfoList.size(); I++) {
                MsgInfo msgL = msgInfoList.get(I);
                // Only the first WAITINGCONCAT entry is handled per call. Every path inside this
                // block returns.
                if( msgL.vocalized == TTSService.VOCSTATE.WAITINGCONCAT ) {
                    // tocca a me parlare
                    Date da = new Date();
                    // The wait is measured from the first message's notification time. With
                    // when=10000 and wait=5000, the message is released only once now passes
                    // 15000. It becomes NONE and is spoken on a later call, not this one.
                    if ((msgL.notification_when + milliToWaitToConcatenate) < da.getTime()) {
                        msgL.vocalized = TTSService.VOCSTATE.NONE;
                        Intent intentUP = new Intent("Msg");
                        intentUP.putExtra("type", "reloadallmessages");
                        LocalBroadcastManager.getInstance(loccontext).sendBroadcast(intentUP);
                        return true;
                    }
                    boolean bDeleteElementsFromSameListFound=false;
                    int INS=I+1;
                    for (int J = INS; J < msgInfoList.size(); J++) {
                        MsgInfo msgLS = msgInfoList.get(J);
                        // Only later entries with the same package and title merge, and only when
                        // neither carries an opus file. Matches are folded into msgL and removed
                        // from the list.
                        if( msgL.pkgname.equals(msgLS.pkgname) && msgL.title.equals(msgLS.title) && msgL.OPUS.equals("") && msgLS.OPUS.equals("")) {
                            msgL.object += ". "+msgLS.object;
                            msgL.content += ".\u0010"+msgLS.content;
                            msgL.text += ".\u0010"+msgLS.text;

                            int ISemicolon = msgL.vocmsg.indexOf(":");
                            int ISemicolonLS = msgLS.content.indexOf(":");
                            // Drops a repeated "Sender:" prefix. With vocmsg "Team: hi" (colon at
                            // 4) and next content "Team: there" (colon at 4),
                            // vocmsg.substring(0,5) equals "Team:", so only " there" is appended,
                            // giving "Team: hi.  there". ISemicolon >= ISemicolonLS keeps the
                            // substring start from going negative.
                            if( ISemicolon > 0 && ISemicolonLS > 0 && (ISemicolon >= ISemicolonLS) && msgL.vocmsg.substring(ISemicolon - ISemicolonLS, ISemicolon+1).equals(msgLS.content.substring(0,ISemicolonLS+1)) )
                                msgL.vocmsg += ". "+msgLS.content.substring(ISemicolonLS+1);
                            else
                                msgL.vocmsg += ". "+msgLS.content;

                            appendLog("NotificationService::checkIfMessagesFromSameSenderToConcatenate:msgL.vocmsg:"+msgL.vocmsg);

                            msgInfoList.remove(J);
                            // Step back after removal so the element shifted into slot J is not
                            // skipped.
                            J--;
                            bDeleteElementsFromSameListFound = true;
                        }
                    }
                    // Entries were removed from msgInfoList, so the JSON copy must be rebuilt from
                    // the whole list rather than edited.
                    if( bDeleteElementsFromSameListFound ) {
                        // aggiorno il json e la lista
                        updateNotificationListToJson(loccontext);

                        // notifico su listmessage activity
                        Intent intentUP = new Intent("Msg");
                        intentUP.putExtra("type", "reloadallmessages");
                        LocalBroadcastManager.getInstance(loccontext).sendBroadcast(intentUP);
                    }
                    return false;
                }
            }
            }catch (Exception e){
                appendLog("NotificationService::checkIfMessagesFromSameSenderToConcatenate:ERROR:"+e.getMessage());
            }
            return false;
        }
    // ----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    public static void addNotificationToMsgList(Context loccontext, MsgInfo mod ) {

        if( mod != null ) {
            appendLog("MessageActivity::addNotificationToMsgList(PKG[" + mod.pkgname + "],HEADER[" + mod.header + "],CONTENT[" + mod.content + "],WHEN[" + mod.swhen + "],TYPE["+mod.type+"],OPUS["+mod.OPUS+"],VOCSTATE["+mod.vocalized+"])");

            try{
                // aggiungo alla lista
                msgInfoList.add(mod);

                // aggiungo al json
                addNotificationToJson(loccontext, mod);

                // salvo il msg in automatico
                if( messageAutoSaveEnabled )
                    saveMessage(loccontext,"Messages",mod);

                // cancellazione dei record in eccesso
                while( msgInfoList.size()>MAXHISTNOTIF) {
                    msgInfoList.remove(0);
                }
            }catch(Exception e) {
                appendLog("NotificationService::addNotificationToMsgList:ERROR:"+e.getMessage());
            }
            // The reload broadcast is sent even if adding failed above.
            try{
                // notifico su listmessage activity
                final Intent intent = new Intent("Msg");
                intent.putExtra("type", "reloadallmessages");
                LocalBroadcastManager.getInstance(loccontext).sendBroadcast(intent);
            }catch(Exception e) {
                appendLog("NotificationService::addNotificationToMsgList:ERROR:"+e.getMessage());
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    public static void addNotificationToJson(Context loccontext, MsgInfo mod ) {
        if( mod != null ) {
            appendLog("NotificationService::addNotificationToJson(PKG[" + mod.pkgname + "],HEADER[" + mod.header + "],CONTENT[" + mod.content + "],TEXT["+mod.text+"],WHEN[" + mod.swhen + "],OPUS["+mod.OPUS+"],VOCSTATE["+mod.vocalized+"])");

            JSONObject jObject = new JSONObject();
            try {
                jObject.put("package", mod.pkgname);
                jObject.put("header", mod.header);
                jObject.put("content", mod.content);
                jObject.put("vocmsg", mod.vocmsg);
                jObject.put("when", mod.swhen);
                jObject.put("notification_when", mod.notification_when);
                jObject.put("title", mod.title);
                jObject.put("ticker", mod.ticker);
                jObject.put("object", mod.object);
                jObject.put("lastextraline", mod.lastextraline);
                jObject.put("hdrmsg", mod.hdrmsg);
                jObject.put("hdrprivatemsg", mod.hdrprivatemsg);
                jObject.put("text", mod.text);
                jObject.put("vocalized", mod.vocalized.getVocstateNumber());
                jObject.put("opusfile", mod.OPUS);

                // aggiornamento struttura json
                JSONObject jObjectArray = new JSONObject(jsonStringNotifiche);
                JSONArray jArray = jObjectArray.getJSONArray("Notifiche");
                // aggiungo l'oggetto
                jArray.put(jObject);
                appendLog("NotificationService::addNotificationToJson:jsonContatti(" + jArray.length() + ")");
                // cancello record in eccesso
                while( jArray.length()>MAXHISTNOTIF )
                    jArray.remove(0);

                jsonStringNotifiche = jObjectArray.toString();
            } catch (JSONException e) {

                appendLog("NotificationService::addNotificationToJson:ERROR1:" + e.getMessage());

                // nuova struttura json
                JSONArray jArray = new JSONArray();
                // aggiungo l'oggetto
                jArray.put(jObject);

                JSONObject jObjectArray = new JSONObject();
                try {
                    jObjectArray.put("Notifiche", jArray);
                    jsonStringNotifiche = jObjectArray.toString();
                }catch (JSONException e1) {
                    appendLog("NotificationService::addNotificationToJson:ERROR2:" + e.getMessage());
                }
            }
        }
        // salvo nelle pref anche la struttura json
        try {
            storedPreferences.setPreferenceStringVariable(loccontext, "jsonNotifiche", jsonStringNotifiche);
        }catch(Exception e) {
            appendLog("NotificationService::addNotificationToJson:ERROR:" + e.getMessage());
        }
    }

    // ----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    public static void updateNotificationListToJson(Context loccontext ) {
        JSONArray jArray = new JSONArray();
        for( int I = 0; I < msgInfoList.size(); I++) {
            try {
                MsgInfo mod = msgInfoList.get(I);
                JSONObject jObject = new JSONObject();
                jObject.put("package", mod.pkgname);
                jObject.put("header", mod.header);
                jObject.put("content", mod.content);
                jObject.put("vocmsg", mod.vocmsg);
                jObject.put("when", mod.swhen);
                jObject.put("notification_when", mod.notification_when);
                jObject.put("title", mod.title);
                jObject.put("ticker", mod.ticker);
                jObject.put("object", mod.object);
                jObject.put("text", mod.text);
                jObject.put("lastextraline", mod.lastextraline);
                jObject.put("hdrmsg", mod.hdrmsg);
                jObject.put("hdrprivatemsg", mod.hdrprivatemsg);
                jObject.put("text", mod.text);
                jObject.put("vocalized", mod.vocalized.getVocstateNumber());
                jObject.put("opusfile", mod.OPUS);
                jArray.put(jObject);
            }catch(JSONException e) {
                appendLog("NotificationService::updateNotificationListToJson:ERROR1:"+e.getMessage());
            }
        }
        JSONObject jObjectArray = new JSONObject();
        try {
            jObjectArray.put("Notifiche", jArray);
            jsonStringNotifiche = jObjectArray.toString();
        }catch (JSONException e) {
            appendLog("NotificationService::updateNotificationListToJson:ERROR2:" + e.getMessage());
        }

        // salvo nelle pref anche la struttura json
        try {
            storedPreferences.setPreferenceStringVariable(loccontext, "jsonNotifiche", jsonStringNotifiche);
        }catch(Exception e) {
            appendLog("NotificationService::updateNotificationListToJson:ERROR:" + e.getMessage());
        }
    }

    // ----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    public static void vocalizeSelf(Context loccontext,int selftestotest,int enr,String text, int milliWait) {
        // ----------------------------------------------------------------------------
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // creo un msg dell'app da vocalizzare
                    MsgInfo modnew = new MsgInfo();
                    modnew.pkgname = NotificationService.app_local;
                    modnew.title = loccontext.getResources().getString(R.string.app_name);
                    Date da = new Date();
                    modnew.notification_when = da.getTime();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.getDefault());
                    // converting to string
                    String nwhen = sdf.format(new Date(modnew.notification_when));
                    modnew.header = modnew.title;
                    modnew.hdrmsg = modnew.header;
                    modnew.hdrprivatemsg = modnew.header;
                    modnew.content = nwhen;
                    if( !text.equals("") ) {
                        modnew.content = text+"\n"+modnew.content;
                    }
                    modnew.vocmsg = "";
                    // With no text, the spoken message is the header. Otherwise it is the text
                    // alone, while the displayed content gets the text above the timestamp.
                    if( text.equals("") )
                        modnew.vocmsg += modnew.header+". ";
                    if( !text.equals("") )
                        modnew.vocmsg += text;
                    // 0 makes a self-test message. Any other value makes an AVVISOBT message.
                    if( selftestotest == 0 )
                        modnew.type = MsgInfo.MSGTYPE.SELFTEST;
                    else
                        modnew.type = MsgInfo.MSGTYPE.AVVISOBT;
                    addNotificationToMsgList(loccontext,modnew);
                    checkVocalizations(loccontext,modnew);
                }catch(Exception e) {
                    appendLog("NotificationService::vocalizeSelf:"+e.getMessage());
                }
            }
        }, milliWait);
        // ----------------------------------------------------------------------------
    }


    // -----------------------------------------------------------------------------------------
    public static void updateBluetoothDeviceInJson(Context loccontext) {
        // Only name, enabled, onlyphonemode and noaudiocapability are persisted. connected and
        // flagexist are runtime-only.
        JSONArray jArray = new JSONArray();
        for( int I = 0; I<bluetoothConnectableDevices.size(); I++) {

            JSONObject jMpObject = new JSONObject();
            try {
                BCONNECT bt = bluetoothConnectableDevices.get(I);
                jMpObject.put("name", bt.name);
                jMpObject.put("enabled", bt.enabled);
                jMpObject.put("onlyphonemode", bt.onlyphonemode);
                jMpObject.put("noaudiocapability", bt.noaudiocapability);
                jArray.put(jMpObject);
            }catch(JSONException e) {
                appendLog("NotificationService::updateBluetoothDeviceInJson:ERROR1:"+e.getMessage());
            }
        }

        try {
            JSONObject jObjectArray = new JSONObject();
            jObjectArray.put("BluetoothDevices", jArray);
            jsonConnectableDevices = jObjectArray.toString();
            appendLog("NotificationService::updateBluetoothDeviceInJson:jsonConnectableDevices:"+jsonConnectableDevices);

        } catch (JSONException e) {
            appendLog("NotificationService::updateBluetoothDeviceInJson:ERROR3:" + e.getMessage());
        }

        // salvo nelle pref anche la struttura json
        try {
            // If building the JSON failed, the previous jsonConnectableDevices string is saved
            // again.
            storedPreferences.setPreferenceStringVariable(loccontext, "jsonDevices", jsonConnectableDevices);
            appendLog("NotificationService::updateBluetoothDeviceInJson:SAVE:jsonConnectableDevices:"+jsonConnectableDevices);
        }catch(Exception e) {
            appendLog("NotificationService::updateBluetoothDeviceInJson:ERROR:"+e.getMessage());
        }
    }
    // -----------------------------------------------------------------------------------------
    public static void updatePeriodsInJson(Context loccontext,ArrayList<CALENDAR> sleepPeriods,String pref) {
        JSONArray jArray = new JSONArray();
        for( int I = 0; I<sleepPeriods.size(); I++) {

            JSONObject jMpObject = new JSONObject();
            try {
                CALENDAR cl = sleepPeriods.get(I);
                jMpObject.put("enabled", cl.enabled);
                jMpObject.put("start", cl.start);
                jMpObject.put("end", cl.end);
                jMpObject.put("dateST", cl.dateST);
                jMpObject.put("dateET", cl.dateET);
                jMpObject.put("d1", cl.d1);
                jMpObject.put("d2", cl.d2);
                jMpObject.put("d3", cl.d3);
                jMpObject.put("d4", cl.d4);
                jMpObject.put("d5", cl.d5);
                jMpObject.put("d6", cl.d6);
                jMpObject.put("d7", cl.d7);
                jMpObject.put("name", cl.name);
                jArray.put(jMpObject);
            }catch(JSONException e) {
                appendLog("NotificationService::updatePeriodsInJson:ERROR1:"+e.getMessage());
            }
        }

        try {
            JSONObject jObjectArray = new JSONObject();
            jObjectArray.put("SleepPeriods", jArray);
            // "jsonSleepPeriods" goes to the normal preferences. Any other key goes to the config
            // preferences and is also exported to file, with a toast reporting the result. Toasts
            // need a thread with a Looper.
            if( pref.equals("jsonSleepPeriods") ) {
                storedPreferences.setPreferenceStringVariable(loccontext, pref, jObjectArray.toString());
            }else {
                storedPreferences.setConfigPreferenceStringVariable(loccontext, pref, jObjectArray.toString());

                if( StoredPreferences.savePreferencesToFile(loccontext,"CALENDAR",1) )
                    Toast.makeText(loccontext, loccontext.getResources().getString(R.string.settings_file_saved_text)+" CALENDAR", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(loccontext, loccontext.getResources().getString(R.string.error_saving_settings_file_text)+" CALENDAR", Toast.LENGTH_SHORT).show();
            }
            appendLog("NotificationService::updatePeriodsInJson:jsonPeriods(" + pref + "):" + jObjectArray.toString());
        } catch (JSONException e) {
            appendLog("NotificationService::updatePeriodsInJson:ERROR2:" + e.getMessage());
        }
    }

    /**
     * Returns null for null input. If drawing fails, the value returned is null or a bitmap that
     * may be partly drawn.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable == null) {
            return null;
        }
        try {
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            // Drawables with no intrinsic size report values of 0 or less, so a 1x1 bitmap is used
            // instead.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1, drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }catch(Exception e){
            appendLog("NotificationService::drawableToBitmap:ERROR:"+e.getMessage());
        }
        return bitmap;
    }
}
