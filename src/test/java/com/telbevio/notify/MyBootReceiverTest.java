/*
 * Robolectric tests that a boot broadcast schedules an alarm, and that firing it fills the view of
 * bound widget 1, restarts the notification listener and schedules the next alarm. They also check
 * the restart throttle in AlarmReceiver.checkifRestartIsNeeded. That throttle reads and writes the
 * NotificationService statics lasttime_RESTART, number_consecutive_restarts and bRestoreOnCrash.
 * setUp grants the listener in secure settings and leaves a created-then-destroyed service behind.
 * tearDown resets the statics, because they outlive each test instance.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Boot arms AlarmReceiver; the alarm refreshes the widget and restores a stopped listener. */
@RunWith(RobolectricTestRunner.class)
public class MyBootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Listing the flattened component in enabled_notification_listeners is what makes the
        // listener count as granted for the restore path.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
        // the listener ran and Android stopped it
        Robolectric.buildService(NotificationService.class).create().destroy();
        // Each test starts with restore allowed, no previous restart time and a zero restart
        // count.
        NotificationService.bRestoreOnCrash = true;
        NotificationService.lasttime_RESTART = 0;
        NotificationService.number_consecutive_restarts = 0;
    }

    @After
    public void tearDown() {
        NotificationService.bRestoreOnCrash = false;
        NotificationService.lasttime_RESTART = 0;
        NotificationService.number_consecutive_restarts = 0;
    }

    @Test
    public void bootArmsAlarmThatRefreshesWidgetAndRestoresListener() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Binding must be allowed, or id 1 is never attached to NotificationWidgetProvider.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(1, new ComponentName(app, NotificationWidgetProvider.class));
        // No view exists yet, so a non-null view at the end can only come from the alarm's
        // refresh.
        assertNull(shadowOf(manager).getViewFor(1));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the boot broadcast's receiver, which schedules the alarm that is peeked
        // next.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Fires the scheduled alarm at once instead of advancing the clock to its trigger time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(shadowOf(manager).getViewFor(1));
        // The count went from 0 to 1 because setUp cleared it and set the last restart time to 0.
        assertEquals(1, NotificationService.number_consecutive_restarts);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("RECOVERING SERVICE"));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertTrue(next.getTriggerAtMs() > System.currentTimeMillis());
        // The next trigger is in the future and falls exactly on a 15-minute boundary of epoch
        // time, so it is a multiple of 900000 ms.
        assertEquals(0, next.getTriggerAtMs() % (15 * 60 * 1000));
    }

    @Test
    public void restartsWaitThirtySecondsAndStopAtThreeWithinFiveMinutes() {
        long now = System.currentTimeMillis();
        // A restart 10 s ago is too soon, so the count stays 0.
        NotificationService.lasttime_RESTART = now - 10 * 1000;
        AlarmReceiver.checkifRestartIsNeeded(app);
        assertEquals(0, NotificationService.number_consecutive_restarts);

        NotificationService.lasttime_RESTART = now - 60 * 1000;
        // At 60 s the restart is allowed and raises the count from 2 to 3; a second call at 3 is
        // refused and leaves it at 3.
        NotificationService.number_consecutive_restarts = 2;
        AlarmReceiver.checkifRestartIsNeeded(app);
        assertEquals(3, NotificationService.number_consecutive_restarts);
        NotificationService.lasttime_RESTART = now - 60 * 1000;
        AlarmReceiver.checkifRestartIsNeeded(app);
        assertEquals(3, NotificationService.number_consecutive_restarts);

        // A last restart 6 minutes back starts a new series, so the count drops to 1 instead of
        // reaching 4.
        NotificationService.lasttime_RESTART = now - 6 * 60 * 1000;
        AlarmReceiver.checkifRestartIsNeeded(app);
        assertEquals(1, NotificationService.number_consecutive_restarts);

        // With restore turned off, even a last restart time of 0 leaves the count unchanged at 1.
        NotificationService.bRestoreOnCrash = false;
        NotificationService.lasttime_RESTART = 0;
        AlarmReceiver.checkifRestartIsNeeded(app);
        assertEquals(1, NotificationService.number_consecutive_restarts);
    }
}
