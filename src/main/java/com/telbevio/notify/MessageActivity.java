/*
 * Shows the notification messages held in NotificationService.msgInfoList as a scrolling list, and
 * lets the user speak, select, delete, paste and password-protect them, and switch service-wide
 * modes such as pass-all and suspend. The shared state is NotificationService's static list and
 * flags. The activity copies each message into a Model in modelList, which CustomListAdapter
 * draws, and the two lists are matched by message id rather than by position. A local broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, reacts to "Msg" intents by
 * either rebuilding modelList through populateListFromMsgList or only refreshing the state symbols
 * through updateVocalizationStatus. The static isPaused flag, set in onPause and cleared in
 * onResume, makes those refreshes return early while the screen is not in front.
 */
package com.telbevio.notify;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * All listeners and the broadcast receiver below run on the main thread, so they may change views
 * directly; only setText goes through runOnUiThread.
 */
public class MessageActivity extends Activity {

    String TAG = "NOTIFY";

    /**
     * Static reference set to this activity in onCreate, so getCustomAppContext returns the most
     * recently created MessageActivity, not the application context.
     */
    private static Context context;
    public static Context getCustomAppContext(){ return context; }

    /**
     * Kept in a field so that the delayed rebuild can cancel the dialog it opened, and a later
     * rebuild can dismiss one still showing before opening another.
     */
    ProgressDialog pd = null;

    CustomListAdapter adapter;
    ListView list;
    /**
     * Rows the adapter draws, kept in reverse order of msgInfoList; each Model carries its message
     * id, which is how every handler finds the matching MsgInfo.
     */
    ArrayList<Model> modelList;
    /**
     * Static, so it is shared by every instance of this activity; populateListFromMsgList,
     * updateVocalizationStatus and populateDebugMessage all return at once while it is true.
     */
    static private boolean isPaused;

    /**
     * One symbol per vocalization state, shown in each row's state column by
     * getCurrentVocalizationStateSymbol; chqueue is the fallback for any state not matched there,
     * and chwaiting serves both waiting states.
     */
    String chvoc = "\u25CF";
    String chstop = "\u25D0";
    String chreply = "\uD83D\uDD0A";
    String chlistening = "\uD83C\uDFA4";
    String chendreply = "\u25C8";
    String chqueue = "\u231B";

    String chwaiting = "\u23F3";
    String cherror0 = "\u274E";
    String cherror1 = "\u274C";
    String chvocing = "\uD83D\uDCAC";

    /**
     * Created while the activity is built on the main thread, so the runnables that
     * populateListFromMsgList posts to it run on that thread and may touch views and the adapter.
     */
    final Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        NotificationService.appendLog("MessageActivity::onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        // Set before any listener is attached, because every handler below passes this static
        // context to NotificationService, StoredPreferences and dialogs.
        MessageActivity.context = this;

        modelList = new ArrayList<>();

        // The adapter gets the same list instance that populateListFromMsgList clears and refills,
        // so calling notifyDataSetChanged is enough to redraw; modelList must never be replaced by
        // a new list.
        adapter = new CustomListAdapter(this, getApplicationContext(), modelList, 0);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);

        View view = this.findViewById(R.id.activity_messages);
        View viewLayout1 = this.findViewById(R.id.Layout1);
        View viewLayout1Buttons = this.findViewById(R.id.linearLayout2);

        ImageButton butReload = (ImageButton) this.findViewById(R.id.butreload);
        ImageButton butDebug = (ImageButton) this.findViewById(R.id.buttonDebug);
        ImageButton butProtect = (ImageButton) this.findViewById(R.id.buttonProtect);
        ImageButton butsavemessages = (ImageButton) this.findViewById(R.id.buttonSaveMessages);
        ImageButton butlog = (ImageButton) this.findViewById(R.id.buttonLogMessages);
        ImageButton butSelftest = (ImageButton) this.findViewById(R.id.butselftest);
        ImageButton butClear = (ImageButton) this.findViewById(R.id.butclear);
        ImageButton butHelp = (ImageButton) this.findViewById(R.id.buthelp);
        ImageButton butPassAll = (ImageButton) this.findViewById(R.id.butPassAll);
        ImageButton butPaste = (ImageButton) this.findViewById(R.id.butPASTE);
        ImageButton butSuspend = (ImageButton) this.findViewById(R.id.butSuspend);


        // Initial log icon comes from typeLog; onResume sets it again from logEnabled, so the icon
        // seen after resume follows logEnabled.
        butlog.setImageResource(NotificationService.typeLog==0?R.drawable.icon_nolog:R.drawable.icon_log);

        // Light and dark themes use the same four views with colour resources ending in L or D;
        // the theme is read once here, so a change takes effect only when the activity is
        // recreated.
        if (!NotificationService.bDarkTheme) {
            view.setBackgroundColor(getResources().getColor(R.color.backTabColorL));
            viewLayout1.setBackgroundColor(getResources().getColor(R.color.appSepColorL));
            viewLayout1Buttons.setBackgroundColor(getResources().getColor(R.color.appSepColorL));
            list.setBackgroundColor(getResources().getColor(R.color.listBgColorL));
        }
        else {
            view.setBackgroundColor(getResources().getColor(R.color.backTabColorD));
            viewLayout1.setBackgroundColor(getResources().getColor(R.color.appSepColorD));
            viewLayout1Buttons.setBackgroundColor(getResources().getColor(R.color.appSepColorD));
            list.setBackgroundColor(getResources().getColor(R.color.listBgColorD));
        }

