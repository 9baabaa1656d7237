/*
 * Covers the self-test and crash reporting. start() resets NotificationService's static counters,
 * binds the listener through a Device and launches the tab host via MessageActivityTest.launch. A
 * self-test posts a status notification ending in SELF-TEST, and once the listener receives it,
 * nSentNotifications drops back to 0. A count left at 1 for a whole thCycle shows the failure
 * banner instead. A crash is written to stack.trace.txt in the files directory and is sent through
 * an ACTION_SEND chooser from the options or beginner tab, after which the file no longer exists.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.telbevio.notify.host.Device;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelfTestTest {

    private Device device;
    private TabHostActivity tabs;

    /** Binds the listener, with the app past its set-up wizard, and starts the app. */
    private void start(int expertLevel, boolean firstRun) {
        // Empty notification JSON and a zero sent count start each test with no pending self-test.
        NotificationService.jsonStringNotifiche = "";
        NotificationService.nExpertLevel = expertLevel;
        // Setting initial_phase to 8 is what puts the app past its set-up wizard.
        NotificationService.initial_phase = 8;
        NotificationService.bFirstRun = firstRun;
        // With bFirstRun true as well, launching posts the test notification at once, which the
        // start-up test relies on.
        NotificationService.bSelfTestAtStartup = true;
        NotificationService.nSentNotifications = 0;
        device = new Device();
        device.bindListener();
        tabs = MessageActivityTest.launch(device);
        // Runs the pending work, so the launch has finished before any tab is read.
        device.run();
    }

    private Activity openTab(int tab) {
        tabs.getTabHost().setCurrentTab(tab);
        return tabs.getCurrentActivity();
    }

    private String statusText() {
        // Notification id 1 is the app's status notification, and its text carries the self-test
        // marker.
        return shadowOf(device.app.getSystemService(NotificationManager.class)).getNotification(1).extras.getString("android.text");
    }

    private String failure() {
        return device.app.getString(R.string.testo_errorautotest_breve);
    }

    /** An uncaught exception on a background thread, after which the app is started again. */
    private File crash() throws InterruptedException {
        // An exception thrown on a fresh thread reaches the uncaught exception handler, which is
        // recorded in device.crashes; join waits for the thread to end before the check.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        assertEquals("boom", device.crashes.get(0).getMessage());
        return new File(device.app.getFilesDir(), "stack.trace.txt");
    }

    private void assertSentAsReport(File trace) {
        // The report is a chooser that wraps an ACTION_SEND carrying the trace text, and the trace
        // file is deleted once it is sent.
        Intent chooser = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: boom"));
        assertFalse(trace.exists());
    }

    @Test
    public void theSelfTestCommandSpeaksTheTestMessageAndPostsTheTestNotification() {
        start(1, false);
        TabHostActivity.isappstarted = true;
        // The last test notification went unanswered for a whole cycle.
        NotificationService.nSentNotifications = 1;
        // Backdating the send time by one thCycle makes the unanswered test notification count as
        // failed.
        NotificationService.timeLastSentNotifications = System.currentTimeMillis() - NotificationService.thCycle;
        // Tab 3 holds MessageActivity, whose banner shows the short self-test error.
        MessageActivity messages = (MessageActivity) openTab(3);
        TextView banner = messages.findViewById(R.id.signalspecialmodes);
        assertTrue(banner.getText().toString().contains(failure()));

        banner.performClick();
        Intent help = shadowOf(device.app).getNextStartedActivity();
        // The banner opens a help screen whose second button runs the ">SELFTEST" command.
        assertEquals(">SELFTEST", help.getStringExtra("but2_cmd"));
        ActivityHelpTool screen = Robolectric.buildActivity(ActivityHelpTool.class, help).setup().get();
        screen.findViewById(R.id.but2).performClick();
        assertTrue(statusText(), statusText().endsWith(" (com.telbevio.notify) SELF-TEST"));

        device.run();
        // The listener receives the test notification: only the app name followed by ". " is
        // spoken, and the counter returning to 0 clears the banner.
        assertEquals(List.of(device.app.getString(R.string.app_name) + ". "), device.spoken);
        assertEquals(0, NotificationService.nSentNotifications);
        assertFalse(banner.getText().toString().contains(failure()));
    }

    @Test
    public void theSelfTestAtStartUpPostsATestNotificationThatTheListenerReceives() {
        start(1, true);
        assertTrue(openTab(1) instanceof OptionsActivity);
        assertTrue(statusText(), statusText().endsWith(" (com.telbevio.notify) SELF-TEST"));
        assertEquals(1, NotificationService.nSentNotifications);

        device.run();
        assertEquals(0, NotificationService.nSentNotifications);
        // The first special warning no longer contains the failure text.
        assertFalse(NotificationService.getSpecialWarnings(device.app)[0].contains(failure()));
    }

    @Test
    public void aCrashIsSavedAndTheOptionsErrorRowSendsIt() throws Exception {
        start(1, false);
        File trace = crash();
        assertTrue(new String(Files.readAllBytes(trace.toPath())).contains("java.lang.IllegalStateException: boom"));

        ListView list = openTab(1).findViewById(R.id.list);
        int row = 0;
        while (!((Model) list.getAdapter().getItem(row)).getName().endsWith("\n[stack.trace.txt]")) row++;
        list.performItemClick(null, row, row);
        assertSentAsReport(trace);
    }

    @Test
    public void theBeginnerErrorRowShowsTheCrashAndSendsIt() throws Exception {
        // An expert level of -1 makes tab 1 the beginner screen, where the error area is visible
        // after a crash.
        start(-1, false);
        File trace = crash();
        Activity beginner = openTab(1);
        assertEquals(View.VISIBLE, beginner.findViewById(R.id.linearLayoutSTACKERROR).getVisibility());
        beginner.findViewById(R.id.tverrorstack).performClick();
        assertSentAsReport(trace);
    }
}
