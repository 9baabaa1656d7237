/*
 * Drives the Options tab inside TabHostActivity at a chosen expert level. Its static helpers are
 * also imported by PeriodsTest. A row is addressed by its OPTIONS.ID, which equals its list
 * position. Tapping a group row sets NotificationService.nOptionStack and rebuilds the list.
 * Option values go through NotificationService.setOption into the "NOTIFY" preferences, and
 * getPreferences reads them back. Because the activity works on NotificationService statics, setUp
 * and tearDown set the volume and delay statics, and tearDown also calls restore.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.telbevio.notify.NotificationService.AUDIOPROFILE;
import com.telbevio.notify.NotificationService.OPTIONS;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Options tab: groups, search, checkbox rows through setOption, selection dialogs. */
@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // "NOTIFY" with mode 0 is the preferences file the asserts read stored options from.
        return app().getSharedPreferences("NOTIFY", 0);
    }

    /** Opens the Options tab of the tab host at an expert level, as the launcher and a tab tap do. */
    static OptionsActivity openOptions(int expertLevel) {
        // commit writes synchronously, so the level is stored before the activity reads the
        // settings.
        prefs().edit().putInt("nExpertLevel", expertLevel).commit();
        // Clearing these forces the settings to be read again and starts from the top-level list
        // with no search text.
        NotificationService.bSettingsAlreadyRead = false;
        NotificationService.nOptionStack = 0;
        NotificationService.optionList.clear();
        OptionsActivity.lookfor_text = "";
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), TabHostActivity.class.getName());
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class, launch).setup().get();
        AppStart.idle();
        // Tab index 1 is the Options tab.
        tabs.getTabHost().setCurrentTab(1);
        AppStart.idle();
        return (OptionsActivity) tabs.getCurrentActivity();
    }

    /** Taps the row of an option; a group opens 250 ms later. */
    static void tap(OptionsActivity a, OPTIONS option) {
        ListView list = a.findViewById(R.id.list);
        int p = option.ID;
        // The ID serves as both position and item id because rows are numbered by their ID.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        // 300 ms passes the 250 ms group delay, so the rebuilt list is in place when the call
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static Model row(OptionsActivity a, OPTIONS option) {
        return (Model) ((ListView) a.findViewById(R.id.list)).getAdapter().getItem(option.ID);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the effects of the positive button's click land before the asserts.
        AppStart.idle();
    }

    /** Puts back the statics that opening the Options tab in expert mode changes. */
    static void restore() {
        // -1 for nExpertLevel is the value the other statics here are reset alongside.
        NotificationService.nExpertLevel = -1;
        NotificationService.nOptionStack = 0;
        NotificationService.optionList.clear();
        NotificationService.bSettingsAlreadyRead = false;
        OptionsActivity.lookfor_text = "";
    }

    @Before
    public void setUp() {
        // Volumes start managed, so tapping MODIFYVOLUMES must flip bdonotchangevolumes to true.
        NotificationService.bdonotchangevolumes = false;
        NotificationService.delayVocalizationTime = 0;
    }

    @After
    public void tearDown() {
        NotificationService.bdonotchangevolumes = true;
        NotificationService.delayVocalizationTime = 0;
        restore();
    }

    @Test
    public void groupOpensCheckboxIsStoredAndSelectionDialogStoresItsValue() {
        OptionsActivity a = openOptions(1);
        tap(a, OPTIONS.AUDIOSETTINGSBUTTON);
        // 20 is the stack value the audio settings group sets.
        assertEquals(20, NotificationService.nOptionStack);
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonback).getVisibility());
        assertEquals(OPTIONS.MODIFYVOLUMES, row(a, OPTIONS.MODIFYVOLUMES).getOption());

        tap(a, OPTIONS.MODIFYVOLUMES);
        assertFalse(row(a, OPTIONS.MODIFYVOLUMES).getNotifyStatus());
        assertTrue(prefs().getBoolean("bdonotchangevolumes", false));
        // Clearing the static and reloading through getPreferences proves the true value was
        // persisted, not just set in memory.
        NotificationService.bdonotchangevolumes = false;
        NotificationService.getPreferences(app());
        assertTrue(NotificationService.bdonotchangevolumes);

        tap(a, OPTIONS.DELAYTIME);
        AlertDialog d = dialog();
        ((Spinner) d.findViewById(R.id.spinnerText)).setSelection(5);
        ok(d);
        assertEquals(5000, NotificationService.delayVocalizationTime);
        assertEquals(5000, prefs().getInt("delayVocalizationTime", 0));

        a.findViewById(R.id.buttonback).performClick();
        // Back returns to stack 0 and the top-level list, where the group row is again at its own
        // ID.
        assertEquals(0, NotificationService.nOptionStack);
        assertEquals(OPTIONS.AUDIOSETTINGSBUTTON, row(a, OPTIONS.AUDIOSETTINGSBUTTON).getOption());
    }

    @Test
    public void searchShowsTheRowsOfEveryGroupThatHoldTheText() {
        OptionsActivity a = openOptions(1);
        tap(a, OPTIONS.LOOKFOROPTIONS);
        // Search mode is stack -1, and it shows the filter field.
        assertEquals(-1, NotificationService.nOptionStack);
        EditText filter = a.findViewById(R.id.editFilter);
        assertEquals(View.VISIBLE, filter.getVisibility());
        filter.setText("Settings FILE");
        ListView list = a.findViewById(R.id.list);
        assertTrue(list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Model m = (Model) list.getAdapter().getItem(i);
            // Every row left must hold the text in its name plus package name, compared in lower
            // case, so "Settings FILE" matches "settings file".
            assertTrue(m.getName(), (m.getName() + m.getPkgName()).toLowerCase().contains("settings file"));
        }
        assertEquals(OPTIONS.RENAMESETTING, row(a, OPTIONS.RENAMESETTING).getOption());
    }

    @Test
    public void hiddenRowGetsNoIdSoEachRowOpensItsOwnDialog() {
        OptionsActivity a = openOptions(0);
        // At level 0 the search row is hidden and gets ID -1, while each shown row's ID equals its
        // position, so a tap by ID reaches the intended row.
        assertEquals(-1, OPTIONS.LOOKFOROPTIONS.ID);
        ListView list = a.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertEquals(i, ((Model) list.getAdapter().getItem(i)).getOption().ID);
        }
        tap(a, OPTIONS.REPETITIONS);
        // The REPETITIONS dialog offers 10 spinner entries, so it is that row's own dialog that
        // opened.
        assertEquals(10, ((Spinner) dialog().findViewById(R.id.spinnerText)).getCount());
    }

    @Test
    public void forceSpeakerOffChoosesTheProfileOfTheAudioFlags() {
        try {
            // Flags are in the order in-call, voice-call, no-speaker-managed. With speaker forced
            // off, (T,T,F) gives PROFILE2, (T,T,T) gives PROFILE1 and (F,T,F) gives PROFILE3.
            // Forcing the speaker on gives SPEAKER and stores audioProfileSpeakerMode.
            setFlags(true, true, false);
            NotificationService.setOption(app(), OPTIONS.FORCESPEAKER, false);
            assertEquals(AUDIOPROFILE.PROFILE2, NotificationService.audioProfile);
            setFlags(true, true, true);
            NotificationService.setOption(app(), OPTIONS.FORCESPEAKER, false);
            assertEquals(AUDIOPROFILE.PROFILE1, NotificationService.audioProfile);
            setFlags(false, true, false);
            NotificationService.setOption(app(), OPTIONS.FORCESPEAKER, false);
            assertEquals(AUDIOPROFILE.PROFILE3, NotificationService.audioProfile);
            NotificationService.setOption(app(), OPTIONS.FORCESPEAKER, true);
            assertEquals(AUDIOPROFILE.SPEAKER, NotificationService.audioProfile);
            assertTrue(prefs().getBoolean("audioProfileSpeakerMode", false));
        } finally {
            // The finally block restores these statics even when an assert fails, so later tests
            // start from PROFILE1.
            setFlags(true, true, true);
            NotificationService.audioProfileSpeakerMode = false;
            NotificationService.audioProfile = AUDIOPROFILE.PROFILE1;
        }
    }

    static void setFlags(boolean inCall, boolean voiceCall, boolean noSpeakerManaged) {
        NotificationService.audioProfileInCallMode = inCall;
        NotificationService.audioProfileVoicecallMode = voiceCall;
        NotificationService.audioProfileNoSpeakerManaged = noSpeakerManaged;
    }

    @Test
    public void activityRecognitionRefreshBroadcastRebuildsTheList() {
        OptionsActivity a = openOptions(1);
        // The flag is set after the list was built, so the checked row proves the broadcast
        // rebuilt the list.
        NotificationService.bAutoenableonmovement_mode = true;
        try {
            Intent refresh = new Intent("Msg").putExtra("type", "refreshoptions");
            LocalBroadcastManager.getInstance(app()).sendBroadcast(refresh);
            AppStart.idle();
            assertTrue(row(a, OPTIONS.AUTOENABLEONMOVEMENT).getNotifyStatus());
        } finally {
            NotificationService.bAutoenableonmovement_mode = false;
        }
    }
}
