package com.telbevio.notify;

import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.service.notification.NotificationListenerService;

/**
 * The system binds this as a NotificationListenerService only after the user grants notification
 * access. As a SensorEventListener it gets sensor callbacks only while registered with a
 * SensorManager.
 */
public class NotificationService extends NotificationListenerService implements SensorEventListener {

    /**
     * The kind of row for each OPTIONS entry. In this table HEADER appears only on separator
     * entries, and BUTTONWCHK appears only on the entry whose id names a group other than its own
     * parent.
     */
    enum OPTIONTYPE {
        HEADER,
        BUTTON,
        BUTTONWCHK,
        SELECTION,
        CHECKBOX;
    }

    //audio profile
    enum AUDIOPROFILE {
        /**
         * Each profile carries its own type value, and these do not follow declaration order (0,
         * 1, 10, 2). Map a stored value back through type, never through ordinal(), or PROFILE3
         * and SPEAKER get mixed up.
         */
        PROFILE1(0),
        PROFILE2(1),
        PROFILE3(10),
        SPEAKER(2);


        /**
         * Public and not final, so any assignment changes the value for every reader in the
         * process. Enum constants are single shared instances.
         */
        public int type;

        /**
         * The value is fixed per constant at class initialisation; two constants may not share a
         * value unless lookups by type are meant to be ambiguous.
         */
        AUDIOPROFILE(int type) {
            this.type = type;
        }
    }

    /**
     * Settings table: parent group, row type, group id, expert level, title string, message
     * string, text colour, icon. Group 0 is the top level. A group N has a HEADER with parent and
     * id both N, an opening BUTTONWCHK in the enclosing level whose id is N, and members with
     * parent and id both N. Declaration order fixes ordinal() and values() order. Inserting or
     * moving an entry shifts the ordinal of every later entry.
     */
    public enum OPTIONS {
    //0
        SEPMAIN(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_enable, Color.BLACK, 1),


        //silence enable
        ENABLE(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_enable, R.string.opt_enable_message, Color.BLUE, R.drawable.iconenable32),

        //beginner mode
        BEGINNER(0, OPTIONTYPE.BUTTON, 1001, 0, R.string.opt_beginnermode, R.string.opt_beginnermode_message, Color.rgb(0, 128, 0), R.drawable.option_icon_principiante),

        //EXPERT
        EXPERT(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_expert, R.string.opt_expert_message, Color.BLACK, R.drawable.option_icon_expert),


        //LOOKFOROPTIONS
        LOOKFOROPTIONS(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_lookforoptions, R.string.opt_lookforoptions_message, Color.BLACK, R.drawable.option_icon_lente),

        //SELF-TEST AT STARTUP
        SELFTESTATSTARTUP(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_selftestatstartup, R.string.opt_selftestatstartup_message, Color.rgb(0, 128, 0), R.drawable.option_icon_speaker),

        //INSPECT STACK
        INSPECTSTACK(0, OPTIONTYPE.SELECTION, 0, 2, R.string.opt_inspectstack, R.string.opt_inspectstack_message, Color.BLACK, R.drawable.option_icon_inspectstack),


        //AUDIO PROFILING
    //20
        SEPAUDIOGEN(20, OPTIONTYPE.HEADER, 20, 0, 0, R.string.opt_audioprofiling, Color.BLACK, 1),

        //audiosettingsbutton
        AUDIOSETTINGSBUTTON(0, OPTIONTYPE.BUTTONWCHK, 20, 0, R.string.opt_audioprofiling, R.string.opt_audioprofiling_message, Color.BLUE, R.drawable.option_icon_audioprofiling),

        /**
         * Member of group 20 like the rest of that block. Its parent and id must both stay 20, or
         * the row falls out of the audio group.
         */
        MODIFYVOLUMES(20, OPTIONTYPE.CHECKBOX, 20, 0, R.string.opt_donotchangevolume, R.string.opt_donotchangevolume_message, Color.BLUE, R.drawable.option_icon_audioprofiling),

        //modifyvolumemode
        MODIFYVOLUMEMODE(20, OPTIONTYPE.SELECTION, 20, 0, R.string.opt_modifyvolumemode, R.string.opt_modifyvolumemode_message, Color.BLUE, R.drawable.option_icon_managementmode),

        //modifyvolumenotification
        MODIFYVOLUMENOTIFICATION(20, OPTIONTYPE.CHECKBOX, 20, 0, R.string.opt_donotchangevolumenotification, R.string.opt_donotchangevolumenotification_message, Color.BLACK, R.drawable.option_icon_volumesmanagement),

        //audioprofilestream
        AUDIOPROFILESTREAM(20, OPTIONTYPE.SELECTION, 20, 1, R.string.opt_audioprofilestream, R.string.opt_audioprofilestream_message, Color.BLACK, R.drawable.option_icon_audiosource),

        //delaytime
        DELAYTIME(20, OPTIONTYPE.SELECTION, 20, 0, R.string.opt_delaytimeselection, R.string.opt_delaytimeselection_message, Color.BLUE, R.drawable.option_icon_delay),


        //WARNING NOISE SIGNAL
    //22
        SEP22(22, OPTIONTYPE.HEADER, 22, 0, 0, R.string.opt_warningsoundbutton, Color.BLACK, 0),

        //warningtonebutton
        WARNTONEBUTTON(20, OPTIONTYPE.BUTTONWCHK, 22, 0, R.string.opt_warningsoundbutton, R.string.opt_warningsoundbutton_message, Color.BLUE, R.drawable.option_icon_tone),

        //warningtone
        WARNTONEENABLE(22, OPTIONTYPE.CHECKBOX, 22, 0, R.string.opt_warningsoundenable, R.string.opt_warningsoundenable_message, Color.BLUE, R.drawable.iconenable32),