        TextView signalspecialmodes = (TextView) this.findViewById(R.id.signalspecialmodes);

        // Tapping the warning banner clears the stored stack trace, opens the help page tied to
        // the current warning, and then resets the error counter so the banner can change.
        signalspecialmodes.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Deleting the file may change what getSpecialWarnings reports, so the
                        // banner is refreshed at once; any failure here is ignored and the help
                        // step still runs.
                        deleteFile("stack.trace.txt");
                        refreshSignalspecialmodes();
                    }catch(Exception e){}
                    // Element 1 of the warning array is parsed as a help id and looked up in
                    // ActivityHelpTool.items; for items {4, 9, 12}, id 9 gives index 1, while id
                    // 20 is not found and index falls back to 20 itself. A non-numeric value
                    // throws NumberFormatException, which this handler does not catch.
                    String[] currwarning = NotificationService.getSpecialWarnings(context);
                    int id = Integer.parseInt(currwarning[1]);
                    int index = 0;
                    while (index<ActivityHelpTool.items.length){ if (ActivityHelpTool.items[index]==id) break; index++; }
                    if (index>=ActivityHelpTool.items.length) index = id;
                    // prev_index is reset to 0 before the forced help call (third argument true).
                    ActivityHelpTool.prev_index = 0;
                    ActivityHelpTool.checkHelpDialogue(context, index, true);
                    // The error counter is cleared before the second refresh, so a warning that
                    // depends on it can disappear from the banner.
                    TTSService.nerrors3or7 =0;
                    refreshSignalspecialmodes();
                }
            });


        // CALLBACK: USER CLICK ON MESSAGE ITEM (CALL CHECK VOCALIZATIONS OR STOP CURRENT ONE) --------------------------------------------------

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // A tap either starts checking vocalizations for the tapped message, or, if that very
            // message is being spoken, stops the TTS service; a tap on another message while TTS
            // is speaking does nothing.
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                try {
                    // The row position is turned into an index in msgInfoList by id, since the two
                    // lists are in opposite order and may differ in length.
                    int nmsg = findMessageInList(i);
                    NotificationService.MsgInfo mi = NotificationService.msgInfoList.get(nmsg);
                    // Tolerance is zeroed so this user-started vocalization does not inherit an
                    // earlier error allowance.
                    mi.tolerance_before_error1 = 0;
                    // A message whose spoken text has been emptied gets a fixed resource text, so
                    // the user hears that the content is no longer in memory instead of silence.
                    if (mi.vocmsg.equals("")) mi.vocmsg = context.getResources().getString(R.string.msg_nomoreinmemory);
                    if (!TTSService.isSpeakingTTS()) NotificationService.checkVocalizations(context, mi);
                    else if (TTSService.checkIfCurrentSpokenMessage(mi.id)){
                        // Stopping the service by intent ends the current speech; the message is
                        // identified through TTSService.checkIfCurrentSpokenMessage by id.
                        Intent tts_intent = new Intent(context, TTSService.class);
                        context.stopService(tts_intent);
                    }
                }catch(Exception e){
                    NotificationService.appendLog("MessageActivity::onCreate:onItemLongClick:ERROR:" + e.getMessage());
                }
            }
        });

        // UPDATE LIST ADAPTER WIDGET WITH CURRENT SELECTED VALUE ----------------------------------------

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {//@id can be ignored
                try {
                    int nmsg = findMessageInList(position);
                    NotificationService.MsgInfo mi = NotificationService.msgInfoList.get(nmsg);
                    boolean bcurrvalue = NotificationService.msgInfoList.get(nmsg).selected; // Get user selection (check-uncheck)
                    mi.selected = !bcurrvalue;
                    // Set selected flag to object containing underlying data
                    int index = 0;
                    // Linear search for the row carrying the same id; if none is found the MsgInfo
                    // flag still changes, but no row is updated until the next rebuild.
                    while ( index < modelList.size() ){
                        Model tempObj = modelList.get(index);
                        if ( tempObj.getID() == NotificationService.msgInfoList.get(nmsg).id ) break;
                        index++;
                    }
                    if ( index < modelList.size() ){ Model tempObj = modelList.get(index); tempObj.setSelected( NotificationService.msgInfoList.get(nmsg).selected ); }
                    adapter.notifyDataSetChanged();
                }catch(Exception e){
                    NotificationService.appendLog("MessageActivity::onCreate:onItemLongClick:ERROR:" + e.getMessage());
                }
                // Returning true consumes the long press, so the short-click handler above is not
                // also run.
                return true;
            }
        });

        // BUTTON HELP CLICK ----------------------------

        butHelp.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                TabHostActivity.goToYouTubePage(context, "vid5_notif");
            }
        });

        // BUTTON RELOAD LIST CLICK ----------------------------

        butReload.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // Reload always rebuilds with the progress dialog and logs the choice through
                // writeLogData with the button's hint text.
                populateListFromMsgList(true);
                StoredPreferences.writeLogData(context, "SETOPTION", "RELOADLIST;" + context.getResources().getString(R.string.hint_button_notif_reload));
            }
        });

        // BUTTON DEBUG CLICK ----------------------------

        butDebug.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // Shows or hides the debug panel; the logged value is read after the toggle, so it
                // records the new visibility.
                RelativeLayout layouts = (RelativeLayout) findViewById(R.id.layoutdebug);
                if (layouts.getVisibility() == View.GONE) layouts.setVisibility(View.VISIBLE);
                else layouts.setVisibility(View.GONE);
                StoredPreferences.writeLogData(context, "SETOPTION", "DEBUG:"+(layouts.getVisibility()==View.VISIBLE) + ";" + context.getResources().getString(R.string.hint_button_notif_debug));
            }
        });

        // BUTTON PROTECT CLICK ----------------------------

        butProtect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The input is prefilled with the current password, so pressing the positive
                    // button without editing keeps it unchanged.
                    final EditText input = new EditText(MessageActivity.this);
                    input.setText(NotificationService.passwordMessages);
                    new AlertDialog.Builder(MessageActivity.this)
                        .setTitle(getResources().getString(R.string.set_password_messages))
                        .setMessage(getResources().getString(R.string.set_password_messages_text))
                        .setView(input)
                        .setPositiveButton(getResources().getString(R.string.set_password_messages_SET), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Editable value = input.getText();
                                // The new value is kept both in the static field, used at once,
                                // and in preferences under "passwordMessages", so it survives a
                                // restart.
                                NotificationService.passwordMessages = value.toString();
                                NotificationService.storedPreferences.setPreferenceStringVariable(context, "passwordMessages", NotificationService.passwordMessages);
                                // the password itself is never written to the log
                                StoredPreferences.writeLogData(context, "SETOPTION", "PASSWORD:" + (NotificationService.passwordMessages.equals("") ? "" : "***") + ";" + context.getResources().getString(R.string.hint_button_notif_privacy));
                        }})
                        .setNegativeButton(getResources().getString(R.string.cancel_setting), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                StoredPreferences.writeLogData(context, "SETOPTION", "PASSWORDNOTSET;" + context.getResources().getString(R.string.hint_button_notif_privacy));
                        }}).show();
                }catch(Exception e){
                    NotificationService.appendLog("MessageActivity::onCreate:onClick(butProtect):ERROR:" + e.getMessage());
                }
            }
        });

        // BUTTON SAVE MESSAGES CLICK ----------------------------

        butsavemessages.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // Toggles automatic message saving, swaps the icon to match and persists the flag
                // under "messageAutoSaveEnabled" in one step.
                NotificationService.messageAutoSaveEnabled = !NotificationService.messageAutoSaveEnabled;
                ImageButton but = (ImageButton) findViewById(R.id.buttonSaveMessages);
                but.setImageResource(NotificationService.messageAutoSaveEnabled ? R.drawable.icon_savemessages : R.drawable.icon_nosavemessages);
                NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "messageAutoSaveEnabled", NotificationService.messageAutoSaveEnabled);
                StoredPreferences.writeLogData(context, "SETOPTION", "messageAutoSaveEnabled:"+NotificationService.messageAutoSaveEnabled
                        + ";" + context.getResources().getString(R.string.hint_button_notif_savemessages));
            }
        });

        // BUTTON EVENT LOG CLICK ----------------------------

        butlog.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(context, LogActivity.class);
                    // NEW_TASK is needed because the start goes through the static context;
                    // SINGLE_TOP and BROUGHT_TO_FRONT reuse a LogActivity already on top instead
                    // of stacking another.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    context.startActivity(intent);
                }catch(Exception e){
                    NotificationService.appendLog("MessageActivity::onCreate:onClick(buttonLogMessages):ERROR:" + e.getMessage());
                }
            }
        });


        // BUTTON SELFTEST CLICK ----------------------------

        butSelftest.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Speaks the self-test, then posts a real notification whose text starts with
                    // the current time, such as "14:05:09 (com.telbevio.notify) SELF-TEST", so the
                    // whole capture path can be checked.
                    NotificationService.vocalizeSelf(context, 0, 0, "", 0);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    String content = dateFormat.format(new Date())+" (com.telbevio.notify) SELF-TEST";
                    NotificationService.sendNotification(context, NotificationService.notificationTitle, content);

                    // The sent counter is reset to 0, then set to 1 with a fresh time stamp only
                    // when bSelfTestAtStartup is on.
                    NotificationService.nSentNotifications = 0;
                    if (NotificationService.bSelfTestAtStartup) {
                        NotificationService.nSentNotifications++;
                        NotificationService.timeLastSentNotifications = (new Date()).getTime();
                    }
                }catch(Exception e){
                    NotificationService.appendLog("MessageActivity::onCreate:onClick(butSelftest):ERROR:" + e.getMessage());
                }
            }
        });

        // BUTTON CLEAR CLICK ----------------------------

        butClear.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                String msg = getResources().getString(R.string.askconfirmationclearlist);
                String yes = getResources().getString(R.string.yyes);
                String no = getResources().getString(R.string.nno);
                String msgpositive = getResources().getString(R.string.butselectedlist);
                // Three choices: yes removes every message, no does nothing, and the neutral
                // button removes only the selected ones; setCancelable(false) forces one of them.
                new AlertDialog.Builder(MessageActivity.this)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Clearing the list and the JSON string before addNotificationToJson
                            // with null leaves the stored JSON holding no messages; the rebuild
                            // then runs without a progress dialog since there is nothing to load.
                            NotificationService.msgInfoList.clear();
                            NotificationService.jsonStringNotifiche = "";
                            NotificationService.addNotificationToJson(context, null);
                            populateListFromMsgList(false);
                            StoredPreferences.writeLogData(context, "SETOPTION", "DELETEALLNOTIFICATIONS;" + context.getResources().getString(R.string.hint_button_notif_delete));
                        }
                    })
                    .setNegativeButton(no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { return; }
                    })
                    .setNeutralButton(msgpositive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Speech is stopped first, because a selected message may be the one
                            // being spoken when it is removed.
                            NotificationService.stopCurrentVocalization(context);
                            for (int k = 0 ; k < NotificationService.msgInfoList.size() ; k++){
                                if ( NotificationService.msgInfoList.get(k).selected ) {
                                    // After a removal the next element shifts into slot k, so k is
                                    // stepped back to look at it again; for [a*, b*, c] with a and
                                    // b selected, k=0 removes a, k becomes -1 then 0, b is removed
                                    // the same way, and only c remains.
                                    NotificationService.msgInfoList.remove(k);
                                    k--;
                                }
                            }
                            // The reduced list is written to JSON before the rebuild, so the
                            // stored copy and the screen agree.
                            NotificationService.updateNotificationListToJson(context);
                            populateListFromMsgList(true);
                        }
                    })
                .show();
            }
        });


        // BUTTON PASTE CLICK ----------------------------

        butPaste.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                String text_to_paste = "";
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // A clip without text, such as a URI, gives a null text, which is mapped to
                    // empty; an empty result shows a toast and stops before any dialog.
                    if (clipboard.hasPrimaryClip()) {
                        clipboard.getPrimaryClipDescription();
                        CharSequence clip_text = clipboard.getPrimaryClip().getItemAt(0).getText();
                        text_to_paste = (clip_text == null) ? "" : clip_text.toString();
                    }
                    if ((text_to_paste==null)||(text_to_paste.equals(""))){
                        Toast.makeText(context, getResources().getString(R.string.notextualcontexttopaste), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String msg = getResources().getString(R.string.askconfirmationPASTE);
                    String yes = getResources().getString(R.string.yyes);
                    String no = getResources().getString(R.string.nno);
                    final String text = text_to_paste;
                    new AlertDialog.Builder(MessageActivity.this)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The pasted text becomes a message that looks as if posted by
                                // this app: pkgname is app_local, title and header are the app
                                // name, and object, content and vocmsg all hold the text.
                                NotificationService.MsgInfo mi = new NotificationService.MsgInfo();

                                mi.pkgname = NotificationService.app_local;
                                mi.title = getResources().getString(R.string.app_name);
                                mi.object = text;
                                mi.text = "";

                                mi.notification_when = (new Date()).getTime();
                                // The display time uses day, short month name, year, hour and
                                // minute in the default locale, matching the rows' swhen field.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy HH:mm", Locale.getDefault());
                                mi.swhen = dateFormat.format(new Date(mi.notification_when));
                                mi.header = getResources().getString(R.string.app_name);
                                mi.content = text;
                                mi.vocmsg = text;
                                // After adding, checkVocalizations is called with null instead of
                                // the new message.
                                NotificationService.addNotificationToMsgList(context, mi);
                                NotificationService.checkVocalizations(context, null);
                                StoredPreferences.writeLogData(context, "SETOPTION", "PASTENOTIFICATION;" + context.getResources().getString(R.string.hint_button_notif_paste));
                            }
                        })
                        .setNegativeButton(no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) { }})
                    .show();
                }
                catch(Exception e){
                    Toast.makeText(context, getResources().getString(R.string.notextualcontexttopaste), Toast.LENGTH_SHORT).show();
                    NotificationService.appendLog("MessageActivity::onCreate:onClick(butPASTE):ERROR:" + e.getMessage());
                    return;
                }
            }
        });

        // BUTTON PASSALL CLICK ----------------------------

        butPassAll.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Turning pass-all on needs a confirmation, while turning it off happens at
                    // once; inside the positive handler the flag is known to be false, so the
                    // toggle always sets it to true.
                    if (!NotificationService.bPassAllNotifications) {
                        String msg = getResources().getString(R.string.askconfirmationpassall);
                        String yes = getResources().getString(R.string.yyes);
                        String no = getResources().getString(R.string.nno);
                        new AlertDialog.Builder(MessageActivity.this)
                                .setMessage(msg)
                                .setCancelable(false)
                                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        NotificationService.bPassAllNotifications = !NotificationService.bPassAllNotifications;
                                        // butPassAll is a local of onCreate read from an inner
                                        // class, which Java allows because it is never reassigned.
                                        if (NotificationService.bPassAllNotifications) butPassAll.setImageResource(R.drawable.buttonpassallon);
                                        else butPassAll.setImageResource(R.drawable.buttonpassalloff);
                                        StoredPreferences.writeLogData(context, "SETOPTION", "PASSALL:" + NotificationService.bPassAllNotifications + ";" + context.getResources().getString(R.string.hint_button_notif_passall));
                                    }
                                })
                                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {}
                            })
                        .show();
                    } else {
                        NotificationService.bPassAllNotifications = !NotificationService.bPassAllNotifications;
                        if (NotificationService.bPassAllNotifications) butPassAll.setImageResource(R.drawable.buttonpassallon);
                        else butPassAll.setImageResource(R.drawable.buttonpassalloff);
                    }
                }catch(Exception e){
                    NotificationService.appendLog("MessageActivity::onCreate:onClick(butPassAll):ERROR:" + e.getMessage());
                }
            }
        });

        // BUTTON SUSPEND CLICK ----------------------------

        int resid = NotificationService.bSuspendMessages? R.drawable.iconsuspendon: R.drawable.iconsuspendoff;
        butSuspend.setImageResource(resid);

        butSuspend.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (!NotificationService.bSuspendMessages) {
                        String msg = getResources().getString(R.string.askconfirmationsuspend);
                        String yes = getResources().getString(R.string.yyes);
                        String no = getResources().getString(R.string.nno);
                        new AlertDialog.Builder(MessageActivity.this)
                                .setMessage(msg)
                                .setCancelable(false)
                                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // After a change, home widgets and the warning banner are
                                        // refreshed too, since both show the suspend state.
                                        NotificationService.bSuspendMessages = !NotificationService.bSuspendMessages;
                                        butSuspend.setImageResource(NotificationService.bSuspendMessages?R.drawable.iconsuspendon:R.drawable.iconsuspendoff);
                                        NotificationWidgetProvider.updateWidgetViews(context);
                                        refreshSignalspecialmodes();
                                        StoredPreferences.writeLogData(context, "SETOPTION", "SUSPEND:"+NotificationService.bSuspendMessages + ";" + context.getResources().getString(R.string.hint_button_notif_pause));
                                    }
                                })
                                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {}
                            })
                        .show();
                    } else {
                        NotificationService.bSuspendMessages = !NotificationService.bSuspendMessages;
                        butSuspend.setImageResource(NotificationService.bSuspendMessages?R.drawable.iconsuspendon:R.drawable.iconsuspendoff);
                        NotificationService.appendLog("MessageActivity::butSuspend.setOnClickListener:updateWidgetViews()");
                        NotificationWidgetProvider.updateWidgetViews(context);
                        refreshSignalspecialmodes();
                    }
                }catch(Exception e){
                    NotificationService.appendLog("MessageActivity::onCreate:onClick(butPassAll):ERROR:" + e.getMessage());
                }
            }
        });


        // CALLBACK onNotice ----------------------------

        try{
            NotificationService.appendLog("MessageActivity::registerReceiver()");
            // Receiver for local "Msg" broadcasts; it is paired with the unregister in onDestroy,
            // and registering it here means broadcasts are received even while isPaused is true,
            // though most handlers then return early.
            LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, new IntentFilter("Msg"));

            TextView t = (TextView) this.findViewById(R.id.textDBG);
            // Horizontal scrolling keeps each debug line on one line instead of wrapping.
            t.setHorizontallyScrolling(true);

        }
        catch(Exception e){
            NotificationService.appendLog("MessageActivity::onCreate:registerReceiver:ERROR:" + e.getMessage());
        }

        // The list itself is not filled here; onResume, which follows onCreate, compares the lists
        // and rebuilds.
        isPaused = false;

        // Each debug line is reset to "-", so the panel shows placeholders until a "debug"
        // broadcast fills it.
        for (int u=0; u<NotificationService.debugLine.length; u++) NotificationService.debugLine[u]="-";

    }


    /**
     * Maps a row position to an index in msgInfoList by matching ids; if no id matches, it assumes
     * the two lists are exact mirrors and returns size minus position minus 1, so with 10 messages
     * row 2 gives index 7. That fallback can be negative or out of range when the lengths differ,
     * and the callers' catch blocks then log the error.
     */
    private int findMessageInList(int index){
        int ids = index;
        Model modelitem = modelList.get(ids);
        int idmsg = modelitem.getID();
        int n = 0;
        while (n<NotificationService.msgInfoList.size()){
            NotificationService.MsgInfo mi = NotificationService.msgInfoList.get(n);
            if (mi.id==idmsg) break;
            n++;
        }
        if (n>=NotificationService.msgInfoList.size()) n = (NotificationService.msgInfoList.size() - ids - 1);
        return n;
    }


    @Override
    protected void onPause(){
        NotificationService.appendLog("MessageActivity::onPause()");
        // Set before super.onPause so refreshes triggered from here on return early.
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onResume(){
        NotificationService.appendLog("MessageActivity::onResume()");
        isPaused = false;

        ImageButton butdebug = (ImageButton) this.findViewById(R.id.buttonDebug);
        ImageButton butsavemessages = (ImageButton) this.findViewById(R.id.buttonSaveMessages);
        ImageButton butlog = (ImageButton) this.findViewById(R.id.buttonLogMessages);

        // The debug button shows only in debug mode, and the save and log buttons only when
        // nExpertLevel is above 0.
        butdebug.setVisibility(NotificationService.bdebug_mode?View.VISIBLE:View.GONE);
        butsavemessages.setVisibility(NotificationService.nExpertLevel>0?View.VISIBLE:View.GONE);

        butsavemessages.setImageResource(NotificationService.messageAutoSaveEnabled ? R.drawable.icon_savemessages : R.drawable.icon_nosavemessages);
        butlog.setVisibility(NotificationService.nExpertLevel>0?View.VISIBLE:View.GONE);
        butlog.setImageResource(NotificationService.logEnabled ? R.drawable.icon_log : R.drawable.icon_nolog);

            // A full rebuild runs only when some visible message has no row; otherwise only the
            // state symbols are updated, which avoids the progress dialog and reloading icons.
            if (isMessagesDifferentInLists()){
                try {
                    populateListFromMsgList(true);
                } catch (Exception e) {
                    NotificationService.appendLog("MessageActivity::onNotice(adapter.notifyDataSetChanged):ERROR:" + e.getMessage());
                }
            }
            else{
                updateVocalizationStatus();
            }

        // Index -1 with false lets the help tool choose whether to show a page for this screen.
        ActivityHelpTool.checkHelpDialogue(context, -1, false);

        ImageButton butpassall = (ImageButton) this.findViewById(R.id.butPassAll);
        // The pass-all icon is set from the flag on every resume, since the flag may have changed
        // elsewhere.
        if (NotificationService.bPassAllNotifications) butpassall.setImageResource(R.drawable.buttonpassallon);
        else butpassall.setImageResource(R.drawable.buttonpassalloff);

        refreshSignalspecialmodes();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        NotificationService.appendLog("MessageActivity::onDestroy()");
        // isPaused is set before unregistering, so any update still posted to the handler returns
        // without touching the destroyed views.
        isPaused = true;
        NotificationService.appendLog("- MessageActivity::unregisterReceiver()");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
        super.onDestroy();
    }

    /**
     * Returns true as soon as a message that would be shown has no row with its id; it checks in
     * one direction only, so rows whose message has already been removed do not count as a
     * difference.
     */
    private boolean isMessagesDifferentInLists(){
        for (int n=0; n<NotificationService.msgInfoList.size(); n++){
            NotificationService.MsgInfo mi = NotificationService.msgInfoList.get(n);
            // Waiting messages are skipped because populateListFromMsgList leaves them out as
            // well; counting them would ask for a rebuild that never adds their rows.
            if ((mi.vocalized== TTSService.VOCSTATE.WAITINGCONCAT)||(mi.vocalized== TTSService.VOCSTATE.WAITINGVOCFILE)) continue;
            int nt = 0;
            while (nt < modelList.size()) {
                Model tempObj = modelList.get(nt);
                if (mi.id == tempObj.getID()) break;
                nt++;
            }
            if (nt >= modelList.size()){
                NotificationService.appendLog("MessageActivity::isMessagesDifferentInLists(POS:" + n);
                return true;
            }
        }
        return false;
    }


    private void refreshSignalspecialmodes(){
        try {
            TextView t = (TextView) findViewById(R.id.signalspecialmodes);
            // The banner is hidden first, so an empty warning text in element 0 leaves it hidden.
            t.setVisibility(TextView.GONE);
            String[] currwarning = NotificationService.getSpecialWarnings(context);
            if (!currwarning[0].equals("")) {
                t.setText(getResources().getString(R.string.warning) + ":" + currwarning[0]);
                t.setVisibility(TextView.VISIBLE);
                // Element 2 equal to "E" gives a light red background (255,192,192); any other
                // value gives light green (192,255,192).
                if (currwarning[2].equals("E")) t.setBackgroundColor(Color.rgb(255, 192, 192));
                else t.setBackgroundColor(Color.rgb(192, 255, 192));
            }
        }catch(Exception e){
            NotificationService.appendLog("MessageActivity::refreshSignalspecialmodes:ERROR:" + e.getMessage());
        }
    }


    /**
     * Maps the message's vocalization state to one of the symbol fields; states not named in the
     * chain, and a null state, show chqueue.
     */
    private String getCurrentVocalizationStateSymbol(NotificationService.MsgInfo mi){
        String symbol = chqueue;
        if (mi.vocalized== TTSService.VOCSTATE.VOCALIZED) symbol = chvoc;
        else if (mi.vocalized== TTSService.VOCSTATE.VOCALIZING) symbol = chvocing;
        else if (mi.vocalized== TTSService.VOCSTATE.INTERRUPTED) symbol = chstop;
        else if (mi.vocalized== TTSService.VOCSTATE.ERROR0) symbol = cherror0;
        else if (mi.vocalized== TTSService.VOCSTATE.ERROR1) symbol = cherror1;
        else if (mi.vocalized== TTSService.VOCSTATE.ASKIFREPLY) symbol = chreply;
        else if (mi.vocalized== TTSService.VOCSTATE.LISTENING) symbol = chlistening;
        else if (mi.vocalized== TTSService.VOCSTATE.ENDREPLY) symbol = chendreply;
        else if (mi.vocalized== TTSService.VOCSTATE.WAITINGVOCFILE) symbol = chwaiting;
        else if (mi.vocalized== TTSService.VOCSTATE.WAITINGCONCAT) symbol = chwaiting;

        return symbol;

    }


    // UPDATE CURRENT VOCALIZATION STATUS IN EACH NOTIFICATION --------------------------------------------------

    private void updateVocalizationStatus() {
        // Updates only the symbol and text of rows already present; rows are never added or
        // removed here.
        if (isPaused) return;
        try {
            for (int k = 0; k < NotificationService.msgInfoList.size(); k++) {
                NotificationService.MsgInfo mi = NotificationService.msgInfoList.get(k);
                int n = 0;
                while (n < modelList.size()) {
                    Model tempObj = modelList.get(n);
                    if (tempObj.getID() == mi.id) break;
                    n++;
                }
                // A message with no row, such as one still waiting, is skipped.
                if (n >= modelList.size()) continue;
                Model tempObj = modelList.get(n);

                tempObj.setCNState( getCurrentVocalizationStateSymbol(mi) );
                // Once a message's OPUS value is known, the "..." placeholder in its row text is
                // replaced by it; after the first replacement there is no "..." left, so later
                // calls leave the text as is.
                if (tempObj.getPkgName().contains("...") && !mi.OPUS.equals(""))
                    tempObj.setPkgName(tempObj.getPkgName().replace("...", mi.OPUS));

            }
            // The adapter is told after all rows are changed, so the list redraws once, and the
            // list is then written to JSON.
            adapter.notifyDataSetChanged();
            NotificationService.updateNotificationListToJson(context);
        }catch(Exception e){
            NotificationService.appendLog("MessageActivity::updateVocalizationStatus:ERROR:" + e.getMessage());
        }
    }


    // POPULATE LIST FROM MESSAGE LIST ------------------------------------------

    private void populateListFromMsgList(boolean bprogress) {
        if (isPaused) return;

        NotificationService.appendLog("MessageActivity::populateListFromMsgList("+bprogress+")");
        // The dialog is posted 50 ms ahead of the 500 ms rebuild on the same main-thread handler,
        // so it is normally showing before the work starts and is closed by the rebuild's cancel.
        if (bprogress) {
            Runnable r1 = new Runnable() {
                public void run() {
                    try {
                        // A dialog from an earlier call is dismissed first, so repeated reloads do
                        // not leave one open; if showing fails pd is reset to null and the rebuild
                        // skips the cancel.
                        if (pd != null) pd.dismiss();
                        pd = new ProgressDialog(context);
                        pd.setMessage(context.getResources().getString(R.string.wait_message) + "\n(" + NotificationService.msgInfoList.size() + " messages to load)");
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.setCancelable(false);
                        pd.show();
                    }catch(Exception e){
                        NotificationService.appendLog("MessageActivity::onCreate:progressdialog:ERROR:" + e.getMessage());
                        pd = null;
                    }
                }
            };
            handler.postDelayed(r1, 50);
        }

        // The rebuild runs later on the main thread, so the list is refilled and redrawn in one
        // runnable without being seen half built.
        Runnable r = new Runnable() {
            public void run() {

                try {
                    // Rows are cleared and rebuilt from scratch, so deleted messages disappear and
                    // each row's state and selection are taken afresh.
                    modelList.clear();

                    for (int n = 0; n < NotificationService.msgInfoList.size(); n++) {
                        NotificationService.MsgInfo mi = NotificationService.msgInfoList.get(n);

                        // Waiting messages get no row; isMessagesDifferentInLists skips the same
                        // states.
                        if ((mi.vocalized == TTSService.VOCSTATE.WAITINGCONCAT)||(mi.vocalized== TTSService.VOCSTATE.WAITINGVOCFILE)) continue;

                        try {
                            Model obj = new Model();
                            obj.setID(mi.id);
                            // Icons come from the cached map through getAppIcon; a missing entry
                            // gives null, and any failure in drawableToBitmap is caught by the
                            // per-row handler.
                            obj.setImage(NotificationService.drawableToBitmap(getAppIcon(mi.pkgname)));
                            obj.setName(mi.header);
                            // In debug mode the row text becomes a field-by-field dump: each
                            // non-empty field with its length, plus the header's Java-escaped form
                            // and the hex bytes of header and content.
                            if (NotificationService.bdebug_mode) {
                                String barrayString = "";
                                byte [] b = (mi.header).getBytes();
                                // Each byte is printed as two hex digits and a space; "Ab" gives
                                // "41 62 ", and a negative byte prints as its unsigned value, so
                                // -1 gives "ff ".
                                for (int n_byte=0;n_byte<b.length;n_byte++) barrayString+=(String.format("%02x ", b[n_byte]));
                                String test = StringEscapeUtils.escapeJava(mi.header);
                                b = (mi.content).getBytes();
                                String barrayString2 = "";
                                for (int n_byte=0;n_byte<b.length;n_byte++) barrayString2+=(String.format("%02x ", b[n_byte]));
                                String spostTime = mi.sbn==null?"":(",posttime:"+mi.sbn.getPostTime());
                                String debug_header   = mi.pkgname.equals("") ? "" : ("PKG:<"+mi.pkgname+">,"+mi.pkgname.length());
                                    debug_header += mi.header.equals("")       ? "" : ("\nHDR:<"+mi.header+">,"+mi.header.length()+"("+test+","+test.length()+")[" + barrayString + "]");
                                    debug_header += mi.content.equals("")      ? "" : ("\nCNT:<"+mi.content+">,"+mi.content.length()+"("+mi.content.getBytes().length+")[" + barrayString2 + "]");
                                    debug_header += mi.title.equals("")        ? "" : ("\nTIT:<"+mi.title+">,"+mi.title.length());
                                    debug_header += mi.ticker.equals("")       ? "" : ("\nTKR:<"+mi.ticker+">,"+mi.ticker.length());
                                    debug_header += mi.object.equals("")       ? "" : ("\nOBJ:<"+mi.object+">,"+mi.object.length());
                                    debug_header += mi.lastextraline.equals("") ? "" : ("\nEXT:<"+mi.lastextraline+">,"+mi.lastextraline.length());
                                    debug_header += mi.text.equals("")         ? "" : ("\nTXT:<"+mi.text+">,"+mi.text.length());
                                    debug_header += mi.vocmsg.equals("")       ? "" : ("\nVOC:<"+mi.vocmsg+">,"+mi.vocmsg.length());
                                    debug_header += mi.swhen.equals("")        ? "" : ("\nWHEN: "+mi.swhen + (mi.sbn==null?"":(""+spostTime)));
                                obj.setPkgName(debug_header);
                            } else
                                obj.setPkgName((mi.content + "\n" + (mi.OPUS.equals("") ? "" : (mi.OPUS + "\n")) + mi.swhen));
                            obj.setCNState(getCurrentVocalizationStateSymbol(mi));
                            obj.setNotifyStatus(false);
                            obj.setSelected(mi.selected);
                            // Each row is inserted at the front, so msgInfoList [m1, m2, m3]
                            // becomes rows [m3, m2, m1]; findMessageInList's fallback relies on
                            // this reversal.
                            modelList.add(0, obj);

                        } catch (Exception e) {
                            NotificationService.appendLog("MessageActivity::populateListFromMsgList:ERROREXP(" + n + "):" + e.getMessage());
                        } catch (OutOfMemoryError e) {
                            NotificationService.appendLog("MessageActivity::populateListFromMsgList:ERRORMEM(" + n + "):" + e.getMessage());
                            System.gc();
                        }
                    }

                    NotificationService.appendLog("MessageActivity::populateListFromMsgList:completed");

                }catch(Exception e){
                    NotificationService.appendLog("MessageActivity::populateListFromMsgList:ERROR:" + e.getMessage());
                } catch (OutOfMemoryError e) {
                    NotificationService.appendLog("MessageActivity::populateListFromMsgList:ERROR:" + e.getMessage());
                    System.gc();
                }

                // The dialog is cancelled even when the rebuild failed, so a failed load does not
                // leave an uncancellable spinner on screen.
                if (bprogress&&(pd!=null)){
                      try { pd.cancel(); }catch(Exception e){ NotificationService.appendLog("MessageActivity::populateListFromMsgList:pd.cancel(ERROR):"+e.getMessage()); }
                }

                adapter.notifyDataSetChanged();

            }

        };

        handler.postDelayed(r, 500);
    }

    // POPULATE DEBUG MESSAGE ------------------------------------------

    private void populateDebugMessage() {
        if (isPaused) return;
        try {
            String debugmessage = "";
            // The panel shows one line per debugLine entry, with null shown as "-".
            for (int n=0; n<NotificationService.debugLine.length; n++){
                debugmessage += ((NotificationService.debugLine[n]==null?"-":NotificationService.debugLine[n])+"\n");
            }
            TextView tDbg = (TextView)findViewById(R.id.textDBG);
            setText(tDbg, debugmessage);

        }catch(Exception e){
            NotificationService.appendLog("MessageActivity::populateDebugMessage:ERROR:" + e.getMessage());
        }
    }


    /**
     * Posts the text change to the UI thread, so it is safe to call from any thread.
     */
    private void setText(final TextView text,final String value){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                text.setText(value);
            }
        });
    }


    // RETURN DRAWABLE ICON FOR PACKAGE NAME (FROM LOCAL HASH) ---------------------

    private Drawable getAppIcon(String pkgname) {
        Drawable icon = null;
        try {
            // An empty package name is looked up under this app's own package key; a name not in
            // the map yields null.
            icon = (pkgname.equals(""))?NotificationService.installedPackagesIcons.get("com.telbevio.notify"):NotificationService.installedPackagesIcons.get(pkgname);
        }
        catch (Exception e)  { NotificationService.appendLog("MessageActivity::getAppIcon:ERROR:("+pkgname+"):" + e.getMessage()); }
        catch (OutOfMemoryError e)  { NotificationService.appendLog("MessageActivity::getAppIcon:MEMORYERROR:("+pkgname+"):" + e.getMessage()); }
        return icon;
    }


    // CALLBACK onNotice ----------------------------

    private BroadcastReceiver onNotice = new BroadcastReceiver(){
        // Dispatches on the "type" extra; a missing extra makes type null, the equals call throws,
        // and the outer catch logs it.
        @Override public void onReceive(Context context, Intent intent) {

            try{

                String type = intent.getStringExtra("type");
                NotificationService.appendLog("MessageActivity::onNotice("+type+")");

                // This test is separate from the else-if chain below, so "updatemedia" is also
                // checked against the later types, which it matches none of.
                if (type.equals("updatemedia")) refreshSignalspecialmodes();

                if (type.equals("reloadallmessages")) {
                        try {
                            // A reload broadcast rebuilds only when a message is missing a row;
                            // otherwise nothing happens, not even a symbol update.
                            if (isMessagesDifferentInLists()) populateListFromMsgList(true);
                        } catch (Exception e) {
                            NotificationService.appendLog("MessageActivity::onNotice(adapter.notifyDataSetChanged):ERROR:" + e.getMessage());
                        }
                }
                else if (type.equals("messagevocalizationupdate")) updateVocalizationStatus();
                else if (type.equals("debug")) populateDebugMessage();
                else if (type.equals("refreshsuspend")){
                    // Only the icon is updated here; the flag itself is changed by whoever sent
                    // the broadcast.
                    ImageButton butSuspend = (ImageButton) findViewById(R.id.butSuspend);
                    butSuspend.setImageResource(NotificationService.bSuspendMessages ? R.drawable.iconsuspendon : R.drawable.iconsuspendoff);
                }
            }catch(Exception e){
                NotificationService.appendLog("MessageActivity::onNotice(BIGLOOP):ERROR:" + e.getMessage());
            }
        }
    };


    @Override
    public void onBackPressed() {
        // With tabs hidden, Back switches to tab 1; with tabs shown it switches to tab 0 and shows
        // the home_request toast, so Back never finishes this activity here.
        if (!NotificationService.bTabsVisible) TabHostActivity.switchTab(1);
        else{
            try {
                TabHostActivity.switchTab(0);
                String msg = getResources().getString(R.string.home_request);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }catch (Exception e) { NotificationService.appendLog("OptionsActivity::onBackPressed:ERRORONCLOSE:" + e.getMessage()); }
        }
    }



}
