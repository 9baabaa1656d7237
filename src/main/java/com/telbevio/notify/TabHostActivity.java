/*
 * Hosts the app's tab bar. It builds Home, Options (or Beginner), Apps (only when nExpertLevel is
 * 0 or more) and Notifications tabs, each backed by its own activity, and recolors them on every
 * selection. On create it loads preferences once per process, runs any automation command carried
 * in the intent data, starts NotificationService, and registers a local "Msg" receiver that
 * launches an external ogg player or asks for runtime permission groups. onResume picks the
 * visible tab from static flags shared with NotificationService, and reload restarts the activity
 * with a mode that the next onResume consumes. Static helpers that touch tabHost or parentContext
 * only work after onCreate has set those fields.
 */
package com.telbevio.notify;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;

import static com.telbevio.notify.ActivityHelpTool.last_choice;
import static com.telbevio.notify.NotificationService.TabHostActivityReloadMode;
import static com.telbevio.notify.NotificationService.appendLog;
import static com.telbevio.notify.NotificationService.bDarkTheme;
import static com.telbevio.notify.NotificationService.bHorizontalMode;
import static com.telbevio.notify.NotificationService.bSettingsAlreadyRead;
import static com.telbevio.notify.NotificationService.bTabsVisible;
import static com.telbevio.notify.NotificationService.bVocalCommandMode;
import static com.telbevio.notify.NotificationService.bWakeupOntopActivity;
import static com.telbevio.notify.NotificationService.gotAllPackages;
import static com.telbevio.notify.NotificationService.nExpertLevel;
import static com.telbevio.notify.NotificationService.passwordMessages;
import static com.telbevio.notify.NotificationService.setOption;
import static com.telbevio.notify.NotificationService.storedPreferences;
import static com.telbevio.notify.NotificationService.updateSettingFilesList;
import static com.telbevio.notify.NotificationService.updateSoundMedia;
import static com.telbevio.notify.NotificationService.upgradeConfigurationFiles;
import static com.telbevio.notify.TTSService.isPlayingOgg;

public class TabHostActivity extends TabActivity {

    private static String TAG = "NOTIFY";

    /**
     * Set to the current activity in onCreate. The static helpers (the help dialog,
     * getCustomAppContext, hasNotificationAccess) read it, so they see the most recently created
     * instance.
     */
    private static Context parentContext;

    /**
     * Passed to TextView.setTextSize(float), which treats the value as scaled pixels, for every
     * tab label.
     */
    private static int textsize = 7;

    /**
     * Time in milliseconds of the last wake in onResume. The vocal-command branch compares against
     * it so a resume right after a wake does not jump back to Home.
     */
    private static long lastTimeWaked;

    public static boolean isappstarted = false;