        //warningsound select file
        WARNTONESELECTION(22, OPTIONTYPE.SELECTION, 22, 0, R.string.opt_warningsoundselection, R.string.opt_warningsoundselection_message, Color.BLUE, R.drawable.option_icon_tone),


        //SETTINGS BACKUP AND RELOAD
        //backupreload separator
    //12
        SEPSAVERESTORE(12, OPTIONTYPE.HEADER, 12, 0, 0, R.string.opt_backupandreload, Color.BLACK, 1),

        //backupandreloadbutton
        BACKUPANDRELOADBUTTON(0, OPTIONTYPE.BUTTON, 12, 1, R.string.opt_backupandreload, R.string.opt_backupandreload_message, Color.BLUE, R.drawable.option_icon_disk),

        //backup settings
        BACKUPSETTINGS(12, OPTIONTYPE.SELECTION, 12, 1, R.string.opt_backupsettings, R.string.opt_backupsettings_message, Color.BLUE, R.drawable.option_icon_save),

        //reload settings
        RELOADSETTINGS(12, OPTIONTYPE.SELECTION, 12, 1, R.string.opt_reloadsettings, R.string.opt_reloadsettings_message, Color.BLUE, R.drawable.option_icon_restore),

        //rename setting
        RENAMESETTING(12, OPTIONTYPE.SELECTION, 12, 1, R.string.opt_renamesetting, R.string.opt_renamesetting_message, Color.BLACK, R.drawable.option_icon_save),


        //CONFIG SETTINGS
    //14
        SEP14(14, OPTIONTYPE.HEADER, 14, 0, 0, R.string.opt_configbutton, Color.BLACK, 0),

        //changeconfigbutton
        CHANGECONFIGBUTTON(12, OPTIONTYPE.BUTTONWCHK, 14, 0, R.string.opt_configbutton, R.string.opt_configbutton_message, Color.rgb(0, 128, 0), R.drawable.option_icon_enableonconfig),

        //changeconfig enable
        CHANGECONFIGENABLE(14, OPTIONTYPE.CHECKBOX, 14, 0, R.string.opt_configenable, R.string.opt_configenable_message, Color.BLACK, R.drawable.iconenable32),

        //select setting to be loaded
        CHANGECONFIGSELECTION(14, OPTIONTYPE.SELECTION, 14, 0, R.string.opt_ripososelection, R.string.opt_ripososelection_message, Color.BLACK, R.drawable.icon_app_calendar),

        //enablerestartoncrash
        RESTARTONCRASH(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_restartoncrash, R.string.opt_restartoncrash_message, Color.BLACK, R.drawable.option_icon_restart),

        //SILENCE
        SEP19(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_silence, Color.BLACK, -1),

        //SILENCE SPEAKER
    //11
        SEP11(11, OPTIONTYPE.HEADER, 11, 0, 0, R.string.sep_silence, Color.BLACK, 0),

        /**
         * Opens group 11 from the top level: parent 0, id 11. The two rows below belong to 11
         * because both their parent and id are 11.
         */
        SHAKEBUTTON(0, OPTIONTYPE.BUTTONWCHK, 11, 0, R.string.opt_shakebutton, R.string.opt_shakebutton_message, Color.BLUE, R.drawable.option_icon_shakephone),
        /**
         * Checkbox inside group 11. It is not the BUTTONWCHK that opens the group.
         */
        SHAKEENABLE(11, OPTIONTYPE.CHECKBOX, 11, 0, R.string.opt_shakeenable, R.string.opt_shakeenable_message, Color.BLACK, R.drawable.iconenable32),
        /**
         * Selection inside group 11, paired with the enable checkbox above.
         */
        SHAKESELECTION(11, OPTIONTYPE.SELECTION, 11, 0, R.string.opt_shakeselection, R.string.opt_shakeselection_message, Color.BLACK, R.drawable.option_icon_shakephone),


        //media button
        MEDIABUTTON(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_mediabutton, R.string.opt_mediabutton_message, Color.BLACK, R.drawable.option_icon_headsetbutton),

        /**
         * Top-level row with parent 0 and id 0, so its id does not tell it apart from other
         * top-level rows. Only the constant itself does.
         */
        SILENCEONSCREENON(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_silenceonscreenon, R.string.opt_silenceonscreenon_message, Color.BLACK, R.drawable.option_icon_litscreen),


        //other audio to mute
        OTHERSTOMUTE(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_otherstosilence, R.string.opt_otherstosilence_message, Color.BLACK, R.drawable.option_icon_antisilent),

        //OTHER
        //bluetooth settings
        //separator
        SEPBLUETOOTH(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.opt_btheadsetcapital, Color.BLACK, 1),

        /**
         * Bluetooth rows from here down to FORCESPEAKER sit at the top level (parent 0, id 0),
         * directly under the SEPBLUETOOTH header.
         */
        BTPHONEEMULATION(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_bt_car_mono_selection, R.string.opt_bt_car_mono_selection_message, Color.BLUE, R.drawable.option_icon_carstereo),

        /**
         * Same top-level placement as the row above. Only the later BTHEADSETBUTTON leads into
         * group 30.
         */
        BTNOAUDIOSELECTION(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_autoenablenoaudioselection, R.string.opt_autoenablenoaudioselection_message, Color.BLUE, R.drawable.option_icon_audiosmartwatch),

        /**
         * Checkbox at top level; it does not belong to group 30 even though it is listed among the
         * bluetooth rows.
         */
        FORCESPEAKER(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_forcespeaker, R.string.opt_forcespeaker_message, Color.BLUE, R.drawable.option_icon_speaker),


