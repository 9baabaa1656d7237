/*
 * Tests the automation entry: an ACTION_VIEW intent to TabHostActivity whose data is ENABLE,
 * DISABLE or CONFIGURE:name turns reading on or off, or loads a saved configuration, and the
 * activity then finishes. The auto-enable modes are switched off first, so benabled changes only
 * through the intents. A configuration named "home" is saved before CONFIGURE:home loads it, and
 * tearDown puts benabled back to true.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app starts TabHostActivity with data ENABLE, DISABLE or CONFIGURE:name. */
@RunWith(RobolectricTestRunner.class)
public class AutomationIntentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        NotificationService.benabled = true;
    }

    @Test
    public void enableDisableAndConfigureNameRunThenFinish() {
        // With these modes off, nothing but the intents below changes benabled.
        NotificationService.bAutoenableoncharge_mode = false;
        NotificationService.bcheck_if_locked = false;
        NotificationService.bAutoenableonmovement_mode = false;
        NotificationService.bConnectAndStart_mode = false;
        NotificationService.benabled = false;

        assertTrue(automation("ENABLE").isFinishing());
        assertTrue(NotificationService.benabled);
        // Saves the current settings, with reading on, under "home", so CONFIGURE:home has a file
        // to load.
        assertTrue(StoredPreferences.savePreferencesToFile(app, "home", 0));
        automation("DISABLE");
        assertFalse(NotificationService.benabled);

        assertTrue(automation("CONFIGURE:home").isFinishing());
        assertTrue(NotificationService.benabled);
        assertEquals("home", NotificationService.currentconfigfilename);
    }

    private TabHostActivity automation(String data) {
        // Uri.parse keeps the word as the intent's data.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClass(app, TabHostActivity.class);
        return Robolectric.buildActivity(TabHostActivity.class, intent).setup().get();
    }
}
