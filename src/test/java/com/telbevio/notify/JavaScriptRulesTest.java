/*
 * Covers JavaScript rules stored as name.java files in the configuration folder, together with the
 * javaCodeFilename record, which holds one "name:state:trigger:...:;" entry per script. Scripts
 * are either written straight to disk or entered through the Options editor dialog, and then run
 * on a trigger: a posted message, the Run button, or RunJavaScript called with a trigger name.
 * Because a script runs off the main thread, awaitScript polls RhinoMachine.rhinoError in real
 * time before idling the looper. The resync tests call getPreferences to rebuild the record from
 * the files present, and check which entries are kept, dropped or added.
 */
package com.telbevio.notify;

import static com.telbevio.notify.OptionsActivityTest.dialog;
import static com.telbevio.notify.OptionsActivityTest.ok;
import static com.telbevio.notify.OptionsActivityTest.openOptions;
import static com.telbevio.notify.OptionsActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.telbevio.notify.NotificationService.OPTIONS;
import com.telbevio.notify.host.Device;
import com.telbevio.notify.host.FreshProcess;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** JavaScript rules in the configuration folder, run by RhinoMachine on their triggers. */
@RunWith(FreshProcess.class)
public class JavaScriptRulesTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static File script(String name) {
        // A script's file is its name plus ".java" in the configuration directory under
        // backupDirName; this is where getPreferences looks when it resyncs the record.
        return new File(NotificationService.getConfigurationDirectory(app(), NotificationService.backupDirName), name + ".java");
    }

    static void write(String name, String code) throws IOException {
        try (FileWriter w = new FileWriter(script(name))) {
            w.write(code);
        }
    }

    /** Opens the Java editor of the Options tab, names a new script, types its code and ticks the given boxes. */
    static AlertDialog editor(String name, String code, int... checks) {
        // Storage permissions are granted before the Options tab opens, so the editor can read and
        // write the script folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OptionsActivity a = openOptions(1);
        tap(a, OPTIONS.EDITJAVACODE);
        AlertDialog d = dialog();
        d.findViewById(R.id.buttonAdd).performClick();
        ((EditText) d.findViewById(R.id.editText)).setText(name);
        ((EditText) d.findViewById(R.id.editCode)).setText(code);
        for (int id : checks) {
            ((CheckBox) d.findViewById(id)).setChecked(true);
        }
        return d;
    }

    /** Waits (real time) for the script started last to end, then lets the editor show its result. */
    static void awaitScript() throws InterruptedException {
        // Sleeps in 50 ms steps until RhinoMachine.rhinoError is non-empty, for at most 200 steps
        // (10 s), then idles the main looper for 600 ms so the dialog can show the result.
        for (int i = 0; i < 200 && RhinoMachine.rhinoError.isEmpty(); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void onMessageScriptChangesTheTextThatIsSpoken() throws Exception {
        Device device = new Device();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        shadowOf(device.app.getPackageManager()).installPackage(info);
        device.bindListener();
        NotificationService.milliToWaitToConcatenate = 1000;
        // The script replaces "eight" with "nine" in the message object and sets that as the new
        // current message, keeping the original title and text; the spoken line shows the replaced
        // words.
        write("dinner", "var words = String(FNR.getCurrentMessageObject());\n"
                + "FNR.setCurrentMessage(FNR.getCurrentMessageTitle(), words.replace('eight', 'nine'), FNR.getCurrentMessageText());");
        // One record enables "dinner" for the onMessage trigger only, so the posted message is
        // what starts it.
        NotificationService.javaCodeFilename = "dinner:enabled:onMessage:;";

        device.post("com.whatsapp", "Alice", "Dinner is at eight");
        device.run(2 * NotificationService.thCycle);

        assertEquals(Collections.singletonList("WhatsApp message from Alice. Dinner is at nine"), device.spoken);
    }

    @Test
    public void runButtonSavesTheScriptWithItsTriggersAndRunsIt() throws Exception {
        // Ticking Enabled and On Timer produces the record "nightly:enabled:onTimer:;" once Run
        // saves the script.
        AlertDialog d = editor("nightly", "FNR.saveCurrentConfiguration('evening');\nFNR.enableCalendar(true);",
                R.id.checkEnabled, R.id.checkOnTimer);
        d.findViewById(R.id.buttonRun).performClick();
        awaitScript();

        assertEquals("EXEC OK", ((TextView) d.findViewById(R.id.errorJavaCode)).getText().toString());
        assertEquals("nightly:enabled:onTimer:;", NotificationService.javaCodeFilename);
        assertTrue(script("nightly").exists());
        // saveCurrentConfiguration('evening') writes evening.txt beside the script;
        // enableCalendar(true) is saved as well, which the test shows by clearing the static and
        // reloading it from preferences.
        assertTrue(new File(script("nightly").getParentFile(), "evening.txt").exists());
        NotificationService.bConfigurationCalendar = false;
        NotificationService.getPreferences(app());
        assertTrue(NotificationService.bConfigurationCalendar);
    }

    @Test
    public void scriptErrorIsShownWithItsLineAndToasted() throws Exception {
        AlertDialog d = editor("broken", "var n = 1;\nFNR.noSuchRule(n);", R.id.checkEnabled);
        d.findViewById(R.id.buttonRun).performClick();
        awaitScript();

        TextView error = d.findViewById(R.id.errorJavaCode);
        String text = error.getText().toString();
        assertTrue(text, text.startsWith("ERROR: ") && text.contains("FNR") && text.contains("@Line 2"));
        assertFalse(text, text.contains("com.telbevio"));
        assertEquals(Color.RED, error.getCurrentTextColor());
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedRecordKeepsEveryTriggerSoTheLastOneFires() throws Exception {
        // With two triggers ticked, the record keeps both in tick order, and running the later
        // one, onActivity, still starts the script.
        AlertDialog d = editor("walk", "FNR.setSharedSlot(3, 'moving');",
                R.id.checkEnabled, R.id.checkOnBluetooth, R.id.checkOnActivity);
        ok(d);
        assertEquals("walk:enabled:onBluetooth:onActivity:;", NotificationService.javaCodeFilename);

        NotificationService.RunJavaScript(app(), "onActivity", null);
        awaitScript();
        // setSharedSlot(3, 'moving') stores the string in javaSlots[3].
        assertEquals("moving", NotificationService.javaSlots[3]);
    }

    /**
     * "ing" is the end of "morning", and the stored record also contains "ning", which has no
     * file.
     */
    @Test
    public void aScriptNameThatEndsAnotherNameKeepsBothRecords() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OptionsActivity a = openOptions(1);
        write("morning", "FNR.enable(true);");
        write("ing", "FNR.enable(false);");
        NotificationService.storedPreferences.setPreferenceStringVariable(app(), "javaCodeFilename",
                "morning:enabled:onTimer:;ning:enabled:onMessage:;");
        NotificationService.getPreferences(app());
        // Resync keeps morning with its trigger, drops "ning", and adds a disabled "ing" entry
        // without taking morning's onTimer.
        assertEquals("morning:enabled:onTimer:;ing:disabled:;", NotificationService.javaCodeFilename);

        tap(a, OPTIONS.EDITJAVACODE);
        AlertDialog d = dialog();
        // Selecting "ing" and idling loads its entry into the checkboxes; its timer box stays
        // unchecked.
        SettingsFilesTest.select((Spinner) d.findViewById(R.id.spinnerFile), "ing");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CheckBox) d.findViewById(R.id.checkOnTimer)).isChecked());
        ((CheckBox) d.findViewById(R.id.checkEnabled)).setChecked(true);
        ok(d);
        // Saving moves the edited entry to the front of the record and leaves the morning entry as
        // it was.
        assertEquals("ing:enabled:;morning:enabled:onTimer:;", NotificationService.javaCodeFilename);
    }

    @Test
    public void resyncDropsTheRecordOfARemovedFileAndAddsNewFilesDisabled() throws Exception {
        write("morning", "FNR.enable(true);");
        write("night", "FNR.enable(false);");
        NotificationService.storedPreferences.setPreferenceStringVariable(app(), "javaCodeFilename",
                "morning:enabled:onTimer:;gone:enabled:onMessage:;");

        // "gone" has no file and is dropped; "night" has no entry and is added as disabled.
        NotificationService.getPreferences(app());

        assertEquals("morning:enabled:onTimer:;night:disabled:;", NotificationService.javaCodeFilename);
        // The rebuilt record is also written back to the stored preference.
        assertEquals(NotificationService.javaCodeFilename,
                NotificationService.storedPreferences.getPreferenceStringVariable(app(), "javaCodeFilename", ""));
    }
}