        //audio profile with connected headset
        BTHEADSETBUTTON(0, OPTIONTYPE.BUTTON, 30, 1, R.string.opt_audioprofile, R.string.opt_btheadset_message, Color.BLACK, R.drawable.option_icon_audioprofiling),

        //separator
        SEP30(30, OPTIONTYPE.HEADER, 30, 0, 0, R.string.opt_btheadset, Color.BLACK, 0),
        //audio level with bluetooth headset
        AUDIOPROFILE(30, OPTIONTYPE.SELECTION, 30, 0, R.string.opt_audioprofile, R.string.opt_audioprofile_message, Color.BLUE, R.drawable.option_icon_audioprofiling),

        //force BT connection with connected headset
        FORCEBT(30, OPTIONTYPE.SELECTION, 30, 1, R.string.opt_audioprofilebt, R.string.opt_audioprofilebt_message, Color.BLACK, R.drawable.option_icon_forcebt),

        //AUTO-ENABLE GENERAL SETTINGS
        SEPAUTOENABLE(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_AUTOENABLE, Color.BLACK, 1),

        //and/or between automatic enable rules
        ANDORAUTOENABLE(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_autoenableandor, R.string.opt_autoenableandor_message, Color.BLUE, R.drawable.option_icon_andor),

        //AUTO-ENABLE ON PHONE CHARGE
        AUTOENABLEONCHARGEBUTTON(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_autoenableonchargeenable, R.string.opt_autoenableonchargeenable_message, Color.BLACK, R.drawable.option_icon_enableoncharge),


        //auto-enable on black screen
        BLKSCRN(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_blkscrn, R.string.opt_blkscrn_message, Color.BLACK, R.drawable.option_icon_enableonscreen),


        //auto-enable bluetooth
    //31
        SEPBLUETOOTHDEMO(31, OPTIONTYPE.HEADER, 31, 0, 0, R.string.opt_autoenableenable, Color.BLACK, 1),
        /**
         * Opens group 31 from the top level. The four rows after it have parent 31 and id 31.
         */
        AUTOENABLEBUTTON(0, OPTIONTYPE.BUTTONWCHK, 31, 0, R.string.opt_autoenableenable, R.string.opt_autoenablebutton_message, Color.BLUE, R.drawable.option_icon_enableautobt),

        //AUTO-ENABLE WITH BLUETOOTH PHONE PAIRED
        AUTOENABLEENABLE(31, OPTIONTYPE.CHECKBOX, 31, 0, R.string.opt_autoenableenable, R.string.opt_autoenableenable_message, Color.BLUE, R.drawable.iconenable32),

        //do not remove auto-enable
        DONOTREMOVEAUTOENABLE(31, OPTIONTYPE.CHECKBOX, 31, 1, R.string.opt_donotremoveautoenable, R.string.opt_donotremoveautoenable_message, Color.BLACK, R.drawable.option_icon_danger),

        /**
         * Member of group 31 with expert 0, unlike DONOTREMOVEAUTOENABLE above it, which has
         * expert 1.
         */
        AUTOENABLEHEADSETENABLE(31, OPTIONTYPE.CHECKBOX, 31, 0, R.string.opt_autoenableheadsetenable, R.string.opt_autoenableheadsetenable_message, Color.BLACK, R.drawable.option_icon_jack),

        //auto-enable selection
        AUTOENABLESELECTION(31, OPTIONTYPE.SELECTION, 31, 0, R.string.opt_autoenableselection, R.string.opt_autoenableselection_message, Color.BLUE, R.drawable.option_icon_enableautobt),


        //AUTO-ENABLE ON MOVEMENT
    //32
        SEP32(32, OPTIONTYPE.HEADER, 32, 0, 0, R.string.opt_automovement, Color.BLACK, 0),
        /**
         * Opens group 32 from the top level. Unlike most openers it sits after the group's header,
         * and the next row follows without a blank line.
         */
        AUTOENABLEONMOVEMENT(0, OPTIONTYPE.BUTTONWCHK, 32, 0, R.string.opt_automovement, R.string.opt_automovement_message, Color.BLUE, R.drawable.option_icon_enableonmove),
        //auto-enable with movement
        AUTOENABLEMOVEMENT(32, OPTIONTYPE.CHECKBOX, 32, 0, R.string.opt_automovement, R.string.opt_autoenablemovement_message, Color.BLUE, R.drawable.iconenable32),

        //enable only if a selected type of activity is recognized
        AUTOENABLEACTIVITY(32, OPTIONTYPE.SELECTION, 32, 0, R.string.opt_autoenableactivity, R.string.opt_autoenableactivity_message, Color.BLUE, R.drawable.option_icon_enableonmove),

        //auto-enable timeout
        AUTOENABLETIMEOUT(32, OPTIONTYPE.SELECTION, 32, 0, R.string.opt_autoenabletimeout, R.string.opt_autoenabletimeout_message, Color.BLUE, R.drawable.option_icon_delay),


        //movement
        MOVEMENT(32, OPTIONTYPE.SELECTION, 32, 0, R.string.opt_Movement, R.string.opt_Movement_message, Color.BLUE, R.drawable.option_icon_carmoveapp),


        //SLEEP OPTIONS
    //10
        SEP10(10, OPTIONTYPE.HEADER, 10, 0, 0, R.string.opt_riposobutton, Color.BLACK, 0),
        //sleepbutton
        SLEEPBUTTON(0, OPTIONTYPE.BUTTONWCHK, 10, 0, R.string.opt_riposobutton, R.string.opt_riposobutton_message, Color.rgb(0, 128, 0), R.drawable.option_icon_enableonperiod),
        //sleepenable
        SLEEPENABLE(10, OPTIONTYPE.CHECKBOX, 10, 0, R.string.opt_riposoenable, R.string.opt_riposoenable_message, Color.BLACK, R.drawable.iconenable32),
        //sleep selection
        SLEEPSELECTION(10, OPTIONTYPE.SELECTION, 10, 0, R.string.opt_ripososelection, R.string.opt_ripososelection_message, Color.BLACK, R.drawable.icon_app_calendar),

