/*
 * Builds and refreshes the notification service's home-screen widgets. It chooses a grid layout
 * from each widget's reported size and fills its button slots from the service's static state.
 * Each pass reads a widget's size bounds into the shared MyResult through getwidgetSizes, turns
 * them into a column and row count, and picks the matching layout resource with getWidgetLayout.
 * reinitializeWidgets attaches click PendingIntents that send each slot's action to
 * NotificationService. updateWidgetViews sets icons, titles and status texts from
 * NotificationService flags. onUpdate and onAppWidgetOptionsChanged both end by running
 * reinitializeWidgets and then updateWidgetViews across every instance of this provider.
 */
package com.telbevio.notify;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationWidgetProvider extends AppWidgetProvider {
    static String TAG="NOTIFY";
    /**
     * Layout ids of the 16 button slots. Slot j is wired to NotificationService.widgetbutton[j],
     * and wtitle and wstatus use the same index j for that slot's caption and status text.
     */
    public static int[] wbutton={R.id.widgetButton, R.id.widgetButton2, R.id.widgetButton3, R.id.widgetButton4,
            R.id.widgetButton5, R.id.widgetButton6, R.id.widgetButton7, R.id.widgetButton8,
            R.id.widgetButton9, R.id.widgetButton10, R.id.widgetButton11, R.id.widgetButton12,
            R.id.widgetButton13, R.id.widgetButton14, R.id.widgetButton15, R.id.widgetButton16};
    /**
     * Caption text views, indexed in step with wbutton.
     */
    public static int[] wtitle={R.id.textViewTitle1, R.id.textViewTitle2, R.id.textViewTitle3, R.id.textViewTitle4,
                                R.id.textViewTitle5, R.id.textViewTitle6, R.id.textViewTitle7, R.id.textViewTitle8,
                                R.id.textViewTitle9, R.id.textViewTitle10, R.id.textViewTitle11, R.id.textViewTitle12,
                                R.id.textViewTitle13, R.id.textViewTitle14, R.id.textViewTitle15, R.id.textViewTitle16};
    /**
     * Status text views, indexed in step with wbutton.
     */
    public static int[] wstatus={R.id.textViewStatus1, R.id.textViewStatus2, R.id.textViewStatus3, R.id.textViewStatus4,
                                 R.id.textViewStatus5, R.id.textViewStatus6, R.id.textViewStatus7, R.id.textViewStatus8,
                                 R.id.textViewStatus9, R.id.textViewStatus10, R.id.textViewStatus11, R.id.textViewStatus12,
                                 R.id.textViewStatus13, R.id.textViewStatus14, R.id.textViewStatus15, R.id.textViewStatus16};

    /**
     * The host calls this with the ids due for refresh. Each id gets a fresh layout sized to its
     * current bounds, plus its click handlers, and a failure on one id is logged without stopping
     * the others. Afterwards every instance of the provider is rebuilt and redrawn, so widgets not
     * listed in appWidgetIds are brought up to date too.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // For each widget that needs an update:
        //   - Create a RemoteViews object for it
        //   - Set the button commands in the RemoteViews object
        //   - Tell the AppWidgetManager to show that views object for the widget.
        final int N = appWidgetIds.length;
        NotificationService.appendLog("NotificationWidgetProvider::onUpdate():updating widgets " + appWidgetIds);
        for (int i=0; i<N; i++) {
            try {
                int appWidgetId = appWidgetIds[i];
                NotificationService.appendLog("NotificationWidgetProvider::updateWidget:" + appWidgetId);
                // Fills the shared mr with this widget's bounds and grid. mr is read right after
                // and is overwritten by the next getwidgetSizes call, so these steps must stay
                // together for one id.
                getwidgetSizes(context, appWidgetManager.getAppWidgetOptions(appWidgetId), mr);
                RemoteViews views = new RemoteViews(context.getPackageName(),
                        getWidgetLayout(mr.rwidth, mr.rheight));

                // These are the raw counts from the size maths, not the clamped ones
                // getWidgetLayout uses. For example, 1 column by 10 rows still asks for 10 slots
                // to be wired.
                int nl = mr.nrows;
                int nc = mr.ncols;

                // Set pending intent for buttons
                initializeWidgetCommands(context, appWidgetId, nl, nc, views);

                // Tell the AppWidgetManager to perform an update on the current app widget
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception ee) {
                NotificationService.appendLog("NotificationWidgetProvider::onUpdate(" + i + "):" + ee.getMessage());
            }
        }

        // Kept in its own try after the loop, so a failure here is logged on its own and the call
        // to super still happens.
        try {
            // Reinitialize other instances anyway to reinitialize widgets if altered
            reinitializeWidgets(context);

            // Update Views
            NotificationService.appendLog("NotificationWidgetProvider::onUpdate:updateWidgetViews()");
            updateWidgetViews(context);
        }catch (Exception ee) {
            NotificationService.appendLog("NotificationWidgetProvider::onUpdate::ERROR:" + ee.getMessage());
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    /**
     * Rebuilds every placed instance of this provider from scratch: a new RemoteViews from the
     * size-chosen layout plus its click handlers. updateAppWidget replaces whatever the widget
     * showed before, so icons and texts revert to the layout's defaults until updateWidgetViews
     * runs. The whole loop sits in one try, so an exception on one widget skips the ones after it.
     */
    public static void reinitializeWidgets(Context context) {
        try {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, NotificationWidgetProvider.class.getName());
            // Ids come from the ComponentName of this class, so only widgets of this provider are
            // touched. With none placed, the loop does nothing.
            final int[] widgets = widgetManager.getAppWidgetIds(componentName);
            final int N = widgets.length;
            for (int appwidgetid2 = 0; appwidgetid2 < N; appwidgetid2++) {
                getwidgetSizes(context, widgetManager.getAppWidgetOptions(widgets[appwidgetid2]), mr);
                RemoteViews views = new RemoteViews(context.getPackageName(),
                        getWidgetLayout(mr.rwidth, mr.rheight));

                // Set pending intent for buttons
                initializeWidgetCommands(context, widgets[appwidgetid2], mr.nrows, mr.ncols, views);

                // Tell the AppWidgetManager to perform an update on this app widget
                widgetManager.updateAppWidget(widgets[appwidgetid2], views);
            }
        } catch(Exception ee) {
            NotificationService.appendLog("NotificationWidgetProvider::reinitializeWidgets::ERROR:" + ee.getMessage());
        }
    }


    // Set pending intent for buttons
    private static void initializeWidgetCommands(Context context, int appwidgetid, int nl, int nr, RemoteViews views) {
        // Attaches PendingIntents that start NotificationService with an action string and the
        // widget id. butEnabled gets "EnableCommand", and slots 0 up to min(widgetbutton.length,
        // nl*nr)-1 get the action listed at the same index. All use request code 0 and no flags.
        // PendingIntent matching compares the action but not extras, so the distinct action
        // strings keep each button's PendingIntent separate.
        try {
            Intent intent = new Intent(context, NotificationService.class);
            intent.setAction("EnableCommand");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appwidgetid);
            views.setOnClickPendingIntent(R.id.butEnabled, PendingIntent.getService(context, 0, intent, 0));

            // Slot count for the grid. For example, 2 rows by 3 columns gives 6, so only the first
            // six actions get handlers even if widgetbutton lists more.
            int maxbuttons = nl * nr;
            for (int j=0; j<NotificationService.widgetbutton.length && j<maxbuttons; j++) {
                intent = new Intent(context, NotificationService.class);
                intent.setAction(NotificationService.widgetbutton[j]);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appwidgetid);
                PendingIntent intbutton = PendingIntent.getService(context, 0, intent, 0);
                views.setOnClickPendingIntent(wbutton[j], intbutton);
            }
        } catch(Exception ee) {
            NotificationService.appendLog("NotificationWidgetProvider::initializeWidgetCommands::ERROR:" + ee.getMessage());
        }
    }


    // Called when the user resizes the App Widget; the layout is chosen again from the new size bounds.
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        try {
            // Reads the current options from the manager rather than newOptions. The size bounds
            // go into mr, just as in the other refresh paths.
            getwidgetSizes(context, appWidgetManager.getAppWidgetOptions(appWidgetId), mr);
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    getWidgetLayout(mr.rwidth, mr.rheight));
            // This first push shows the right grid at once, but with no handlers or state.
            // reinitializeWidgets and updateWidgetViews then rebuild every instance, this one
            // included.
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // Reinitialize other instances anyway to reinitialize widgets if altered
            reinitializeWidgets(context);

            // Update Views as well
            updateWidgetViews(context);
        } catch (Exception ee) {
            NotificationService.appendLog("NotificationWidgetProvider::onAppWidgetOptionsChanged::ERROR:" + ee.getMessage());
        }

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Scratch holder for one widget's size data: the four bounds as read from the options bundle,
     * the width and height picked from them, and the column and row counts derived from those.
     */
    static class MyResult {
        int minwidth;
        int minheight;
        int maxwidth;
        int maxheight;
        int ncols;
        int nrows;
        /**
         * Chosen dimensions fed to the grid and layout maths. getwidgetSizes sets which bound each
         * one comes from.
         */
        int rwidth;
        int rheight;
    }

    /**
     * A single shared instance reused by every method here. Each getwidgetSizes call overwrites
     * all its fields, so the values hold only until the next call.
     */
    static MyResult mr = new MyResult();

    /**
     * Redraws every instance with the current service state. It must run on a thread with a
     * Looper: new Handler() binds to the calling thread's Looper and throws otherwise, that
     * exception lands in the outer catch, and nothing is redrawn. Order: schedule the restart
     * check, rebuild all layouts and click handlers, then build a second RemoteViews per widget
     * with icons and texts and push it.
     */
    public static void updateWidgetViews(final Context context){
        try {
            NotificationService.appendLog("NotificationWidgetProvider::onUpdate():updateWidgetViews()");
            // After 2500 ms, asks AlarmReceiver whether a restart is needed, but only if
            // bRestoreOnCrash is set. The flag is read when the timer fires, not when the runnable
            // is posted.
            new Handler().postDelayed(new Runnable() { @Override public void run() {
                if (NotificationService.bRestoreOnCrash) {
                    AlarmReceiver.checkifRestartIsNeeded(context);
                }
            } }, 2500);

            // Reinitialize other instances anyway to reinitialize widgets if altered
            reinitializeWidgets(context);

            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, NotificationWidgetProvider.class.getName());
            final int[] widgets = widgetManager.getAppWidgetIds(componentName);
            // The whole pass sits in one try, so an exception on one widget stops the remaining
            // widgets from being redrawn.
            for (int i = 0; i < widgets.length; i++) {
                // Recomputes the grid for this widget into mr. maxbuttons below uses these values,
                // so this call must come before the button loop.
                getwidgetSizes(context, widgetManager.getAppWidgetOptions(widgets[i]), mr);
                // A new RemoteViews starts from the layout's defaults, so every visible state must
                // be set again on each pass. The speaker icon follows currentSoundMedia: HEADSET,
                // BLUETOOTHONMUSIC, BLUETOOTH and SPEAKER each have their own drawable, and any
                // other value falls through to the off icon.
                RemoteViews views = new RemoteViews(context.getPackageName(),
                        getWidgetLayout(mr.rwidth, mr.rheight));

                //Icons
                if (NotificationService.currentSoundMedia == NotificationService.SOUNDMEDIA.HEADSET) {
                    views.setImageViewResource(R.id.butSpeaker, R.drawable.butspeakerheadset);
                } else if (NotificationService.currentSoundMedia == NotificationService.SOUNDMEDIA.BLUETOOTHONMUSIC) {
                    views.setImageViewResource(R.id.butSpeaker, R.drawable.butspeakerbluetoothmusic);
                } else if (NotificationService.currentSoundMedia == NotificationService.SOUNDMEDIA.BLUETOOTH) {
                    views.setImageViewResource(R.id.butSpeaker, R.drawable.butspeakerbluetooth);
                } else if (NotificationService.currentSoundMedia == NotificationService.SOUNDMEDIA.SPEAKER) {
                    views.setImageViewResource(R.id.butSpeaker, R.drawable.butspeakeron);
                } else {
                    views.setImageViewResource(R.id.butSpeaker, R.drawable.butspeakeroff);
                }

                // Background
                if (NotificationService.bWidgetOpaque) {
                    // Opaque mode paints a plain colour from GetAppStatusColor. Otherwise a
                    // drawable named "layout_bg_" plus the status colour string is looked up in
                    // this package by name.
                    views.setInt(R.id.layout, "setBackgroundColor", NotificationService.GetAppStatusColor(context));
                } else {
                    // getIdentifier returns 0 when no drawable has that name, and a background
                    // resource of 0 clears the background. The colour strings must therefore match
                    // existing layout_bg_ drawables.
                    views.setInt(R.id.layout, "setBackgroundResource", context.getResources().getIdentifier("layout_bg_" + NotificationService.GetAppStatusColorString(context), "drawable", "com.telbevio.notify"));
                }

                // Time
                String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());

                //Title
                views.setTextViewText(R.id.textViewTitle, "Ver." + NotificationService.versionName);

                // Buttons
                int maxbuttons = mr.nrows * mr.ncols;
                // Fills only as many slots as both the action list and the grid allow. Each slot
                // is matched by exact, case-sensitive equals against these literals, so an action
                // string spelled any other way leaves its slot as the layout draws it. The time
                // formatted above is used only by the CallCommand slot, as its status.
                for (int j = 0; j < NotificationService.widgetbutton.length && j < maxbuttons; j++) {
                    if (NotificationService.widgetbutton[j].equals("CallCommand")) {
                        views.setImageViewResource(wbutton[j], R.drawable.iconhome);
                        views.setTextViewText(wtitle[j], "APP");
                        views.setTextViewText(wstatus[j], time);
                    } else if (NotificationService.widgetbutton[j].equals("AutoCommand")) {
                        // The toggle slots share one pattern: the icon and the status text both
                        // come from the same NotificationService flag, shown as ON for true and
                        // OFF for false.
                        views.setImageViewResource(wbutton[j], NotificationService.bConnectAndStart_mode?R.drawable.iconsettings:R.drawable.iconsettingsoff);
                        views.setTextViewText(wtitle[j], "AUTOBT");
                        views.setTextViewText(wstatus[j], NotificationService.bConnectAndStart_mode?"ON":"OFF");
                    } else if (NotificationService.widgetbutton[j].equals("AutoOnMovement")) {
                        views.setImageViewResource(wbutton[j], NotificationService.bAutoenableonmovement_mode?R.drawable.iconautomovon:R.drawable.iconautomovoff);
                        views.setTextViewText(wtitle[j], "AUTOMOV");
                        views.setTextViewText(wstatus[j], NotificationService.bAutoenableonmovement_mode?"ON":"OFF");
                    } else if (NotificationService.widgetbutton[j].equals("PauseCommand")) {
                        // PAUSE shows STOP while messages are suspended and PLAY otherwise.
                        views.setImageViewResource(wbutton[j], NotificationService.bSuspendMessages ? R.drawable.iconsuspendonw : R.drawable.iconsuspendoffw);
                        views.setTextViewText(wtitle[j], "PAUSE");
                        views.setTextViewText(wstatus[j], NotificationService.bSuspendMessages?"STOP":"PLAY");
                        // Title shows the count of messages not yet vocalized over the total
                        int nmsgdisplayed = 0;
                        try {
                            // Counts entries whose vocalized state is NONE. For example, a list of
                            // 5 with 2 NONE writes "2/5", which replaces the PAUSE caption set
                            // above. If the list access throws, the error is logged and the PAUSE
                            // caption stays.
                            for (int k = 0; k < NotificationService.msgInfoList.size(); k++) {
                                if ((NotificationService.msgInfoList.get(k).vocalized == TTSService.VOCSTATE.NONE)) {
                                    nmsgdisplayed++;
                                }
                            }
                            views.setTextViewText(wtitle[j], nmsgdisplayed+"/"+NotificationService.msgInfoList.size());
                        }catch(Exception e){
                            NotificationService.appendLog("NotificationWidgetProvider::updateWidgetViews::ERROR:" +  e.getMessage());
                        }
                    } else if (NotificationService.widgetbutton[j].equals("PrivateCommand")) {
                        views.setImageViewResource(wbutton[j], (NotificationService.bprivate_mode) ? R.drawable.iconsetonprivate : R.drawable.iconsetoffprivate);
                        views.setTextViewText(wtitle[j], "PRIVATE");
                        views.setTextViewText(wstatus[j], (NotificationService.bprivate_mode) ? "ON" : "OFF");
                    } else if (NotificationService.widgetbutton[j].equals("ConfigCommand")) {
                        try {
                            views.setImageViewResource(wbutton[j], R.drawable.iconconfig);
                            views.setTextViewText(wtitle[j], "CONFIG");
                            // A negative posconfigfile means no settings file is selected, and the
                            // status shows "---". Otherwise posconfigfile indexes
                            // settingsfilelist. The local catch keeps a failure here from aborting
                            // the other slots and widgets.
                            if (NotificationService.posconfigfile >= 0) {
                                views.setTextViewText(wstatus[j], NotificationService.settingsfilelist[NotificationService.posconfigfile]);
                            } else {
                                views.setTextViewText(wstatus[j], "---");
                            }
                        } catch (Exception ee) {
                            NotificationService.appendLog("NotificationWidgetProvider::updateWidgetViews(CONFIGCOMMAND)::ERROR:" + ee.getMessage());
                        }
                    } else if (NotificationService.widgetbutton[j].equals("ReadConfirmCommand")) {
                        views.setImageViewResource(wbutton[j], (NotificationService.bConfirmRead?R.drawable.iconsetonrc:R.drawable.iconsetoffrc));
                        views.setTextViewText(wtitle[j], "READCONF");
                        views.setTextViewText(wstatus[j], NotificationService.bConfirmRead?"ON":"OFF");
                    } else if (NotificationService.widgetbutton[j].equals("DirectReplhyCommand")) {
                        views.setImageViewResource(wbutton[j], ((NotificationService.bDirectReply)?R.drawable.iconsetondreply:R.drawable.iconsetoffdreply));
                        views.setTextViewText(wtitle[j], "DIRECTREP");
                        views.setTextViewText(wstatus[j], (NotificationService.bDirectReply)?"ON":"OFF");
                    } else if (NotificationService.widgetbutton[j].equals("AutoCharge")) {
                        views.setImageViewResource(wbutton[j], ((NotificationService.bAutoenableoncharge_mode)?R.drawable.iconsetonacharge:R.drawable.iconsetoffacharge));
                        views.setTextViewText(wtitle[j], "AUTOCHARGE");
                        views.setTextViewText(wstatus[j], (NotificationService.bAutoenableoncharge_mode)?"ON":"OFF");
                    } else if (NotificationService.widgetbutton[j].equals("AutoScreenOff")) {
                        views.setImageViewResource(wbutton[j], ((NotificationService.bcheck_if_locked)?R.drawable.iconsetonscrnoff:R.drawable.iconsetoffscrnoff));
                        views.setTextViewText(wtitle[j], "SCRNOFF");
                        views.setTextViewText(wstatus[j], (NotificationService.bcheck_if_locked)?"ON":"OFF");
                    } else if (NotificationService.widgetbutton[j].equals("WarnCallCommand")) {
                        views.setImageViewResource(wbutton[j], ((NotificationService.bwarning_if_phone_call)?R.drawable.iconsetoncall:R.drawable.iconsetoffcall));
                        views.setTextViewText(wtitle[j], "WARNCALL");
                        views.setTextViewText(wstatus[j], (NotificationService.bwarning_if_phone_call)?"ON":"OFF");
                    } else if (NotificationService.widgetbutton[j].equals("WarnBattCommand")) {
                        views.setImageViewResource(wbutton[j], ((NotificationService.bwarning_if_battery_low)?R.drawable.iconsetonbatt:R.drawable.iconsetoffbatt));
                        views.setTextViewText(wtitle[j], "WARNBATT");
                        views.setTextViewText(wstatus[j], (NotificationService.bwarning_if_battery_low)?"ON":"OFF");
                    } else if (NotificationService.widgetbutton[j].equals("WarnTimeCommand")) {
                        views.setImageViewResource(wbutton[j], ((NotificationService.bwarning_orario)?R.drawable.iconsetontime:R.drawable.iconsetofftime));
                        views.setTextViewText(wtitle[j], "WARNTIME");
                        views.setTextViewText(wstatus[j], (NotificationService.bwarning_orario)?"ON":"OFF");
                    } else if (NotificationService.widgetbutton[j].equals("ManageVolCommand")) {
                        // This flag is inverted: bdonotchangevolumes true means volumes are left
                        // alone, so the slot shows the off icon and OFF.
                        views.setImageViewResource(wbutton[j], ((NotificationService.bdonotchangevolumes)?R.drawable.iconsetoffchvol:R.drawable.iconsetonchvol));
                        views.setTextViewText(wtitle[j], "CHANGEVOL");
                        views.setTextViewText(wstatus[j], (NotificationService.bdonotchangevolumes)?"OFF":"ON");
                    } else if (NotificationService.widgetbutton[j].equals("SilencePeriodsCommand")) {
                        views.setImageViewResource(wbutton[j], ((NotificationService.bsleep_mode)?R.drawable.iconsetonsleep:R.drawable.iconsetoffsleep));
                        views.setTextViewText(wtitle[j], "SLEEP");
                        views.setTextViewText(wstatus[j], (NotificationService.bsleep_mode)?"ON":"OFF");
                    } else if (NotificationService.widgetbutton[j].equals("ShakeToSilenceCommand")) {
                        views.setImageViewResource(wbutton[j], ((NotificationService.bshake_mode)?R.drawable.iconsetonshake:R.drawable.iconsetoffshake));
                        views.setTextViewText(wtitle[j], "SHAKE");
                        views.setTextViewText(wstatus[j], (NotificationService.bshake_mode)?"ON":"OFF");
                    } else if (NotificationService.widgetbutton[j].equals("WarnToneCommand")) {
                        views.setImageViewResource(wbutton[j], ((NotificationService.bwarningsound)?R.drawable.iconsetonwarntone:R.drawable.iconsetoffwarntone));
                        views.setTextViewText(wtitle[j], "WARNTONE");
                        views.setTextViewText(wstatus[j], (NotificationService.bwarningsound)?"ON":"OFF");
                    } else if (NotificationService.widgetbutton[j].equals("AutoReplyToPhoneCallCommand")) {
                        views.setImageViewResource(wbutton[j], NotificationService.bAutoReplyToCall?R.drawable.iconsetonreplycall:R.drawable.iconsetoffreplycall);
                        views.setTextViewText(wtitle[j], "AUTOREPLY");
                        views.setTextViewText(wstatus[j], NotificationService.bAutoReplyToCall?"ON":"OFF");
                    } else if (NotificationService.widgetbutton[j].equals("SelfTestCommand")) {
                        // SELFTEST has no state; its icon and status are fixed.
                        views.setImageViewResource(wbutton[j], R.drawable.iconselftest);
                        views.setTextViewText(wtitle[j], "SELFTEST");
                        views.setTextViewText(wstatus[j], "ON");
                    } else if (NotificationService.widgetbutton[j].equals("VocalCommand")) {
                        // VOCCMD reuses the read-confirm icons instead of drawables of its own.
                        views.setImageViewResource(wbutton[j], (NotificationService.bVocalCommandMode?R.drawable.iconsetonrc:R.drawable.iconsetoffrc));
                        views.setTextViewText(wtitle[j], "VOCCMD");
                        views.setTextViewText(wstatus[j], (NotificationService.bVocalCommandMode)?"ON":"OFF");
                    } else if (NotificationService.widgetbutton[j].equals("EnableCalendar")) {
                        views.setImageViewResource(wbutton[j], (NotificationService.bConfigurationCalendar?R.drawable.iconsetoncalendar:R.drawable.iconsetoffcalendar));
                        views.setTextViewText(wtitle[j], "CALENDAR");
                        views.setTextViewText(wstatus[j], (NotificationService.bConfigurationCalendar)?"ON":"OFF");
                    }
                }

                // The frame padding is the same on all four sides. RemoteViews.setViewPadding
                // takes pixels, so nWidgetFrameSize is used as a pixel count.
                views.setViewPadding(R.id.widgetframe, NotificationService.nWidgetFrameSize, NotificationService.nWidgetFrameSize, NotificationService.nWidgetFrameSize, NotificationService.nWidgetFrameSize);

                // Tell the AppWidgetManager to perform an update on this app widget
                widgetManager.updateAppWidget(widgets[i], views);
                NotificationService.appendLog("NotificationWidgetProvider::updateWidgetView(" + (i) + ", ID:" + widgets[i] + ", EN:" + NotificationService.benabled + ", SoundMedia:" + NotificationService.currentSoundMedia + ")");
            }
        } catch(Exception ee) {
            NotificationService.appendLog("NotificationWidgetProvider::updateWidgetViews::ERROR:" +  ee.getMessage());
        }
    }

    /**
     * Maps a width and height, in the options bundle's units, to a layout named columns x rows;
     * for example, widgetlayout2x3 is 2 columns by 3 rows. Counts beyond a family's largest grid
     * clamp to it: 1 and 2 columns allow 8 rows, 3 allows 6, 4 and 5 allow 4, 6 and 7 allow 3, and
     * 8 or more allow 2. Traced: width 200 gives 3 columns and height 150 gives 2 rows, so the
     * result is widgetlayout3x2.
     */
    public static int getWidgetLayout(int wid, int hei) {
        int ron=getColsCellsForSize(wid);
        int riga=getRowsCellsForSize(hei);
        switch (ron) {
            case 1 : {
                switch (riga) {
                    case 1: {    // widgetlayout
                        // Only the 1x1 cell has two variants; bWidgetBig swaps in the big layout.
                        if (NotificationService.bWidgetBig) {
                            return R.layout.widgetlayoutbig;
                        } else {
                            return R.layout.widgetlayout;
                        }
                    }
                    case 2: {
                        return R.layout.widgetlayout1x2;
                    }
                    case 3: {
                        return R.layout.widgetlayout1x3;
                    }
                    case 4: {
                        return R.layout.widgetlayout1x4;
                    }
                    case 5: {
                        return R.layout.widgetlayout1x5;
                    }
                    case 6: {
                        return R.layout.widgetlayout1x6;
                    }
                    case 7: {
                        return R.layout.widgetlayout1x7;
                    }
                    case 8: {
                        return R.layout.widgetlayout1x8;
                    }
                    default: {
                        return R.layout.widgetlayout1x8;
                    }
                }
            }
            case 2 : {
                switch (riga) {
                    case 1: {    // widgetlayout
                        return R.layout.widgetlayout2x1;
                    }
                    case 2: {
                        return R.layout.widgetlayout2x2;
                    }
                    case 3: {
                        return R.layout.widgetlayout2x3;
                    }
                    case 4: {
                        return R.layout.widgetlayout2x4;
                    }
                    case 5: {
                        return R.layout.widgetlayout2x5;
                    }
                    case 6: {
                        return R.layout.widgetlayout2x6;
                    }
                    case 7: {
                        return R.layout.widgetlayout2x7;
                    }
                    case 8: {
                        return R.layout.widgetlayout2x8;
                    }
                    default: {
                        return R.layout.widgetlayout2x8;
                    }
                }
            }
            case 3: {
                switch (riga) {
                    case 1: {    // widgetlayout
                        return R.layout.widgetlayout3x1;
                    }
                    case 2: {
                        return R.layout.widgetlayout3x2;
                    }
                    case 3: {
                        return R.layout.widgetlayout3x3;
                    }
                    case 4: {
                        return R.layout.widgetlayout3x4;
                    }
                    case 5: {
                        return R.layout.widgetlayout3x5;
                    }
                    case 6: {
                        return R.layout.widgetlayout3x6;
                    }
                    default: {
                        return R.layout.widgetlayout3x6;
                    }
                }
            }
            case 4: {
                switch (riga) {
                    case 1: {    // widgetlayout
                        return R.layout.widgetlayout4x1;
                    }
                    case 2: {
                        return R.layout.widgetlayout4x2;
                    }
                    case 3: {
                        return R.layout.widgetlayout4x3;
                    }
                    case 4: {
                        return R.layout.widgetlayout4x4;
                    }
                    default: {
                        return R.layout.widgetlayout4x4;
                    }
                }
            }
            case 5: {
                switch (riga) {
                    case 1: {    // widgetlayout
                        return R.layout.widgetlayout5x1;
                    }
                    case 2: {
                        return R.layout.widgetlayout5x2;
                    }
                    case 3: {
                        return R.layout.widgetlayout5x3;
                    }
                    case 4: {
                        return R.layout.widgetlayout5x4;
                    }
                    default: {
                        return R.layout.widgetlayout5x4;
                    }
                }
            }
            case 6: {
                switch (riga) {
                    case 1: {    // widgetlayout
                        return R.layout.widgetlayout6x1;
                    }
                    case 2: {
                        return R.layout.widgetlayout6x2;
                    }
                    case 3: {
                        return R.layout.widgetlayout6x3;
                    }
                    default: {
                        return R.layout.widgetlayout6x3;
                    }
                }
            }
            case 7: {
                switch (riga) {
                    case 1: {    // widgetlayout
                        return R.layout.widgetlayout7x1;
                    }
                    case 2: {
                        return R.layout.widgetlayout7x2;
                    }
                    case 3: {
                        return R.layout.widgetlayout7x3;
                    }
                    default: {
                        return R.layout.widgetlayout7x3;
                    }
                }
            }
            // The column count is never below 1, so this default only catches 8 or more columns,
            // which all use the 8-column family.
            default: { // maximum size
                switch (riga) {
                    case 1: {    // widgetlayout
                        return R.layout.widgetlayout8x1;
                    }
                    case 2: {
                        return R.layout.widgetlayout8x2;
                    }
                    default: {
                        return R.layout.widgetlayout8x2;
                    }
                }
            }
        }
    }

    /**
     * Reads the four size bounds of one widget from its options bundle into mr and derives the
     * grid. Bundle.getInt returns 0 for a missing key, which gives a 1 by 1 grid.
     */
    static void getwidgetSizes(Context context, Bundle options, MyResult mr) {
        mr.minwidth=options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        mr.minheight=options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        mr.maxwidth=options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        mr.maxheight=options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Width from the minimum bound, height from the maximum bound
        mr.rwidth=mr.minwidth;
        // On the platform these two bounds are the widget's portrait width and height, so the grid
        // is sized for portrait.
        mr.rheight=mr.maxheight;

        // These counts are stored unclamped. getWidgetLayout recomputes its own counts from rwidth
        // and rheight and clamps them, so ncols and nrows can exceed the chosen layout's grid.
        mr.ncols=getColsCellsForSize(mr.rwidth);
        mr.nrows=getRowsCellsForSize(mr.rheight);
    }

    /**
     * Returns the smallest n with 70*(n+1) - 30 >= wid, and never less than 1. So n columns cover
     * widths up to 70n + 40: 110 gives 1, 111 gives 2, 180 gives 2 and 181 gives 3.
     */
    private static int getColsCellsForSize(int wid){
        int nc=2;
        final int SIZECELL=70;
        final int SIZEOFFSET=-30;

        // The loop has an empty body and only advances nc until the threshold reaches wid. Zero or
        // negative widths stop it at once.
        for (; (SIZEOFFSET+nc*SIZECELL)<wid; nc++);
        // The loop ends one past the count, hence the minus one.
        return nc-1;
    }

    /**
     * Same scheme without the offset: the smallest n with 70*(n+1) >= hei, at least 1. So n rows
     * cover heights up to 70(n+1): 140 gives 1, 141 gives 2 and 210 gives 2.
     */
    private static int getRowsCellsForSize(int hei){
        int nr=2;
        final int SIZECELL=70;
        final int SIZEOFFSET=0;

        for (; (SIZEOFFSET+nr*SIZECELL)<hei; nr++);
        // The loop ends one past the count, hence the minus one.
        return nr-1;
    }
}
