package com.telbevio.notify.host;

import android.app.Activity;
import android.app.TabActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Host stand-in for Android's activity embedding: TabActivity without Robolectric's fake
 * getTabHost/getTabWidget, so the real TabActivity finds the TabHost of its own layout; its
 * current activity is the one the tab's LocalActivityManager started.
 */
@Implements(TabActivity.class)
public class EmbeddedTabActivity extends ShadowActivityGroup {

    @RealObject private TabActivity realTabActivity;

    @Implementation
    @Override
    protected Activity getCurrentActivity() {
        return realTabActivity.getLocalActivityManager().getCurrentActivity();
    }
}