        //SLEEP OVERRIDE MODE
        SLEEPOVERRIDEMODE(10, OPTIONTYPE.CHECKBOX, 10, 0, R.string.opt_riposooverridemode, R.string.opt_riposooverridemode_message, Color.BLACK, R.drawable.option_icon_sleep_override),

        //SLEEP OVERRIDE CONNECTION MODE
        SLEEPOVERRIDECONNMODE(10, OPTIONTYPE.CHECKBOX, 10, 0, R.string.opt_riposooverrideconnmode, R.string.opt_riposooverrideconnmode_message, Color.BLACK, R.drawable.option_icon_warnbt),

        //WARNINGS
        SEPAVVISI(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_warning, Color.BLACK, 1),

        //warn call separator
    //50
        SEPAVVISOCHIAMATA(50, OPTIONTYPE.HEADER, 50, 0, 0, R.string.opt_warncallbutton, Color.BLACK, 1),

        //warncallbutton
        WARNCALLBUTTON(0, OPTIONTYPE.BUTTONWCHK, 50, 0, R.string.opt_warncallbutton, R.string.opt_warncallbutton_message, Color.BLUE, R.drawable.option_icon_warncall),

        //warncallenable
        WARNCALLENABLE(50, OPTIONTYPE.CHECKBOX, 50, 0, R.string.opt_warncallenable, R.string.opt_warncallenable_message, Color.RED, R.drawable.iconenable32),

        //warncall With speaker forced on
        WARNCALLFORCESPEAKER(50, OPTIONTYPE.CHECKBOX, 50, 0, R.string.opt_warncallforcedonspeaker, R.string.opt_warncallforcedonspeaker_message, Color.BLACK, R.drawable.option_icon_speaker),

        //warncall text
        WARNCALLCHANGETEXT(50, OPTIONTYPE.SELECTION, 50, 0, R.string.opt_warncalltext, R.string.opt_warncalltext_message, Color.BLACK, R.drawable.option_icon_text),

        //warncall num repetition
        WARNCALLNUMREP(50, OPTIONTYPE.SELECTION, 50, 0, R.string.opt_warncallnumrep, R.string.opt_warncallnumrep_message, Color.BLACK, R.drawable.option_icon_restart),

        //warn battery charge
    //55
        SEP55(55, OPTIONTYPE.HEADER, 55, 0, 0, R.string.opt_warnbattbutton, Color.BLACK, 0),
        //warnbatterybutton
        WARNBATTERYBUTTON(0, OPTIONTYPE.BUTTONWCHK, 55, 0, R.string.opt_warnbattbutton, R.string.opt_warnbattbutton_message, Color.BLACK, R.drawable.option_icon_warnbatt),
        //warnbatteryenable
        WARNBATTERYENABLE(55, OPTIONTYPE.CHECKBOX, 55, 0, R.string.opt_warnbattenable, R.string.opt_warnbattenable_message, Color.BLACK, R.drawable.iconenable32),
        //battery low level
        WARNBATTERYSELECTION(55, OPTIONTYPE.SELECTION, 55, 0, R.string.opt_warnbattselection, R.string.opt_warnbattselection_message, Color.BLACK, R.drawable.option_icon_warnbatt),
        //text to say for low level
        WARNBATTERYCHANGETEXT(55, OPTIONTYPE.SELECTION, 55, 0, R.string.opt_warnbatttext, R.string.opt_warnbatttext_message, Color.BLACK, R.drawable.option_icon_text),
        //battery high level
        WARNBATTERYSELECTIONHIGH(55, OPTIONTYPE.SELECTION, 55, 0, R.string.opt_warnbattselectionhigh, R.string.opt_warnbattselectionhigh_message, Color.BLACK, R.drawable.option_icon_warnbatthi),
        //text to say for high level
        WARNBATTERYCHANGETEXTHIGH(55, OPTIONTYPE.SELECTION, 55, 0, R.string.opt_warnbatttexthigh, R.string.opt_warnbatttexthigh_message, Color.BLACK, R.drawable.option_icon_text),


        //warning on daily time
    //60
        SEP60(60, OPTIONTYPE.HEADER, 60, 0, 0, R.string.opt_warnorariobutton, Color.BLACK, 0),
        //warntimebutton
        WARNTIMEBUTTON(0, OPTIONTYPE.BUTTONWCHK, 60, 0, R.string.opt_warnorariobutton, R.string.opt_warnorariobutton_message, Color.BLACK, R.drawable.option_icon_warnorario),
        //warntimeenable
        WARNTIMEENABLE(60, OPTIONTYPE.CHECKBOX, 60, 0, R.string.opt_warnorarioenable, R.string.opt_warnorarioenable_message, Color.BLACK, R.drawable.iconenable32),
        //time between warnings
        WARNTIMESELECTION(60, OPTIONTYPE.SELECTION, 60, 0, R.string.opt_warnorarioselection, R.string.opt_warnorarioselection_message, Color.BLACK, R.drawable.option_icon_delay),
        //text to say at each warningtime
        WARNTIMECHANGETEXT(60, OPTIONTYPE.SELECTION, 60, 0, R.string.opt_warnorariotext, R.string.opt_warnorariotext_message, Color.BLACK, R.drawable.option_icon_text),