    /**
     * Acquires a full wake lock with ACQUIRE_CAUSES_WAKEUP on a background AsyncTask, which turns
     * the screen on. It holds the lock for about one second and then releases it. The task returns
     * null and only logs failures, so callers get no error back.
     */
    public static void wakeupScreen(final Context context) {
        (new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... args) {

                try {
                    PowerManager powerManager = (PowerManager)(context.getSystemService(Context.POWER_SERVICE));
                    // getSystemService can return null. In that case nothing is done and no error
                    // is logged.
                    if (powerManager != null) {
                        final PowerManager.WakeLock mFullWakeLock = powerManager.newWakeLock(
                                (PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),
                                "Loneworker - FULL WAKE LOCK");
                        mFullWakeLock.acquire();
                        // The one-second hold gives the screen time to come on. If the sleep is
                        // interrupted, the error is logged and the lock is still released on the
                        // next line.
                        try { Thread.sleep(1000); } catch (Exception e) {appendLog("TabHostActivity::wakeupScreen(sleep):ERROR:"+e.getMessage());}
                        mFullWakeLock.release();
                    }
                } catch (Exception e) {
                    appendLog("TabHostActivity::wakeupScreen:ERROR:"+e.getMessage());
                }
                return(null);
            }
        }).execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        appendLog("TabHostActivity::onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_host);

        parentContext = this;

        TabWidget tabWidget = getTabWidget();
        // The tab strip starts hidden. The tab-change listener below shows it on Home, or on other
        // tabs when bTabsVisible is set.
        tabWidget.setVisibility(View.GONE);

        // bSettingsAlreadyRead is static, so this block runs once per process. Because the flag
        // takes getPreferences' return value, a false result means the read is attempted again on
        // the next onCreate.
        if (!bSettingsAlreadyRead) {
            bSettingsAlreadyRead = NotificationService.getPreferences(parentContext);
            // The CALENDAR preference file is loaded together with the main preferences, and the
            // list of saved setting files is refreshed afterwards.
            storedPreferences.loadPreferencesFromFile(parentContext, "CALENDAR", 1);
            updateSettingFilesList(parentContext);
        }

        Intent mainIntent = getIntent();

        // Runs before any UI is built. When the intent carries data, solveAutomationAction
        // finishes the activity, so an automation launch does not leave the tabs on screen.
        solveAutomationAction(parentContext, mainIntent);

        // Started on every create. Starting a service that is already running just delivers
        // another start command to it.
        startService(new Intent(parentContext, NotificationService.class));

        // Get TabHost Reference
        tabHost = getTabHost();

        // Initialize TABs
        initializeTabs(parentContext);

        // Local broadcast receiver for "Msg" requests
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, new IntentFilter("Msg"));

        // TAB Change Listener
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(final String tabId) {
                // Works by index rather than tabId. Index 0 is Home because initializeTabs adds
                // that tab first.
                int i = tabHost.getCurrentTab();
                if (i == 0) { // HomeActivity
                    getTabWidget().setVisibility(View.VISIBLE);
                } else {
                    getTabWidget().setVisibility(bTabsVisible? View.VISIBLE: View.GONE);
                }
                // The selection highlight is repainted after the strip visibility is settled.
                setSelectedTab();
            }
        });

        // Notifications is added last in initializeTabs whatever the expert level, so the last
        // child of the widget is its indicator.
        int numTabs = getTabWidget().getChildCount();
        TabWidget tw = getTabWidget();
        // Setting a click listener on the indicator replaces the default tab switch, which is what
        // lets the password gate apply. switchTab called from code still reaches the tab directly.
        View tabView = tw.getChildAt(numTabs - 1);
        // The last tab (notifications) may be protected by a password
        tabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log records only whether a password is set, as "***" or empty. The value
                // itself is not written.
                appendLog("TabHostActivity::getTabWidget().getChildAt("+(passwordMessages.equals("") ? "" : "***")+")");
                if (passwordMessages.equals("")) {
                    tabHost.setCurrentTab(getTabWidget().getChildCount() - 1);
                } else {
                    checkpassword();
                }
            }
        });

        registerScreenStateReceiver();

        try {
            // gotAllPackages is static, so the installed-package scan is started at most until it
            // reports success. Using THREAD_POOL_EXECUTOR keeps it from waiting behind other
            // AsyncTasks on the default serial executor.
            if (!gotAllPackages) {
                new GetInstalledPackages(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            appendLog("TabHostActivity::onCreate:GetInstalledPackages:ERROR:" + e.getMessage());
        }
    }

    private BroadcastReceiver mBroadcastReceiverScreen = null;

    /**
     * Registered in onCreate and removed in onDestroy, so it lives as long as this activity
     * instance.
     */
    private void registerScreenStateReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mBroadcastReceiverScreen = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    // These are the same flags onResume adds when waking on top of the lock
                    // screen. Clearing them at screen-off means the next lock is not dismissed by
                    // this window.
                    int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;

                    getWindow().clearFlags(flags);

                    // The sound media state is refreshed on both screen-off and screen-on.
                    updateSoundMedia(context);
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    updateSoundMedia(context);
                }
            }
        };
        registerReceiver(mBroadcastReceiverScreen, intentFilter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered. That
     * case is absorbed here and the field is nulled.
     */
    private void unregisterScreenStateReceiver()
    {
        try {
            unregisterReceiver(mBroadcastReceiverScreen);
        } catch (IllegalArgumentException e) {
            mBroadcastReceiverScreen = null;
        }
    }

    /**
     * With no password set, the Notifications tab opens directly. Otherwise a dialog asks for the
     * password, and the tab opens only on an exact, case-sensitive match. A wrong entry just
     * closes the dialog with no message.
     */
    public void checkpassword() {
        try {
            if (passwordMessages.equals("")) {
                tabHost.setCurrentTab(getTabWidget().getChildCount() - 1);
            } else {
                final EditText input = new EditText(TabHostActivity.this);
                new AlertDialog.Builder(TabHostActivity.this).setTitle(getResources().getString(R.string.input_password_messages)).
                        setMessage(getResources().getString(R.string.input_password_messages_text)).setView(input).
                        setPositiveButton(getResources().getString(R.string.set_password_messages_SET),
                                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String password = input.getText().toString();

                        appendLog("TabHostActivity:checkpassword:password entered");

                        if (passwordMessages.equals(password)) {
                            tabHost.setCurrentTab(getTabWidget().getChildCount() - 1);
                        }
                    }
                }).
                        setNegativeButton(getResources().getString(R.string.cancel_setting),
                                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                }).show();
            }
        } catch (Exception e) {
            appendLog("TabHostActivity::checkpassword:TabWidget:"+e.getMessage());
        }
    }
    /**
     * Dispatches on the "type" extra. Senders must include it, because equals is called on the
     * extra's value. Types not listed below are ignored.
     */
    BroadcastReceiver onNotice= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String do_action = intent.getStringExtra("type");
            if (do_action.equals("runMxPlayer")) {
                try {
                    // The player lookup is repeated on each request, so installing or disabling a
                    // player takes effect without a restart.
                    MXpackageInfo = getMXPackageInfo(parentContext);
                    if (MXpackageInfo == null) {
                        // The ogg-playing flag is cleared when no player is found, so playback is
                        // not treated as running.
                        isPlayingOgg = false;
                        Toast.makeText(parentContext, "MXPlayer not found!", Toast.LENGTH_SHORT).show();
                    } else {

                        String ogg_filename = intent.getStringExtra("filename");
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setPackage(MXpackageInfo.packageName);
                        intent2.setClassName(MXpackageInfo.packageName, MXpackageInfo.activityName);
                        // The "filename" extra is parsed as a URI and sent with type audio/ogg to
                        // the exact package and activity that getMXPackageInfo returned.
                        intent2.setDataAndType(Uri.parse(ogg_filename), "audio/ogg");
                        intent2.putExtra("return_result", true);
                        intent2.putExtra("position", 0);

                        // When this activity returns, onActivityResult sees MXPLAYERREQUESTCODE
                        // and clears isPlayingOgg.
                        startActivityForResult(intent2, MXPLAYERREQUESTCODE);
                        appendLog("tabHostActivity::onReceive_MXRun():startIntentMXP");
                    }
                } catch (Exception e) {
                    appendLog("tabHostActivity::onReceive_MXRun():ERROR:" + e.getMessage());
                    isPlayingOgg = false;
                }
            } else if (do_action.equals("ask_phone_permissions")) {
                appendLog("tabHostActivity::onReceive(ask_phone_permissions)");
                // A request is made if any one of the three phone permissions is missing.
                // requestPhonePermissions then asks for all three together.
                if (!hasPermission(parentContext, permissions_phone_list[0]) ||
                    !hasPermission(parentContext, permissions_phone_list[1]) ||
                    !hasPermission(parentContext, permissions_phone_list[2])) {
                    requestPhonePermissions();
                }
            } else if (do_action.equals("ask_contacts_permissions")) {
                appendLog("tabHostActivity::onReceive(ask_contacts_permissions)");
                if (!hasPermission(parentContext, permissions_contacts_list[0])) {
                    requestContactsPermissions();
                }
            } else if (do_action.equals("ask_readwrite_permissions")) {
                appendLog("tabHostActivity::onReceive(ask_readwrite_permissions)");
                // Read and write storage are checked and requested as a pair under one request
                // code.
                if (!hasPermission(parentContext, permissions_readwrite_list[0]) ||
                    !hasPermission(parentContext, permissions_readwrite_list[1])) {
                    requestReadWritePermissions();
                }
            } else if (do_action.equals("ask_record_permissions")) {
                appendLog("tabHostActivity::onReceive(ask_record_permissions)");
                if (!hasPermission(parentContext, permissions_record_list[0])) {
                    requestRecordPermissions();
                }
            } else if (do_action.equals("ask_activity_permission")) {
                appendLog("tabHostActivity::onReceive(ask_activity_permission)");
                if (!hasPermission(parentContext, permissions_activity_list[0])) {
                    requestActivityPermissions();
                }
            }
        }
    };

    /**
     * An already-running instance that receives a new intent handles automation commands the same
     * way onCreate does.
     */
    @Override
    protected void onNewIntent(Intent mainIntent) {
        super.onNewIntent(mainIntent);

        solveAutomationAction(parentContext, mainIntent);
    }

    /**
     * The intent's data string is the command. "ENABLE" and "DISABLE" toggle the ENABLE option,
     * and anything containing "CONFIGURE" loads a named settings file. Once data is present the
     * activity finishes, even for an unrecognised command.
     */
    private void solveAutomationAction(final Context context, Intent mainIntent) {
        Uri data = mainIntent.getData();
        if (data != null) {
            String curr_action = data.toString();
            appendLog("TabHostActivity::onCreate:command:"+curr_action);
            if (curr_action.equals("ENABLE")) {
                setOption(getApplicationContext(), NotificationService.OPTIONS.ENABLE, true);
            } else if (curr_action.equals("DISABLE")) {
                setOption(getApplicationContext(), NotificationService.OPTIONS.ENABLE, false);
            } else if (curr_action.contains("CONFIGURE")) {
                try {
                    // The first ten characters are skipped. For example, "CONFIGURE:home" gives
                    // "home". A shorter string throws, which the empty catch absorbs, so no toast
                    // appears.
                    String filename_settings = curr_action.substring(10);
                    // The boolean result chooses between the restored toast and the missing-file
                    // toast. Both toasts append the file name.
                    if (storedPreferences.loadPreferencesFromFile(context, filename_settings, 0)) {
                        Toast.makeText(context, context.getResources().getString(R.string.settings_file_restored_text) + " " + filename_settings, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.no_settings_file_warning_text) + " " + filename_settings, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {}
            }
            finish();
        }
    }

    /**
     * Matched in onActivityResult to recognise the return from the external player.
     */
    private final static int MXPLAYERREQUESTCODE = 1001;  // The request code
    private final String PACKAGE_NAME_PRO =  "com.mxtech.videoplayer.pro";
    private final String PACKAGE_NAME_AD =  "com.mxtech.videoplayer.ad";
    private final String PLAYBACK_ACTIVITY_PRO = "com.mxtech.videoplayer.ActivityScreen";
    private final String PLAYBACK_ACTIVITY_AD = "com.mxtech.videoplayer.ad.ActivityScreen";
    /**
     * getMXPackageInfo returns the first enabled entry, so this order decides which player wins
     * when both are installed.
     */
    private final MXPackageInfo[] PACKAGES = new MXPackageInfo[] {
            new MXPackageInfo(PACKAGE_NAME_PRO, PLAYBACK_ACTIVITY_PRO), // Pro first, free second.
            new MXPackageInfo(PACKAGE_NAME_AD, PLAYBACK_ACTIVITY_AD),
    };
    /**
     * Holds the player chosen by the latest "runMxPlayer" request, or null when none was found.
     */
    MXPackageInfo MXpackageInfo = null;

    /**
     * Each unregistration has its own try, so a failure in the first still lets the screen
     * receiver be removed.
     */
    @Override
    public void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
        } catch (Exception e) {
            appendLog("TabHostActivity::onDestroy:unregisterReceiver(LocalBroadcastManager):ERROR:"+e.getMessage());
        }
        try {
            unregisterScreenStateReceiver();
        } catch (Exception e) {
            appendLog("TabHostActivity::onDestroy:unregisterScreenStateReceiver:ERROR:"+e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Static so the static helpers (initializeTabs, switchTab, setSelectedTab) can reach it. It is
     * assigned in onCreate before initializeTabs is called.
     */
    public static TabHost tabHost;

    @Override
    public void onResume() {
        appendLog("TabHostActivity::onResume:bWakeupOntopActivity:" +
                String.valueOf(bWakeupOntopActivity) + ", TabHostActivityReloadMode:" + TabHostActivityReloadMode);

        // Orientation is reapplied on every resume, so a change to bHorizontalMode takes effect
        // the next time the activity comes forward.
        if (bHorizontalMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // This is a one-shot wake request. The screen is woken, the window is allowed over the
        // lock screen, and the Notifications tab is shown.
        if (bWakeupOntopActivity) {
            wakeupScreen(parentContext);
            lastTimeWaked = new Date().getTime();

            int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
            getWindow().addFlags(flags);

            // Notifications sits at index 3 when the Apps tab exists and at 2 otherwise. For
            // example, with nExpertLevel -1 the tabs are Home, Beginner, Notifications, so index 2
            // is used.
            switchTab(!(nExpertLevel < 0)? 3 : 2); // MessageActivity
            // Cleared so later resumes take the normal path.
            bWakeupOntopActivity = false;
        } else {
            // Mode 1 is set through reload and opens the Options tab on the restarted instance.
            if (TabHostActivityReloadMode == 1) {
                switchTab(1); // OptionsActivity
            } else {
                if (bVocalCommandMode) {
                    long curr_time = new Date().getTime();
                    // In vocal command mode, Home is shown unless a wake happened within the last
                    // 2500 ms. For example, a resume 1000 ms after a wake stays on Notifications,
                    // while one 3000 ms after switches to Home.
                    if ((curr_time - lastTimeWaked) > 2500) {
                        switchTab(0); // HomeActivity
                    }
                }
            }
        }
        // The reload mode is reset so it applies to one resume only.
        TabHostActivityReloadMode = 0;
        super.onResume();
    }

    /**
     * Stores the mode in the shared static, then finishes and restarts this activity with its own
     * intent. The new instance's onResume reads the mode. Both overridePendingTransition(0, 0)
     * calls and the NO_ANIMATION flag suppress the transition animations.
     */
    public void reload(int mode)
    {
        TabHostActivityReloadMode = mode;
        appendLog("tabHostActivity::reload("+String.valueOf(TabHostActivityReloadMode)+")");

        Intent intent = getIntent();

        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Call finish
        finish();

        overridePendingTransition(0, 0);
        // Restart activity with your intent, like normally
        startActivity(intent);
    }

    /**
     * Rebuilds the tabs from scratch and ends on Home. Each tab is added in its own try, so one
     * failing tab does not stop the rest. The result is three tabs when nExpertLevel is negative
     * and four otherwise.
     */
    public static void initializeTabs(Context context) {

        /** Create Home Tab */

        String label0_home = context.getResources().getString(R.string.tab_home);
        String label1_options = context.getResources().getString(R.string.tab_options);
        String label2_app = context.getResources().getString(R.string.tab_app);
        String label3_msg = context.getResources().getString(R.string.tab_notifications);
        // These are the light-theme icons. Each one is swapped for its white variant below when
        // bDarkTheme is set.
        int iconidhome = R.drawable.icon_tab_home;
        int iconidoptions = R.drawable.icon_tab_settings;
        int iconidapp = R.drawable.icon_tab_apps;
        int iconidmsg = R.drawable.icon_tab_list;

        try {
            // Clearing first means a repeat call, for example after a theme or level change,
            // rebuilds the tabs instead of appending duplicates.
            tabHost.clearAllTabs();
        } catch (Exception e) {
            appendLog("tabHostActivity::initializeTabs(clearAllTabs):ERROR:"+e.getMessage());
        }
        try {
            Intent intentHome = new Intent().setClass(context, HomeActivity.class);
            TextView tv = new TextView(context);
            tv.setText(label0_home);
            tv.setTextColor((bDarkTheme?  Color.WHITE : Color.BLACK));
            if (bDarkTheme) {
                iconidhome = R.drawable.icon_tab_home_white;
            }
            tv.setCompoundDrawablesWithIntrinsicBounds(0, iconidhome, 0, 0);
            tv.setTextSize(textsize);
            tv.setPadding(0, 6, 0, 6);
            tv.setGravity(Gravity.CENTER);
            TabSpec tabSpecHome = tabHost.newTabSpec("home").setIndicator(tv).setContent(intentHome);
            tabHost.addTab(tabSpecHome);
        } catch (Exception e) {
            appendLog("tabHostActivity::initializeTabs(addTab0):ERROR:"+e.getMessage());
        }

        appendLog("tabHostActivity::initializeTabs(0)");

        /** Create Options Tab */
        try {
            Intent intentOptions;
            // Beginners get BeginnerActivity in the same slot, so index 1 is the options-style tab
            // at every level.
            if (nExpertLevel < 0) {
                intentOptions = new Intent().setClass(context, BeginnerActivity.class);
            } else {
                intentOptions = new Intent().setClass(context, OptionsActivity.class);
            }
            TextView tv1 = new TextView(context);
            tv1.setText(label1_options);
            tv1.setTextColor((bDarkTheme? Color.WHITE : Color.BLACK));
            if (bDarkTheme) {
                iconidoptions = R.drawable.icon_tab_settings_white;
            }
            tv1.setCompoundDrawablesWithIntrinsicBounds(0, iconidoptions, 0, 0);
            tv1.setTextSize(textsize);
            tv1.setPadding(0, 6, 0, 6);
            tv1.setGravity(Gravity.CENTER);
            TabSpec tabSpecOptions = tabHost.newTabSpec("options").setIndicator(tv1).setContent(intentOptions);
            tabHost.addTab(tabSpecOptions);

        } catch (Exception e) {
            appendLog("tabHostActivity::initializeTabs(addTab1):ERROR:"+e.getMessage());
        }

        appendLog("tabHostActivity::initializeTabs(1)");

        // The Apps tab exists only at level 0 or above. Its presence shifts the Notifications
        // index from 2 to 3.
        if (nExpertLevel >= 0) {
            try {
                Intent intentApp = new Intent().setClass(context, SettingApps.class);
                TextView tv2 = new TextView(context);
                tv2.setText(label2_app);
                tv2.setTextColor((bDarkTheme? Color.WHITE : Color.BLACK));
                if (bDarkTheme) {
                    iconidapp = R.drawable.icon_tab_apps_white;
                }
                tv2.setCompoundDrawablesWithIntrinsicBounds(0, iconidapp, 0, 0);
                tv2.setTextSize(textsize);
                tv2.setPadding(0, 6, 0, 6);
                tv2.setGravity(Gravity.CENTER);
                TabSpec tabSpecApp = tabHost.newTabSpec("app").setIndicator(tv2).setContent(intentApp);
                tabHost.addTab(tabSpecApp);
            } catch (Exception e) {
                appendLog("tabHostActivity::initializeTabs(addTab2):ERROR:" + e.getMessage());
            }
            appendLog("tabHostActivity::initializeTabs(2)");
        }
        try {
            Intent intentMsg = new Intent().setClass(context, MessageActivity.class);
            TextView tv4 = new TextView(context);
            tv4.setText(label3_msg);
            tv4.setTextColor((!bDarkTheme? Color.BLACK : Color.WHITE));
            if (bDarkTheme) {
                iconidmsg = R.drawable.icon_tab_list_white;
            }
            tv4.setCompoundDrawablesWithIntrinsicBounds(0, iconidmsg, 0, 0);
            tv4.setTextSize(textsize);
            tv4.setPadding(0, 6, 0, 6);
            tv4.setGravity(Gravity.CENTER);
            TabSpec tabSpecMsg = tabHost.newTabSpec("notifications").setIndicator(tv4).setContent(intentMsg);
            tabHost.addTab(tabSpecMsg);
        } catch (Exception e) {
            appendLog("tabHostActivity::initializeTabs(addTab3):ERROR:"+e.getMessage());
        }

        appendLog("tabHostActivity::initializeTabs(3)");

        try {
            tabHost.setCurrentTab(0); // HomeActivity
            // The first highlight is painted here, because the tab-change listener may not fire
            // for the initial tab.
            setSelectedTab();
        } catch (Exception e) {
            appendLog("tabHostActivity::initializeTabs(setCurrentTab):ERROR:"+e.getMessage());
        }
    }

    /**
     * Paints the current tab's background with a highlight and every other tab with a plain
     * background, using a light or dark pair chosen by bDarkTheme.
     */
    private static void setSelectedTab() {
        try {
            for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                if (i == tabHost.getCurrentTab()) {
                    if (!bDarkTheme) {
                        tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.rgb(208,240,240)); //Selected
                    } else {
                        tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.rgb(64,96,96)); //Selected
                    }
                } else {
                    if (!bDarkTheme) {
                        tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.rgb(240,240,240)); //Unselected
                    } else {
                        tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.rgb(32,32,32)); //Unselected
                    }
                }
            }
        } catch (Exception e) {
            appendLog("tabHostActivity::setSelectedTab:ERROR:"+e.getMessage());
        }
    }

    /**
     * Switches by index, so callers must use the layout built by initializeTabs: 0 for Home, 1 for
     * Options, and the last index for Notifications. The highlight is repainted even if the switch
     * throws.
     */
    public static void switchTab(int tab_num) {
        try {
            appendLog("TabHostActivity::switchTab("+String.valueOf(tab_num)+")");
            tabHost.setCurrentTab(tab_num);
        } catch (Exception e) {
            appendLog("tabHostActivity::initializeTabs(switchTab:ERROR:"+ e.getMessage() + ")");
        }
        setSelectedTab();
    }

    /**
     * Shows a dialog with a filter box above a scrolling radio list built from
     * ActivityHelpTool.items. OK stores the chosen index and opens that help entry, and VIDEOS
     * opens the video playlist. Views are created with parentContext, while preferences and help
     * use the context passed in.
     */
    public static void openHelpChoiceDialog(final Context context) {
        try {
            final EditText editBox = new EditText(parentContext);
            editBox.setHint("(Filter)");

            ScrollView scrollView = new ScrollView(parentContext);

            RadioGroup radioGroup = new RadioGroup(parentContext);

            // Each entry in items is a string resource id, resolved here to its display name.
            String[] items_name = new String[ActivityHelpTool.items.length];
            for (int i = 0; i < ActivityHelpTool.items.length; i++) {
                items_name[i] = parentContext.getResources().getString(ActivityHelpTool.items[i]);
            }
            int count = items_name.length;

            for (int i = 0; i < count; i++) {
                RadioButton radioButton = new RadioButton(parentContext);
                radioButton.setText(items_name[i]);
                // The string resource id doubles as the view id, used by the filter below
                radioButton.setId(ActivityHelpTool.items[i]);
                radioGroup.addView(radioButton);
                // Pre-checks the entry saved by the previous OK, so the dialog opens on the last
                // choice.
                if (i == last_choice) {
                    radioButton.setChecked(true);
                }
            }
            scrollView.addView(radioGroup);

            final LinearLayout linearLayout = new LinearLayout(parentContext);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.addView(editBox);
            linearLayout.addView(scrollView);

            AlertDialog.Builder dialog;
            dialog = new AlertDialog.Builder(parentContext);

            dialog.setView(linearLayout);

            dialog.setTitle("This is the title of alert dialog");

            editBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Matching is a lowercase substring test against either the item's name or its
                    // longer text from items_text. Non-matching buttons are set to GONE, not
                    // removed, so the same views can come back.
                    String searchToken = editBox.getText().toString().toLowerCase();
                    for (int i = 0; i < ActivityHelpTool.items.length; i++) {
                        String item_text = parentContext.getResources().getString(ActivityHelpTool.items[i]).toLowerCase();
                        String item_tool_text = parentContext.getResources().getString(ActivityHelpTool.items_text[i]).toLowerCase();

                        // The lookup relies on each button's view id having been set to its string
                        // resource id.
                        final RadioButton tv = (RadioButton) linearLayout.findViewById(ActivityHelpTool.items[i]);

                        if ((item_text.contains(searchToken)) || (item_tool_text.contains(searchToken))) {
                            tv.setVisibility(View.VISIBLE);
                        } else {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Checks buttons in list order and acts on the checked one. A RadioGroup
                        // keeps at most one checked. A checked button hidden by the filter still
                        // counts.
                        for (int i = 0; i < items_name.length; i++) {
                            final RadioButton tv = (RadioButton) linearLayout.findViewById(ActivityHelpTool.items[i]);
                            if (tv.isChecked()) {
                                last_choice = i;
                                // The index is saved under "help_item_index" and prev_index is
                                // reset to 0 before the chosen help entry is shown.
                                storedPreferences.setPreferenceIntVariable(context, "help_item_index", last_choice);
                                ActivityHelpTool.prev_index = 0;
                                ActivityHelpTool.checkHelpDialogue(context, last_choice, true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG,"TabHostActivity::openHelpChoiceDialog:"+e.getMessage());
                    }
                }
            })
                    .setNegativeButton(context.getResources().getString(R.string.cancel_setting),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            })
                    .setNeutralButton("VIDEOS", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goToYouTubeSite(context);
                }
            }).setCancelable(false).setTitle(context.getResources().getString(R.string.set_help_item)).create().show();
        } catch (Exception e) {
            appendLog("tabHostActivity::openHelpChoiceDialog:ERROR1:"+e.getMessage());
        }
    }

    /**
     * Tries the store app's own URI scheme first. If no app handles it, the same package is opened
     * as a web page. A toast appears when neither can be opened. The flag chooses which of the two
     * stores is used.
     */
    public static void goToMyApp(Context context, boolean googlePlay, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse((googlePlay ? "market://details?id=" : "amzn://apps/android?p=") + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse((googlePlay ? "http://play.google.com/store/apps/details?id="
                                : "http://www.amazon.com/gp/mas/dl/android?p=") + packageName)));
            } catch (ActivityNotFoundException e1) {
                Toast.makeText(context, "Oops, Can't reach market !", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void goToMySite(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/Notifier/"));
            // NEW_TASK lets this start from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Oops, Can't reach Site !", Toast.LENGTH_SHORT).show();
        }
    }

    public static void goToYouTubeSite(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/playlist?list=PLAYLIST_ID_PLACEHOLDER"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Oops, Can't reach Site !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The page name is inserted as-is between a fixed base path and ".html".
     */
    public static void goToYouTubePage(Context context, String page) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://app-site.example/GOOGLEREDIRECT7/" + page + ".html"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Oops, Can't reach Site !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps a settings section to its video page name, with SEPOPMODES and SEPSPECOPMODES sharing
     * one page. Any other option leaves the page empty and opens nothing.
     */
    public static void goToYouTubePage(Context context, NotificationService.OPTIONS option) {
        try {
            String page;
            if (option == NotificationService.OPTIONS.SEPMAIN) {
                page = "vid3b";
            } else if (option == NotificationService.OPTIONS.SEPAUDIOGEN) {
                page = "vid3b1";
            } else if (option == NotificationService.OPTIONS.SEPSAVERESTORE) {
                page = "vid3b2";
            } else if (option == NotificationService.OPTIONS.SEPBLUETOOTH) {
                page = "vid3b3";
            } else if (option == NotificationService.OPTIONS.SEPBLUETOOTHDEMO) {
                page = "vid3b3demo";
            } else if (option == NotificationService.OPTIONS.SEPAUTOENABLE) {
                page = "vid3c";
            } else if (option == NotificationService.OPTIONS.SEPAVVISI) {
                page = "vid3d";
            } else if (option == NotificationService.OPTIONS.SEPAVVISOCHIAMATA) {
                page = "vidA1";
            } else if (option == NotificationService.OPTIONS.SEPNOTIFICHEAPP) {
                page = "vid3e";
            } else if (option == NotificationService.OPTIONS.SEPOPMODES
                    || option == NotificationService.OPTIONS.SEPSPECOPMODES) {
                page = "vid3f";
            } else if (option == NotificationService.OPTIONS.SEPVOCALCOMMANDS) {
                page = "vid3f1";
            } else if (option == NotificationService.OPTIONS.SEPVOCALCOMMANDMODE) {
                page = "vid3f1b";
            } else if (option == NotificationService.OPTIONS.SEPJAVA) {
                page = "vid3j";
            } else if (option == NotificationService.OPTIONS.SEPTTS) {
                page = "vid3g";
            } else if (option == NotificationService.OPTIONS.SEPASPECT) {
                page = "vid3h";
            } else {
                page = "";
            }
            if (!page.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://app-site.example/GOOGLEREDIRECT7/" + page + ".html"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Oops, Can't reach Site !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Walks PACKAGES in order and returns the first one that is installed and enabled.
     * NameNotFoundException means not installed, and the next entry is tried. Returns null when
     * none qualifies.
     */
    private MXPackageInfo getMXPackageInfo(Context ctx) {
        for (final MXPackageInfo p : PACKAGES) {
            try {
                if (ctx.getPackageManager().getApplicationInfo(p.packageName, 0).enabled)
                {
                    appendLog("TabHostActivity::getMXPackageInfo:"+p.packageName);
                    return p;
                }
            } catch (PackageManager.NameNotFoundException ignore) { }
        }
        appendLog("TabHostActivity::getMXPackageInfo:ABSENT!");
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The playing flag is cleared whatever resultCode the player returns, including cancel.
        if (requestCode == MXPLAYERREQUESTCODE) {
            appendLog("TabHostActivity::onActivityResult(MXPLAYERREQUESTCODE):resultCode:"+resultCode);
            isPlayingOgg = false;
        }    }

    /**
     * Pairs a package name with the activity class to launch inside it. It is an inner class
     * because PACKAGES builds it from instance fields.
     */
    private class MXPackageInfo {
        final String packageName;
        final String activityName;
        MXPackageInfo(String packageName, String activityName) {
            this.packageName = packageName;
            this.activityName = activityName;
        }
    }

    /**
     * Reads the secure setting listing the enabled notification listeners and tests whether this
     * package name appears anywhere in it. A missing setting or any error gives false. It uses
     * parentContext, so onCreate must have run.
     */
    public static boolean hasNotificationAccess() {
        try {
            String notificationListenerSets = Settings.Secure.getString(getCustomAppContext().getContentResolver(), "enabled_notification_listeners");
            String packageName = getCustomAppContext().getApplicationContext().getPackageName();
            if (notificationListenerSets == null) {
                return false;
            }
            return notificationListenerSets.indexOf(packageName) != -1;
        } catch (Exception e) {
            appendLog("HomeActivity::hasNotificationAccess:ERROR:"+e.getMessage());
        }
        return false;
    }

    public static Context getCustomAppContext() {
        return parentContext;
    }

    /**
     * Below API 23 permissions are granted at install, so the method returns true. An exception
     * during the check also leaves the result true.
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean hasIt = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(permission) !=
                    PackageManager.PERMISSION_GRANTED)
            {
                hasIt = false;
            }
        } catch (Exception e) {
            appendLog("tabHostActivity::hasPermission:ERROR:"+e.getMessage());
        }
        return hasIt;
    }

    /**
     * Array order matters. onNotice tests these arrays by index, and onRequestPermissionsResult
     * reads the third phone entry.
     */
    static String[] permissions_phone_list = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE};
    /**
     * Request codes 301 to 305 let onRequestPermissionsResult tell which group the user answered.
     */
    static final int PHONE_PERMISSIONS = 301;
    static String[] permissions_contacts_list = new String[]{Manifest.permission.READ_CONTACTS};
    static final int CONTACTS_PERMISSIONS = 302;
    static String[] permissions_readwrite_list = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    static final int READWRITE_PERMISSIONS = 303;
    static String[] permissions_record_list = new String[]{Manifest.permission.RECORD_AUDIO};
    static final int RECORD_PERMISSIONS = 304;
    static String[] permissions_activity_list = new String[]{Manifest.permission.ACTIVITY_RECOGNITION};
    static final int ACTIVITY_PERMISSIONS = 305;

    /**
     * requestPermissions exists only from API 23, so on older devices this does nothing.
     */
    private void requestPhonePermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(permissions_phone_list, PHONE_PERMISSIONS);
            appendLog("TabHostActivity::requestPhonePermissions()");
        }
    }

    private void requestContactsPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(permissions_contacts_list, CONTACTS_PERMISSIONS);
            appendLog("TabHostActivity::requestPhonePermissions()");
        }
    }

    private void requestRecordPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(permissions_record_list, RECORD_PERMISSIONS);
            appendLog("TabHostActivity::requestRecordPermissions()");
        }
    }

    private void requestReadWritePermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(permissions_readwrite_list, READWRITE_PERMISSIONS);
            appendLog("TabHostActivity::requestReadWritePermissions()");
        }
    }

    private void requestActivityPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(permissions_activity_list, ACTIVITY_PERMISSIONS);
            appendLog("TabHostActivity::requestActivityPermissions()");
        }
    }

    /**
     * Only the storage request triggers work, running upgradeConfigurationFiles whether or not
     * access was granted. For phone permissions, the outcome of the third entry is logged. Result
     * arrays shorter than three entries make that index throw, and the error is logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (requestCode == PHONE_PERMISSIONS) {
                appendLog("TabHostActivity::onRequestPermissionsResult("+permissions[2]+":"+grantResults[2]+")");
            } else if (requestCode == CONTACTS_PERMISSIONS) {
                // nothing to do
            } else if (requestCode == RECORD_PERMISSIONS) {
                // nothing to do
            } else if (requestCode == READWRITE_PERMISSIONS) {
                upgradeConfigurationFiles(parentContext);
            }
        } catch (Exception e) {
                appendLog("tabHostActivity::onRequestPermissionsResult:ERROR:" + e.getMessage() + ")");
        }
    }
}
