/*
 * Walks the first launch of TabHostActivity: the caption pages split from R.string.didascalia on
 * "$$$", the icon-loading progress driven by the GetInstalledPackages counters, and the home page
 * that follows, with its swipeable flipper and in-page widget copy. setUp saves the static fields
 * it overwrites and tearDown writes them back, so the values forced here do not carry over into
 * other tests that run in the same JVM. Loading counts as done once loadingapp reaches numapps, so
 * tests choose these two values to either hold the app on the progress screen or let it start
 * straight away.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Copies of static values taken in setUp and put back in tearDown.
     */
    private boolean gotAllPackages;
    private int loadingapp;
    private int numapps;
    private int languageAvailability;

    @Before
    public void setUp() {
        gotAllPackages = NotificationService.gotAllPackages;
        loadingapp = GetInstalledPackages.loadingapp;
        numapps = GetInstalledPackages.numapps;
        languageAvailability = NotificationService.languageAvailability;
        // the icon loading is played by the test, not by the GetInstalledPackages task
        NotificationService.gotAllPackages = true;
        // Starts from phase 0, which in this test is the first caption page with the tab bar
        // hidden.
        NotificationService.initial_phase = 0;
        NotificationService.languageAvailability = 0;
        NotificationService.bWidgetInHomePage = false;
        TabHostActivity.isappstarted = false;
    }

    @After
    public void tearDown() {
        NotificationService.gotAllPackages = gotAllPackages;
        GetInstalledPackages.loadingapp = loadingapp;
        GetInstalledPackages.numapps = numapps;
        NotificationService.bWidgetInHomePage = false;
        NotificationService.languageAvailability = languageAvailability;
    }

    /**
     * Starts the activity from a launcher intent, as the home screen would, runs it through setup,
     * and calls AppStart.idle before handing back the host.
     */
    private TabHostActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), TabHostActivity.class.getName());
        TabHostActivity host = Robolectric.buildActivity(TabHostActivity.class, launch).setup().get();
        AppStart.idle();
        return host;
    }

    /**
     * Drops the last two characters of a page before comparing it with the caption; for example, a
     * 12-character page is compared as its first 10.
     */
    private static String page(String[] pages, int n) {
        return pages[n].substring(0, pages[n].length() - 2);
    }

    @Test
    public void introPagesThenIconLoadingThenHomePage() {
        // One of three icons is loaded, so when the intro ends the progress screen stays up and
        // reads "Loading icons: 1/3".
        GetInstalledPackages.loadingapp = 1;
        GetInstalledPackages.numapps = 3;
        TabHostActivity host = launch();
        HomeActivity home = (HomeActivity) host.getCurrentActivity();
        String[] pages = home.getString(R.string.didascalia).split(Pattern.quote("$$$"));
        TextView caption = home.findViewById(R.id.didascalia);
        View proceed = home.findViewById(R.id.buttonProcedi);
        assertEquals(page(pages, 0), caption.getText().toString());
        assertEquals(View.GONE, host.getTabWidget().getVisibility());

        // Two taps of proceed go from page 0 to page 2, which also shows the warnings image; back
        // then returns to page 1.
        proceed.performClick();
        proceed.performClick();
        assertEquals(page(pages, 2), caption.getText().toString());
        assertEquals(R.drawable.image_warnings, shadowOf(((ImageView) home.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId());
        home.findViewById(R.id.buttonBack).performClick();
        assertEquals(page(pages, 1), caption.getText().toString());

        // Four more taps from page 1 go past the last intro page, and since loading is incomplete
        // the progress layout appears while the app is still not started.
        for (int i = 2; i <= 5; i++) proceed.performClick();
        AppStart.idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutprogressbar).getVisibility());
        assertTrue(((TextView) home.findViewById(R.id.textprogress)).getText().toString().startsWith("Loading icons: 1/3"));
        assertFalse(TabHostActivity.isappstarted);

        // Setting loadingapp equal to numapps completes the loading; a 50 ms idle of the main
        // looper is enough for the app to notice, show the tabs, hide the progress and back
        // button, and reset the flipper to its first child.
        GetInstalledPackages.loadingapp = 3;
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(TabHostActivity.isappstarted);
        assertEquals(View.VISIBLE, host.getTabWidget().getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layoutprogressbar).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.buttonBack).getVisibility());
        assertEquals(0, ((ViewFlipper) home.findViewById(R.id.view_flipper)).getDisplayedChild());
    }

    /**
     * Sends a down at fromX and an up at toX 100 ms later, both at y 40; 250 to 50 is a leftward
     * swipe that moves the flipper forward, and 50 to 250 moves it back.
     */
    private static void swipe(HomeActivity home, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 40, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 40, 0));
    }

    @Test
    public void homePageSwipesAndCarriesTheWidgetCopy() {
        // Both counters are 1, so loading is already complete and the app starts during launch,
        // with no progress screen.
        GetInstalledPackages.loadingapp = 1;
        GetInstalledPackages.numapps = 1;
        // Makes the widget copy inside the home page visible; widget_inside is checked right after
        // launch.
        NotificationService.bWidgetInHomePage = true;
        TabHostActivity host = launch();
        HomeActivity home = (HomeActivity) host.getCurrentActivity();
        ViewFlipper flipper = home.findViewById(R.id.view_flipper);
        assertTrue(TabHostActivity.isappstarted);
        assertEquals(View.VISIBLE, home.findViewById(R.id.widget_inside).getVisibility());

        swipe(home, 250, 50);
        assertEquals(1, flipper.getDisplayedChild());
        // The page label is one-based: child index 1 shows as "2/" followed by the child count.
        assertEquals("2/" + flipper.getChildCount(), ((TextView) home.findViewById(R.id.textPage)).getText().toString());
        swipe(home, 50, 250);
        assertEquals(0, flipper.getDisplayedChild());

        // Empties the queue of started services so that the next one read is the command sent by
        // the widget button.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
        home.findViewById(R.id.widgetButton2).performClick();
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), command.getComponent().getClassName());
        // The second widget button (widgetButton2) sends the action at index 1 of widgetbutton.
        assertEquals(NotificationService.widgetbutton[1], command.getAction());
    }
}
