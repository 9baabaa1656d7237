/*
 * Checks the voice dialogue around one WhatsApp message, where the answers in device.answers are
 * used in order as what the recognizer hears, and every utterance lands in device.spoken. Setup
 * installs the package, grants audio recording, binds the listener and then sets the static
 * read-confirmation, direct-reply and retry switches that each test relies on. Each test posts one
 * message and compares the whole spoken sequence, plus the reply, call or state that the answers
 * lead to.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import com.telbevio.notify.host.Device;
import com.telbevio.notify.host.FreshProcess;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Read confirmation and direct reply, heard through the speech recognizer while a message is read. */
@RunWith(FreshProcess.class)
public class DirectReplyTest {

    static final String WHATSAPP = "com.whatsapp";
    /**
     * Ends in a space so that MESSAGE is exactly this prefix plus the text: only the prefix is
     * spoken before the reading question, and the full MESSAGE after it.
     */
    static final String SENDER = "WhatsApp message from Alice. ";
    static final String MESSAGE = SENDER + "Are you coming?";

    Device device;
    String askToRead;

    @Before
    public void bindListener() {
        device = new Device();
        PackageInfo info = new PackageInfo();
        info.packageName = WHATSAPP;
        shadowOf(device.app.getPackageManager()).installPackage(info);
        shadowOf(device.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // WhatsApp asks for read confirmation and offers direct reply by default.
        device.bindListener();
        NotificationService.bConfirmRead = true;
        NotificationService.bDirectReply = true;
        // Limits how many times a question is asked; the retry test lowers it to 2 to show where
        // the asking stops.
        NotificationService.max_cycles_for_reply = 3;
        // Read from resources so the expected sequence matches whatever language the string
        // resolves to.
        askToRead = device.app.getString(R.string.ask_for_reading);
    }

    @Test
    public void confirmedDirectReplyIsSentThroughTheReplyAction() {
        // Answers are used in turn: "read" confirms reading, "See you soon" is the reply text, and
        // "send" confirms sending.
        device.answers.addAll(Arrays.asList("read", "See you soon", "send"));
        device.post(WHATSAPP, "Alice", "Are you coming?");

        // The reply reaches the reply action in lower case ("see you soon"), and the spoken echo
        // after what_you_said uses the same lower-cased text.
        assertEquals(Collections.singletonList("see you soon"), device.replies);
        assertEquals(Arrays.asList(SENDER, askToRead, MESSAGE, device.app.getString(R.string.ask_for_direct_reply),
                device.app.getString(R.string.what_you_said) + ": see you soon", device.app.getString(R.string.ask_for_confirm_sending),
                device.app.getString(R.string.direct_replying_OK) + " Alice"), device.spoken);
    }

    @Test
    public void skippedMessageIsNotRead() {
        // With the single answer "skip", the full MESSAGE is never spoken, yet the second
        // assertion shows the message is still marked VOCALIZED.
        device.answers.add("skip");
        device.post(WHATSAPP, "Alice", "Are you coming?");

        assertEquals(Arrays.asList(SENDER, askToRead, "skip"), device.spoken);
        assertEquals(TTSService.VOCSTATE.VOCALIZED, NotificationService.msgInfoList.get(0).vocalized);
    }

    @Test
    public void answerNotUnderstoodIsAskedAgainUntilTheLimit() {
        NotificationService.max_cycles_for_reply = 2;
        device.answers.add("maybe");
        device.post(WHATSAPP, "Alice", "Are you coming?");

        String noReply = device.app.getString(R.string.you_do_not_replied) + "! ";
        // Trace with a limit of 2: first the plain question, then "maybe" is heard and not
        // understood, so the question is repeated with the no-reply prefix; with no answers left,
        // the final entry is the prefix plus "skip". Only "maybe" ever reaches the recognizer.
        assertEquals(Arrays.asList(SENDER, askToRead, noReply + askToRead, noReply + "skip"), device.spoken);
        assertEquals(Arrays.asList("maybe"), device.heard);
    }

    @Test
    public void callAnswerCallsTheSenderBack() {
        // Turns off the per-package reading confirmation, so the whole MESSAGE is spoken at once
        // and the next thing asked is the direct-reply question.
        NotificationService.storedPreferences.setPreferenceBooleanVariable(device.app, WHATSAPP + ".READINGCONFIRMATION", false);
        shadowOf(device.app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        // The sender name "Alice" is matched to this contact, which is why the started call intent
        // carries tel:5551234.
        device.addContact("Alice", "5551234");
        device.answers.add("call");
        device.post(WHATSAPP, "Alice", "Are you coming?");

        assertEquals(Arrays.asList(MESSAGE, device.app.getString(R.string.ask_for_direct_reply)), device.spoken);
        Intent call = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:5551234"), call.getData());
    }
}
