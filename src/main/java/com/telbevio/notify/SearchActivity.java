/*
 * Receives search intents at creation and on re-delivery, matches the query exactly against the
 * two configured voice-command phrases to switch the ENABLE option on or off, and then closes.
 */
package com.telbevio.notify;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.SearchView;

public class SearchActivity extends Activity {
    private static String TAG = "NOTIFY";
    private SearchView mSearchView;
    private String mQuery;
    private static String GMS_SEARCH_ACTION = "com.google.android.gms.actions.SEARCH_ACTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "SearchActivity::onCreate()");

        setAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "SearchActivity::onNewIntent()");

        setAction(intent);
    }

    private void setAction(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        // Only the platform search action and the GMS search action are acted on. A query matching
        // neither phrase changes nothing. finish runs for every non-null intent, so the activity
        // doesn't stay open.
        if (action != null && (action.equals(Intent.ACTION_SEARCH) || action.equals(GMS_SEARCH_ACTION))) {
            mQuery = intent.getStringExtra(SearchManager.QUERY);

            Log.d(TAG, "SearchActivity::setAction:mQuery:" + mQuery);

            // String.equals makes the match exact and case-sensitive.
            if (mQuery.equals(NotificationService.answer_voice_command_enable)) {
                NotificationService.setOption(getApplicationContext(), NotificationService.OPTIONS.ENABLE, true);
                Log.d(TAG, "SearchActivity::setAction:ENABLE");
            } else if (mQuery.equals(NotificationService.answer_voice_command_disable)) {
                NotificationService.setOption(getApplicationContext(), NotificationService.OPTIONS.ENABLE, false);
                Log.d(TAG, "SearchActivity::setAction:DISABLE");
            }
        }
        finish();
    }
}