        //bluetooth
    //65
        SEP65(65, OPTIONTYPE.HEADER, 65, 0, 0, R.string.opt_warn_btconnectenable, Color.BLACK, 0),
        //WARNBTCONNECTBUTTON
        WARNBTCONNECTBUTTON(0, OPTIONTYPE.BUTTONWCHK, 65, 0, R.string.opt_warn_btconnect, R.string.opt_warn_btconnect_message, Color.BLACK, R.drawable.option_icon_warnbt),
        //warnbtconnectenable
        WARNBTCONNECTENABLE(65, OPTIONTYPE.CHECKBOX, 65, 0, R.string.opt_warn_btconnectenable, R.string.opt_warn_btconnectenable_message, Color.BLACK, R.drawable.iconenable32),
        //warn on BT connection only if enabled
        WARNBTCONNECTIFENABLED(65, OPTIONTYPE.CHECKBOX, 65, 0, R.string.opt_warn_btconnectifenabled, R.string.opt_warn_btconnectifenabled_message, Color.BLACK, R.drawable.option_icon_warnbt),
        //text to say when connected
        WARNBTCONNECTCHANGETEXT(65, OPTIONTYPE.SELECTION, 65, 0, R.string.opt_warn_btconnecttext, R.string.opt_warn_btconnecttext_message, Color.BLACK, R.drawable.option_icon_text),
        //text to say when disconnected
        WARNBTDISCONNECTCHANGETEXT(65, OPTIONTYPE.SELECTION, 65, 0, R.string.opt_warn_btdisconnecttext, R.string.opt_warn_btdisconnecttext_message, Color.BLACK, R.drawable.option_icon_text),

        //autoenable
    //66
        SEP66(66, OPTIONTYPE.HEADER, 66, 0, 0, R.string.opt_warn_autoenable2, Color.BLACK, 0),
        //WARNAUTOENABLEBUTTON
        WARNAUTOENABLEBUTTON(0, OPTIONTYPE.BUTTONWCHK, 66, 0, R.string.opt_warn_autoenable, R.string.opt_warn_autoenable_message, Color.BLACK, R.drawable.option_icon_warnautoenable),
        //warnautoenableenable
        WARNAUTOENABLEENABLE(66, OPTIONTYPE.CHECKBOX, 66, 0, R.string.opt_warn_autoenable2, R.string.opt_warn_autoenable2_message, Color.BLACK, R.drawable.iconenable32),
        //text to say when autoenable
        WARNAUTOENABLECHANGETEXT(66, OPTIONTYPE.SELECTION, 66, 0, R.string.opt_warn_autoenabletext, R.string.opt_warn_autoenabletext_message, Color.BLACK, R.drawable.option_icon_text),
        //text to say when autodisable
        WARNAUTODISABLECHANGETEXT(66, OPTIONTYPE.SELECTION, 66, 0, R.string.opt_warn_autodisabletext, R.string.opt_warn_autodisabletext_message, Color.BLACK, R.drawable.option_icon_text),
        //text to say when sleepenable
        WARNSLEEPENABLECHANGETEXT(66, OPTIONTYPE.SELECTION, 66, 0, R.string.opt_warn_sleepenabletext, R.string.opt_warn_sleepenabletext_message, Color.BLACK, R.drawable.option_icon_text),
        //text to say when sleepdisable
        WARNSLEEPDISABLECHANGETEXT(66, OPTIONTYPE.SELECTION, 66, 0, R.string.opt_warn_sleepdisabletext, R.string.opt_warn_sleepdisabletext_message, Color.BLACK, R.drawable.option_icon_text),


        //NOTIFICATIONS
        SEPNOTIFICHEAPP(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_notifications, Color.BLACK, 1),

        //GO TO APP NOTIF SETTINGS
        GOTOAPPS(0, OPTIONTYPE.BUTTON, 1002, 0, R.string.opt_gotoapps, R.string.opt_gotoapps_message, Color.BLUE, R.drawable.option_icon_warning),

        //num repetitions
        REPETITIONS(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_warncallnumrep, R.string.opt_numrep_message, Color.BLACK, R.drawable.option_icon_restart),

        //pause between repetitions
        PAUSEBETWEENREPETITIONS(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_pausebwrepetitions, R.string.opt_pausebwrepetitions_message, Color.BLACK, R.drawable.option_icon_delay),

        //display notifications
    //0
        SEP02(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_displaynotifications, Color.BLACK, 0),

        //lit screen on notification
        LITSCREENONNOTIFICATION(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_litscreenonnotification, R.string.opt_litscreenonnotification_message, Color.BLUE, R.drawable.option_icon_litscreen),

        /**
         * Ids 1001, 1002 and 1003 each appear on exactly one BUTTON (BEGINNER, GOTOAPPS,
         * GOTONOTIFICATIONS), and no entry uses them as a parent. They are outside the group
         * numbering used elsewhere.
         */
        GOTONOTIFICATIONS(0, OPTIONTYPE.BUTTON, 1003, 0, R.string.opt_gotonotifications, R.string.opt_gotonotifications_message, Color.BLUE, R.drawable.option_icon_displaynotif),

        //SILENCEOPTIONS
    //0
        SEPOPMODES(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_modes, Color.BLACK, 1),

        //DO NOT REPEAT SWITCH
    //70
        SEP70(70, OPTIONTYPE.HEADER, 70, 0, 0, R.string.opt_donotrepeatbutton, Color.BLACK, 0),

        //donotrepeatbutton
        DONOTREPEATBUTTON(0, OPTIONTYPE.BUTTONWCHK, 70, 0, R.string.opt_donotrepeatbutton, R.string.opt_donotrepeatbutton_message, Color.BLUE, R.drawable.option_icon_donotrepeati),

        //do not repeat notifications enabling
        DONOTREPEATENABLE(70, OPTIONTYPE.CHECKBOX, 70, 0, R.string.opt_donotrepeatenable, R.string.opt_donotrepeatenable_message, Color.RED, R.drawable.iconenable32),

