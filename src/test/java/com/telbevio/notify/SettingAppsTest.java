/*
 * Exercises the Apps tab of TabHostActivity in expert mode against a package manager holding four
 * fake apps. setUp saves the NotificationService statics the tests change, clears the
 * installed-package caches and runs AsyncTasks inline, so the package scan finishes during looper
 * idles. tearDown restores those statics and removes the MsgInfo entries created here from the
 * shared list. Tests drive the UI as a user would, through switches, long clicks, dialogs and
 * their positive buttons. They then check notify_apps, the per-app preferences in the NOTIFY file
 * and, for one app, how formatAndFilterMessage applies them. Helpers find list rows by package
 * name and read display names from the adapter's Model items.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Apps tab (SettingApps, expert mode) and the per-app settings it stores. */
@RunWith(RobolectricTestRunner.class)
public class SettingAppsTest {

    /**
     * The package that is enabled, configured and used for every posted message.
     */
    private static final String CHAT = "com.example.chat";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Per-app settings are stored here under keys of the form package plus a suffix such as ".HDR"
     * or ".TONEFILE".
     */
    private final SharedPreferences prefs = app.getSharedPreferences("NOTIFY", 0);
    /**
     * Each MsgInfo built by posted() goes here, so tearDown can remove it from the shared
     * msgInfoList.
     */
    private final List<NotificationService.MsgInfo> read = new ArrayList<>();
    /**
     * Values saved in setUp and written back in tearDown, because the tests change these statics.
     */
    private int expertLevel;
    private String notifyApps, appsToAdd, warningTone;
    private boolean privateMode;

    @Before
    public void setUp() throws Exception {
        expertLevel = NotificationService.nExpertLevel;
        notifyApps = NotificationService.notify_apps;
        appsToAdd = NotificationService.appsToAdd;
        warningTone = NotificationService.chosenAdvicetone;
        privateMode = NotificationService.bprivate_mode;
        NotificationService.nExpertLevel = 1;
        NotificationService.notify_apps = ""; // as the service's InitializeNotifyingApps leaves it
        NotificationService.appsToAdd = "";
        NotificationService.bPassAllNotifications = false;
        NotificationService.bprivate_mode = false;
        // With gotAllPackages false and the caches empty, opening the tab scans the package
        // manager again.
        NotificationService.gotAllPackages = false;
        NotificationService.installedPackagesNames.clear();
        SettingApps.installedApps.clear();
        // bOrderByAppName is static and outlives a test, so it is reset to name order at both
        // ends.
        orderByName(true);
        // GetInstalledPackages runs at once instead of on a pool thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Four apps are installed, and with the app itself the list shows five rows, as the sort
        // test expects.
        install(CHAT, "Chat");
        install("com.example.mail", "Mail Box");
        install("net.alpha.bell", "bell");
        install("org.zeta.news", "News");
    }

    @After
    public void tearDown() throws Exception {
        NotificationService.nExpertLevel = expertLevel;
        NotificationService.notify_apps = notifyApps;
        NotificationService.appsToAdd = appsToAdd;
        NotificationService.chosenAdvicetone = warningTone;
        NotificationService.bprivate_mode = privateMode;
        NotificationService.msgInfoList.removeAll(read);
        SettingApps.installedApps.clear();
        orderByName(true);
    }

    @Test
    public void enabledAppStoresItsDialogSettingsAndIsReadWithThem() {
        SettingApps apps = openAppsTab();
        // The scan fills installedPackagesNames from each PackageInfo's label and stores an icon
        // for it.
        assertEquals("Chat", NotificationService.installedPackagesNames.get(CHAT));
        assertNotNull(NotificationService.installedPackagesIcons.get(CHAT));

        ((Switch) row(apps.findViewById(R.id.list), CHAT).findViewById(R.id.checkNotify)).setChecked(true);
        // Checking the switch opens a dialog that asks about read confirmation and direct reply.
        idle();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE); // yes: read confirmation and direct reply
        // The new entry is written as "package:N;" and becomes ":C;" once cancel is checked in the
        // settings dialog below.
        assertEquals(CHAT + ":N;", NotificationService.notify_apps);
        assertTrue(prefs.getBoolean(CHAT + ".READINGCONFIRMATION", false));
        assertTrue(prefs.getBoolean(CHAT + ".DIRECTREPLY", false));
        ListView enabled = apps.findViewById(R.id.listenabled);
        // The enabled app now appears in the listenabled list.
        assertEquals(Arrays.asList("Chat"), names(enabled));

