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
import java.util.List;
import com.telbevio.notify.host.Device;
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
 * prints what was spoken; -Dlog=true prints the app's log. Not a test: the ordinary test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h780dp-mdpi")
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
        for (String[] n : notifications) {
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
        for (String[] n : notifications) {
            device.post(n[0], n[1], n[2]);
        }
        device.run();
        for (String said : device.spoken) {
            System.out.println("spoken: " + said);
        }
        int tab = Integer.getInteger("tab", -1);
        if (tab >= 0) {
            activity.getTabHost().setCurrentTab(tab);
            device.run();
        }
        screenshot(activity.getWindow().getDecorView(), new File(System.getProperty("screen", "target/screen.png")));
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