        //do not repeat notifications selection
        DONOTREPEATSELECTION(70, OPTIONTYPE.SELECTION, 70, 0, R.string.opt_donotrepeatselection, R.string.opt_donotrepeatselection_message, Color.BLACK, R.drawable.option_icon_parametrize),

        //do not repeat notifications exclusions
        DONOTREPEATEXCLUSION(70, OPTIONTYPE.SELECTION, 70, 0, R.string.opt_donotrepeatexclusion, R.string.opt_donotrepeatexclusion_message, Color.BLACK, R.drawable.option_icon_donotrepeatexclusion),

        //VOCAL COMMANDS on notifications and on HEADSET
    //74
        SEPVOCALCOMMANDS(74, OPTIONTYPE.HEADER, 74, 0, 0, R.string.opt_readdirectreplybutton, Color.BLACK, 1),

        /**
         * Opens group 74 from the top level. Group 74 has two HEADER rows, SEPVOCALCOMMANDS and
         * SEPVOCALCOMMANDMODE, so id does not identify a single header.
         */
        VOCALCOMMANDSMENU(0, OPTIONTYPE.BUTTONWCHK, 74, 0, R.string.opt_readdirectreplybutton, R.string.opt_readdirectreplybutton_message, Color.BLUE, R.drawable.option_icontts),

        /**
         * Member of group 74 with expert 0.
         */
        CONFIRMREADENABLE(74, OPTIONTYPE.CHECKBOX, 74, 0, R.string.opt_readconfirmenable, R.string.opt_readconfirmenable_message, Color.BLUE, R.drawable.option_icon_micrc),

        /**
         * Member of group 74. It uses red text, as do WARNCALLENABLE, DONOTREPEATENABLE and
         * AUTOREPLYTOPHONECALL.
         */
        DIRECTREPLYENABLE(74, OPTIONTYPE.CHECKBOX, 74, 0, R.string.opt_directreplyenable, R.string.opt_directreplyenable_message, Color.RED, R.drawable.option_icon_micdr),

        /**
         * MIXEDMODE1ENABLE and MIXEDMODE2ENABLE share the same icon; only their strings differ.
         */
        MIXEDMODE1ENABLE(74, OPTIONTYPE.CHECKBOX, 74, 0, R.string.opt_mixedmode1enable, R.string.opt_mixedmode1enable_message, Color.BLUE, R.drawable.option_icon_whatsappvocals),

        /**
         * Same group, type and icon as the row above.
         */
        MIXEDMODE2ENABLE(74, OPTIONTYPE.CHECKBOX, 74, 0, R.string.opt_mixedmode2enable, R.string.opt_mixedmode2enable_message, Color.BLUE, R.drawable.option_icon_whatsappvocals),

        /**
         * Starts the rows in group 74 that have expert 1. DECLAREMSGSIZE, CONFIRMPRIVATEENABLE and
         * BIPTOSPEAK all have expert 1.
         */
        DECLAREMSGSIZE(74, OPTIONTYPE.CHECKBOX, 74, 1, R.string.opt_declaremessagesize, R.string.opt_declaremessagesize_message, Color.BLACK, R.drawable.option_icon_msg_size),

        /**
         * Expert 1 member of group 74.
         */
        CONFIRMPRIVATEENABLE(74, OPTIONTYPE.CHECKBOX, 74, 1, R.string.opt_readconfirmprivateenable, R.string.opt_readconfirmprivateenable_message, Color.BLACK, R.drawable.option_icon_lock),

        /**
         * Expert 1 member of group 74. It reuses the same icon as VOCALCOMMANDSMENU.
         */
        BIPTOSPEAK(74, OPTIONTYPE.CHECKBOX, 74, 1, R.string.opt_biptospeak, R.string.opt_biptospeak_message, Color.BLACK, R.drawable.option_icontts),

        /**
         * Selection in group 74 with expert 0.
         */
        VOCALCOMMANDITERATE(74, OPTIONTYPE.SELECTION, 74, 0, R.string.opt_vocalcommanditerate, R.string.opt_vocalcommanditerate_message, Color.BLACK, R.drawable.option_icon_restart),

        /**
         * Last row before the second HEADER of group 74.
         */
        VOCALCOMMANDSELECTION(74, OPTIONTYPE.SELECTION, 74, 0, R.string.opt_vocalcommandselection, R.string.opt_vocalcommandselection_message, Color.BLUE, R.drawable.option_icon_text),

    //74
        SEPVOCALCOMMANDMODE(74, OPTIONTYPE.HEADER, 74, 0, 0, R.string.opt_vocalcommandmode, Color.BLACK, 1),

        /**
         * Listed after the second header, SEPVOCALCOMMANDMODE, but still has parent and id 74, so
         * by its fields it is an ordinary member of group 74.
         */
        VOCALCOMMANDMODE(74, OPTIONTYPE.CHECKBOX, 74, 0, R.string.opt_vocalcommandmode, R.string.opt_vocalcommandmode_message, Color.BLACK, R.drawable.option_icontts),

        //Auto-reply to phone call
    //72
        SEP72(72, OPTIONTYPE.HEADER, 72, 0, 0, R.string.opt_autoeplytophonecall, Color.BLACK, 0),

        /**
         * Opens group 72 from the top level, after the group's own header SEP72.
         */
        AUTOREPLYTOPHONECALLBUTTON(0, OPTIONTYPE.BUTTONWCHK, 72, 0, R.string.opt_autoeplytophonecallbutton, R.string.opt_autoeplytophonecallbutton_message, Color.BLACK, R.drawable.option_icon_autoreply),

