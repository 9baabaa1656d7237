/*
 * Tests config-calendar and sleep periods end to end. A whole-day rule is added through the
 * Options dialogs, which fills configPeriods or the stored jsonSleepPeriods. A created
 * NotificationService then loads the calendar's settings file, and checkVocalizations holds back
 * queued messages while a sleep period is on. It reuses the OptionsActivityTest helpers. tearDown
 * clears the shared period lists, the message queue and the other statics, and puts back the
 * default uncaught-exception handler that setUp saved.
 */
package com.telbevio.notify;

import static com.telbevio.notify.OptionsActivityTest.app;
import static com.telbevio.notify.OptionsActivityTest.dialog;
import static com.telbevio.notify.OptionsActivityTest.ok;
import static com.telbevio.notify.OptionsActivityTest.openOptions;
import static com.telbevio.notify.OptionsActivityTest.prefs;
import static com.telbevio.notify.OptionsActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;
import com.telbevio.notify.NotificationService.OPTIONS;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Calendar and sleep periods: defined in their dialogs, then applied by the service. */
@RunWith(RobolectricTestRunner.class)
public class PeriodsTest {

    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() {
        // Saved so tearDown can put it back if code run during the test replaces it.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        shadowOf((Application) app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        NotificationService.bheadset_mode = false;
        NotificationService.bsleep_mode = false;
        NotificationService.bConfigurationCalendar = false;
        NotificationService.benabled = true;
        // The tests run with speaker as the current sound media.
        NotificationService.currentSoundMedia = NotificationService.SOUNDMEDIA.SPEAKER;
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        NotificationService.bheadset_mode = false;
        NotificationService.bsleep_mode = false;
        NotificationService.bConfigurationCalendar = false;
        NotificationService.currentconfigfilename = "";
        NotificationService.configPeriods.clear();
        NotificationService.sleepPeriods.clear();
        NotificationService.msgInfoList.clear();
        NotificationService.targetSdkVersion = 0;
        OptionsActivityTest.restore();
    }

    /** Adds a whole-day rule through the list dialog of the periods row; returns its editor. */
    static AlertDialog addWholeDayRule(OptionsActivity a, OPTIONS periodsRow) {
        tap(a, periodsRow);
        ListView rules = dialog().getListView();
        // Item 0 of the rules list opens the editor for a new rule.
        rules.performItemClick(rules.getAdapter().getView(0, null, rules), 0, 0);
        AlertDialog d = dialog();
        TimePicker start = d.findViewById(R.id.timeST);
        // 00:00 to 23:59 makes the rule cover whatever time the test runs at.
        start.setHour(0);
        start.setMinute(0);
        TimePicker end = d.findViewById(R.id.timeET);
        end.setHour(23);
        end.setMinute(59);
        return d;
    }

    @Test
    public void calendarPeriodMakesThePeriodicCheckLoadItsSettings() {
        OptionsActivity a = openOptions(1);
        // "night" is saved with MEDIABUTTON on and the live option is then turned off.
        // bheadset_mode, false in setUp, turning true after the check shows the file was applied.
        NotificationService.setOption(a, OPTIONS.MEDIABUTTON, true);
        StoredPreferences.savePreferencesToFile(app(), "night", 0);
        NotificationService.setOption(a, OPTIONS.MEDIABUTTON, false);

        // Taps through the backup group into the config group and enables the calendar before
        // adding a rule.
        tap(a, OPTIONS.BACKUPANDRELOADBUTTON);
        tap(a, OPTIONS.CHANGECONFIGBUTTON);
        tap(a, OPTIONS.CHANGECONFIGENABLE);
        AlertDialog d = addWholeDayRule(a, OPTIONS.CHANGECONFIGSELECTION);
        SettingsFilesTest.select((Spinner) d.findViewById(R.id.spinnerFile), "night");
        ok(d);
        assertEquals("night", NotificationService.configPeriods.get(0).name);

        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        try {
            // The test expects the periodic check to have loaded the file within 6 s of service
            // creation.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals("night", NotificationService.currentconfigfilename);
            assertTrue(NotificationService.bheadset_mode);
        } finally {
            service.destroy();
        }
    }

    @Test
    public void sleepPeriodKeepsQueuedMessagesFromBeingRead() {
        OptionsActivity a = openOptions(1);
        tap(a, OPTIONS.SLEEPBUTTON);
        tap(a, OPTIONS.SLEEPENABLE);
        ok(addWholeDayRule(a, OPTIONS.SLEEPSELECTION));
        // The end time 23:59 is stored in the JSON as the number 2359.
        assertTrue(prefs().getString("jsonSleepPeriods", "").contains("\"end\":2359"));

        NotificationService.MsgInfo msg = new NotificationService.MsgInfo();
        msg.vocmsg = "hello";
        NotificationService.msgInfoList.add(msg);
        shadowOf((Application) app()).clearStartedServices();
        // Inside the sleep period, the queued message starts no service.
        NotificationService.checkVocalizations(app(), null);
        assertNull(shadowOf((Application) app()).getNextStartedService());

        // A second tap turns sleep off, so the same queued message now starts a service carrying
        // its text in "vocmsg".
        tap(a, OPTIONS.SLEEPENABLE);
        NotificationService.checkVocalizations(app(), null);
        Intent speak = shadowOf((Application) app()).getNextStartedService();
        assertEquals("hello", speak.getStringExtra("vocmsg"));
    }
}
