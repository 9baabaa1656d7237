/*
 * Tests the home-screen widget and the copy of it that HomeActivity shows. An APPWIDGET_UPDATE
 * broadcast builds the views for a bound id. A tap on a cell starts NotificationService with an
 * action such as "PauseCommand", and the test runs that command itself. Handling the command flips
 * a static flag and the widget is redrawn from it. Other tests cover onStartCommand's
 * EnableCommand and ConfigCommand, and layout choice through getwidgetSizes and getWidgetLayout.
 * All state is in NotificationService statics, so setUp assigns the cell commands and modes, and
 * tearDown restores them and destroys any service a test built.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The home-screen widget, its commands to NotificationService, and HomeActivity's copy. */
@RunWith(RobolectricTestRunner.class)
public class NotificationWidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that build the service; tearDown destroys it when non-null.
     */
    private ServiceController<NotificationService> service;

    @Before
    public void setUp() {
        // The third and fourth cells are given AUTO and PAUSE, which the asserts on
        // textViewTitle3, textViewStatus3 and textViewStatus4 read.
        NotificationService.widgetbutton[2] = NotificationService.AUTOCOMMAND;
        NotificationService.widgetbutton[3] = NotificationService.PAUSECOMMAND;
        NotificationService.bSuspendMessages = false;
        // AUTOBT on: the PAUSE cell must not take its STOP/PLAY from it
        NotificationService.bConnectAndStart_mode = true;
        NotificationService.bAutoenableoncharge_mode = false;
        NotificationService.bcheck_if_locked = false;
        NotificationService.bAutoenableonmovement_mode = false;
        NotificationService.bWidgetBig = false;
    }

    @After
    public void tearDown() {
        NotificationService.widgetbutton[0] = NotificationService.ENABLECOMMAND;
        // Skipped for tests that never built a service.
        if (service != null) service.destroy();
        NotificationService.bSuspendMessages = false;
        NotificationService.bConnectAndStart_mode = false;
        NotificationService.bAutoenableoncharge_mode = false;
        NotificationService.bWidgetInHomePage = false;
        NotificationService.bWidgetBig = false;
        NotificationService.benabled = true;
        // -1 is the starting value from which ConfigCommand moves to the first settings file.
        NotificationService.posconfigfile = -1;
    }

    @Test
    public void hostPlacesWidgetAndPauseCellPausesReading() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        ComponentName provider = new ComponentName(app, NotificationWidgetProvider.class);
        Bundle size = new Bundle();
        // A min width of 250 and max height of 300 select a layout that has widgetButton12 but no
        // widgetButton13.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300);
        assertTrue(manager.bindAppWidgetIdIfAllowed(1, provider, size));
        // The first cell is switched to AUTO so textViewTitle1 shows "AUTOBT"; tearDown puts
        // ENABLE back.
        NotificationService.widgetbutton[0] = NotificationService.AUTOCOMMAND;
        // Setting the component explicitly delivers the update to this provider for id 1.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        idle();

        View widget = shadowOf(manager).getViewFor(1);
        assertNotNull(widget.findViewById(R.id.widgetButton12));
        assertNull(widget.findViewById(R.id.widgetButton13));
        assertEquals("AUTOBT", text(widget, R.id.textViewTitle1));
        assertEquals("APP", text(widget, R.id.textViewTitle2));
        assertEquals("AUTOBT", text(widget, R.id.textViewTitle3));
        // "ON" comes from bConnectAndStart_mode being true in setUp.
        assertEquals("ON", text(widget, R.id.textViewStatus3));
        // "PLAY" is shown while bSuspendMessages is false.
        assertEquals("PLAY", text(widget, R.id.textViewStatus4));

        widget.findViewById(R.id.widgetButton4).performClick();
        // Robolectric only records the started service, so the test builds NotificationService
        // with that intent and runs onStartCommand itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("PauseCommand", started.getAction());
        service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        idle();

        assertTrue(NotificationService.bSuspendMessages);
        widget = shadowOf(manager).getViewFor(1);
        // After PauseCommand sets bSuspendMessages, the redrawn cell reads "STOP" and shows the
        // iconsuspendonw drawable.
        assertEquals("STOP", text(widget, R.id.textViewStatus4));
        ImageButton pause = widget.findViewById(R.id.widgetButton4);
        assertEquals(R.drawable.iconsuspendonw, shadowOf(pause.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void homeWidgetCopyPauseCellPausesReading() {
        // This flag makes HomeActivity show its widget_inside copy.
        NotificationService.bWidgetInHomePage = true;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, TabHostActivity.class.getName());
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class, launch).setup().get();
        idle();
        HomeActivity home = (HomeActivity) tabs.getCurrentActivity();
        assertEquals(View.VISIBLE, home.findViewById(R.id.widget_inside).getVisibility());
        assertEquals("PLAY", text(home.getWindow().getDecorView(), R.id.textViewStatus4));

        // Clearing the earlier started services makes the next one the service started by the
        // click.
        shadowOf(app).clearStartedServices();
        home.findViewById(R.id.widgetButton4).performClick();
        service = Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Unlike idle(), idleFor moves the clock forward, so tasks posted with a delay of up to
        // 250 ms also run before the status is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));

        assertEquals("STOP", text(home.getWindow().getDecorView(), R.id.textViewStatus4));
    }

    @Test
    public void onStartCommandTogglesEnableAndCyclesSettingsFiles() {
        service = Robolectric.buildService(NotificationService.class).create();
        // With AUTOBT and charge modes off, EnableCommand flips benabled from true to false.
        NotificationService.bConnectAndStart_mode = false;
        NotificationService.benabled = true;
        command("EnableCommand");
        assertFalse(NotificationService.benabled);
        // while auto-enable on charge owns the state, the button is refused
        NotificationService.bAutoenableoncharge_mode = true;
        command("EnableCommand");
        assertFalse(NotificationService.benabled);

        // Two settings files exist, so ConfigCommand steps posconfigfile -1 to 0 to 1 and then
        // wraps to 0.
        assertTrue(StoredPreferences.savePreferencesToFile(app, "home", 0));
        assertTrue(StoredPreferences.savePreferencesToFile(app, "car", 0));
        NotificationService.posconfigfile = -1;
        command("ConfigCommand");
        assertEquals(0, NotificationService.posconfigfile);
        command("ConfigCommand");
        assertEquals(1, NotificationService.posconfigfile);
        command("ConfigCommand");
        assertEquals(0, NotificationService.posconfigfile);
    }

    @Test
    public void layoutFollowsMinWidthAndMaxHeightCappedPerColumnCount() {
        // 110x140 gives widgetlayout, or widgetlayoutbig when bWidgetBig is set. One more dp in
        // each axis (111x141) gives 2x2, 390x490 gives 5x4, and 700x700 gives 8x2.
        assertEquals(R.layout.widgetlayout, layoutFor(110, 140));
        NotificationService.bWidgetBig = true;
        assertEquals(R.layout.widgetlayoutbig, layoutFor(110, 140));
        assertEquals(R.layout.widgetlayout2x2, layoutFor(111, 141));
        assertEquals(R.layout.widgetlayout5x4, layoutFor(390, 490));
        assertEquals(R.layout.widgetlayout8x2, layoutFor(700, 700));
    }

    /**
     * Max width is fixed at 700 and min height at 40, so only min width and max height vary.
     * getwidgetSizes fills rwidth and rheight, and getWidgetLayout maps those to a layout id.
     */
    private int layoutFor(int minWidth, int maxHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 700);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 40);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        NotificationWidgetProvider.MyResult size = new NotificationWidgetProvider.MyResult();
        NotificationWidgetProvider.getwidgetSizes(app, options, size);
        return NotificationWidgetProvider.getWidgetLayout(size.rwidth, size.rheight);
    }

    private void command(String action) {
        // withIntent reuses the one created service, so each command acts on the state the earlier
        // ones left.
        service.withIntent(new Intent(action).setClass(app, NotificationService.class)).startCommand(0, 1);
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