        /**
         * Enable checkbox for group 72, in red text.
         */
        AUTOREPLYTOPHONECALL(72, OPTIONTYPE.CHECKBOX, 72, 0, R.string.opt_autoeplytophonecall, R.string.opt_autoeplytophonecall_message, Color.RED, R.drawable.iconenable32),

        /**
         * Selection in group 72.
         */
        AUTOREPLYTOPHONECALLDELAY(72, OPTIONTYPE.SELECTION, 72, 0, R.string.opt_autoeplytophonecalldelay, R.string.opt_autoeplytophonecalldelay_message, Color.BLACK, R.drawable.option_icon_warncall),

        //private notifications
        PRIVATA(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_private, R.string.opt_private_message, Color.BLUE, R.drawable.option_icon_lock),


        //short messages
    //75
        SEP75(75, OPTIONTYPE.HEADER, 75, 0, 0, R.string.opt_SMbutton, Color.BLACK, 0),

        /**
         * Opens group 75 from the top level. The four rows after it have parent 75 and id 75.
         */
        SHORTMESSAGEBUTTON(0, OPTIONTYPE.BUTTONWCHK, 75, 0, R.string.opt_SMbutton, R.string.opt_SMbutton_message, Color.BLUE, R.drawable.option_icon_textshort),

        //short message enable
        SHORTMESSAGEENABLE(75, OPTIONTYPE.CHECKBOX, 75, 0, R.string.opt_SMAllenable, R.string.opt_SMAllenable_message, Color.BLACK, R.drawable.option_icon_textshort),

        //enable the mail on short message
        SHORTMESSAGEMAILENABLE(75, OPTIONTYPE.CHECKBOX, 75, 0, R.string.opt_SMenable, R.string.opt_SMenable_message, Color.BLACK, R.drawable.option_icon_textshortmail),

        //short message selection
        SHORTMESSAGESELECTION(75, OPTIONTYPE.SELECTION, 75, 0, R.string.opt_SMselection, R.string.opt_SMselection_message, Color.BLACK, R.drawable.option_icon_parametrize),

        //short message text
        SHORTMESSAGETEXT(75, OPTIONTYPE.SELECTION, 75, 0, R.string.opt_SMchangetext, R.string.opt_SMchangetext_message, Color.BLACK, R.drawable.option_icon_text),


        //SPECIAL SILENCE OPTIONS
    //0
        SEPSPECOPMODES(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_special_modes, Color.BLACK, 1),

        //anti-silence
        ANTISILENCE(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_antisilence, R.string.opt_antisilence_message, Color.BLACK, R.drawable.option_icon_antisilent),

        //enqueue notifications when disabled
        ENQUEUEWHENDISABLED(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_enqueuewhendisabled, R.string.opt_enqueuewhendisabled_message, Color.BLACK, R.drawable.option_icon_enqueuewhendisabled),

        //enqueue notifications when muted
        ENQUEUEWHENMUTED(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_enqueuewhenmuted, R.string.opt_enqueuewhenmuted_message, Color.BLACK, R.drawable.option_icon_enqueuewhenmuted),

        //enqueue notifications during calls
        ENQUEUEWHENCALLING(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_enqueuewhencalling, R.string.opt_enqueuewhencalling_message, Color.BLACK, R.drawable.option_icon_enqueuewhencall),

        //concatenate messages
        CONCATENATEMESSAGES(0, OPTIONTYPE.SELECTION, 0, 1, R.string.opt_concatenatemessages, R.string.opt_concatenatemessages_message, Color.BLACK, R.drawable.option_icon_concatenate),


        //removesequencesbutton
    //77
        SEP77(77, OPTIONTYPE.HEADER, 77, 0, 0, R.string.opt_rimuovisequenzebutton, Color.BLACK, 0),
        /**
         * Opens group 77 from the top level. Its members are the two checkboxes below.
         */
        REMOVESEQUENCES(0, OPTIONTYPE.BUTTONWCHK, 77, 0, R.string.opt_rimuovisequenzebutton, R.string.opt_rimuovisequenzebutton_message, Color.BLACK, R.drawable.option_icon_removesubst),
        //remove specials strings from notification
        REMOVESPECIALSENABLE(77, OPTIONTYPE.CHECKBOX, 77, 0, R.string.opt_rimuovispecialsenable, R.string.opt_rimuovispecialsenable_message, Color.BLACK, R.drawable.option_icon_removeemoji),
        //remove URLs from message to be vocalized
        REMOVEURLENABLE(77, OPTIONTYPE.CHECKBOX, 77, 0, R.string.opt_rimuoviurlenable, R.string.opt_rimuoviurlenable_message, Color.BLACK, R.drawable.option_icon_removeurl),


    //79
        SEP79(79, OPTIONTYPE.HEADER, 79, 0, 0, R.string.opt_substitutebutton, Color.BLACK, 0),
        //Substitutebutton
        SUBSTITUTEBUTTON(77, OPTIONTYPE.BUTTONWCHK, 79, 0, R.string.opt_substitutebutton, R.string.opt_substitutebutton_message, Color.BLACK, R.drawable.option_icon_txtsubst),
        /**
         * Group 79 is nested: its opener SUBSTITUTEBUTTON has parent 77, so it sits inside group
         * 77. The same pattern nests 22 inside 20 through WARNTONEBUTTON and 14 inside 12 through
         * CHANGECONFIGBUTTON.
         */
        SUBSTITUTEENABLE(79, OPTIONTYPE.CHECKBOX, 79, 0, R.string.opt_substituteenable, R.string.opt_substituteenable_message, Color.BLACK, R.drawable.iconenable32),
        /**
         * Selection in group 79.
         */
        SUBSTITUTESELECTION(79, OPTIONTYPE.SELECTION, 79, 0, R.string.opt_substituteselection, R.string.opt_substituteselection_message, Color.BLACK, R.drawable.option_icon_text),

