/*
 * Checks that SearchActivity, started with a search intent whose query equals one of the
 * voice-command answer strings, switches NotificationService.benabled and then finishes. The
 * auto-enable, lock-check and connect modes are turned off first, so only the query changes
 * benabled. tearDown sets benabled back to true because it is static state seen by later tests.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Voice search. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @After
    public void tearDown() {
        NotificationService.benabled = true;
    }

    @Test
    public void spokenQueryDisablesOrEnablesReading() {
        Application app = RuntimeEnvironment.getApplication();
        // The answers come from string resources, so each query equals the resource text exactly.
        NotificationService.answer_voice_command_enable = app.getString(R.string.answer_voice_command_enable);
        NotificationService.answer_voice_command_disable = app.getString(R.string.answer_voice_command_disable);
        NotificationService.bAutoenableoncharge_mode = false;
        NotificationService.bcheck_if_locked = false;
        NotificationService.bAutoenableonmovement_mode = false;
        NotificationService.bConnectAndStart_mode = false;
        NotificationService.benabled = true;

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, NotificationService.answer_voice_command_disable)).create().get();
        assertFalse(NotificationService.benabled);
        assertTrue(search.isFinishing());

        // The second launch uses a different search action string than ACTION_SEARCH, and it is
        // handled the same way.
        Robolectric.buildActivity(SearchActivity.class, new Intent("com.google.android.gms.actions.SEARCH_ACTION")
                .putExtra(SearchManager.QUERY, NotificationService.answer_voice_command_enable)).create();
        assertTrue(NotificationService.benabled);
    }
}
