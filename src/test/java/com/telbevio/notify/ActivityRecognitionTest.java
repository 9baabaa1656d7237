/*
 * Tests of enabling the reading on movement with Google Play services' activity recognition, each
 * on a fresh Device whose notification listener is bound and which holds the ACTIVITY_RECOGNITION
 * permission. Each result is delivered as the intent ServiceActivityRecognized receives, and a run
 * of NotificationService.thCycle then applies the enabling conditions. The tests check the chosen
 * activity, the confidence a result needs, and the timeout after which movement ends.
 */
package com.telbevio.notify;

import static com.telbevio.notify.OptionsActivityTest.dialog;
import static com.telbevio.notify.OptionsActivityTest.ok;
import static com.telbevio.notify.OptionsActivityTest.openOptions;
import static com.telbevio.notify.OptionsActivityTest.row;
import static com.telbevio.notify.OptionsActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.telbevio.notify.NotificationService.OPTIONS;
import com.telbevio.notify.host.Device;
import com.telbevio.notify.host.FreshProcess;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/** Auto-enable on movement through Google Play services' activity recognition. */
@RunWith(FreshProcess.class)
public class ActivityRecognitionTest {

    Device device;

    @Before
    public void bindListener() {
        device = new Device();
        device.bindListener();
        // Granted before any test so that turning on the movement option can go ahead to the
        // recognition client.
        shadowOf(device.app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
    }

    /**
     * What the Play services app sends to the PendingIntent of requestActivityUpdates; then one
     * cycle of the periodic task, which applies the enabling conditions.
     */
    void recognize(int type, int confidence) {
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(type, confidence),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        Intent intent = new Intent(device.app, ServiceActivityRecognized.class);
        // The result is serialized into the extra under which Play services delivers it, so the
        // service reads it as it would on a device.
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        device.app.startService(intent);
        // Delivering the result sets only the recognized state; benabled changes when the periodic
        // cycle runs.
        device.run(NotificationService.thCycle);
    }

    @Test
    public void movementOptionStartsRecognitionAndAVehicleResultEnablesReading() {
        NotificationService.bwarning_if_AUTOENABLE = true;
        OptionsActivity a = openOptions(1);
        tap(a, OPTIONS.AUTOENABLEONMOVEMENT);
        tap(a, OPTIONS.AUTOENABLEMOVEMENT);
        // Confirms the dialog the second tap opens.
        ok(dialog());
        device.run();

        assertTrue(device.listener.mApiClientForActivity.hasApi(ActivityRecognition.API));
        // Play services cannot connect here, so the client logs onConnectionFailed, yet the option
        // row still reads as on and reading stays off until a result arrives.
        assertTrue(ShadowLog.getLogsForTag("NOTIFY").stream().anyMatch(l -> l.msg.endsWith("mApiClient:onConnectionFailed")));
        assertTrue(row(a, OPTIONS.AUTOENABLEMOVEMENT).getNotifyStatus());
        assertFalse(NotificationService.benabled);

        recognize(DetectedActivity.IN_VEHICLE, 90);
        // IN_VEHICLE is stored as "ONCAR", which sets isInMovement and enables reading.
        assertEquals("ONCAR", ServiceActivityRecognized.activityStatus);
        assertTrue(NotificationService.isInMovement);
        assertTrue(NotificationService.benabled);
        // With bwarning_if_AUTOENABLE set, both warnings are spoken in this order: the disable
        // text first, then the enable text.
        assertEquals(Arrays.asList(device.app.getString(R.string.warning_autodisabletext), device.app.getString(R.string.warning_autoenabletext)),
                device.spoken);
    }

    @Test
    public void weakResultIsNoMovementAndStillEndsMovementOnlyAfterTheTimeout() {
        NotificationService.bAutoenableonmovement_mode = true;
        NotificationService.activityID = "ONBIKE";
        NotificationService.activityConfidence = 3;
        NotificationService.timeoutonmove = 1;

        // With activityConfidence 3, a cycling result at 40% does not count as movement, while 60%
        // below does.
        recognize(DetectedActivity.ON_BICYCLE, 40);
        assertFalse(NotificationService.isInMovement);
        assertFalse(NotificationService.benabled);

        recognize(DetectedActivity.ON_BICYCLE, 60);
        assertTrue(NotificationService.benabled);

        // STILL alone does not end movement: isInMovement and reading stay on until the timeout
        // has passed.
        recognize(DetectedActivity.STILL, 100);
        assertTrue(NotificationService.isInMovement);
        assertTrue(NotificationService.benabled);

        // a minute passes without the chosen activity
        NotificationService.lastactivityACTIVEtime -= 60 * 1000;
        device.run(NotificationService.thCycle);
        assertFalse(NotificationService.isInMovement);
        assertFalse(NotificationService.benabled);
    }
}