        //WHATSAPP GROUP ENABLE
        WHATSAPPGROUPSENABLE(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_wa_groupsenable, R.string.opt_wa_groupsenable_message, Color.BLACK, R.drawable.option_icon_wagroup),

        //WhatsApp vocal messages
        WAVOCALMESSAGESSELECTION(0, OPTIONTYPE.SELECTION, 0, 1, R.string.opt_wa_vocalenableWA, R.string.opt_wa_vocalenable_message, Color.BLACK, R.drawable.option_icon_whatsappvocals),

        //JAVA
    //0
        SEPJAVA(0, OPTIONTYPE.HEADER, 0, 1, 0, R.string.sep_JAVA, Color.BLACK, 1),
        //editjavacode
        EDITJAVACODE(0, OPTIONTYPE.SELECTION, 0, 1, R.string.opt_editjavacode, R.string.opt_editjavacode_message, Color.BLACK, R.drawable.option_icon_java),
        //TTS options
        SEPTTS(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_TTS, Color.BLACK, 1),
        //TTS language
        TTSLANG(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_TTSLanguage, R.string.opt_TTSLanguage_message, Color.BLACK, R.drawable.option_icon_ttslang),
        //SOME TTS SETTINGS
        TTSSETTINGS(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_TTSSettings, R.string.opt_TTSSettings_message, Color.BLUE, R.drawable.option_icon_parametrize),
        //TTS ENGINE
        TTSENGINE(0, OPTIONTYPE.SELECTION, 0, 1, R.string.opt_TTSEngine, R.string.opt_TTSEngine_message, Color.BLACK, R.drawable.option_icon_ttsengine),
        //vocalize in lower case
        VOCALIZEINLOWERCASE(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_vocalizzaminuscolo, R.string.opt_vocalizzaminuscolo_message, Color.BLACK, R.drawable.option_icon_ttsminuscolo),
        //self-close time
        SELFCLOSETIME(0, OPTIONTYPE.SELECTION, 0, 1, R.string.opt_selfclosetime, R.string.opt_selfclosetime_message, Color.BLACK, R.drawable.option_icon_delay),

        //APPEARANCE
        SEPASPECT(0, OPTIONTYPE.HEADER, 0, 0, 0, R.string.sep_widget, Color.BLACK, 1),
        //WIDGET
        SETWIDGET(0, OPTIONTYPE.SELECTION, 0, 0, R.string.opt_widget4, R.string.opt_widget4_message, Color.BLUE, R.drawable.option_icon_widget),
        //DARK THEME
        DARKTHEME(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_darktheme, R.string.opt_darktheme_message, Color.BLACK, R.drawable.option_icon_choosetheme),
        //HORIZONTAL OR VERTICAL LAYOUT
        HORIZONTAL(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_horizontal, R.string.opt_horizontal_message, Color.BLACK, R.drawable.option_icon_orientation),
        //APPLICATION ASPECT
        ASPECT(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_aspect, R.string.opt_aspect_message, Color.BLACK, R.drawable.option_icon_tabs),
        //option description size
        OPTIONSDESCRSIZE(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_descrsize, R.string.opt_descrsize_message, Color.BLACK, R.drawable.option_icon_lente),
        //options with icon
        OPTIONSICON(0, OPTIONTYPE.CHECKBOX, 0, 0, R.string.opt_withicon, R.string.opt_withicon_message, Color.BLACK, R.drawable.option_icon_iconized),
        //statusicon on status bar
        STATUSICONBUTTON(0, OPTIONTYPE.BUTTONWCHK, 80, 0, R.string.opt_iconastato, R.string.opt_iconastato_message, Color.BLACK, R.drawable.option_icon_status),
        /**
         * Group 80 holds only STATUSICON and FULLSTATUSTEXT, opened by STATUSICONBUTTON at the top
         * level.
         */
        STATUSICON(80, OPTIONTYPE.CHECKBOX, 80, 0, R.string.opt_iconastato, R.string.opt_iconastato_message, Color.BLACK, R.drawable.option_icon_status),
        /**
         * The semicolon ends the constant list. A new entry goes before it, with a comma after the
         * current last entry.
         */
        FULLSTATUSTEXT(80, OPTIONTYPE.CHECKBOX, 80, 0, R.string.opt_fullstatustext, R.string.opt_fullstatustext_message, Color.BLACK, R.drawable.option_icon_text);

        /**
         * Public and not final: any assignment changes the row for every user of the constant. On
         * HEADER rows title is 0 and message holds the caption. noderesource holds 1, 0 or -1
         * there instead of a drawable, so check type before using it as an icon.
         */
        public int title;
        public int message;
        public int color;
        public int noderesource;
        public OPTIONTYPE type;
        /**
         * Values used in this table are 0, 1 and 2; only INSPECTSTACK uses 2.
         */
        public int expert;
        /**
         * Group this row belongs to; 0 for top-level rows.
         */
        public int parent;
        /**
         * Group number, shared by the header, the opening button and every member. It is not
         * unique per row, and it is 0 for most top-level rows.
         */
        public int id;

        /**
         * Arguments are positional and differ from the field declaration order: parent, type, id,
         * expert, title, message, color, noderesource. Six of the eight are int. Swapping parent
         * and id, or title and message, still compiles and silently moves or relabels a row.
         */
        OPTIONS(int parent, OPTIONTYPE type, int id, int expert, int title, int message, int color, int noderesource) {
            this.title = title;
            this.message = message;
            this.color = color;
            this.parent = parent;
            this.noderesource = noderesource;
            this.type = type;
            this.expert = expert;
            this.id = id;

        }

    }
}
