package com.telbevio.notify.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host stand-in for Android's activity embedding: replaces Robolectric's fake TabHost shadow with
 * an empty one, so the real widget builds its tabs and asks LocalActivityManager for their content.
 */
@Implements(TabHost.class)
public class EmbeddedTabHost extends ShadowViewGroup {

    /** Empty shadow of TabHost.TabSpec: the real indicator and content strategies run. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
