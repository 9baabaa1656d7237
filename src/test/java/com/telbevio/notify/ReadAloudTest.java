/*
 * Drives the notification listener end to end: each test posts notifications through a Device that
 * has two packages installed and a bound listener. It then checks what was spoken, which MsgInfo
 * entries NotificationService keeps and what the app's status notification shows. Options and
 * tuning values are set on NotificationService's static state before posting. WHATSAPP is read
 * with no set-up, while OTHER is read only after addNotifyingApp lists it.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import com.telbevio.notify.NotificationService.OPTIONS;
import com.telbevio.notify.host.Device;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.telbevio.notify.host.FreshProcess;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A notification of an enabled app is filtered, formatted by its templates and spoken. */
@RunWith(FreshProcess.class)
public class ReadAloudTest {

    /**
     * The one package read with no set-up; its template puts an app name before the sender.
     */
    static final String WHATSAPP = "com.whatsapp";
    /**
     * Installed but not enabled, so its messages are ignored until addNotifyingApp lists it.
     */
    static final String OTHER = "org.example.chat";

    Device device;

    @Before
    public void bindListener() {
        device = new Device();
        // Both packages are installed before bindListener, so they exist from the moment the
        // listener starts.
        for (String pkg : new String[] {WHATSAPP, OTHER}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(device.app.getPackageManager()).installPackage(info);
        }
        device.bindListener();
    }

    @Test
    public void enabledAppsMessageIsSpokenWithItsTemplateAndListed() {
        device.post(WHATSAPP, "Alice", "See you at eight");

        // The header template gives the spoken prefix and the sender, and the content follows
        // after a period.
        assertEquals(Collections.singletonList("WhatsApp message from Alice. See you at eight"), device.spoken);
        // The newest entry is last in msgInfoList; it keeps the raw title as header and is marked
        // VOCALIZED once spoken.
        NotificationService.MsgInfo message = NotificationService.msgInfoList.get(NotificationService.msgInfoList.size() - 1);
        assertEquals("Alice", message.header);
        assertEquals(TTSService.VOCSTATE.VOCALIZED, message.vocalized);
        // The app's own status notification, on its channel, lists the read message as "title >
        // text".
        Notification status = shadowOf(device.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("FNR_notification_channel", status.getChannelId());
        assertTrue(status.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Alice > See you at eight"));
    }

    @Test
    public void appThatIsNotEnabledIsNotRead() {
        device.post(OTHER, "Carol", "Hello");

        // Nothing is spoken and nothing is listed, so a message from an app that is not enabled is
        // dropped before it is stored.
        assertEquals(Collections.emptyList(), device.spoken);
        assertTrue(NotificationService.msgInfoList.isEmpty());
    }

    @Test
    public void otherAppUsesGenericTemplatesAndIsCancelledWhenItsSettingSaysSo() {
        // The setting "C" makes a read notification get cancelled, as the last assertion checks;
        // the template for this app is generic, so only the sender is checked.
        NotificationService.addNotifyingApp(device.app, OTHER, "C");
        device.post(OTHER, "Carol", "Hello there");

        assertEquals(1, device.spoken.size());
        assertTrue(device.spoken.get(0), device.spoken.get(0).contains("Carol"));
        assertTrue(Arrays.stream(device.listener.getActiveNotifications()).noneMatch(n -> n.getPackageName().equals(OTHER)));
    }

    @Test
    public void repeatedMessageIsReadOnceWhileDoNotRepeatIsOn() {
        // With DONOTREPEATENABLE on, the second identical message from the same sender is not
        // spoken again.
        NotificationService.setOption(device.app, OPTIONS.DONOTREPEATENABLE, true);
        device.post(WHATSAPP, "Alice", "Same words");
        device.post(WHATSAPP, "Alice", "Same words");

        assertEquals(1, device.spoken.size());
    }

    @Test
    public void excludeFilterOfTheAppDropsMatchingMessages() {
        // The exclude-content filter is a per-app preference keyed by package plus
        // ".FLTEXCLUDECNT", so any text containing "lottery" is dropped.
        NotificationService.storedPreferences.setPreferenceStringVariable(device.app, WHATSAPP + ".FLTEXCLUDECNT", "lottery");
        device.post(WHATSAPP, "Spam", "You won the lottery");

        assertEquals(Collections.emptyList(), device.spoken);
    }

    @Test
    public void privateModeSpeaksTheSenderOnly() {
        NotificationService.setOption(device.app, OPTIONS.PRIVATA, true);
        // Turning PRIVATA on opens a confirmation dialog; its positive button is pressed and the
        // main looper run before posting, so the answer is handled first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        device.post(WHATSAPP, "Alice", "My secret");

        assertEquals(1, device.spoken.size());
        assertTrue(device.spoken.get(0), device.spoken.get(0).contains("Alice"));
        assertTrue(device.spoken.get(0), !device.spoken.get(0).contains("secret"));
    }

    @Test
    public void longMessageIsCutWhileShortMessagesIsOn() {
        NotificationService.setOption(device.app, OPTIONS.SHORTMESSAGEENABLE, true);
        // With a limit of 20, the formatted text is cut to its first 20 characters, and the
        // message_too_long string follows after a period.
        NotificationService.long_message_length = 20;
        device.post(WHATSAPP, "Alice", "This message is far longer than twenty characters");

        assertEquals(Collections.singletonList("WhatsApp message fro. " + device.app.getString(R.string.message_too_long)), device.spoken);
    }

    @Test
    public void messagesOfOneSenderWithinTheWaitAreJoinedAndToneAndRepeatsPlay() {
        // Two messages from one sender within the 1000 ms wait become one entry joined by ". ";
        // two repeats speak the joined text twice, while the warning tone plays once.
        NotificationService.milliToWaitToConcatenate = 1000;
        NotificationService.number_repeats_notification = 2;
        NotificationService.setOption(device.app, OPTIONS.WARNTONEENABLE, true);
        device.post(device.message(WHATSAPP, "Alice", "First"), device.message(WHATSAPP, "Alice", "Second"));
        // Two thCycle periods leave time for both the join wait and the repeat.
        device.run(2 * NotificationService.thCycle);

        String joined = "WhatsApp message from Alice. First. Second";
        assertEquals(Arrays.asList(joined, joined), device.spoken);
        assertEquals(1, NotificationService.msgInfoList.size());
        assertEquals(1, device.sounds.size());
    }

    @Test
    public void substitutionRulesRewriteTheSpokenText() {
        // Rules are written "from>to"; with SUBSTITUTEENABLE on, "eight" becomes "8 o'clock" in
        // the spoken content.
        NotificationService.substitutionDictionary = "eight>8 o'clock";
        NotificationService.setOption(device.app, OPTIONS.SUBSTITUTEENABLE, true);
        device.post(WHATSAPP, "Alice", "See you at eight");

        assertEquals(Collections.singletonList("WhatsApp message from Alice. See you at 8 o'clock"), device.spoken);
    }
}
