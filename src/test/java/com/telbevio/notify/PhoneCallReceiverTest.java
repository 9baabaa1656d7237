/*
 * Tests PhoneCallReceiver and NotificationService through a simulated Device, under the
 * FreshProcess runner with the Telecom shadow. Device posts notifications, sends PHONE_STATE
 * changes, runs the clock and records what is spoken. The tests cover a ring that interrupts a
 * reading, a message queued during a call that is read once the call ends, the dialer's call
 * warning spoken while ringing, and auto-answer after the set number of rings. Before each test
 * the two packages are installed, the phone permissions granted and the listener bound.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import com.telbevio.notify.host.Device;
import com.telbevio.notify.host.FreshProcess;
import com.telbevio.notify.host.Telecom;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** PhoneCallReceiver follows the PHONE_STATE broadcasts. */
@RunWith(FreshProcess.class)
@Config(shadows = Telecom.class)
public class PhoneCallReceiverTest {

    static final String WHATSAPP = "com.whatsapp";
    static final String DIALER = "com.android.dialer";

    Device device;

    @Before
    public void bindListener() {
        device = new Device();
        // Both packages are installed so notifications posted for them come from apps the package
        // manager knows.
        for (String pkg : new String[] {WHATSAPP, DIALER}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(device.app.getPackageManager()).installPackage(info);
        }
        shadowOf(device.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS);
        device.bindListener();
    }

    @Test
    public void ringingStopsTheReadingInProgress() {
        // The ring is posted 500 ms ahead so it arrives while the WhatsApp message is being read;
        // nothing completes, the message is marked INTERRUPTED and TTS is idle.
        new Handler(Looper.getMainLooper()).postDelayed(() -> device.phone(TelephonyManager.EXTRA_STATE_RINGING), 500);
        device.post(WHATSAPP, "Alice", "Are you coming?");

        assertEquals(Collections.emptyList(), device.spoken);
        assertEquals(TelephonyManager.EXTRA_STATE_RINGING, NotificationService.callState);
        assertEquals(TTSService.VOCSTATE.INTERRUPTED, NotificationService.msgInfoList.get(0).vocalized);
        assertFalse(TTSService.isSpeakingTTS());
    }

    @Test
    public void messageArrivingDuringACallIsReadWhenTheCallEnds() {
        device.phone(TelephonyManager.EXTRA_STATE_RINGING);
        device.phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Running the device settles the call state before the message arrives, so it is queued
        // rather than read.
        device.run();
        device.post(WHATSAPP, "Bob", "Call me");
        assertEquals(Collections.emptyList(), device.spoken);

        device.phone(TelephonyManager.EXTRA_STATE_IDLE);
        // One service cycle after IDLE picks up the queued message and speaks it in the "WhatsApp
        // message from Bob. Call me" form.
        device.run(NotificationService.thCycle);
        assertEquals(Collections.singletonList("WhatsApp message from Bob. Call me"), device.spoken);
    }

    @Test
    public void callWarningOfThePhoneAppIsSpokenWhileRinging() {
        NotificationService.bwarning_if_phone_call = true;
        // The dialer is registered as a notifying app with call warning on and the phone-call
        // format, so its post is spoken as message_phone_call plus " Carol" while still ringing.
        NotificationService.addNotifyingApp(device.app, DIALER, "C");
        NotificationService.storedPreferences.setPreferenceBooleanVariable(device.app, DIALER + ".APPCALLWARNING", true);
        NotificationService.storedPreferences.setPreferenceStringVariable(device.app, DIALER + ".VOC", NotificationService.message_format_phone_call);
        device.phone(TelephonyManager.EXTRA_STATE_RINGING);
        device.run();
        device.post(DIALER, "Carol", "Incoming call");

        assertEquals(Collections.singletonList(device.app.getString(R.string.message_phone_call) + " Carol"), device.spoken);
        assertEquals(TelephonyManager.EXTRA_STATE_RINGING, NotificationService.callState);
    }

    @Test
    public void autoAnswerAnswersAfterTheSetRings() {
        NotificationService.bAutoReplyToCall = true;
        // With one ring set, nothing is answered after 4000 ms, and after 6000 ms in total Telecom
        // records one answer and the state is OFFHOOK.
        NotificationService.number_rings_before_reply_to_call = 1;
        device.phone(TelephonyManager.EXTRA_STATE_RINGING);
        device.run(4000);
        assertEquals(0, Telecom.answered);

        device.run(2000);
        assertEquals(1, Telecom.answered);
        assertEquals(TelephonyManager.EXTRA_STATE_OFFHOOK, NotificationService.callState);
    }
}
