/*
 * Tests of the beginner wizard, which is tab 1 of TabHostActivity while nExpertLevel is -1. The
 * next button moves through phases 0 to 8, and phase 0 is left on resume only once listener access
 * is granted and battery optimization is ignored. Other tests cover the app boxes that store an
 * app and its reply settings, the language list built from the speech engine's answer, and the
 * advanced mode that reloads the tabs with OptionsActivity. setUp and tearDown reset the expert
 * level, phase, app list and language, which the tests change.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BeginnerActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private String notifyApps;
    private String languageCode;

    @Before
    public void setUp() {
        // one LocalBroadcastManager per process, as on a device, not one left by an earlier test's app
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // At -1, tab 1 holds BeginnerActivity, which optionsTab casts to;
        // advancedModeReloadsTheTabsWithOptionsActivity stores 0.
        NotificationService.nExpertLevel = -1;
        NotificationService.initial_phase = 0;
        TabHostActivity.isappstarted = false;
        notifyApps = NotificationService.notify_apps;
        languageCode = TTSService.ttsLanguageCode;
    }

    @After
    public void tearDown() {
        NotificationService.nExpertLevel = -1;
        NotificationService.initial_phase = 0;
        NotificationService.notify_apps = notifyApps;
        TTSService.ttsLanguageCode = languageCode;
    }

    private void ignoreBatteryOptimizations(boolean ignored) {
        // The Robolectric PowerManager answers isIgnoringBatteryOptimizations for this package
        // with the given value.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), ignored);
    }

    private void grantAccess() {
        // The secure setting lists this app's NotificationService, which the app reads as
        // notification access granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.telbevio.notify/com.telbevio.notify.NotificationService");
    }

    /**
     * Unlike ActivityHelpToolTest, activities started during start-up are left in place.
     */
    private TabHostActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, TabHostActivity.class.getName());
        TabHostActivity host = Robolectric.buildActivity(TabHostActivity.class, launch).setup().get();
        AppStart.idle();
        return host;
    }

    private BeginnerActivity optionsTab(TabHostActivity host) {
        // Tab 1 is the options tab; idling lets its activity finish starting before it is read.
        host.getTabHost().setCurrentTab(1);
        AppStart.idle();
        return (BeginnerActivity) host.getCurrentActivity();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void nextStepsThroughThePhasesOnceAccessIsGranted() {
        grantAccess();
        ignoreBatteryOptimizations(false);
        BeginnerActivity wizard = optionsTab(launch());
        View next = wizard.findViewById(R.id.buttonlegend);
        assertEquals(0, NotificationService.initial_phase);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.enablechk).getVisibility());

        // Phase 0 to 1 shows the enable box, and 1 to 2 shows the language section while the later
        // sections stay hidden.
        next.performClick();
        assertEquals(1, NotificationService.initial_phase);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.enablechk).getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.linearLayoutLANGUAGE).getVisibility());
        next.performClick();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.linearLayoutLANGUAGE).getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.linearLayoutM1).getVisibility());

        // Six more clicks take phase 2 to 8, which is stored, hides the next button, shows the
        // widget section and resets the title.
        for (int phase = 3; phase <= 8; phase++) next.performClick();
        assertEquals(8, (int) NotificationService.storedPreferences.getPreferenceIntVariable(wizard, "initial_phase", -1));
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.linearLayoutWDG).getVisibility());
        assertEquals(wizard.getString(R.string.beginner_title), ((TextView) wizard.findViewById(R.id.titlelegend)).getText().toString());
    }

    @Test
    public void phaseZeroIsLeftOnResumeOnlyWithAccessAndNoBatteryOptimization() {
        launch();
        ActivityController<BeginnerActivity> wizard = Robolectric.buildActivity(BeginnerActivity.class).setup();
        // Without access, phase 0 shows no next button.
        assertEquals(View.GONE, wizard.get().findViewById(R.id.buttonlegend).getVisibility());

        grantAccess();
        ignoreBatteryOptimizations(true);
        // With access and no battery optimization, resuming moves phase 0 to 1; a second resume
        // does not move past 1.
        wizard.pause().resume();
        assertEquals(1, NotificationService.initial_phase);
        wizard.pause().resume();
        assertEquals(1, NotificationService.initial_phase);
    }

    @Test
    public void appBoxStoresTheAppAndTheAnswerToTheVoiceCommandQuestion() {
        NotificationService.notify_apps = ""; // as the running service's InitializeNotifyingApps leaves it
        BeginnerActivity wizard = optionsTab(launch());
        // Ticking WhatsApp asks about voice commands; the positive answer stores the app with
        // READINGCONFIRMATION and DIRECTREPLY set and shows the direct-reply icon.
        wizard.findViewById(R.id.checkBoxWA).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        assertTrue(NotificationService.storedPreferences.getPreferenceStringVariable(wizard, "notify_apps", "").contains(NotificationService.app_whatsapp));
        assertTrue(NotificationService.storedPreferences.getPreferenceBooleanVariable(wizard, NotificationService.app_whatsapp + ".READINGCONFIRMATION", false));
        assertTrue(NotificationService.storedPreferences.getPreferenceBooleanVariable(wizard, NotificationService.app_whatsapp + ".DIRECTREPLY", false));
        assertTrue(((CheckBox) wizard.findViewById(R.id.checkBoxWA)).isChecked());
        assertEquals(R.drawable.icon_directreply, shadowOf(((ImageView) wizard.findViewById(R.id.iconreplyWA)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void languageListComesFromTheEngineAndTheChoiceIsStored() {
        // the engine speaks it_IT (the shadow calls an exact variant match LANG_COUNTRY_VAR_AVAILABLE)
        ShadowTextToSpeech.addLanguageAvailability(new Locale("it", "IT", "X"));
        BeginnerActivity wizard = optionsTab(launch());
        // The select button starts TTSService with a command; the loop skips other services
        // started earlier.
        wizard.findViewById(R.id.imageSELECTLANG).performClick();
        Intent command;
        do {
            command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!command.getComponent().getClassName().equals(TTSService.class.getName()));
        // The service is run by hand: created, sent the command, and given a successful init,
        // after which it builds the language list and stops itself.
        ServiceController<TTSService> service = Robolectric.buildService(TTSService.class, command).create().startCommand(0, 1);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // The looper run shows the language dialog the service's answer leads to.
        AppStart.idle();

        AlertDialog dialog = latestDialog();
        assertEquals(wizard.getString(R.string.set_language), shadowOf(dialog).getTitle().toString());
        // localeList holds what the engine reported, so Italy is found; choosing it stores
        // "ita_ITA" and shows it in the language field.
        int italy = NotificationService.localeList.indexOf(Locale.ITALY);
        assertTrue(italy >= 0);
        shadowOf(dialog).clickOnItem(italy);
        assertEquals("ita_ITA", NotificationService.storedPreferences.getPreferenceStringVariable(wizard, "choosenLanguageCode", ""));
        assertEquals("ita_ITA", ((TextView) wizard.findViewById(R.id.twlanguage)).getText().toString());
    }

    @Test
    public void advancedModeReloadsTheTabsWithOptionsActivity() {
        TabHostActivity host = launch();
        // Confirming advanced mode stores nExpertLevel 0, finishes the host and starts a new
        // TabHostActivity, which opens on tab 1 with OptionsActivity.
        optionsTab(host).findViewById(R.id.butAdvancedMode).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        assertEquals(0, (int) NotificationService.storedPreferences.getPreferenceIntVariable(host, "nExpertLevel", -1));
        assertTrue(host.isFinishing());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TabHostActivity reloaded = Robolectric.buildActivity(TabHostActivity.class, restart).setup().get();
        AppStart.idle();
        assertEquals(1, reloaded.getTabHost().getCurrentTab());
        assertTrue(reloaded.getCurrentActivity() instanceof OptionsActivity);
    }
}
