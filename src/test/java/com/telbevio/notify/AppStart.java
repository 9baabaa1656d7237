package com.telbevio.notify;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.telbevio.notify.host.Device;
import com.telbevio.notify.host.Telecom;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start (README): opens TabHostActivity from the launcher intent on Robolectric, lets
 * the main looper run, optionally switches to tab N (-Dtab=N) and writes target/screen.png.
 * With -Dnotify=FILE (lines "package|title|text") the device has those packages installed, binds
 * the app's notification listener, posts each notification to it, plays the speech engine and
 * prints what was spoken; a line "phone|STATE[|seconds]" (RINGING, OFFHOOK, IDLE) instead
 * broadcasts the phone's call state and lets the system run at least that long. The user:
 * -Danswers=words|... is said each time the app listens (then silence), -Dsettings=key=value|...
 * are the app's settings as left (true/false, whole number, else text), -Dgrant=PERMISSION|...
 * the runtime permissions granted, -Dcontacts=name=number|... the phone's contacts. What the app
 * heard, replied, answered and called is printed. -Dlog=true prints the app's log. Not a test:
 * the ordinary test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h780dp-mdpi", shadows = Telecom.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
        List<String[]> notifications = new ArrayList<>();
        String file = System.getProperty("notify");
        if (file != null) {
            for (String line : Files.readAllLines(Paths.get(file))) {
                if (!line.isBlank()) notifications.add(line.split("\\|", 3));
            }
        }
        Device device = new Device();
        for (String setting : items("settings")) {
            String[] kv = setting.split("=", 2);
            if (kv[1].equals("true") || kv[1].equals("false")) {
                NotificationService.storedPreferences.setPreferenceBooleanVariable(device.app, kv[0], Boolean.parseBoolean(kv[1]));
            } else if (kv[1].matches("-?\\d+")) {
                NotificationService.storedPreferences.setPreferenceIntVariable(device.app, kv[0], Integer.valueOf(kv[1]));
            } else {
                NotificationService.storedPreferences.setPreferenceStringVariable(device.app, kv[0], kv[1]);
            }
        }
        for (String permission : items("grant")) {
            shadowOf(device.app).grantPermissions("android.permission." + permission);
        }
        for (String contact : items("contacts")) {
            device.addContact(contact.split("=", 2)[0], contact.split("=", 2)[1]);
        }
        device.answers.addAll(items("answers"));
        for (String[] n : notifications) {
            if (n[0].equals("phone")) continue;
            PackageInfo info = new PackageInfo();
            info.packageName = n[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = n[0];
            info.applicationInfo.name = n[0];
            shadowOf(device.app.getPackageManager()).installPackage(info);
        }
        if (file != null) device.bindListener();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), TabHostActivity.class.getName());
        TabHostActivity activity = Robolectric.buildActivity(TabHostActivity.class, launch).setup().get();
        idle();
        int printed = 0;
        for (String[] n : notifications) {
            if (n[0].equals("phone")) {
                System.out.println("phone: " + n[1]);
                device.phone(n[1]);
                device.run(n.length > 2 ? Long.parseLong(n[2].trim()) * 1000 : 0);
            } else {
                device.post(n[0], n[1], n[2]);
            }
            printed = printSpoken(device, printed);
        }
        device.run();
        printSpoken(device, printed);
        for (String said : device.heard) {
            System.out.println("heard: " + said);
        }
        for (String reply : device.replies) {
            System.out.println("replied: " + reply);
        }
        for (int call = 0; call < Telecom.answered; call++) {
            System.out.println("answered: the ringing call");
        }
        Intent started;
        while ((started = shadowOf(device.app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(started.getAction())) System.out.println("called: " + started.getData());
        }
        int tab = Integer.getInteger("tab", -1);
        if (tab >= 0) {
            activity.getTabHost().setCurrentTab(tab);
            device.run();
        }
        screenshot(activity.getWindow().getDecorView(), new File(System.getProperty("screen", "target/screen.png")));
    }

    /** Prints what the engine has spoken from index from on; returns the index after it. */
    static int printSpoken(Device device, int from) {
        for (String said : device.spoken.subList(from, device.spoken.size())) {
            System.out.println("spoken: " + said);
        }
        return device.spoken.size();
    }

    /** The "|"-separated items of a system property, none when it is not set. */
    static List<String> items(String property) {
        String value = System.getProperty(property);
        return value == null ? List.of() : Arrays.asList(value.split("\\|"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void screenshot(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
