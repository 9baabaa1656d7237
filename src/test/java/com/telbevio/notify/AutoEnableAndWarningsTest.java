/*
 * Tests of reading switched on by the chosen conditions, the spoken battery warning, and stopping
 * the speech by shaking. Each test gets a fresh Device with WhatsApp installed and an
 * accelerometer added before the listener binds. The battery is driven by sticky
 * ACTION_BATTERY_CHANGED broadcasts with the main looper idled. Shakes are accelerometer events
 * sent about 130 ms apart, and a speech stop is seen as TTSService among the services the app
 * stopped.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import com.telbevio.notify.NotificationService.OPTIONS;
import com.telbevio.notify.host.Device;
import com.telbevio.notify.host.FreshProcess;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** Reading enabled by the chosen conditions, spoken warnings, shake to stop the speech. */
@RunWith(FreshProcess.class)
public class AutoEnableAndWarningsTest {

    Device device;
    SensorManager sensors;
    /**
     * Created once per test instance and added to the SensorManager in bindListener.
     */
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void bindListener() {
        device = new Device();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        // Installed so that a notification posted from com.whatsapp is read.
        shadowOf(device.app.getPackageManager()).installPackage(info);
        sensors = device.app.getSystemService(SensorManager.class);
        // Added before bindListener so the sensor already exists when the listener binds.
        shadowOf(sensors).addSensor(accelerometer);
        device.bindListener();
    }

    void battery(int level, int plugged) {
        // Level is out of a scale of 100, so level 15 is 15%; a plugged value of 0 means running
        // on battery.
        device.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        // Runs the receivers of the broadcast before the caller checks benabled.
        ShadowLooper.idleMainLooper();
    }

    /** 130 ms later the accelerometer reports x, y, z, as the SensorManager delivers them. */
    void move(float x, float y, float z) {
        try {
            // A real pause, because the shake measure compares successive readings over the time
            // between them, about 130 ms here.
            Thread.sleep(130);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
    }

    boolean speechStopRequested() {
        Intent stopped;
        boolean tts = false;
        // Drains every stopped-service record, so a second call sees only the stops made after the
        // first one.
        while ((stopped = shadowOf(device.app).getNextStoppedService()) != null) {
            tts |= stopped.getComponent().getClassName().equals(TTSService.class.getName());
        }
        return tts;
    }

    @Test
    public void batteryBelowTheThresholdIsSpoken() {
        NotificationService.setOption(device.app, OPTIONS.WARNBATTERYENABLE, true);
        // At 50% nothing is spoken; at 15% the status message is spoken with " 15%" added.
        battery(50, 0);
        device.run();
        assertEquals(Collections.emptyList(), device.spoken);

        battery(15, 0);
        device.run();
        assertEquals(Collections.singletonList(device.app.getString(R.string.message_battery_status) + " 15%"), device.spoken);
    }

    @Test
    public void chargingAndScreenOffCombineWithAndOrOr() {
        NotificationService.bAutoenableoncharge_mode = true;
        NotificationService.bcheck_if_locked = true;
        PowerManager power = device.app.getSystemService(PowerManager.class);

        // Both conditions are required at first: plugged in on AC with the screen interactive
        // leaves reading off, and turning the screen off enables it.
        shadowOf(power).setIsInteractive(true);
        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        assertFalse(NotificationService.benabled);
        shadowOf(power).setIsInteractive(false);
        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(NotificationService.benabled);

        // With ANDORAUTOENABLE false either condition is enough: unplugged with the screen on is
        // off, and plugging into USB enables reading.
        NotificationService.setOption(device.app, OPTIONS.ANDORAUTOENABLE, false);
        shadowOf(power).setIsInteractive(true);
        battery(50, 0);
        assertFalse(NotificationService.benabled);
        battery(50, BatteryManager.BATTERY_PLUGGED_USB);
        assertTrue(NotificationService.benabled);
    }

    @Test
    public void shakeWhileReadingStopsTheSpeech() {
        NotificationService.setOption(device.app, OPTIONS.SHAKEENABLE, true);
        boolean[] speaking = new boolean[1];
        // Runs 500 ms in, while device.post is speaking the message: it records that speech is on,
        // then shakes.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            speaking[0] = TTSService.isSpeakingTTS();
            move(0, 0, 9.8f);
            move(25, 25, 9.8f);
        }, 500);
        device.post("com.whatsapp", "Alice", "See you at eight");

        assertTrue(speaking[0]);
        // The shake stopped the speech, so nothing was spoken to the end and the message is marked
        // INTERRUPTED.
        assertEquals(Collections.emptyList(), device.spoken);
        assertEquals(TTSService.VOCSTATE.INTERRUPTED, NotificationService.msgInfoList.get(0).vocalized);
    }

    @Test
    public void shakeCountsOnlyAboveTheThresholdOfTheLevel() {
        NotificationService.setOption(device.app, OPTIONS.SHAKEENABLE, true);
        NotificationService.shake_level = 3;
        move(0, 0, 9.8f);
        // The first reading is only a baseline; draining here drops any stop recorded before the
        // shake.
        speechStopRequested();
        // the axes' sum changes by 50 in about 130 ms: about 3800, above (3+1)*500, below (7+1)*500
        move(25, 25, 9.8f);
        assertTrue(speechStopRequested());

        NotificationService.shake_level = 7;
        // Moving back changes the sum by 50 again, which at level 7 stays under the threshold, so
        // no stop is requested.
        move(0, 0, 9.8f);
        assertFalse(speechStopRequested());
    }
}
