/*
 * Plays a user giving one spoken command on the home screen, then checks its effect and what the
 * engine said. commandMode installs a com.whatsapp package, grants recording permission, binds the
 * listener and turns on command mode. openHome queues the answer before launching TabHostActivity,
 * because the recognizer takes answers in order. device.run then lets services, recognizer and
 * speech engine work until they are quiet.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import com.telbevio.notify.host.Device;
import com.telbevio.notify.host.FreshProcess;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** In voice-command mode the Home screen asks TTSService for a command and it is carried out. */
@RunWith(FreshProcess.class)
public class VoiceCommandTest {

    Device device;

    @Before
    public void commandMode() {
        device = new Device();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        shadowOf(device.app.getPackageManager()).installPackage(info);
        shadowOf(device.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        device.bindListener();
        NotificationService.bVocalCommandMode = true;
    }

    private void openHome(String answer) {
        device.answers.add(answer);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(device.app, TabHostActivity.class);
        Robolectric.buildActivity(TabHostActivity.class, launch).setup();
        device.run();
    }

    @Test
    public void enableHeardIsDoneAndSaid() {
        NotificationService.benabled = false;
        openHome("Enable");

        assertTrue(NotificationService.benabled);
        // The heard command is repeated in lower case after the prompt: "Enable" is said back as
        // "enable".
        assertEquals(Arrays.asList(device.app.getString(R.string.ask_for_command), "enable"), device.spoken);
    }

    @Test
    public void readAgainQueuesTheMessagesOfTheLastMinutesAgain() {
        device.post("com.whatsapp", "Alice", "See you at eight");
        openHome("read again 5");

        String message = "WhatsApp message from Alice. See you at eight";
        // The message is said once when posted and again after the echoed command, so it appears
        // twice around the prompt and echo.
        assertEquals(Arrays.asList(message, device.app.getString(R.string.ask_for_command), "read again 5", message), device.spoken);
    }

    @Test
    public void configureLoadsTheNamedSettingsFile() {
        NotificationService.storedPreferences.setPreferenceBooleanVariable(device.app, "bwarningsound", true);
        StoredPreferences.savePreferencesToFile(device.app, "holiday", 0);
        NotificationService.storedPreferences.setPreferenceBooleanVariable(device.app, "bwarningsound", false);
        // The file is saved with the warning sound on, and then the live setting is turned off.
        // Only loading "holiday" can make the flag true again.
        openHome("configure holiday");

        assertTrue(NotificationService.bwarningsound);
        assertEquals("configure holiday", device.spoken.get(1));
    }

    @Test
    public void unknownCommandChangesNothingAndIsNotAskedAgain() {
        openHome("banana");

        assertTrue(NotificationService.benabled);
        // An unknown word is answered with answer_skip, and no new prompt follows, so the engine
        // ends silent.
        assertEquals(Arrays.asList(device.app.getString(R.string.ask_for_command), NotificationService.answer_skip), device.spoken);
        assertFalse(TTSService.isSpeakingTTS());
    }
}
