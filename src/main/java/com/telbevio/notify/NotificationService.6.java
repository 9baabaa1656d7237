package com.telbevio.notify;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Listens for posted notifications and turns them into queued messages to be read aloud.
 */
public class NotificationService extends NotificationListenerService implements SensorEventListener
{
    public static StoredPreferences storedPreferences = new StoredPreferences();
    public static String callState          = TelephonyManager.EXTRA_STATE_IDLE;
    static boolean bWakeupScreenOnNotification = false;            // wake up screen each time a notification is received
    static boolean bWakeupOntopActivity  = false ;


    public static int nOnly_short_messages   = 0;                 // 1 -> only allow short vocal messages
    public static boolean bwarning_if_phone_call = false;         // allow call warning messages while the phone is ringing
    public static boolean bdonotrepeat           =  true;
    public static boolean bWhatsappGroups        =  true;         // allow messages from WhatsApp GROUPS
    public static boolean bDirectReply           =  false;
    public static String  exclusionslist = "";                    // exclusions list
    /**
     * 0 means messages are never held back for concatenation.
     */
    public static int      milliToWaitToConcatenate = 0;          // time in milliseconds to wait for concatenating messages
    public static int     long_message_length    =250;             // max message length allowed in case nOnly_short_messages==1
    /**
     * 12*60*60*1000 = 43200000 ms.
     */
    public static int     donotrepeat_interval   =12*60*60*1000;   // 12 hours in milliseconds, max time until same message is repeated
    
    public static String  app_gmail          = "com.google.android.gm",
                          app_mms            = "com.android.mms",
                          app_whatsapp       = "com.whatsapp",
                          app_telegram       = "org.telegram.messenger";
    public static String  whatsapp_vocal_note_keywords = "";
    public static String  telegram_vocal_note_keywords = "";

    public static String message_is_too_long = "";                 // text appended to truncated messages

    public static boolean bPassAllNotifications = false;           // for debugging purposes, skips the message filters

/* HEADER, CONTENT AND VOCALIZE FIELDS ARE LOADED FROM STORED PREFERENCES, THEN THE MESSAGE IS FILTERED AND QUEUED. */

