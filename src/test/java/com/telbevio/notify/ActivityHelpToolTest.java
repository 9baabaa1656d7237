/*
 * Robolectric tests of the app's help screens, driven through the TabHostActivity a launcher
 * intent opens. Help is opened from the choice dialog, from openHelpDialog with a command after
 * the button label, from checkHelpDialogue with an item index or a special code above 10000, and
 * from the banner on the last tab. Each check reads the next started activity and builds
 * ActivityHelpTool from that intent. The statics the help gate reads are reset in setUp, and the
 * ones the commands change are put back in tearDown, so every test starts from the same state.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityHelpToolTest {

    private Context app;
    private ShadowApplication system;
    /**
     * Saved in setUp and put back in tearDown, because the tests below change them (for example
     * >RESTORELANG moves the language code).
     */
    private String notifyApps;
    private String languageCode;

    @Before
    public void setUp() {
        // one LocalBroadcastManager per process, as on a device, not one left by an earlier test's app
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        system = shadowOf(RuntimeEnvironment.getApplication());
        // While this is false checkHelpDialogue starts nothing, even when forced (see the end of
        // repeatsNoMoreWarningsAndAnUnstartedAppSuppressHelp).
        TabHostActivity.isappstarted = true;
        // Cleared so that an index opened in an earlier test does not count as a repeat here.
        ActivityHelpTool.prev_index = 0;
        NotificationService.bNoMoreWarnings = false;
        NotificationService.nExpertLevel = -1;
        // Phase 8 is the last phase the beginner wizard stores, and
        // specialCodesFollowTheirPrecedenceAndPhaseRules shows codes such as 10005 opening only at
        // that phase.
        NotificationService.initial_phase = 8;
        notifyApps = NotificationService.notify_apps;
        languageCode = TTSService.ttsLanguageCode;
    }

    @After
    public void tearDown() {
        TabHostActivity.isappstarted = false;
        NotificationService.bNoMoreWarnings = false;
        NotificationService.initial_phase = 0;
        NotificationService.bdonotrepeat = true;
        NotificationService.bAccodaDuranteTelefonata = true;
        NotificationService.lasttime_RESTART = 0;
        NotificationService.storedversion = "";
        NotificationService.notify_apps = notifyApps;
        TTSService.ttsLanguageCode = languageCode;
    }

    /**
     * Builds the host from the launcher intent and runs the main looper. It then drains every
     * activity started during start-up, so that the next getNextStartedActivity returns only what
     * the test itself triggers.
     */
    private TabHostActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, TabHostActivity.class.getName());
        TabHostActivity host = Robolectric.buildActivity(TabHostActivity.class, launch).setup().get();
        AppStart.idle();
        while (system.getNextStartedActivity() != null) { }
        return host;
    }

    /**
     * Takes the next started activity, fails unless it is ActivityHelpTool, and returns the intent
     * so a test can build the help screen from it.
     */
    private Intent startedHelp() {
        Intent intent = system.getNextStartedActivity();
        assertEquals(ActivityHelpTool.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private int openedHelpId() {
        // The help index the intent carries; 0 when the extra is missing.
        return startedHelp().getIntExtra("helpid", 0);
    }

    /**
     * Position of a string resource id in ActivityHelpTool.items, the index checkHelpDialogue
     * takes; an id not in the array runs past its end and throws ArrayIndexOutOfBoundsException.
     */
    private static int itemIndex(int stringId) {
        int i = 0;
        while (ActivityHelpTool.items[i] != stringId) i++;
        return i;
    }

    @Test
    public void helpChoiceFiltersAndOpensAnItemWhoseButtonsRunTheirCommands() {
        TabHostActivity host = launch();
        TabHostActivity.openHelpChoiceDialog(host);
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup list = (ViewGroup) shadowOf(choice).getView();
        ((EditText) list.getChildAt(0)).setText("phone permission");
        // The radio buttons use the items' string resource ids as their view ids.
        RadioButton phone = list.findViewById(R.string.help_item_PERMESSI_TELEFONO);
        assertEquals(View.VISIBLE, phone.getVisibility());
        assertEquals(View.GONE, list.findViewById(R.string.help_item_widget).getVisibility());
        phone.setChecked(true);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        ActivityHelpTool help = Robolectric.buildActivity(ActivityHelpTool.class, startedHelp()).setup().get();
        // A help text resource holds the title and the body separated by "###".
        String[] text = help.getString(R.string.help_item_PERMESSI_TELEFONO_text).split("###");
        assertEquals(text[0], ((TextView) help.findViewById(R.id.titleCentral)).getText().toString());
        assertEquals(text[1], ((TextView) help.findViewById(R.id.textCentral)).getText().toString());
        assertEquals(R.drawable.image_20_permessi, shadowOf(((ImageView) help.findViewById(R.id.imageFIG)).getDrawable()).getCreatedFromResId());
        assertEquals(help.getString(R.string.tab_permissions), ((TextView) help.findViewById(R.id.but1)).getText().toString());

        // The no-more-warnings box stores bNoMoreWarnings as a preference right away.
        help.findViewById(R.id.checknowarnings).performClick();
        assertTrue(NotificationService.storedPreferences.getPreferenceBooleanVariable(help, "bNoMoreWarnings", false));
        // Quitting runs the item's command; for the phone permission item that is a permission
        // request on the host activity, checked once the looper has run.
        help.findViewById(R.id.buttonQuit).performClick();
        AppStart.idle();
        assertTrue(help.isFinishing());
        assertArrayEquals(TabHostActivity.permissions_phone_list, shadowOf((Activity) host).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * Opens help index 700, forced, with the command in the slot after the "OK" label. prev_index
     * is cleared first so that each call opens a new screen instead of counting as a repeat of the
     * one before.
     */
    private ActivityHelpTool helpWithCommand(Context context, String command) {
        ActivityHelpTool.prev_index = 0;
        ActivityHelpTool.openHelpDialog(context, true, 700, "Title###Text", 0, 0, "", "OK", command, "", "", "", "", Integer.MAX_VALUE, 0, "");
        return Robolectric.buildActivity(ActivityHelpTool.class, startedHelp()).setup().get();
    }

    @Test
    public void buttonCommandsSwitchTabsOpenSettingsRestoreTheLanguageAndSelfTest() {
        TabHostActivity host = launch();
        helpWithCommand(host, ">O").findViewById(R.id.buttonQuit).performClick();
        assertTrue(host.getCurrentActivity() instanceof BeginnerActivity);
        // The tab switch may start activities of its own; they are drained so the settings intent
        // below is the next one read.
        while (system.getNextStartedActivity() != null) { }

        helpWithCommand(host, ">ACCESS").findViewById(R.id.buttonQuit).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, system.getNextStartedActivity().getAction());

        helpWithCommand(host, ">RESTORELANG").findViewById(R.id.buttonQuit).performClick();
        assertEquals("eng_ENG", NotificationService.storedPreferences.getPreferenceStringVariable(app, "choosenLanguageCode", ""));
        // RESTORELANG stores "eng_ENG" and starts TTSService with CHECK_LANGUAGE. The loop skips
        // any other services started before it, and it throws if no TTSService was started.
        Intent check;
        do {
            check = system.getNextStartedService();
        } while (!check.getComponent().getClassName().equals(TTSService.class.getName()));
        assertEquals(TTSService.TTSCOMMAND.CHECK_LANGUAGE.ID, check.getIntExtra("idcmd", -1));

        // The self-test is checked through the status notification's text, which is read here with
        // bStatusIcon set.
        NotificationService.bStatusIcon = true;
        helpWithCommand(host, ">SELFTEST").findViewById(R.id.buttonQuit).performClick();
        assertTrue(NotificationService.notificationText.endsWith("(com.telbevio.notify) SELF-TEST"));
    }

    /**
     * Returns openHelpDialog's answer on whether the help opened.
     */
    private static boolean open(Context context, boolean forced, int index) {
        return ActivityHelpTool.openHelpDialog(context, forced, index, "Title###Text", 0, 0, "", "OK", "", "", "", "", "", 2, 0, "");
    }

    @Test
    public void repeatsNoMoreWarningsAndAnUnstartedAppSuppressHelp() {
        TabHostActivity host = launch();
        // The same index 900 four times, not forced: the first call opens, the next two are
        // refused, and the fourth opens again.
        assertTrue(open(host, false, 900));
        assertFalse(open(host, false, 900));
        assertFalse(open(host, false, 900));
        assertTrue(open(host, false, 900));

        NotificationService.bNoMoreWarnings = true;
        // bNoMoreWarnings refuses only unforced help; the forced call still opens.
        assertFalse(open(host, false, 901));
        assertTrue(open(host, true, 901));

        TabHostActivity.isappstarted = false;
        while (system.getNextStartedActivity() != null) { }
        // Even a forced item opens nothing once isappstarted is false.
        ActivityHelpTool.checkHelpDialogue(host, itemIndex(R.string.help_item_widget), true);
        assertNull(system.getNextStartedActivity());
    }

    @Test
    public void smsHelpOpensWithoutADefaultSmsApp() {
        TabHostActivity host = launch();
        ActivityHelpTool.checkHelpDialogue(host, itemIndex(R.string.help_item_sms), true);
        // Robolectric's device has no default SMS app, so the text sent is
        // help_item_sms_text_nolocal with "xxx" removed.
        assertEquals(host.getString(R.string.help_item_sms_text_nolocal).replace("xxx", ""), startedHelp().getStringExtra("helptext"));
    }

    @Test
    public void specialCodesFollowTheirPrecedenceAndPhaseRules() {
        TabHostActivity host = launch();
        // Without listener access, code 10005 opens help 10002; once the secure setting names this
        // app's NotificationService, it opens 10003 instead.
        ActivityHelpTool.checkHelpDialogue(host, 10005, true);
        assertEquals(10002, openedHelpId());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.telbevio.notify/com.telbevio.notify.NotificationService");
        ActivityHelpTool.checkHelpDialogue(host, 10005, true);
        assertEquals(10003, openedHelpId());

        // The remaining cases need a created NotificationService; finally destroys it even when an
        // assertion fails.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        try {
            while (system.getNextStartedActivity() != null) { }
            // With the stored version equal to the running one, at phase 1 neither 10005 nor 10011
            // opens anything, while at phase 8 code 10005 opens as itself.
            NotificationService.storedversion = NotificationService.versionName;
            NotificationService.initial_phase = 1;
            ActivityHelpTool.checkHelpDialogue(host, 10005, true);
            ActivityHelpTool.checkHelpDialogue(host, 10011, true);
            assertNull(system.getNextStartedActivity());
            NotificationService.initial_phase = 8;
            ActivityHelpTool.checkHelpDialogue(host, 10005, true);
            assertEquals(10005, openedHelpId());

            // With a restart time of now, a check with index -1 that is not forced opens nothing,
            // and code 10012 opens help 10007.
            NotificationService.lasttime_RESTART = System.currentTimeMillis();
            ActivityHelpTool.checkHelpDialogue(host, -1, false);
            assertNull(system.getNextStartedActivity());
            ActivityHelpTool.checkHelpDialogue(host, 10012, true);
            assertEquals(10007, openedHelpId());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void messagesBannerTapOpensTheHelpOfTheWarningShown() {
        // bdonotrepeat false is what makes the banner show the repeating warning; the other modes
        // and counters are cleared here as well.
        NotificationService.bdonotrepeat = false;
        NotificationService.bAccodaDuranteTelefonata = false;
        NotificationService.bwarning_if_phone_call = false;
        NotificationService.bAutoReplyToCall = false;
        NotificationService.bConfirmRead = false;
        NotificationService.bDirectReply = false;
        NotificationService.bVocalCommandMode = false;
        NotificationService.nSentNotifications = 0;
        TTSService.nerrors3or7 = 0;
        TabHostActivity host = launch();
        // The last tab is at index tab count minus one.
        host.getTabHost().setCurrentTab(host.getTabWidget().getTabCount() - 1);
        AppStart.idle();
        TextView banner = host.getCurrentActivity().findViewById(R.id.signalspecialmodes);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getText().toString().contains(host.getString(R.string.warning_app_is_repeating)));

        while (system.getNextStartedActivity() != null) { }
        banner.performClick();
        Intent help = startedHelp();
        // Tapping the banner opens the help of the warning it shows, as an item index with that
        // item's text.
        assertEquals(itemIndex(R.string.help_item_RIPETIZIONE_MESSAGGI), help.getIntExtra("helpid", 0));
        assertEquals(host.getString(R.string.help_item_RIPETIZIONE_MESSAGGI_text), help.getStringExtra("helptext"));
    }
}