        row(enabled, CHAT).findViewById(R.id.iconsetup).performClick();
        idle();
        AlertDialog dialog = latestDialog();
        ((CheckBox) dialog.findViewById(R.id.chkCancelNotif)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.editHDR)).setText("From {TITLE}");
        ((EditText) dialog.findViewById(R.id.editCNT)).setText("{OBJECT}");
        EditText voc = dialog.findViewById(R.id.editVOC);
        voc.setText("Chat says ");
        voc.requestFocus();
        // The cursor is set at the end of the 10-character text, so the OBJECT button inserts its
        // tag there.
        voc.setSelection(10);
        dialog.findViewById(R.id.buttonOBJECT).performClick();
        assertEquals("Chat says {OBJECT}", voc.getText().toString());
        // The exclude button opens a second dialog whose editHDR field is the header filter, saved
        // as FLTEXCLUDEHEADER.
        dialog.findViewById(R.id.buttonEXCLUDE).performClick();
        idle();
        AlertDialog filter = latestDialog();
        ((EditText) filter.findViewById(R.id.editHDR)).setText("spam");
        click(filter, DialogInterface.BUTTON_POSITIVE);
        // The filter dialog is confirmed first, then the settings dialog, which stores its
        // templates and the cancel choice.
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(CHAT + ":C;", NotificationService.notify_apps);
        assertEquals("From {TITLE}", prefs.getString(CHAT + ".HDR", ""));
        assertEquals("Chat says {OBJECT}", prefs.getString(CHAT + ".VOC", ""));
        assertEquals("spam", prefs.getString(CHAT + ".FLTEXCLUDEHEADER", ""));

        // The service is built but not created, and formatAndFilterMessage is called on it
        // directly with the stored templates.
        NotificationService service = Robolectric.buildService(NotificationService.class).get();
        NotificationService.MsgInfo ann = posted("Ann", "Hello there");
        // "From {TITLE}" gives "From Ann", {OBJECT} gives the text, and the VOC template prefixes
        // "Chat says ".
        assertTrue(service.formatAndFilterMessage(app, ann, ann.sbn));
        assertEquals("From Ann", ann.header);
        assertEquals("Hello there", ann.content);
        assertEquals("Chat says Hello there", ann.vocmsg);
        NotificationService.MsgInfo spam = posted("spam bot", "Win now");
        // A title containing "spam" matches the header exclude filter, so false is returned.
        assertFalse(service.formatAndFilterMessage(app, spam, spam.sbn));
    }

    @Test
    public void pickedToneIsTheAppsOwnAndLeavesTheWarningTone() {
        // CHAT is already enabled, so it is row 0 of listenabled, and a long click there opens its
        // settings.
        NotificationService.notify_apps = CHAT + ":N;";
        NotificationService.chosenAdvicetone = "content://media/internal/audio/media/1";
        SettingApps apps = openAppsTab();
        ListView enabled = apps.findViewById(R.id.listenabled);
        enabled.getOnItemLongClickListener().onItemLongClick(enabled, null, 0, 0);
        idle();
        AlertDialog dialog = latestDialog();
        dialog.findViewById(R.id.buttonDING).performClick();
        // The DING button starts the system ringtone picker for a result.
        Intent picker = shadowOf(apps).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The picked URI is stored as this app's TONEFILE and shown in the dialog, while the
        // global chosenAdvicetone stays as it was.
        shadowOf(apps).receiveResult(picker, SettingApps.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        assertEquals(tone.toString(), prefs.getString(CHAT + ".TONEFILE", ""));
        assertEquals(tone.toString(), ((TextView) dialog.findViewById(R.id.TextDING)).getText().toString());
        assertEquals("content://media/internal/audio/media/1", NotificationService.chosenAdvicetone);
    }

    @Test
    public void customAppLinesNeedANameBeforeTheLastSpaceAndADottedPackage() {
        SettingApps apps = openAppsTab();
        View add = apps.findViewById(R.id.butaggiungiapp);
        assertEquals(View.VISIBLE, add.getVisibility());
        // A second line whose package has no dot, or a line with no name before its last space,
        // rejects the whole input and leaves appsToAdd empty.
        for (String wrong : new String[] {"My Mail com.example.custom\nPager pager", "com.example.custom"}) {
            addApps(add, wrong);
            assertEquals("", NotificationService.appsToAdd);
        }
        // The name is everything before the last space ("My Mail"), and the package is what
        // follows it.
        addApps(add, "My Mail com.example.custom");
        assertEquals("My Mail com.example.custom", prefs.getString("appsToAdd", ""));
        // One second of idling lets the delayed list update run before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // a custom entry has no icon, also in a row recycled from an installed app
        ListView others = apps.findViewById(R.id.list);
        View custom = others.getAdapter().getView(index(others, "com.example.custom"), row(others, "com.example.mail"), others);
        assertEquals("My Mail", ((TextView) custom.findViewById(R.id.Itemname)).getText().toString());
        // The icon is a BitmapDrawable with no bitmap, not the recycled row's old icon.
        assertNull(((BitmapDrawable) ((ImageView) custom.findViewById(R.id.icon)).getDrawable()).getBitmap());
    }

    @Test
    public void listsSortByNameIgnoringCaseOrByPackageAndTheFilterNarrowsThem() {
        SettingApps apps = openAppsTab();
        ListView others = apps.findViewById(R.id.list);
        // Name order ignores case, so "bell" sorts before "Chat".
        assertEquals(Arrays.asList("bell", "Chat", "Mail Box", "News", "Notify"), names(others));
        // butreorder switches to package order, and butfindapp shows the filter field.
        apps.findViewById(R.id.butreorder).performClick();
        apps.findViewById(R.id.butfindapp).performClick();
        ((EditText) apps.findViewById(R.id.editFilter)).setText("L");
        // Filter "L" keeps names containing an l in either case, so only Mail Box and bell remain.
        idle();
        // com.example.mail before net.alpha.bell
        assertEquals(Arrays.asList("Mail Box", "bell"), names(others));
    }

    private SettingApps openAppsTab() {
        // A launcher intent, as from the home screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, TabHostActivity.class.getName());
        TabHostActivity host = Robolectric.buildActivity(TabHostActivity.class, launch).setup().get();
        idle();
        // Tab index 2 holds SettingApps.
        host.getTabHost().setCurrentTab(2);
        // the app scan runs 500 ms after the tab opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (SettingApps) host.getCurrentActivity();
    }

    private void addApps(View add, String lines) {
        add.performClick();
        idle();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editValue)).setText(lines);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** The fields onNotificationPosted takes from a notification of the enabled app. */
    private NotificationService.MsgInfo posted(String title, String text) {
        Notification n = new Notification.Builder(app, "chat").setContentTitle(title).setContentText(text).build();
        StatusBarNotification sbn = new StatusBarNotification(CHAT, CHAT, read.size(), null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        NotificationService.MsgInfo info = new NotificationService.MsgInfo();
        info.pkgname = sbn.getPackageName();
        info.title = n.extras.getString("android.title");
        info.object = n.extras.getCharSequence("android.text").toString();
        info.notification_when = sbn.getPostTime();
        info.sbn = sbn;
        read.add(info);
        return info;
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is the label the package manager returns, which becomes the listed
        // name.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static int index(ListView list, String pkg) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Model) list.getAdapter().getItem(i)).getPkgName().equals(pkg)) {
                return i;
            }
        }
        // Fails the test when no row holds the package.
        throw new AssertionError(pkg + " not listed");
    }

    private static View row(ListView list, String pkg) {
        // Passes a null convertView, so the adapter builds a new row view.
        return list.getAdapter().getView(index(list, pkg), null, list);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Model) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles after the click, so the dialog's listener and any dialog it opens have run.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void orderByName(boolean byName) throws Exception {
        // bOrderByAppName is a private static field, so it is set by reflection with a null
        // target.
        Field order = SettingApps.class.getDeclaredField("bOrderByAppName");
        order.setAccessible(true);
        order.setBoolean(null, byName);
    }
}
