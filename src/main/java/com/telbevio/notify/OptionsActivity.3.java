package com.telbevio.notify;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Options screen showing service status, error banners and output icons. On resume it may open
 * help, battery or dictionary dialogs and run the startup self-test.
 */
public class OptionsActivity extends Activity {
    private static Context context;
    /**
     * This starts as true and is false only between onResume and onPause.
     */
    private static boolean isPaused = true;
    /**
     * Holds the current option filter. It is reset to empty whenever the option stack is not at
     * level -1.
     */
    public static String lookfor_text = "";

    @Override
    protected void onPause() {
        NotificationService.appendLog("OptionsActivity::onPause()");
        isPaused = true;
        super.onPause();
    }
    @Override
    protected void onResume() {
        NotificationService.appendLog("OptionsActivity::onResume()");
        isPaused = false;
        // The option list is built before refresh() and rebuilt again inside it.
        populateOptions();
        refresh();

        // Help on Options Started
        ActivityHelpTool.checkHelpDialogue(context, -1, false);

        // Battery Options
        if (TabHostActivity.hasNotificationAccess()) {
            PowerManager Battery_pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if ((Battery_pw != null) && (android.os.Build.VERSION.SDK_INT >= 23)) {
                if (!TabHostActivity.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                    // Finds the index of the phone-permission help item. If the item is absent, i
                    // ends at items.length and that value is passed on.
                    int i=0;
                    for (i=0; i<ActivityHelpTool.items.length; i++) {
                        if (ActivityHelpTool.items[i] == R.string.help_item_PERMESSI_TELEFONO) { break; }}
                    ActivityHelpTool.prev_index = 0;
                    ActivityHelpTool.checkHelpDialogue(context, i, true);
                } else
                 if (!Battery_pw.isIgnoringBatteryOptimizations(NotificationService.app_local)) {
                    ActivityHelpTool.checkHelpDialogue(context, 10012, false);
                }
            }
        }

        // Adjust Dictionary: move pending sequences to remove into the substitution dictionary
        if (!NotificationService.sequenceToRemove.equals("")) {
            // Substitution is switched off and saved before the dialog is shown. It stays off even
            // if the user leaves the dialog without pressing continue.
            NotificationService.bSubstitution = false;
            NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bSubstitution", NotificationService.bSubstitution);
            final AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(getResources().getString(R.string.opt_rimuovisequenzebutton));
            alert.setMessage(getResources().getString(R.string.opt_rimuovisequenze_warning));
            alert.setPositiveButton(R.string.tab_continuehelp, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    String sequenceToRemove = "";
                                    // convert to INCORPORATE IN DICTIONARY
                                    NotificationService.substitutionDictionary = NotificationService.substitutionDictionary.replaceAll("[\r\n]+", "\n");
                                    // Every $ and ^ already in the dictionary gets a backslash in
                                    // front, so "a$" becomes "a\$". Only text already in the
                                    // dictionary is escaped; the sequences appended below are
                                    // added as they are.
                                    NotificationService.substitutionDictionary = NotificationService.substitutionDictionary.replace("$","\\$");
                                    NotificationService.substitutionDictionary = NotificationService.substitutionDictionary.replace("^","\\^");
                                    // StringTokenizer skips empty tokens, so consecutive newlines
                                    // in the pending list add no empty entries.
                                    StringTokenizer parts = new StringTokenizer(NotificationService.sequenceToRemove, "\n");
                                    while (parts.hasMoreTokens()) {
                                        sequenceToRemove = parts.nextToken();
                                        // Each pending sequence becomes its own dictionary line
                                        // ending in '>' with nothing after it. For example,
                                        // "foo\nbar" appends "\nfoo>\nbar>".
                                        NotificationService.substitutionDictionary = NotificationService.substitutionDictionary + "\n" + sequenceToRemove + ">";
                                    }
                                    NotificationService.sequenceToRemove = "";
                                    // The cleared list is saved under the key
                                    // "sequenceToRemoveNew", not under the field's name. Both
                                    // saves run only if nothing above threw; otherwise the pending
                                    // list stays and the dialog appears again on the next resume.
                                    NotificationService.storedPreferences.setPreferenceStringVariable(context, "sequenceToRemoveNew", NotificationService.sequenceToRemove);
                                    NotificationService.storedPreferences.setPreferenceStringVariable(context, "substitutionDictionary", NotificationService.substitutionDictionary);
                                } catch (Exception e) {
                                    NotificationService.appendLog("OptionsActivity::onResume(AdjustDictionary):ERROR:" + e.getMessage());
                                }
                        }
            });
            // show() does not wait for the user, so the rest of onResume runs while the dialog is
            // still open.
            alert.show();
        }

        // SELF-TEST
        if ((NotificationService.bFirstRun) && (NotificationService.initial_phase>=8)) {
            try {
                // The flag is cleared before anything that can throw, so a failed self-test is not
                // retried while these statics keep their values.
                NotificationService.bFirstRun = false;
                if (NotificationService.bSelfTestAtStartup) {
                    Toast.makeText(context, "SELF-TEST in progress...", Toast.LENGTH_SHORT).show();
                    String ticker = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()) + " (com.telbevio.notify) SELF-TEST";
                    NotificationService.sendNotification(context, NotificationService.notificationTitle, ticker);
                    // The counter is reset and then set to 1, so the self-test notification counts
                    // as the only one sent. The inner check repeats the outer condition.
                    NotificationService.nSentNotifications = 0;
                    if (NotificationService.bSelfTestAtStartup) {
                        NotificationService.nSentNotifications++;
                        NotificationService.timeLastSentNotifications = (new Date()).getTime();
                    }
                }
            } catch (Exception e) {
                NotificationService.appendLog("OptionsActivity::onResume(SELF-TEST):ERROR:" + e.getMessage());
            }
        }

        super.onResume();
    } // onResume

    /**
     * Updates the output and Bluetooth icons, the status and Bluetooth lines, and the error or
     * warning banner, then rebuilds the option list.
     */
    protected void refresh() {
        NotificationService.appendLog("OptionsActivity::refresh()");
        final ImageButton outputimage = (ImageButton) findViewById(R.id.imageOutput);
        if (NotificationService.currentSoundMedia == NotificationService.SOUNDMEDIA.HEADSET)
        {
            outputimage.setImageResource(R.drawable.butspeakerheadset);
        } else
        if (NotificationService.currentSoundMedia == NotificationService.SOUNDMEDIA.BLUETOOTHONMUSIC)
        {
            outputimage.setImageResource(R.drawable.butspeakerbluetoothmusic);
        } else
        if (NotificationService.currentSoundMedia == NotificationService.SOUNDMEDIA.BLUETOOTH)
        {
            outputimage.setImageResource(R.drawable.butspeakerbluetooth);
        } else
        if (NotificationService.currentSoundMedia == NotificationService.SOUNDMEDIA.SPEAKER)
        {
            outputimage.setImageResource(R.drawable.butspeakeron);
        } else
        {
            outputimage.setImageResource(R.drawable.butspeakeroff);
        }
        outputimage.setBackgroundColor(NotificationService.GetAppStatusColor(context));
        TextView errorservicetext = (TextView) findViewById(R.id.errorservicetext);
        TextView errorlanguagetext = (TextView) findViewById(R.id.errorlanguagetext);
        TextView signalspecialmodes = (TextView) findViewById(R.id.signalspecialmodes);
        TextView errorvolumetext = (TextView) findViewById(R.id.errorvolumetext);
        // Only the access, service and language errors set this flag. The mute and battery banners
        // do not stop the special-mode warning from showing.
        boolean error_reported = false;

        // check battery list

        PowerManager Battery_pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        TextView errorbatteryopt = (TextView) findViewById(R.id.errorbatteryopttext);
        // All banners are hidden first, so after this refresh only the current condition is
        // visible.
        errorservicetext.setVisibility(View.GONE);
        errorlanguagetext.setVisibility(View.GONE);
        signalspecialmodes.setVisibility(View.GONE);
        errorvolumetext.setVisibility(View.GONE);
        errorbatteryopt.setVisibility(View.GONE);
        // The checks run in priority order and at most one of these banners is shown, with access
        // problems ranking above everything else.
        if (!NotificationService.hasNotificationAccess(context)) {
            errorservicetext.setText(getResources().getString(R.string.testo_erroraccess_breve));
            errorservicetext.setVisibility(View.VISIBLE);
            error_reported = true;
        } else if (!NotificationService.isNotificationServiceRunning()) {
            errorservicetext.setText(getResources().getString(R.string.testo_errorservice_breve));
            errorservicetext.setVisibility(View.VISIBLE);
            error_reported = true;
        } else if ((NotificationService.languageAvailability == -1) ||
                   (NotificationService.languageAvailability == -2)) {
            errorlanguagetext.setVisibility(View.VISIBLE);
            error_reported = true;
        } else if ((NotificationService.benabled) && (NotificationService.currentSoundMedia==NotificationService.SOUNDMEDIA.MUTE)) {
            // Orange replaces the status colour set above, marking that speech is enabled but the
            // output is muted.
            outputimage.setBackgroundColor(0xFFFF8000);
            errorvolumetext.setVisibility(View.VISIBLE);
        } else if ((Battery_pw != null) && (android.os.Build.VERSION.SDK_INT >= 23) && (!Battery_pw.isIgnoringBatteryOptimizations(NotificationService.app_local))) {
            errorbatteryopt.setVisibility(View.VISIBLE);
        }
        try {
            String[] warning = NotificationService.getSpecialWarnings(context);
            // warning[0] holds the text and warning[2] the kind, where "E" means an error and
            // gives a red background. A shorter array throws and is only logged.
            if ((!warning[0].equals("")) && (!error_reported) && (NotificationService.initial_phase >= 8)) {
                signalspecialmodes.setText(getResources().getString(R.string.warning) + ":" + warning[0]);
                signalspecialmodes.setVisibility(View.VISIBLE);
                // For example, an optionsDescrSize of -14 gives 13sp, one below the description
                // size.
                signalspecialmodes.setTextSize(TypedValue.COMPLEX_UNIT_SP,Math.abs(NotificationService.optionsDescrSize) - 1);
                if (warning[2].equals("E")) { signalspecialmodes.setBackgroundColor(0xFFFFC0C0);} // LIGHT RED
                else signalspecialmodes.setBackgroundColor(0xFFC0FFC0); // LIGHT GREEN

            }
        } catch (Exception e) {
            NotificationService.appendLog("OptionsActivity::refreshSignalspecialmodes:ERROR:" + e.getMessage());
        }

        boolean bluetoothEnabled = false;
        try {
            // getDefaultAdapter returns null on devices without Bluetooth. The resulting exception
            // is caught and Bluetooth is treated as disabled.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter.isEnabled()) bluetoothEnabled = true;
        } catch (Exception e) {
            bluetoothEnabled = false;
            NotificationService.appendLog("OptionsActivity::refresh:checkBluetooth:ERROR:" + e.getMessage());
        }

        ImageButton bluetoothimage = (ImageButton) findViewById(R.id.imageBluetoothButton);
        // A forced Bluetooth mode takes precedence over the actual connection or adapter state.
        if (NotificationService.bluetoothForcedMode.equals("|FORCED|"))
        {
            bluetoothimage.setImageResource(R.drawable.buttonbluetoothforced);
        } else
        if (NotificationService.bluetoothForcedMode.equals("|MUSIC|"))
        {
            bluetoothimage.setImageResource(R.drawable.buttonbluetoothforcedmusic);
        } else
        if (NotificationService.currentSoundMedia==NotificationService.SOUNDMEDIA.BLUETOOTH)
        {
            bluetoothimage.setImageResource(R.drawable.buttonbluetoothconnected);
        } else
            if (bluetoothEnabled)
        {
            bluetoothimage.setImageResource(R.drawable.buttonbluetoothactive);
        } else
        {
            bluetoothimage.setImageResource(R.drawable.buttonbluetooth);
        }
        String ticker = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        TextView statustext = (TextView) findViewById(R.id.statustext);
        TextView BTtext = (TextView) findViewById(R.id.BTtext);
        TextView postext = (TextView) findViewById(R.id.PosTitle);
        TextView posvalues = (TextView) findViewById(R.id.PosText);
        EditText Filterfield = (EditText) findViewById(R.id.editFilter);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String tick = "", txt_pkg = "";
        if (NotificationService.gotAllPackages==true) { txt_pkg = ""; }
        else
        { txt_pkg = "  ⧉" + GetInstalledPackages.loadingapp + "/" + GetInstalledPackages.numapps; }
        String txt_status = "";
        if (NotificationService.benabled) { txt_status = context.getResources().getString(R.string.app_activated); } else { txt_status = context.getResources().getString(R.string.app_deactivated); }
        String txt_sleep = "";
        if (NotificationService.isAppSleeping(context)) { txt_sleep = " -SLEEP"; }
        statustext.setText(ticker + " " + txt_status + NotificationService.sMedia + txt_sleep + NotificationService.isBluetoothConnected(context) + txt_pkg );
        // An empty connectedBTs means nothing is connected and "?" means unknown; any other value
        // is shown as the device list.
        tick += (NotificationService.connectedBTs).equals("")?getResources().getString(R.string.nobtconnected):(!NotificationService.connectedBTs.equals("?")?NotificationService.connectedBTs:getResources().getString(R.string.unknownbtconnected));
        tick += " " + NotificationService.isBluetoothConnected(context);
        BTtext.setText(tick);
        String strPosition = "";
        // The activity line is shown only when movement auto-enable is on and an activity time
        // greater than 0 has been recorded.
        if ((NotificationService.bAutoenableonmovement_mode) && (NotificationService.lastactivitytime > 0)) {
            DecimalFormat df = new DecimalFormat("##.#######");
            strPosition = " [" + ServiceActivityRecognized.activityStatus + ":" + ServiceActivityRecognized.activityConfidence + "] " + ServiceActivityRecognized.check_TIMEOUT_onMovement(1);
            postext.setVisibility(View.VISIBLE);
            tick = sdf.format(NotificationService.lastactivitytime);
            posvalues.setText(tick + strPosition);
            posvalues.setVisibility(View.VISIBLE);
        } else {
            postext.setVisibility(View.GONE);
            posvalues.setVisibility(View.GONE);
        }

        // The filter field is shown only at option stack level -1. At any other level the filter
        // text is cleared, so it does not carry over into another level.
        if (NotificationService.nOptionStack == -1) {
            Filterfield.setVisibility(View.VISIBLE);
        } else {
            Filterfield.setVisibility(View.GONE);
            lookfor_text = "";
            Filterfield.setText("");
        }
        // Exceptions from rebuilding the option list are only logged, so the status area above
        // stays updated.
        try {
            populateOptions();
        } catch (Exception e) {
            NotificationService.appendLog("OptionsActivity::refresh:" + e.getMessage());
        }
    }

    /**
     * Opens a dialog with one bar per audio stream. It returns without showing anything when the
     * audio service is unavailable.
     */
    public void manageVolumesDialog() {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final View viewVolumes = (View) getLayoutInflater().inflate(R.layout.option_volumes, null);
        alert.setView(viewVolumes);
        final SeekBar volumeRbar = (SeekBar) viewVolumes.findViewById(R.id.volumeRbar);
        final TextView volumeRperc = (TextView) viewVolumes.findViewById(R.id.volumeRperc);
        final SeekBar volumeMbar = (SeekBar) viewVolumes.findViewById(R.id.volumeMbar);
        final TextView volumeMperc = (TextView) viewVolumes.findViewById(R.id.volumeMperc);
        final SeekBar volumeAbar = (SeekBar) viewVolumes.findViewById(R.id.volumeAbar);
        final TextView volumeAperc = (TextView) viewVolumes.findViewById(R.id.volumeAperc);
        final SeekBar volumeNbar = (SeekBar) viewVolumes.findViewById(R.id.volumeNbar);
        final TextView volumeNperc = (TextView) viewVolumes.findViewById(R.id.volumeNperc);
        final SeekBar volumeVbar = (SeekBar) viewVolumes.findViewById(R.id.volumeVbar);
        final TextView volumeVperc = (TextView) viewVolumes.findViewById(R.id.volumeVperc);
        final SeekBar volumeBTbar = (SeekBar) viewVolumes.findViewById(R.id.volumeBTbar);
        final TextView volumeBTperc = (TextView) viewVolumes.findViewById(R.id.volumeBTperc);

        // The bars use the stream's own step range, not a percentage, and the labels show the raw
        // step.
        volumeRbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        int valueR = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        volumeRperc.setText(""+valueR);
        volumeRbar.setProgress(valueR);

        volumeMbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int valueM = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeMperc.setText(""+valueM);
        volumeMbar.setProgress(valueM);

        volumeAbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        int valueA = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        volumeAperc.setText(""+valueA);
        volumeAbar.setProgress(valueA);

        volumeNbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        int valueN = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        volumeNperc.setText("" + valueN);
        volumeNbar.setProgress(valueN);

        volumeVbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        int valueV = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        volumeVperc.setText(""+valueV);
        volumeVbar.setProgress(valueV);

        volumeBTbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_BLUETOOTH_SCO));
        int valueBT = audioManager.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO);
        volumeBTperc.setText(""+valueBT);
        volumeBTbar.setProgress(valueBT);

        volumeRbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int volumeR = 0;

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                // On release the last level is applied again, with FLAG_SHOW_UI only if the
                // checkbox is ticked. This way the system panel appears once rather than at every
                // step.
                boolean bCheck = ((CheckBox) viewVolumes.findViewById(R.id.checkVolume)).isChecked();
                int volume_flag = (bCheck) ? AudioManager.FLAG_SHOW_UI : 0;
                audioManager.setStreamVolume(AudioManager.STREAM_RING, volumeR, volume_flag);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, each step is applied at once without the system volume panel.
                volumeR = progress;
                volumeRperc.setText("" + volumeR);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, volumeR, 0);
            }
        });
        volumeMbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int volumeM = 0;
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                boolean bCheck = ((CheckBox)viewVolumes.findViewById(R.id.checkVolume)).isChecked();
                int volume_flag = (bCheck) ? AudioManager.FLAG_SHOW_UI : 0;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeM, volume_flag);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volumeM = progress;
                volumeMperc.setText(""+volumeM);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeM, 0);
            }
        });
        volumeAbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int volumeA = 0;
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                boolean bCheck = ((CheckBox)viewVolumes.findViewById(R.id.checkVolume)).isChecked();
                int volume_flag = (bCheck) ? AudioManager.FLAG_SHOW_UI : 0;
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volumeA, volume_flag);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volumeA = progress;
                volumeAperc.setText(""+volumeA);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volumeA, 0);
            }
        });
        volumeNbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int volumeN = 0;
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                boolean bCheck = ((CheckBox)viewVolumes.findViewById(R.id.checkVolume)).isChecked();
                int volume_flag = (bCheck) ? AudioManager.FLAG_SHOW_UI : 0;
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volumeN, volume_flag);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volumeN = progress;
                volumeNperc.setText("" + volumeN);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volumeN, 0);
            }
        });
        volumeVbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int volumeV = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volumeV = progress;
                volumeVperc.setText(""+volumeV);
                audioManager.setStreamVolume (AudioManager.STREAM_VOICE_CALL, volumeV, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                boolean bCheck = ((CheckBox)viewVolumes.findViewById(R.id.checkVolume)).isChecked();
                int volume_flag = (bCheck) ? AudioManager.FLAG_SHOW_UI:0;
                audioManager.setStreamVolume (AudioManager.STREAM_VOICE_CALL, volumeV, volume_flag);
            }
        });
        volumeBTbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int volumeBT = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volumeBT = progress;
                volumeBTperc.setText(""+volumeBT);
                audioManager.setStreamVolume (AudioManager.STREAM_BLUETOOTH_SCO, volumeBT, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                boolean bCheck = ((CheckBox)viewVolumes.findViewById(R.id.checkVolume)).isChecked();
                int volume_flag = (bCheck) ? AudioManager.FLAG_SHOW_UI:0;
                audioManager.setStreamVolume (AudioManager.STREAM_BLUETOOTH_SCO, volumeBT, volume_flag);
            }
        });

        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The stored volume is a percentage of the TTS notification stream, and integer
                // division truncates it. For example, level 5 of 7 gives 500 / 7 = 71.
                NotificationService.volumeNotif = audioManager.getStreamVolume(TTSService.NotificationAudio)*100 / audioManager.getStreamMaxVolume(TTSService.NotificationAudio);
                SeekBar volumebar = (SeekBar) findViewById(R.id.volumebar);
                volumebar.setProgress((int)NotificationService.volumeNotif);
                TextView volumeperc = (TextView) findViewById(R.id.volumeperc);
                volumeperc.setText(NotificationService.volumeNotif + "%");
                NotificationService.storedPreferences.setPreferenceLongVariable(context, "volume", NotificationService.volumeNotif);
                StoredPreferences.writeLogData(context, "SETOPTION", "VOLUMES(R:" + valueR + ",M:" + valueM + ",A:" + valueA + ",N:" + valueN + ",C:" + valueV + ",BT:" + valueBT + ");" + context.getResources().getString((R.string.hint_button_opts_volumes)));
                // Stream levels were already applied while dragging. This button only recomputes,
                // shows and saves the percentage; closing the dialog any other way leaves the
                // saved percentage unchanged.
                dialog.cancel();
            }
        });
        alert.create().show();
    }
}
