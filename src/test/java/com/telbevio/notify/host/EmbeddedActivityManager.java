/*
 * Builds each tab's activity once per tab id and remembers it, so switching back to a tab returns
 * the same activity's window. currentId follows the last startActivity call, and
 * getCurrentActivity and getCurrentId read it.
 */
package com.telbevio.notify.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for Android's activity embedding: the real LocalActivityManager needs
 * ActivityThread internals that Robolectric lacks, so each tab's activity is built here with
 * Robolectric's ActivityController (create, start, postCreate, resume) and its Window handed back
 * to the TabHost.
 */
@Implements(LocalActivityManager.class)
public class EmbeddedActivityManager {

    private final Map<String, Activity> started = new LinkedHashMap<>();
    private String currentId;

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        // A tab seen before keeps its running activity and is not created again.
        Activity activity = started.get(id);
        if (activity == null) {
            ActivityController<? extends Activity> controller = build(intent);
            activity = controller.create().start().postCreate(null).resume().get();
            started.put(id, activity);
        }
        // Set even for a reused activity, so the current activity is always the one last started.
        currentId = id;
        return activity.getWindow();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> build(Intent intent) {
        try {
            // The intent must name a component. Its class is loaded by name, and a class that
            // cannot be found becomes an IllegalArgumentException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected Activity getActivity(String id) {
        return started.get(id);
    }

    @Implementation
    protected Activity getCurrentActivity() {
        // Null until the first startActivity call.
        return currentId == null ? null : started.get(currentId);
    }

    @Implementation
    protected String getCurrentId() {
        return currentId;
    }
}
