/*
 * Tests saving, reloading and renaming settings files through the Options dialogs, and loading one
 * by name from a CONFIGURE: intent sent to TabHostActivity. The tests reuse OptionsActivityTest's
 * helpers to open the options screen, tap options, get the latest dialog and press OK, and
 * tearDown calls its restore(). The MEDIABUTTON option, held in bheadset_mode, serves as the
 * marker: it is set before a file is saved, cleared, and expected back after loading. setUp grants
 * storage permissions. configPeriods and currentconfigfilename are static, so they are cleared
 * after each test.
 */
package com.telbevio.notify;

import static com.telbevio.notify.OptionsActivityTest.app;
import static com.telbevio.notify.OptionsActivityTest.dialog;
import static com.telbevio.notify.OptionsActivityTest.ok;
import static com.telbevio.notify.OptionsActivityTest.openOptions;
import static com.telbevio.notify.OptionsActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import com.telbevio.notify.NotificationService.OPTIONS;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings files: backup, reload and rename from the Options dialogs; automation CONFIGURE:name. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFilesTest {

    @Before
    public void setUp() {
        shadowOf((Application) app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        NotificationService.bheadset_mode = false;
        NotificationService.configPeriods.clear();
    }

    @After
    public void tearDown() {
        NotificationService.bheadset_mode = false;
        NotificationService.configPeriods.clear();
        NotificationService.currentconfigfilename = "";
        OptionsActivityTest.restore();
    }

    static File settingsFile(String name) {
        // A settings file is a ".txt" file named after the setting, in the backup directory.
        return new File(NotificationService.getConfigurationDirectory(app(), NotificationService.backupDirName), name + ".txt");
    }

    static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selects the spinner entry equal to item, and fails if the file list does not hold
            // it.
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(item + " not in the file list");
    }

    @Test
    public void backedUpSettingsComeBackWhenReloaded() {
        OptionsActivity a = openOptions(1);
        tap(a, OPTIONS.MEDIABUTTON);
        tap(a, OPTIONS.BACKUPANDRELOADBUTTON);
        tap(a, OPTIONS.BACKUPSETTINGS);
        AlertDialog d = dialog();
        // Adding a new name in the backup dialog and then confirming it and the dialog that
        // follows writes trip.txt.
        d.findViewById(R.id.buttonAdd).performClick();
        ((EditText) d.findViewById(R.id.editText)).setText("trip");
        ok(d);
        ok(dialog());
        assertTrue(settingsFile("trip").exists());

        // Clearing the option after the save shows that the reload is what sets it back.
        NotificationService.setOption(a, OPTIONS.MEDIABUTTON, false);
        tap(a, OPTIONS.RELOADSETTINGS);
        d = dialog();
        select((Spinner) d.findViewById(R.id.spinnerFile), "trip");
        ok(d);
        assertTrue(NotificationService.bheadset_mode);
        assertEquals("trip", NotificationService.currentconfigfilename);
    }

    @Test
    public void renamedFileIsLoadedByTheAutomationIntent() {
        OptionsActivity a = openOptions(1);
        NotificationService.setOption(a, OPTIONS.MEDIABUTTON, true);
        // Writes home.txt directly while MEDIABUTTON is on.
        StoredPreferences.savePreferencesToFile(app(), "home", 0);
        NotificationService.setOption(a, OPTIONS.MEDIABUTTON, false);
        // One period is named exactly "home" and one only starts with it; both are stored under
        // jsonConfigPeriods.
        NotificationService.configPeriods.add(new NotificationService.CALENDAR(true, 0, 2359, 0, Long.MAX_VALUE, true, true, true, true, true, true, true, "home"));
        NotificationService.configPeriods.add(new NotificationService.CALENDAR(true, 0, 2359, 0, Long.MAX_VALUE, true, true, true, true, true, true, true, "homework"));
        NotificationService.updatePeriodsInJson(app(), NotificationService.configPeriods, "jsonConfigPeriods");

        tap(a, OPTIONS.BACKUPANDRELOADBUTTON);
        tap(a, OPTIONS.RENAMESETTING);
        AlertDialog d = dialog();
        select((Spinner) d.findViewById(R.id.spinnerFile), "home");
        ((EditText) d.findViewById(R.id.editText)).setText("work");
        ok(d);
        assertFalse(settingsFile("home").exists());
        assertEquals("work", NotificationService.configPeriods.get(0).name);
        // The rename changes only periods whose name equals the old name, so "homework" is kept.
        assertEquals("homework", NotificationService.configPeriods.get(1).name);

        // The URI's scheme-specific part names the settings file to load.
        Intent automation = new Intent(Intent.ACTION_VIEW, Uri.parse("CONFIGURE:work")).setClass(app(), TabHostActivity.class);
        Robolectric.buildActivity(TabHostActivity.class, automation).create();
        assertTrue(NotificationService.bheadset_mode);
        assertEquals("work", NotificationService.currentconfigfilename);
    }
}
