package com.telbevio.notify;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Options screen that rebuilds its rows from the current NotificationService settings. Adapter,
 * model list and context are static, so every instance shares them, and they must be assigned
 * before populateOptions runs.
 */
public class OptionsActivity extends Activity {
    static private CustomOptionsAdapter adapter;
    private static ArrayList<Model> modelList;
    private static Context context;

    /**
     * Rebuilds every row from scratch on each call. Each row gets the option's icon, text,
     * description and colour, plus a checked state and a current-value suffix where the option has
     * one. Options without a matching branch below keep the defaults set here: unchecked and the
     * plain name.
     */
    public void populateOptions() {
        NotificationService.OPTIONS.refreshID(context);
        ImageButton b = ((ImageButton) findViewById(R.id.buttonback));

        // The back button shows only while nested inside a sub-menu (nOptionStack > 0). Both the
        // top level (0) and the search state (-1, see LOOKFOROPTIONS) hide it.
        if (NotificationService.nOptionStack > 0) b.setVisibility(View.VISIBLE);
        else b.setVisibility(View.GONE);

        SeekBar seekBar = ((SeekBar) findViewById(R.id.volumebar));
        TextView tv = ((TextView) findViewById(R.id.volumeperc));
        // When the app does not manage the notification volume, the bar shows the real stream
        // volume and is read-only. Otherwise it shows and edits the app's own volumeNotif value.
        if (NotificationService.bdonotchangevolumeNotification) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int streamMaxV = audioManager.getStreamMaxVolume(TTSService.NotificationAudio);
            // Dividing as double before the cast keeps the fraction. For example, volume 5 of max
            // 7 gives 71.4, which shows as 71%. Integer division would give 0 for anything below
            // the maximum.
            int streamV = (int) ((double) audioManager.getStreamVolume(TTSService.NotificationAudio) / streamMaxV * 100);
            seekBar.setProgress(streamV);
            tv.setText(streamV + "%");
            seekBar.setEnabled(false);
            tv.setEnabled(false);
        } else {
            seekBar.setEnabled(true);
            tv.setEnabled(true);
            // The bar needs an int, so volumeNotif is truncated for it, while the label prints the
            // stored value as it is.
            seekBar.setProgress((int) NotificationService.volumeNotif);
            tv.setText(NotificationService.volumeNotif + "%");
        }