    private final Map<String, Long> pkgLastNotificationWhen = new HashMap<>();

 
 /**
  * Fills the header, content and vocal fields from the per-app templates, then runs the age,
  * repeat, group and text filters. Returns false when the message is skipped.
  */
 public boolean formatAndFilterMessage(Context context, MsgInfo msgInfo, StatusBarNotification sbn){ 
    boolean     bappcallwarning, bappskipmessage, bappset = false;
    long        lLastTime, lCurrentWhen = 0;
    String      header, content, headerfilterin, contentfilterin, headerfilterex, contentfilterex;
    String      vocalmsg;
    boolean     bnul, bnocase;
    long             n=0;
    boolean isvocalmessage = false, bfoundinstr= false;
      
    try{
// 1.- Check which text messages should be loaded to be vocalized
        header           =storedPreferences.getPreferenceStringVariable(context,msgInfo.pkgname+".HDR",context.getResources().getString(R.string.message_generic_header));
        content          =storedPreferences.getPreferenceStringVariable(context,msgInfo.pkgname+".CNT",context.getResources().getString(R.string.message_generic_content));
        vocalmsg         =storedPreferences.getPreferenceStringVariable(context,msgInfo.pkgname+".VOC",context.getResources().getString(R.string.message_generic_vocalization));
        bappcallwarning  =storedPreferences.getPreferenceBooleanVariable(context,msgInfo.pkgname+".APPCALLWARNING",false);

            // messaging apps skip messages without direct reply by default
            bappset=false;
            // This is a substring test, so any package name that contains one of these ids is
            // treated the same way.
            if(!(msgInfo.pkgname.indexOf(app_gmail)==-1)||!(msgInfo.pkgname.indexOf(app_whatsapp)==-1)||!(msgInfo.pkgname.indexOf(app_telegram)==-1)){
                bappset=true;
            }
            // Defaults to true for Gmail, WhatsApp and Telegram, and to false for every other app,
            // MMS included.
            bappskipmessage = storedPreferences.getPreferenceBooleanVariable(context,msgInfo.pkgname+".APPSKIPMESSAGE",bappset);
            // An app marked for call warnings is read only while the phone rings and the global
            // option is on. At any other time its messages are dropped.
            if((bappcallwarning)&&(bwarning_if_phone_call)&&(this.callState.equals(TelephonyManager.EXTRA_STATE_RINGING))){
                msgInfo.type = MsgInfo.MSGTYPE.CALLWARNING;
            }else if(bappcallwarning){
                appendLog("SKIPPED:NotificationService:formatAndFilterMessage:bappcallwarning:"+bappcallwarning);
                return false;
            }

// 2.- Check message content variables
            msgInfo.hdrmsg=placeVariableBlocksInMessage(context, msgInfo, vocalmsg, 3);
            msgInfo.hdrprivatemsg=this.placeVariableBlocksInMessage(context, msgInfo, vocalmsg, 4);
            appendLog("NotificationService::formatAndFilterMessage:hdrprivatemsg:"+msgInfo.hdrprivatemsg);

// 3.- PATCH PARA LOS MENSAJES DE GMAIL!
            if(!(msgInfo.pkgname.indexOf(app_gmail)==-1)){
                if(sbn != null){
                    if((NotificationService.getNotificationWear(sbn)==null)&&(bappskipmessage)){
                        appendLog("SKIPPED:NotificationService:formatAndFilterMessage(GMAIL:NODIRECTREPLY");
                        return false;
                    }
                }
                msgInfo.header = placeVariableBlocksInMessage(context, msgInfo, header, 0);
                msgInfo.content = placeVariableBlocksInMessage(context, msgInfo, content, 1);
                msgInfo.vocmsg = placeVariableBlocksInMessage(context, msgInfo, vocalmsg, 2);
// 4.- PATCH PARA LOS MENSAJES DE MMS!
            }else if(msgInfo.pkgname.indexOf(app_mms)!=-1){
                if(sbn != null){
                    if((NotificationService.getNotificationWear(sbn)==null)&&(bappskipmessage)){
                        appendLog("SKIPPED:NotificationService:formatAndFilterMessage(APP_MMS):NODIRECTREPLY");
                        return false;
                    }
                }
                // The text is cleared before the templates are filled, so they see it empty.
                msgInfo.text="";
                msgInfo.header = placeVariableBlocksInMessage(context, msgInfo, header, 0);
                msgInfo.content = placeVariableBlocksInMessage(context, msgInfo, content, 1);
                msgInfo.vocmsg = placeVariableBlocksInMessage(context, msgInfo, vocalmsg, 2);
            }else if(!(msgInfo.pkgname.indexOf(app_whatsapp)==-1)) {
                if (sbn != null) {
                    if((NotificationService.getNotificationWear(sbn) == null)&&(bappskipmessage)){
                        appendLog("SKIPPED:NotificationService:formatAndFilterMessage(WHATSAPP):NODIRECTREPLY");
                        return false;
                    }
                }
                if (bdonotrepeat) {
                    // avoid messages like: john (2 messages)
                    String lastmessageindicator = context.getResources().getString(R.string.newmsg_header_filter);
                    StringTokenizer st = new StringTokenizer(lastmessageindicator, "\n"); // get the filtered words
                    while (st.hasMoreTokens()) {
                        String filterword = st.nextToken();
                        int index = msgInfo.title.indexOf(filterword);
                        // The indicator must appear after the first character, so a title that
                        // starts with it is left as it is.
                        if(index > 0) { // found a new messages indicator, remove the "(...)" part from the title
                            index = msgInfo.title.lastIndexOf("(");
                            if (index > 0) { // "John (2 messages)" -> "John "
                                // Cuts from the last "(" to the next ")" and also drops the
                                // character before "(", which is taken to be a space. For "John (2
                                // messages)", "(" is at 5, so the result is "John" + " " + "" =
                                // "John ".
                                msgInfo.title = msgInfo.title.substring(0,index-1)+" "+ msgInfo.title.substring(msgInfo.title.indexOf(")",index)+1);
                                break;
                            }
                        }
                    }
                }
                msgInfo.text = "";
                msgInfo.header  = placeVariableBlocksInMessage(context, msgInfo, header,0);
                msgInfo.content = placeVariableBlocksInMessage(context, msgInfo, content,1);
                msgInfo.vocmsg  = placeVariableBlocksInMessage(context, msgInfo, vocalmsg,2);

                // a vocal note is recognized by its keywords in the last line or in the object
                String[] exclusions = NotificationService.whatsapp_vocal_note_keywords.split("\n");
                String textobject = "";
                // The last extra line takes priority; the object is used only when that line is
                // empty.
                if(!msgInfo.lastextraline.equals(""))textobject=msgInfo.lastextraline;
                else textobject = msgInfo.object;
                for(n = 0; n < exclusions.length; n++){
                    if(exclusions[(int)n] != null) {
                        if(textobject.contains(exclusions[(int) n])) {
                            isvocalmessage = true;
                            msgInfo.vocmsg = placeVariableBlocksInMessage(context, msgInfo, context.getResources().getString(R.string.message_vocal_text), 2);
                            String mOPUS = getLastVocalMessage(context, msgInfo);
                            // No audio file is found yet, so the message waits for it with a "..."
                            // placeholder.
                            if(mOPUS == null){
                                msgInfo.OPUS = "...";
                                msgInfo.vocalized = TTSService.VOCSTATE.WAITINGVOCFILE;
                            }else {
                                msgInfo.OPUS = mOPUS;
                            }
                            appendLog("NotificationService:formatAndFilterMessage(WHATSAPP VOCAL: "+mOPUS+")");
                            break;
                        }
                    }
                }
            }else if ((!(msgInfo.pkgname.indexOf(app_telegram) == -1))) {
                if (sbn != null) {
                    if( (NotificationService.getNotificationWear(sbn) == null) && (bappskipmessage) ){
                        appendLog("NotificationService:formatAndFilterMessage(TELEGRAM):NODIRECTREPLY");
                        // Telegram without a direct-reply action is not dropped outright: it
                        // passes only if it matches a vocal-note keyword.
                        String[] exclusions = NotificationService.telegram_vocal_note_keywords.split("\n");
                        String textobject = "";
                        if(!msgInfo.lastextraline.equals(""))textobject=msgInfo.lastextraline;
                        else textobject = msgInfo.object;
                        // the first keyword must match the whole text, the others may be contained in it
                        for(n = 0; n < exclusions.length; n++){
                            try {
                                if (exclusions[(int) n] != null) {
                                    if (n == 0) {
                                        if (textobject.equals(exclusions[(int) n])) {
                                            bfoundinstr = true;
                                            break;
                                        }
                                    } else {
                                        if (n > 0) {
                                            if (textobject.contains(exclusions[(int) n])) {
                                                bfoundinstr = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }catch(Exception e){
                                appendLog("NotificationService::formatAndFiltermessage:isvocalmessage:ERROR:"+e.getMessage());
                            }
                        }
                        if(!bfoundinstr){
                            appendLog("EXIT:NotificationService::formatAndFiltermessage:!isvocalmessage");
                            return false; // without direct reply only vocal messages are accepted
                        }
                    }
                }
                if (bdonotrepeat) {
                    String lastmessageindicator = context.getResources().getString(R.string.newmsg_header_filter);
                    StringTokenizer st = new StringTokenizer(lastmessageindicator, "\n"); // get the filtered words
                    while (st.hasMoreTokens()) {
                        String filterword = st.nextToken();
                        int index = msgInfo.title.indexOf(filterword);
                        if(index > 0) { // found a new messages indicator, remove the "(...)" part from the title
                            index = msgInfo.title.lastIndexOf("(");
                            if (index > 0) { // "John (2 messages)" -> "John"
                                // Same cut as for WhatsApp, but the trim below turns "John " into
                                // "John".
                                msgInfo.title = msgInfo.title.substring(0,index-1)+" "+ msgInfo.title.substring(msgInfo.title.indexOf(")",index)+1);
                                msgInfo.title = msgInfo.title.trim();
                                break;
                            }
                        }
                    }
                }

                msgInfo.text = "";
                msgInfo.header  = placeVariableBlocksInMessage(context, msgInfo, header,0);
                msgInfo.content = placeVariableBlocksInMessage(context, msgInfo, content,1);
                msgInfo.vocmsg  = placeVariableBlocksInMessage(context, msgInfo, vocalmsg,2);

                String[] exclusions = NotificationService.telegram_vocal_note_keywords.split("\n");
                String textobject = "";
                if(!msgInfo.lastextraline.equals(""))textobject=msgInfo.lastextraline;
                else textobject = msgInfo.object;
                for(n = 0; n < exclusions.length; n++){
                    if(exclusions[(int)n] != null) {
                        if(n == 0) {
                            if(textobject.equals(exclusions[(int) n])) {
                                isvocalmessage = true;
                                msgInfo.vocmsg = placeVariableBlocksInMessage(context, msgInfo, context.getResources().getString(R.string.message_vocal_text), 2);
                                // Telegram notes are not fetched here; OPUS holds a marker built
                                // from the message id, and the state stays NONE.
                                msgInfo.OPUS = "("+msgInfo.id+":not downloaded)";
                                msgInfo.vocalized = TTSService.VOCSTATE.NONE;
                                appendLog("NotificationService:formatAndFilterMessage(TELEGRAM VOCAL)");
                                break;
                            }
                        }else{
                            if(n > 0){
                                if(textobject.contains(exclusions[(int)n])) {
                                    isvocalmessage = true;
                                    msgInfo.vocmsg = placeVariableBlocksInMessage(context, msgInfo, context.getResources().getString(R.string.message_vocal_text), 2);
                                    msgInfo.OPUS = "("+msgInfo.id+":not downloaded)";
                                    msgInfo.vocalized = TTSService.VOCSTATE.NONE;
                                    appendLog("NotificationService:formatAndFilterMessage(TELEGRAM VOCAL)");
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                if (sbn != null) {
                    if((NotificationService.getNotificationWear(sbn) == null)&&(bappskipmessage)){
                        appendLog("SKIPPED:NotificationService:formatAndFilterMessage(ANYAPP):NODIRECTREPLY");
                        return false;
                    }
                }
                // clear the text if no template uses it
                if(!header.contains("{TEXT}") && !content.contains("{TEXT}") && !vocalmsg.contains("{TEXT}")){
                    msgInfo.text="";
                }
                msgInfo.header  = placeVariableBlocksInMessage(context, msgInfo, header,0);
                msgInfo.content = placeVariableBlocksInMessage(context, msgInfo, content,1);
                msgInfo.vocmsg  = placeVariableBlocksInMessage(context, msgInfo, vocalmsg,2);
            }

    }catch(Exception e){
        appendLog("NotificationServive::formatAndFiltermessage:ERROR:"+e.getMessage());
    }

    appendLog("NotificationService::formatAndFiltermessage(pack: "+msgInfo.pkgname+",header: "+msgInfo.header+",content: "+msgInfo.content+",time: "+msgInfo.swhen+")");

    setDebugMessage( context, "APP", msgInfo , null);

    try {
        n = (new Date().getTime()) - msgInfo.notification_when;
        // 1000*60*15 = 900000 ms. A notification 15 minutes old or older is dropped.
        if(n >= 1000 * 60 * 15){ // more than 15 minutes then remove old message
            appendLog("SKIPPED:NotificationService::formatAndFiltermessage(OLD_MESSAGE)");
            setDebugMessage( context, "OLD", msgInfo , null);
            return false;
        }
    }catch(Exception e){
        appendLog("NotificationService::formatAndFiltermessage:removeOldMessage:ERROR:"+e.getMessage());
    }

    try {
        if(!bPassAllNotifications) { // if not debugging then verify message texts
            if((!bWhatsappGroups)&&(msgInfo.isgroup)) {
                appendLog("SKIPPED:NotificationService::formatAndFiltermessage:FILTER-WHATSAPP-GROUPS");
                setDebugMessage( context, "FLT", msgInfo , null);
                return false;
            }else {
                // Call warnings skip the long repeat check and get their own 30-second check
                // below.
                if( (bdonotrepeat) && (msgInfo.type != MsgInfo.MSGTYPE.CALLWARNING)){
// 2.- Check if the message was already received
                    lCurrentWhen= (new Date()).getTime();
                    if(!checkexclusions(msgInfo,5)) { // if not excluded then check the repetition interval
                        lLastTime = checkIfRepeatedMessage(msgInfo, donotrepeat_interval );
                        if( lLastTime>0){
                            appendLog("SKIPPED:NotificationService::formatAndFiltermessage(OLD_REC_MESSAGE)");
                            setDebugMessage( context, "REP", msgInfo , null);
                            return false;
                        }
                    }else{ // if excluded then only skip duplicates received within 5 seconds
                        // Excluded messages still go through the repeat lookup, but they are
                        // dropped only as near-duplicates. A gap under 5000 ms between now and the
                        // last time counts as one.
                        lLastTime = checkIfRepeatedMessage(msgInfo, donotrepeat_interval );
                        if( lLastTime>0){
                            if ( (lCurrentWhen-lLastTime) < 1000*5 ){
                                setDebugMessage( context, "REP", null,"[EXCLUDE]<"+exclusionslist+"><"+msgInfo.header+"><"+msgInfo.content+">");
                                appendLog("SKIPPED:NotificationService::formatAndFiltermessage:[EXCLUDE]");
                                return false;
                            }
                        }
                    }
                } else if( (msgInfo.type == MsgInfo.MSGTYPE.CALLWARNING) ){
                    lCurrentWhen= (new Date()).getTime();
                    lLastTime = checkIfRepeatedMessage(msgInfo, 1000*30 );
                    // A repeated call warning within 30000 ms is dropped only while the call state
                    // is not idle.
                    if( (lLastTime>0) && !(this.callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) ) {
                        appendLog("SKIPPED:NotificationService::formatAndFiltermessage:[DUPLICATED CALLWARNING]");
                        return false;
                    }
                }
// 3.- SEARCH FILTERS (HEADER, CONTENT, EXCLUDE-HEADER,EXCLUDE-CONTENT)
                 headerfilterin           =storedPreferences.getPreferenceStringVariable(context,msgInfo.pkgname+".FLTINCLUDEHDR","");
                 contentfilterin          =storedPreferences.getPreferenceStringVariable(context,msgInfo.pkgname+".FLTINCLUDECNT","");
                 headerfilterex           =storedPreferences.getPreferenceStringVariable(context,msgInfo.pkgname+".FLTEXCLUDEHEADER","");
                 contentfilterex          =storedPreferences.getPreferenceStringVariable(context,msgInfo.pkgname+".FLTEXCLUDECNT","");
                 bnul                     =storedPreferences.getPreferenceBooleanVariable(context,msgInfo.pkgname+".NUL",false);
                 bnocase                  =storedPreferences.getPreferenceBooleanVariable(context,msgInfo.pkgname+".NOCASE",false);

                 // An empty filter turns that check off. The include filters run before the
                 // exclude filters, and the first one that fails returns false.
                 if(!headerfilterin.equals("")){
                      if(!containsplitted(msgInfo.header,headerfilterin,bnocase)){      // INCLUDE FILTER, not found in header
                          appendLog("SKIPPED:NotificationService::formatAndFiltermessage:FILTER_IN_HDR["+headerfilterin+"]:"+msgInfo.header);
                          setDebugMessage( context, "FIH", msgInfo , null);
                          return false;
                      }
                   }
                 if(!contentfilterin.equals("")){
                     if(!containsplitted(msgInfo.content,contentfilterin,bnocase)){  // INCLUDE FILTER, not found in content
                         appendLog("SKIPPED:NotificationService::formatAndFiltermessage:FILTER_IN_CNT["+contentfilterin+"]:"+msgInfo.content);
                         setDebugMessage( context, "FIC", msgInfo , null);
                         return false;
                     }
                 }
                 if(!headerfilterex.equals("")){
                     if(containsplitted(msgInfo.header, headerfilterex,bnocase)){   // EXCLUSION FILTER, found in header
                         appendLog("SKIPPED:NotificationService::formatAndFiltermessage:FILTER_EX_HDR["+headerfilterex+"]:"+msgInfo.header);
                         setDebugMessage( context, "FEH", msgInfo , null);
                         return false;
                     }
                 }
                 if(!contentfilterex.equals("")){
                     if(containsplitted(msgInfo.content, contentfilterex,bnocase)){  // EXCLUSION FILTER, found in content
                         appendLog("SKIPPED:NotificationService::formatAndFiltermessage:FILTER_EX_CNT["+contentfilterex+"]:"+msgInfo.content);
                         setDebugMessage( context, "FEC", msgInfo , null);
                         return false;
                     }
                 }
                try{
                    // Only when the NUL preference is set. For MMS, WhatsApp and Telegram the text
                    // was cleared earlier, so for those apps this check rests on title and object
                    // alone.
                    if (bnul && (msgInfo.title.equals(""))&&(msgInfo.object.equals(""))&&(msgInfo.text.equals(""))) { // do not manage empty messages
                        appendLog("SKIPPED:NotificationService::formatAndFiltermessage:FILTER_EMPTY_MSG[]");
                        setDebugMessage( context, "FEE", msgInfo , null);
                        return false;
                    }
                }catch (Exception e){
                    appendLog("NotificationServive::formatAndFiltermessage(EMPTY):ERROR:"+e.getMessage());
                }
            }
        }

        // Vocal notes get a per-package check: a group summary is dropped, and so is any
        // notification whose when is not strictly newer than the last one accepted from that
        // package. An exception here, such as a null sbn, is logged and the message goes on.
        if(isvocalmessage){
            try {
                if ((sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                    appendLog("SKIPPED:NotificationService::formatAndFilterMessage(SKIPPED):FLAG_GROUP_SUMMARY("+msgInfo.pkgname+","+msgInfo.title+")");
                    return false;
                }else{
                    Long lastWhen =  pkgLastNotificationWhen.get(sbn.getPackageName());
                    if (lastWhen == null || lastWhen < sbn.getNotification().when) {
                        pkgLastNotificationWhen.put(sbn.getPackageName(), sbn.getNotification().when);
                    }else {
                        appendLog("SKIPPED:NotificationService::formatAndFilterMessage(SKIPPED):lastWhen("+msgInfo.pkgname+","+msgInfo.title+")");
                        return false; // skip duplicated notification
                    }
                }
            }catch (Exception e){
                appendLog("onNotificationPosted::formatAndFilterMessage(FLAG_GROUP_SUMMARY-lastWhen):ERROR:"+e.getMessage());
            }
        }

        // Truncation comes after the filters, so they saw the full text. With 250, a text of 250
        // or more characters keeps its first 250, then ". " and the too-long notice.
        if (NotificationService.nOnly_short_messages == 1) {
            if (msgInfo.vocmsg.length() >= NotificationService.long_message_length) {
                msgInfo.vocmsg = msgInfo.vocmsg.substring(0, long_message_length)+". "+NotificationService.message_is_too_long;
            }
        }

        msgInfo.sbn = sbn;

        boolean bappconcatenate = storedPreferences.getPreferenceBooleanVariable(context,msgInfo.pkgname+".APPCONCATENATE",true);
        // Vocal notes always have OPUS set, so they never wait for concatenation. The per-app
        // switch defaults to true, and a global wait of 0 turns the wait off.
        if(milliToWaitToConcatenate > 0 && bappconcatenate && msgInfo.OPUS.equals("")){
            msgInfo.vocalized= TTSService.VOCSTATE.WAITINGCONCAT;
            appendLog("NotificationService::formatAndFiltermessage:WAITINGCONCAT:"+msgInfo.vocalized);
        }

// 5.- Add Message to "NotificationList" queue in order to be vocalized and manage direct replies
        addNotificationToMsgList(context,msgInfo);

        if(bPassAllNotifications)msgInfo.header = "["+msgInfo.pkgname+"]\n"+msgInfo.header;

// 6.- Wake up screen if preferences selected
        PowerManager pm = (PowerManager) NotificationService.this.getSystemService(Context.POWER_SERVICE);
        // Up to SDK 29 the screen is woken only if it is off. Above 29 it is woken whenever the
        // option is set, without checking the screen.
        if ( ((Build.VERSION.SDK_INT <= 29)&&( !pm.isScreenOn() ) && (bWakeupScreenOnNotification))  || ((Build.VERSION.SDK_INT > 29)&&(bWakeupScreenOnNotification))){
            appendLog("NotificationService::formatAndFiltermessage:bWakeupScreenOnNotification:"+bWakeupScreenOnNotification);
            // Set before the activity starts, so it can tell it was brought up by a notification.
            bWakeupOntopActivity=true;
            Intent activityIntent = new Intent(this, TabHostActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(activityIntent);
        }

// Manage Pending Vocalizations
        checkVocalizations(context,null);

        if(msgInfo.type == MsgInfo.MSGTYPE.CALLWARNING){

            RunJavaScript(context,"onPhoneCall",msgInfo);
        }

        // With direct reply on, the notification stays in the status bar; otherwise it is removed
        // once queued.
        if(!bDirectReply) {
// 7.- Cancel Current Notification because it has been saved in "NotificationList"
            cancelCurrentNotification(sbn);
        }

    }catch(Exception e){
        appendLog("NotificationService::formatAndFiltermessage:checkSkipMessage:ERROR:"+e.getMessage());
    }
    // Any exception after the first formatting stage is logged and still returns true.
    return true;
}


}
