/*
 * Drives TabHostActivity as the launcher would and checks its tabs. launch builds the activity
 * through its full lifecycle and drains the main looper, then each test reads the embedded current
 * activity and the TabWidget. The password test clicks the last tab and answers the dialog through
 * answerPassword, which types into the latest AlertDialog and confirms it.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.telbevio.notify.host.FreshProcess;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test runs in its own sandbox, so static settings such as
 * NotificationService.passwordMessages do not carry into the next test.
 */
@RunWith(FreshProcess.class)
public class TabHostActivityTest {

    static TabHostActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), TabHostActivity.class.getName());
        TabHostActivity activity = Robolectric.buildActivity(TabHostActivity.class, launch).setup().get();
        // Runs whatever setup posted to the main looper, so the caller's assertions see the
        // settled tabs.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherOpensHomeTabInsideTheTabHost() {
        TabHostActivity activity = launch();

        assertTrue(activity.getCurrentActivity() instanceof HomeActivity);
        assertNotNull(activity.getTabHost().getCurrentView().findViewById(R.id.view_flipper));
        TabWidget tabs = activity.getTabWidget();
        // The tab count follows the static expert level: a negative level gives 3 tabs and any
        // other gives 4. The notifications tab is last either way, at index 2 or 3.
        int expected = NotificationService.nExpertLevel < 0 ? 3 : 4;
        assertEquals(expected, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tab_home), ((TextView) tabs.getChildTabViewAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.tab_notifications), ((TextView) tabs.getChildTabViewAt(expected - 1)).getText().toString());
    }

    @Test
    public void notificationsTabOpensOnlyWithThePassword() {
        NotificationService.passwordMessages = "1234";
        TabHostActivity activity = launch();
        TabWidget tabs = activity.getTabWidget();
        View notificationsTab = tabs.getChildTabViewAt(tabs.getTabCount() - 1);

        notificationsTab.performClick();
        // A wrong password leaves the home tab current.
        answerPassword("0000");
        assertTrue(activity.getCurrentActivity() instanceof HomeActivity);

        notificationsTab.performClick();
        answerPassword("1234");
        assertTrue(activity.getCurrentActivity() instanceof MessageActivity);
    }

    private static void answerPassword(String password) {
        // Assumes the dialog's view is the password EditText; any other view type fails the cast.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