        // Clearing first keeps repeated calls from stacking duplicate rows.
        modelList.clear();
        Model model;
        for (NotificationService.OPTIONS option : NotificationService.OPTIONS.values()) {
            // The stack inspection option is only offered to every user when a crash trace exists
            if (option == NotificationService.OPTIONS.INSPECTSTACK) {
                FileInputStream fileIn = null;
                try {
                    fileIn = openFileInput("stack.trace.txt");
                } catch (Exception e) {
                }
                if (fileIn != null) option.user_level = 0;
                else option.user_level = 2;
            }

            // Options the filter rejects (user level, menu depth, search) get no row at all.
            if (!NotificationService.checkOptionsFilter(context, option)) continue;

            model = new Model();
            model.setOption(option);
            model.setIcon(option.iconOption);
            // An option_text of 0 means the option has no title resource, so "---" is shown
            // instead.
            model.setName(option.option_text != 0 ? context.getResources().getString(option.option_text) : "---");
            // The description string goes in the package-name slot of the row model.
            model.setPkgName(context.getResources().getString(option.option_message));
            model.setNotifyStatus(false);
            model.setImportance(option.colorOption);

            // Only the first matching branch runs for an option. A branch may set the checked
            // state, append the current value to the name, or both.
            if (option == NotificationService.OPTIONS.ENABLE) {
                model.setNotifyStatus(NotificationService.benabled);
            } else if (option == NotificationService.OPTIONS.AUTOENABLEENABLE ||
                       option == NotificationService.OPTIONS.AUTOENABLEBUTTON ||
                       option == NotificationService.OPTIONS.BTHEADSETBUTTON) {
                model.setNotifyStatus(NotificationService.bConnectAndStart_mode);
            } else if (option == NotificationService.OPTIONS.FORCESPEAKER) {
                model.setNotifyStatus(NotificationService.audioProfileSpeakerMode);
            } else if (option == NotificationService.OPTIONS.INSPECTSTACK) {
                FileInputStream fileIn = null;
                try {
                    fileIn = openFileInput("stack.trace.txt");
                } catch (FileNotFoundException e) {
                }
                // When a crash trace exists, its file name is added on a second line of the title.
                model.setName(context.getResources().getString(option.option_text) + (fileIn != null ? "\n[stack.trace.txt]" : ""));
            } else if (option == NotificationService.OPTIONS.AUTOENABLEONCHARGEBUTTON) {
                model.setNotifyStatus(NotificationService.bAutoenableoncharge_mode);
            } else if (option == NotificationService.OPTIONS.AUTOENABLEMOVEMENT ||
                       option == NotificationService.OPTIONS.AUTOENABLEONMOVEMENT) {
                model.setNotifyStatus(NotificationService.bAutoenableonmovement_mode);
            } else if (option == NotificationService.OPTIONS.AUTOENABLEACTIVITY) {
                model.setName(context.getResources().getString(option.option_text) +
                        "  [" + NotificationService.activityID + ":" + NotificationService.activityConfidence + "]");
            } else if (option == NotificationService.OPTIONS.AUTOENABLETIMEOUT) {
                // A timeout of 0 shows the bare title with no minutes suffix.
                model.setName(context.getResources().getString(option.option_text) + (NotificationService.timeoutonmove != 0 ?
                        "  [" + NotificationService.timeoutonmove + " min]" : ""));
            } else if (option == NotificationService.OPTIONS.EXPERT) {
                model.setNotifyStatus(NotificationService.nExpertLevel > 0);
            } else if (option == NotificationService.OPTIONS.AUDIOPROFILE) {
                // Any audio profile other than PROFILE1 to PROFILE3 is shown as "SPEAKER".
                String sProfile =
                        (NotificationService.audioProfile == NotificationService.AUDIOPROFILE.PROFILE1 ? "PROFILE 1" :
                                (NotificationService.audioProfile == NotificationService.AUDIOPROFILE.PROFILE2 ? "PROFILE 2" :
                                        (NotificationService.audioProfile == NotificationService.AUDIOPROFILE.PROFILE3 ? "PROFILE 3" : "SPEAKER")));
                model.setName(context.getResources().getString(option.option_text) + "  [" + sProfile + "]");
            } else if (option == NotificationService.OPTIONS.AUDIOPROFILESTREAM) {
                try {
                    // NotificationAudio is used as an index into AudioStream. If the lookup
                    // throws, the error is logged and the row keeps its plain name.
                    model.setName(context.getResources().getString(option.option_text) + "  [" + TTSService.AudioStream[TTSService.NotificationAudio] + "]");
                } catch (Exception e) {
                    NotificationService.appendLog("OptionsActivity::populateOptions:AUDIOPROFILESTREAM:ERROR:" + e.getMessage());
                }
            } else if (option == NotificationService.OPTIONS.FORCEBT) {
                // The "|" separators are stripped for display. If nothing is left, the title stays
                // plain.
                String sProfile = NotificationService.bluetoothForcedMode.replace("|","");
                if (!sProfile.equals(""))
                    model.setName(context.getResources().getString(option.option_text) + "  [" + sProfile + "]");
            } else if (option == NotificationService.OPTIONS.DONOTREMOVEAUTOENABLE) {
                model.setNotifyStatus(NotificationService.bdonotremoveautoenable);
            } else if (option == NotificationService.OPTIONS.SELFTESTATSTARTUP) {
                model.setNotifyStatus(NotificationService.bSelfTestAtStartup);
            } else if (option == NotificationService.OPTIONS.ANDORAUTOENABLE) {
                model.setNotifyStatus(NotificationService.bLogicAndOnAutoEnable);
            } else if (option == NotificationService.OPTIONS.AUTOENABLEHEADSETENABLE) {
                model.setNotifyStatus(NotificationService.bautoenableOnHeadset);
                // This check box can be used only while connect-and-start mode is on. The generic
                // enable rule near the end of the loop skips this option so the value set here
                // survives.
                if (NotificationService.bConnectAndStart_mode) {
                    model.setCheckEnabled(true);
                } else
                    model.setCheckEnabled(false);
            } else if (option == NotificationService.OPTIONS.AUTOENABLEONCHARGEBUTTON) {
                model.setNotifyStatus(NotificationService.bAutoenableoncharge_mode);
            } else if (option == NotificationService.OPTIONS.AUTOENABLESELECTION) {
                // Builds a comma-separated list of enabled device names, for example "Car,
                // Headset". With no enabled device the title gets no suffix.
                String deviceList = "";
                for (int i = 0; i < NotificationService.bluetoothConnectableDevices.size(); i++) {
                    if (NotificationService.bluetoothConnectableDevices.get(i).enabled == true)
                        deviceList = deviceList + (deviceList.equals("") ? "" : ", ") +
                                NotificationService.bluetoothConnectableDevices.get(i).name;
                }
                model.setName(context.getResources().getString(option.option_text) +
                        (!deviceList.equals("") ? "\n[" + deviceList + "]" : ""));
            } else if (option == NotificationService.OPTIONS.BTNOAUDIOSELECTION) {
                // Same joining as above, but over devices flagged as having no audio capability.
                String deviceList = "";
                for (int i = 0; i < NotificationService.bluetoothConnectableDevices.size(); i++)
                    if (NotificationService.bluetoothConnectableDevices.get(i).noaudiocapability) {
                        deviceList = deviceList + (deviceList.equals("") ? "" : ", ") +
                                NotificationService.bluetoothConnectableDevices.get(i).name;
                    }
                model.setName(context.getResources().getString(option.option_text) +
                        (!deviceList.equals("") ? "\n[" + deviceList + "]" : ""));
            } else if (option == NotificationService.OPTIONS.BTPHONEEMULATION) {
                // Same joining as above, but over devices flagged for phone-only mode.
                String deviceList = "";
                for (int i = 0; i < NotificationService.bluetoothConnectableDevices.size(); i++)
                    if (NotificationService.bluetoothConnectableDevices.get(i).onlyphonemode) {
                        deviceList = deviceList + (deviceList.equals("") ? "" : ", ") +
                                NotificationService.bluetoothConnectableDevices.get(i).name;
                    }
                model.setName(context.getResources().getString(option.option_text) +
                        (!deviceList.equals("") ? "\n[" + deviceList + "]" : ""));
            } else if (option == NotificationService.OPTIONS.WARNTONEBUTTON ||
                    option == NotificationService.OPTIONS.WARNTONEENABLE) {
                model.setNotifyStatus(NotificationService.bwarningsound);
            } else if (option == NotificationService.OPTIONS.WARNTONESELECTION) {
                // The tone name is shown only while the warning sound is on. An empty choice is
                // displayed as "[default]".
                if (NotificationService.bwarningsound) {
                    try {
                        if (!NotificationService.chosenAdvicetone.equals(""))
                            model.setName(context.getResources().getString(option.option_text) + "\n[" + NotificationService.chosenAdvicetone + "]");
                        else
                            model.setName(context.getResources().getString(option.option_text) + "\n[default]");
                    } catch (Exception e) {
                        NotificationService.appendLog("OptionsActivity::populateOptions:TONOAVVISOSELECTION:ERROR:" + e.getMessage());
                    }
                }
            } else if (option == NotificationService.OPTIONS.WARNCALLBUTTON ||
                    option == NotificationService.OPTIONS.WARNCALLENABLE) {
                model.setNotifyStatus(NotificationService.bwarning_if_phone_call);
            } else if (option == NotificationService.OPTIONS.WARNCALLFORCESPEAKER) {
                model.setNotifyStatus(NotificationService.bCallWarningForcedOnSpeaker);
            } else if (option == NotificationService.OPTIONS.WARNCALLNUMREP) {
                model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.number_repeats_call_warning + "]");
            } else if (option == NotificationService.OPTIONS.WARNBATTERYENABLE) {
                model.setNotifyStatus(NotificationService.bwarning_if_battery_low);
            } else if (option == NotificationService.OPTIONS.WARNBATTERYBUTTON) {
                model.setNotifyStatus(NotificationService.bwarning_if_battery_low);
                if (NotificationService.bwarning_if_battery_low)
                    model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.batteria_soglia + "%," + NotificationService.batteria_soglia_high + "%]");
            } else if (option == NotificationService.OPTIONS.WARNBATTERYSELECTION) {
                model.setNotifyStatus(NotificationService.bwarning_if_battery_low);
                if (NotificationService.bwarning_if_battery_low)
                    model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.batteria_soglia + "%]");
            } else if (option == NotificationService.OPTIONS.WARNBATTERYSELECTIONHIGH) {
                model.setNotifyStatus(NotificationService.bwarning_if_battery_low);
                if (NotificationService.bwarning_if_battery_low)
                    model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.batteria_soglia_high + "%]");
            } else if (option == NotificationService.OPTIONS.WARNTIMEENABLE) {
                model.setNotifyStatus(NotificationService.bwarning_orario);
            } else if (option == NotificationService.OPTIONS.WARNTIMEBUTTON ||
                    option == NotificationService.OPTIONS.WARNTIMESELECTION) {
                model.setNotifyStatus(NotificationService.bwarning_orario);
                if (NotificationService.bwarning_orario)
                    model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.warning_orario_interval / 60000 + "' " + (NotificationService.bTimeFormat24H ? "24H" : "12H") + "]");
            } else if (option == NotificationService.OPTIONS.WARNBTCONNECTBUTTON ||
                    option == NotificationService.OPTIONS.WARNBTCONNECTENABLE) {
                model.setNotifyStatus(NotificationService.bwarning_if_BT_connection);
            } else if (option == NotificationService.OPTIONS.WARNBTCONNECTIFENABLED) {
                model.setNotifyStatus(NotificationService.bwarning_if_BT_enabled);
            } else if (option == NotificationService.OPTIONS.WARNAUTOENABLEBUTTON ||
                    option == NotificationService.OPTIONS.WARNAUTOENABLEENABLE) {
                model.setNotifyStatus(NotificationService.bwarning_if_AUTOENABLE);
            } else if (option == NotificationService.OPTIONS.LITSCREENONNOTIFICATION) {
                model.setNotifyStatus(NotificationService.bWakeupScreenOnNotification);
            } else if (option == NotificationService.OPTIONS.DONOTREPEATENABLE) {
                model.setNotifyStatus(NotificationService.bdonotrepeat);
            } else if (option == NotificationService.OPTIONS.DONOTREPEATBUTTON ||
                    option == NotificationService.OPTIONS.DONOTREPEATSELECTION) {
                model.setNotifyStatus(NotificationService.bdonotrepeat);
                if (NotificationService.bdonotrepeat)
                    model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.MAXHISTNOTIF + "," + NotificationService.donotrepeat_interval / 3600000 + "H]");
            } else if (option == NotificationService.OPTIONS.DONOTREPEATEXCLUSION) {
                // A non-empty exclusion list marks the row checked and shows "[...]" rather than
                // the entries.
                model.setNotifyStatus(!NotificationService.exclusionslist.equals(""));
                if (!NotificationService.exclusionslist.equals(""))
                    model.setName(context.getResources().getString(option.option_text) + "  [...]");
            } else if (option == NotificationService.OPTIONS.AUTOREPLYTOPHONECALLBUTTON ||
                    option == NotificationService.OPTIONS.AUTOREPLYTOPHONECALL) {
                model.setNotifyStatus(NotificationService.bAutoReplyToCall);
            } else if (option == NotificationService.OPTIONS.AUTOREPLYTOPHONECALLDELAY) {
                if (NotificationService.bAutoReplyToCall)
                    model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.number_rings_before_reply_to_call + "]");
            } else if (option == NotificationService.OPTIONS.VOCALCOMMANDITERATE) {
                model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.max_cycles_for_reply + "]");
            } else if (option == NotificationService.OPTIONS.SHORTMESSAGEENABLE) {
                // nOnly_short_messages selects the mode: 1 for this option, 2 for the mail
                // variant. The button row below counts as checked for any non-zero value.
                model.setNotifyStatus(1 == NotificationService.nOnly_short_messages);
            } else if (option == NotificationService.OPTIONS.SHORTMESSAGEMAILENABLE) {
                model.setNotifyStatus(2 == NotificationService.nOnly_short_messages);
            } else if (option == NotificationService.OPTIONS.SHORTMESSAGEBUTTON) {
                model.setNotifyStatus(0 != NotificationService.nOnly_short_messages);
            } else if (option == NotificationService.OPTIONS.SHORTMESSAGESELECTION) {
                // The length limit is shown only while some short-message mode is active.
                if (0 != NotificationService.nOnly_short_messages)
                    model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.long_message_length + "]");
            } else if (option == NotificationService.OPTIONS.PRIVATA) {
                model.setNotifyStatus(NotificationService.bprivate_mode);
            } else if (option == NotificationService.OPTIONS.CONFIRMPRIVATEENABLE) {
                model.setNotifyStatus(NotificationService.bVocalCommandPrivateMode);
            } else if (option == NotificationService.OPTIONS.BIPTOSPEAK) {
                model.setNotifyStatus(NotificationService.bBeepBeforeSpeaking);
            } else if (option == NotificationService.OPTIONS.DECLAREMSGSIZE) {
                model.setNotifyStatus(NotificationService.bDeclareMsgSizeMode);
            } else if (option == NotificationService.OPTIONS.CHANGECONFIGENABLE) {
                model.setNotifyStatus(NotificationService.bConfigurationCalendar);
            } else if (option == NotificationService.OPTIONS.CHANGECONFIGBUTTON ||
                    option == NotificationService.OPTIONS.CHANGECONFIGSELECTION) {
                model.setNotifyStatus(NotificationService.bConfigurationCalendar);
                if (option == NotificationService.OPTIONS.CHANGECONFIGSELECTION)
                    if (NotificationService.configPeriods.size() > 0)
                        model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.configPeriods.size() + " " + (NotificationService.configPeriods.size() > 1 ? context.getResources().getString(R.string.rules_message) : context.getResources().getString(R.string.rule_message)) + "]");
            } else if (option == NotificationService.OPTIONS.SLEEPENABLE) {
                model.setNotifyStatus(NotificationService.bsleep_mode);
            } else if (option == NotificationService.OPTIONS.SLEEPOVERRIDEMODE) {
                model.setNotifyStatus(NotificationService.bsleep_override_mode);
            } else if (option == NotificationService.OPTIONS.SLEEPOVERRIDECONNMODE) {
                model.setNotifyStatus(NotificationService.bsleep_override_connection_mode);
            } else if (option == NotificationService.OPTIONS.SLEEPBUTTON ||
                    option == NotificationService.OPTIONS.SLEEPSELECTION) {
                model.setNotifyStatus(NotificationService.bsleep_mode);
                if (option == NotificationService.OPTIONS.SLEEPSELECTION)
                    if (NotificationService.sleepPeriods.size() > 0)
                        model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.sleepPeriods.size() + " " + (NotificationService.sleepPeriods.size() > 1 ? context.getResources().getString(R.string.rules_message) : context.getResources().getString(R.string.rule_message)) + "]");
            } else if (option == NotificationService.OPTIONS.DELAYTIME) {
                // The delay is stored in milliseconds and shown in whole seconds. A value of 0 or
                // less shows no suffix.
                if (NotificationService.delayVocalizationTime > 0)
                    model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.delayVocalizationTime / 1000 + " sec]");
            } else if (option == NotificationService.OPTIONS.CONCATENATEMESSAGES) {
                // Same conversion as DELAYTIME: 3000 ms shows as "[3 sec]". A value of 0 or less
                // shows no suffix.
                if (NotificationService.milliToWaitToConcatenate > 0)
                    model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.milliToWaitToConcatenate / 1000 + " sec]");
            } else if (option == NotificationService.OPTIONS.BLKSCRN) {
                model.setNotifyStatus(NotificationService.bcheck_if_locked);
            } else if (option == NotificationService.OPTIONS.ANTISILENCE) {
                model.setNotifyStatus(NotificationService.banti_silent_mode);
            } else if (option == NotificationService.OPTIONS.ENQUEUEWHENDISABLED) {
                model.setNotifyStatus(NotificationService.benqueue_when_disabled);
            } else if (option == NotificationService.OPTIONS.ENQUEUEWHENMUTED) {
                model.setNotifyStatus(NotificationService.benqueue_when_muted);
            } else if (option == NotificationService.OPTIONS.AUDIOSETTINGSBUTTON) {
                // Checked means the app does change volumes, which is the inverse of the stored
                // flag.
                model.setNotifyStatus(!NotificationService.bdonotchangevolumes);
            } else if (option == NotificationService.OPTIONS.MODIFYVOLUMEMODE) {
                // 0 means lower the audio, 1 means take audio focus, and any other value falls
                // through to stop audio.
                if (NotificationService.changeVolumeMethod == 0)
                    model.setName(context.getResources().getString(option.option_text) + "  [" + getResources().getString(R.string.lower_audio) + "]");
                else if (NotificationService.changeVolumeMethod == 1)
                    model.setName(context.getResources().getString(option.option_text) + "  [" + getResources().getString(R.string.focus_audio) + "]");
                else
                    model.setName(context.getResources().getString(option.option_text) + "  [" + getResources().getString(R.string.stop_audio) + "]");
            } else if (option == NotificationService.OPTIONS.MODIFYVOLUMES) {
                model.setNotifyStatus(!NotificationService.bdonotchangevolumes);
            } else if (option == NotificationService.OPTIONS.MODIFYVOLUMENOTIFICATION) {
                model.setNotifyStatus(!NotificationService.bdonotchangevolumeNotification);
            } else if (option == NotificationService.OPTIONS.REMOVESEQUENCES) {
                // The parent row counts as checked if any of its three text-cleaning sub-options
                // is on.
                model.setNotifyStatus(NotificationService.bSpecialsremoval || NotificationService.bURLremoval || NotificationService.bSubstitution);
            } else if (option == NotificationService.OPTIONS.REMOVESPECIALSENABLE) {
                model.setNotifyStatus(NotificationService.bSpecialsremoval);
            } else if (option == NotificationService.OPTIONS.REMOVEURLENABLE) {
                model.setNotifyStatus(NotificationService.bURLremoval);
            } else if (option == NotificationService.OPTIONS.SUBSTITUTEENABLE || option == NotificationService.OPTIONS.SUBSTITUTEBUTTON) {
                model.setNotifyStatus(NotificationService.bSubstitution);
            } else if (option == NotificationService.OPTIONS.SUBSTITUTESELECTION) {
                model.setNotifyStatus(NotificationService.bSubstitution);
                // The dictionary itself is not listed. A non-empty dictionary only adds "[...]".
                if (!NotificationService.substitutionDictionary.equals(""))
                    model.setName(context.getResources().getString(option.option_text) + "  [...]");
            } else if (option == NotificationService.OPTIONS.VOCALIZEINLOWERCASE) {
                model.setNotifyStatus(NotificationService.bVocalizeInLowercase);
            } else if (option == NotificationService.OPTIONS.WHATSAPPGROUPSENABLE) {
                model.setNotifyStatus(NotificationService.bWhatsappGroups);
            } else if (option == NotificationService.OPTIONS.WAVOCALMESSAGESSELECTION) {
                // 0 shows N.A., 1 shows Android, and any other value shows MXPlayer.
                String n = NotificationService.modeWAvocal == 0 ? "  [N.A.]" :
                        (NotificationService.modeWAvocal == 1 ? "  [Android]" : "  [MXPlayer]");
                model.setName(context.getResources().getString(option.option_text) + n);
            } else if (option == NotificationService.OPTIONS.SHAKEENABLE) {
                model.setNotifyStatus(NotificationService.bshake_mode);
            } else if (option == NotificationService.OPTIONS.MEDIABUTTON) {
                model.setNotifyStatus(NotificationService.bheadset_mode);
            } else if (option == NotificationService.OPTIONS.SILENCEONSCREENON) {
                model.setNotifyStatus(NotificationService.bSilenceONScreenOn_mode);
            } else if (option == NotificationService.OPTIONS.VOCALCOMMANDMODE) {
                model.setNotifyStatus(NotificationService.bVocalCommandMode);
            } else if (option == NotificationService.OPTIONS.SHAKEBUTTON ||
                    option == NotificationService.OPTIONS.SHAKESELECTION) {
                model.setNotifyStatus(NotificationService.bshake_mode);
                if (NotificationService.bshake_mode == true) {
                    // Levels 0 to 6 map to labels chk1 to chk7. Any other level shows chk8.
                    String sLevel =
                            NotificationService.shake_level == 0 ? context.getResources().getString(R.string.opt_shake_dialog_chk1) :
                                    (NotificationService.shake_level == 1 ? context.getResources().getString(R.string.opt_shake_dialog_chk2) :
                                            (NotificationService.shake_level == 2 ? context.getResources().getString(R.string.opt_shake_dialog_chk3) :
                                                    (NotificationService.shake_level == 3 ? context.getResources().getString(R.string.opt_shake_dialog_chk4) :
                                                            (NotificationService.shake_level == 4 ? context.getResources().getString(R.string.opt_shake_dialog_chk5) :
                                                                    (NotificationService.shake_level == 5 ? context.getResources().getString(R.string.opt_shake_dialog_chk6) :
                                                                            (NotificationService.shake_level == 6 ? context.getResources().getString(R.string.opt_shake_dialog_chk7) : context.getResources().getString(R.string.opt_shake_dialog_chk8)))))));
                    model.setName(context.getResources().getString(option.option_text) + "  [" + sLevel + "]");
                }
            } else if (option == NotificationService.OPTIONS.TTSLANG) {
                model.setName(context.getResources().getString(option.option_text) + "  [" + TTSService.ttsLanguageCode + "]");
            } else if (option == NotificationService.OPTIONS.TTSENGINE) {
                // The engine name is shown only when it differs from "default".
                if (!NotificationService.engineTTS.equals("default"))
                    model.setName(context.getResources().getString(option.option_text) + "\n[" + NotificationService.engineTTS + "]");
            } else if (option == NotificationService.OPTIONS.SELFCLOSETIME) {
                // SELFCLOSETIME is in milliseconds, so 30000 shows as "[30s]".
                model.setName(context.getResources().getString(option.option_text) + "  [" + (TTSService.SELFCLOSETIME / 1000) + "s]");
            } else if (option == NotificationService.OPTIONS.ASPECT) {
                model.setNotifyStatus(NotificationService.bTabsVisible);
            } else if (option == NotificationService.OPTIONS.DARKTHEME) {
                model.setNotifyStatus(NotificationService.bDarkTheme);
            } else if (option == NotificationService.OPTIONS.LOOKFOROPTIONS) {
                // An nOptionStack of -1 marks that option search is active.
                model.setNotifyStatus(NotificationService.nOptionStack == -1);
            } else if (option == NotificationService.OPTIONS.RESTARTONCRASH) {
                model.setNotifyStatus(NotificationService.bRestoreOnCrash);
            } else if (option == NotificationService.OPTIONS.ENQUEUEWHENCALLING) {
                model.setNotifyStatus(NotificationService.bAccodaDuranteTelefonata);
            } else if (option == NotificationService.OPTIONS.VOCALCOMMANDSMENU) {
                model.setNotifyStatus(NotificationService.bConfirmRead || NotificationService.bDirectReply || NotificationService.bVocalCommandMode);
            } else if (option == NotificationService.OPTIONS.CONFIRMREADENABLE) {
                model.setNotifyStatus(NotificationService.bConfirmRead);
            } else if (option == NotificationService.OPTIONS.DIRECTREPLYENABLE) {
                model.setNotifyStatus(NotificationService.bDirectReply);
            } else if (option == NotificationService.OPTIONS.MIXEDMODE1ENABLE) {
                model.setNotifyStatus(NotificationService.bCommandMixedMode1);
            } else if (option == NotificationService.OPTIONS.MIXEDMODE2ENABLE) {
                model.setNotifyStatus(NotificationService.bCommandMixedMode2);
            } else if (option == NotificationService.OPTIONS.HORIZONTAL) {
                model.setNotifyStatus(NotificationService.bHorizontalMode);
            } else if (option == NotificationService.OPTIONS.OPTIONSDESCRSIZE) {
                // optionsDescrSize packs two settings: its magnitude is the text size and a sign
                // of zero or below means icon mode. So a value of minus optionsDescrSizeBig checks
                // both this row and OPTIONSICON.
                model.setNotifyStatus(Math.abs(NotificationService.optionsDescrSize) == NotificationService.optionsDescrSizeBig);
            } else if (option == NotificationService.OPTIONS.OPTIONSICON) {
                model.setNotifyStatus(NotificationService.optionsDescrSize <= 0);
            } else if (option == NotificationService.OPTIONS.STATUSICON ||
                    option == NotificationService.OPTIONS.STATUSICONBUTTON) {
                model.setNotifyStatus(NotificationService.bStatusIcon);
            } else if (option == NotificationService.OPTIONS.FULLSTATUSTEXT) {
                model.setNotifyStatus(NotificationService.bFullStatusText);
            } else if (option == NotificationService.OPTIONS.REPETITIONS) {
                model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.number_repeats_notification + "]");
            } else if (option == NotificationService.OPTIONS.PAUSEBETWEENREPETITIONS) {
                model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.time_interval_between_notification + " secs]");
            }

            // A tick is shown for both CHECKBOX and BUTTONWCHK rows.
            model.setCheckVisibility(
                    option.type == NotificationService.OPTIONTYPE.CHECKBOX ||
                            option.type == NotificationService.OPTIONTYPE.BUTTONWCHK);

            // Only CHECKBOX rows can be toggled, so BUTTONWCHK rows show a read-only tick.
            // AUTOENABLEHEADSETENABLE keeps the enable state set in its branch.
            if (option != NotificationService.OPTIONS.AUTOENABLEHEADSETENABLE)
                model.setCheckEnabled(
                        option.type == NotificationService.OPTIONTYPE.CHECKBOX);

            modelList.add(model);
        }
        // Called once after the list is fully rebuilt, so the view refreshes a single time.
        adapter.notifyDataSetChanged();
    }

}
