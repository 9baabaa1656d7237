/*
 * Tests the log screen opened from the Notifications tab, whose rows come from
 * NotificationService.listaLog. Each row is shown as its type followed by the first line of its
 * text, newest first. openNotificationsTab clears the static log state before starting, so each
 * test begins with logging off and an empty log. The tests toggle logging and show that the switch
 * itself is always recorded, export the log to a file, clear it after confirmation, and cycle the
 * type filter.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import com.telbevio.notify.host.Device;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    private Device device;
    private MessageActivity messages;

    /** Binds the listener, starts the app in expert mode and opens its Notifications tab. */
    private void openNotificationsTab() {
        NotificationService.nExpertLevel = 1;
        NotificationService.logEnabled = false;
        NotificationService.typeLog = 0;
        NotificationService.listaLog = "";
        device = new Device();
        device.bindListener();
        messages = MessageActivityTest.openNotificationsTab(device);
    }

    /** Taps the message list's log button and starts the log screen it asks for. */
    private LogActivity openLog() {
        messages.findViewById(R.id.buttonLogMessages).performClick();
        // The log button starts LogActivity with an intent; the test builds the activity from that
        // captured intent.
        return Robolectric.buildActivity(LogActivity.class, shadowOf(device.app).getNextStartedActivity()).setup().get();
    }

    private static List<String> rows(LogActivity log) {
        ListView list = log.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Model row = (Model) list.getAdapter().getItem(i);
            // Turns a row into "type;first text line", the form used in the assertions.
            rows.add(row.getName() + ";" + row.getPkgName().split("\n")[0]);
        }
        return rows;
    }

    @Test
    public void theLogShowsTheRowsOfTheActionsAndIsExportedAndCleared() throws Exception {
        openNotificationsTab();
        LogActivity log = openLog();
        assertTrue(rows(log).isEmpty());
        log.findViewById(R.id.buttonLogEnable).performClick();
        log.findViewById(R.id.butquit).performClick();
        assertTrue(log.isFinishing());

        // Logging was turned on before the reload, so the newest-first list shows the reload row
        // above the log-enable row.
        messages.findViewById(R.id.butreload).performClick();
        device.run();
        log = openLog();
        assertEquals(List.of("SETOPTION;" + log.getString(R.string.hint_button_notif_reload),
                "SETOPTION;" + log.getString(R.string.hint_button_notif_logmessages)), rows(log));

        // Saving writes exactly one file under backupDirName/Messages with the raw entries, such
        // as ";SETOPTION;RELOADLIST;", and adds a third row of its own.
        log.findViewById(R.id.buttonSaveMessages).performClick();
        File[] saved = NotificationService.getConfigurationDirectory(log, NotificationService.backupDirName + "/Messages").listFiles();
        assertEquals(1, saved.length);
        String text = new String(Files.readAllBytes(saved[0].toPath()));
        assertTrue(text, text.contains(";SETOPTION;RELOADLIST;") && text.contains(";SETOPTION;LOGENABLE:true;"));
        assertEquals(3, rows(log).size());

        // Deleting asks for confirmation; the positive button empties both the list and listaLog.
        log.findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows(log).isEmpty());
        assertEquals("", NotificationService.listaLog);
    }

    @Test
    public void eachTypeFilterKeepsItsRowsAndTheLastWrapsToAll() {
        openNotificationsTab();
        NotificationService.logEnabled = true;
        // Each type gets one row while logging is on. Each tap of the type button moves the filter
        // to the next type in this order and shows only that type's row.
        String[] types = {"SAVECONFIG", "AUTO-ENABLE", "SETOPTION", "BLUETOOTH", "ERROR1"};
        for (String type : types) {
            StoredPreferences.writeLogData(device.app, type, "row of " + type);
        }
        LogActivity log = openLog();
        assertEquals(5, rows(log).size());
        for (String type : types) {
            log.findViewById(R.id.buttonLogType).performClick();
            assertEquals(List.of(type + ";row of " + type), rows(log));
        }
        // A sixth tap wraps typeLog back to 0, which shows all five rows again.
        log.findViewById(R.id.buttonLogType).performClick();
        assertEquals(0, NotificationService.typeLog);
        assertEquals(5, rows(log).size());
    }

    @Test
    public void withLoggingOffOnlyTheSwitchItselfIsLogged() {
        openNotificationsTab();
        NotificationService.logEnabled = true;
        LogActivity log = openLog();
        // Turning logging off still records that one switch as a row.
        log.findViewById(R.id.buttonLogEnable).performClick();
        assertFalse(NotificationService.logEnabled);
        assertEquals(List.of("SETOPTION;" + log.getString(R.string.hint_button_notif_logmessages)), rows(log));

        // With logging off, neither the reload nor a direct writeLogData call adds anything, so
        // listaLog stays a single line holding LOGENABLE:false.
        messages.findViewById(R.id.butreload).performClick();
        StoredPreferences.writeLogData(device.app, "ERROR1", "not logged");
        assertEquals(1, NotificationService.listaLog.split("\n").length);
        assertTrue(NotificationService.listaLog.contains(";SETOPTION;LOGENABLE:false;"));
    }
}
