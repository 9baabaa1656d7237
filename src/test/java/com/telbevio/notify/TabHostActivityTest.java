package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TabWidget;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabHostActivityTest {

    @Test
    public void launcherOpensHomeTabInsideTheTabHost() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), TabHostActivity.class.getName());
        TabHostActivity activity = Robolectric.buildActivity(TabHostActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getCurrentActivity() instanceof HomeActivity);
        assertNotNull(activity.getTabHost().getCurrentView().findViewById(R.id.view_flipper));
        TabWidget tabs = activity.getTabWidget();
        int expected = NotificationService.nExpertLevel < 0 ? 3 : 4;
        assertEquals(expected, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tab_home), ((TextView) tabs.getChildTabViewAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.tab_notifications), ((TextView) tabs.getChildTabViewAt(expected - 1)).getText().toString());
    }
}
