package com.telbevio.notify;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.Locale;

/**
 * Notification listener that also receives sensor events. Settings live in public static fields so
 * other components can read them without holding an instance; getPreferences refreshes them from
 * storage.
 */
public class NotificationService extends NotificationListenerService implements SensorEventListener {

	/**
	 * The prompt and answer strings stay null until getPreferences reaches them. Their defaults
	 * come from string resources, not from the previous field value.
	 */
	public static String answer_call;
	public static String answer_read;
	public static String answer_read_again;
	public static String answer_repeat;
	public static String answer_send;
	public static String answer_skip;
	public static String answer_stop;
	public static String answer_voice_command_configure;
	public static String answer_voice_command_disable;
	public static String answer_voice_command_enable;
	public static String answer_wait;
	public static String ask_for_command;
	public static String ask_for_confirm_sending;
	public static String ask_for_direct_reply;
	public static String ask_for_reading;
	/**
	 * A single shared preferences helper. Every read and write in getPreferences goes through it.
	 */
	public static StoredPreferences storedPreferences=new StoredPreferences();
	public static String storedversion="";
	/**
	 * Stays 0 unless assigned elsewhere. At 0 the SDK check in getPreferences never forces
	 * modeWAvocal to 0.
	 */
	public static int targetSdkVersion=0;
	static boolean bWakeupScreenOnNotification=false;
	public static int nExpertLevel=-1;
	public static boolean bVocalCommandMode=false;
	public static boolean bVocalCommandPrivateMode=false;
	public static boolean bDeclareMsgSizeMode=false;
	public static long volumeNotif=100L;
	public static boolean benabled=true;
	public static boolean bprivate_mode=false;
	public static int nOnly_short_messages=0;
	public static boolean bwarning_if_BT_connection=false;
	public static boolean bwarning_if_BT_enabled=false;
	public static boolean bwarning_if_battery_low=false;
	public static boolean bwarning_if_AUTOENABLE=false;
	public static boolean bwarning_orario=false;
	public static boolean bwarning_if_phone_call=false;
	public static boolean bwarningsound=false;
	public static boolean banti_silent_mode=false;
	public static boolean benqueue_when_muted=false;
	public static boolean benqueue_when_disabled=false;
	public static boolean bshake_mode=false;
	public static boolean bheadset_mode=false;
	public static boolean bSilenceONScreenOn_mode=false;
	public static boolean bdebug_mode=false;
	public static boolean bConfigurationCalendar=false;
	public static boolean bConfigurationsAreSavedExternally=true;
	public static boolean bLogicAndOnAutoEnable=true;
	public static boolean bAutoenableoncharge_mode=false;
	public static boolean bcheck_if_locked=false;
	public static boolean bConnectAndStart_mode=false;
	public static boolean bAutoenableonmovement_mode=false;
	public static boolean bsleep_mode=false;
	public static boolean bsleep_override_mode=false;
	public static boolean bsleep_override_connection_mode=false;
	public static boolean bdonotrepeat=true;
	public static boolean bskipnotreplyablemessages=true;
	public static boolean bdonotchangevolumes=true;
	public static int changeVolumeMethod=1;
	public static boolean bdonotchangevolumeNotification=false;
	public static boolean bWhatsappGroups=true;
	public static boolean bWidgetBig=false;
	public static boolean bStatusIcon=true;
	public static boolean bFullStatusText=false;
	public static boolean bVocalizeInLowercase=false;
	public static String scWhatsappGroups="@";
	public static boolean bShowVolume=false;
	public static boolean bTabsVisible=true;
	public static boolean bdonotremoveautoenable=false;
	public static boolean bautoenableOnHeadset=true;
	public static String sequenceToRemove="";
	public static String appsToAdd="";
	public static boolean bURLremoval=false;
	public static boolean bSpecialsremoval=false;
	public static boolean bSubstitution=false;
	public static String substitutionDictionary="";
	public static boolean bConfirmRead=false;
	public static boolean bDirectReply=false;
	public static boolean bCommandMixedMode1=false;
	public static boolean bCommandMixedMode2=false;
	public static boolean bBeepBeforeSpeaking=false;
	public static boolean bRestoreOnCrash=false;
	public static boolean bHorizontalMode=false;
	public static boolean bAutoReplyToCall=false;
	public static int number_rings_before_reply_to_call=3;
	public static String exclusionslist="";
	public static String engineTTS="default";
	public static long lasttime_RESTART=0L;
	public static int number_consecutive_restarts=0;
	public static int milliToWaitToConcatenate=0;
	public static boolean bForcedMultimediaMode=false;
	public static boolean bForcedCarStereoMode=false;
	public static boolean bCallWarningForcedOnSpeaker=false;
	public static boolean bWhatsappBusiness=false;
	public static boolean bAccodaDuranteTelefonata=true;
	public static String curStorageDir="";
	public static int riposo_starttime=2300;
	public static int riposo_endtime=700;
	public static int batteria_soglia=20;
	public static int batteria_soglia_high=90;
	public static int delayVocalizationTime=0;
	public static int warning_orario_interval=3600000;
	public static int shake_level=3;
	public static int long_message_length=250;
	public static int donotrepeat_interval=43200000;
	public static int number_repeats_call_warning=1;
	public static int number_repeats_notification=1;
	public static int time_interval_between_notification=2;
	public static String SMS_default_app="";
	public static String jsonStringNotifiche="";
	/**
	 * Default history cap. getPreferences overrides it from the key "max_hist_notif", not from the
	 * field name.
	 */
	public static int MAXHISTNOTIF=50;
	public static String passwordMessages="";
	public static boolean bTimeFormat24H=true;
	/**
	 * Equals this package's name. getPreferences uses it to drop the app itself from notify_apps.
	 */
	public static String app_local="com.telbevio.notify";

	/**
	 * Reloads every stored setting into the static fields and returns true. Most reads pass the
	 * field's current value as the default, so a missing key keeps what is already in memory. The
	 * exceptions are noted below. Any exception stops loading partway: fields read before the
	 * failure hold new values, later ones keep their old values, a toast is shown and false is
	 * returned.
	 */
	public static boolean getPreferences(Context context)
	{
		try {
			notify_apps = storedPreferences.getPreferenceStringVariable(context, "notify_apps", notify_apps);
			appendLog("NotificationService::getPreferences:notify_apps:"+notify_apps);
			// If the app's own package is in the list, it is removed and the list is saved back.
			// That way the removal lasts, and the next call finds nothing to remove.
			if(getPkgPositionInList(app_local)>=0)
			{
				removeNotifyingApp(context, app_local);
				storedPreferences.setPreferenceStringVariable(context, "notify_apps", notify_apps);
			}
			bSelfTestAtStartup = storedPreferences.getPreferenceBooleanVariable(context, "bSelfTestAtStartup", bSelfTestAtStartup);
			// The default is the constant 100, not the current volumeNotif. A missing key
			// therefore resets the volume to 100 even if it was changed in memory.
			volumeNotif = storedPreferences.getPreferenceLongVariable(context, "volume", 100);
			appendLog("NotificationService::getPreferences:volume:"+volumeNotif);
			benabled = storedPreferences.getPreferenceBooleanVariable(context, "benabled", benabled);
			nExpertLevel = storedPreferences.getPreferenceIntVariable(context, "nExpertLevel", nExpertLevel);
			bcheck_if_locked = storedPreferences.getPreferenceBooleanVariable(context, "bcheck_if_locked", bcheck_if_locked);
			bsleep_mode = storedPreferences.getPreferenceBooleanVariable(context, "bsleep_mode", bsleep_mode);
			// Read through the config preference store rather than the general one, like
			// currentconfigfilename and currentconfiglasttime further down.
			bConfigurationCalendar = storedPreferences.getConfigPreferenceBooleanVariable(context, "bConfigurationCalendar", bConfigurationCalendar);
			bConfigurationsAreSavedExternally= storedPreferences.getPreferenceBooleanVariable(context, "bConfigurationsAreSavedExternally", bConfigurationsAreSavedExternally);
			bprivate_mode = storedPreferences.getPreferenceBooleanVariable(context, "bprivate_mode", bprivate_mode);
			bVocalCommandPrivateMode = storedPreferences.getPreferenceBooleanVariable(context, "bVocalCommandPrivateMode", bVocalCommandPrivateMode);
			bBeepBeforeSpeaking = storedPreferences.getPreferenceBooleanVariable(context, "bBeepBeforeSpeaking", bBeepBeforeSpeaking);
			bDeclareMsgSizeMode = storedPreferences.getPreferenceBooleanVariable(context, "bDeclareMsgSizeMode", bDeclareMsgSizeMode);
			bAutoReplyToCall=storedPreferences.getPreferenceBooleanVariable(context, "bAutoReplyToCall", bAutoReplyToCall);
			nOnly_short_messages = storedPreferences.getPreferenceIntVariable(context, "nOnly_short_messages", nOnly_short_messages);
			bwarning_if_BT_connection = storedPreferences.getPreferenceBooleanVariable(context, "bwarning_if_BT_connection", bwarning_if_BT_connection);
			bwarning_if_AUTOENABLE = storedPreferences.getPreferenceBooleanVariable(context, "bwarning_if_AUTOENABLE", bwarning_if_AUTOENABLE);
			bwarning_if_BT_enabled = storedPreferences.getPreferenceBooleanVariable(context, "bwarning_if_BT_enabled", bwarning_if_BT_enabled);
			bwarning_if_battery_low = storedPreferences.getPreferenceBooleanVariable(context, "bwarning_if_battery_low", bwarning_if_battery_low);
			bwarning_orario = storedPreferences.getPreferenceBooleanVariable(context, "bwarning_orario", bwarning_orario);
			bwarning_if_phone_call = storedPreferences.getPreferenceBooleanVariable(context, "bwarning_if_phone_call", bwarning_if_phone_call);
			bCallWarningForcedOnSpeaker = storedPreferences.getPreferenceBooleanVariable(context, "bCallWarningForcedOnSpeaker", bCallWarningForcedOnSpeaker);
			bwarningsound = storedPreferences.getPreferenceBooleanVariable(context, "bwarningsound", bwarningsound);
			bshake_mode = storedPreferences.getPreferenceBooleanVariable(context, "bshake_mode", bshake_mode);
			bheadset_mode = storedPreferences.getPreferenceBooleanVariable(context, "bheadset_mode", bheadset_mode);
			bSilenceONScreenOn_mode = storedPreferences.getPreferenceBooleanVariable(context, "bSilenceONScreenOn_mode", bSilenceONScreenOn_mode);
			banti_silent_mode = storedPreferences.getPreferenceBooleanVariable(context, "banti_silent_mode", banti_silent_mode);
			benqueue_when_muted = storedPreferences.getPreferenceBooleanVariable(context, "benqueue_when_muted", benqueue_when_muted);
			benqueue_when_disabled = storedPreferences.getPreferenceBooleanVariable(context, "benqueue_when_disabled", benqueue_when_disabled);
			bLogicAndOnAutoEnable = storedPreferences.getPreferenceBooleanVariable(context, "bLogicAndOnAutoEnable", bLogicAndOnAutoEnable);
			// The stored key is all lowercase and differs from the field name. Keep it unchanged,
			// or saved values will no longer be found.
			bConnectAndStart_mode = storedPreferences.getPreferenceBooleanVariable(context, "bconnectandstart_mode", bConnectAndStart_mode);
			bAutoenableoncharge_mode = storedPreferences.getPreferenceBooleanVariable(context, "bAutoenableoncharge_mode", bAutoenableoncharge_mode);
			bAutoenableonmovement_mode = storedPreferences.getPreferenceBooleanVariable(context, "bAutoenableonmovement_mode", bAutoenableonmovement_mode);
			// Tells local "Msg" receivers to start or stop activity updates to match the flag just
			// loaded. Any failure is swallowed so that loading the remaining settings goes on.
			try{Intent localIntent = new Intent("Msg");localIntent.putExtra("type",bAutoenableonmovement_mode?"startActivityUpdates":"stopActivityUpdates");LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);}catch(Exception e){}

			bdonotrepeat = storedPreferences.getPreferenceBooleanVariable(context, "bdonotrepeat", bdonotrepeat);
			bskipnotreplyablemessages = storedPreferences.getPreferenceBooleanVariable(context, "bskipnotreplyablemessages", bskipnotreplyablemessages);
			chosenAdvicetone = storedPreferences.getPreferenceStringVariable(context, "chosenAdvicetone", chosenAdvicetone);
			bdebug_mode = storedPreferences.getPreferenceBooleanVariable(context, "bdebug_mode", bdebug_mode);
			bdonotchangevolumes = storedPreferences.getPreferenceBooleanVariable(context, "bdonotchangevolumes", bdonotchangevolumes);
			bdonotchangevolumeNotification = storedPreferences.getPreferenceBooleanVariable(context, "bdonotchangevolumeNotification", bdonotchangevolumeNotification);
			bWhatsappGroups= storedPreferences.getPreferenceBooleanVariable(context, "bWhatsappGroups", bWhatsappGroups);
			modeWAvocal=storedPreferences.getPreferenceIntVariable(context, "modeWAvocal", modeWAvocal);
			// Above Android Q, and only when targetSdkVersion is at least R, modeWAvocal is forced
			// to 0 whatever was stored. The override is not written back, so the stored value
			// survives and is forced again on every load.
			if ((android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) && (NotificationService.targetSdkVersion>=Build.VERSION_CODES.R))
				modeWAvocal=0;
			scWhatsappGroups= storedPreferences.getPreferenceStringVariable(context, "scWhatsappGroups", scWhatsappGroups);
			bWidgetBig = storedPreferences.getPreferenceBooleanVariable(context, "bWidgetBig", bWidgetBig);
			bStatusIcon = storedPreferences.getPreferenceBooleanVariable(context, "bStatusIcon", bStatusIcon);
			bFullStatusText = storedPreferences.getPreferenceBooleanVariable(context, "bFullStatusText", bFullStatusText);
			// With the status icon turned off, every notification this app has posted is
			// cancelled, not only the status one.
			if(!bStatusIcon)
			{
				try{NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);if (notificationManager != null) {notificationManager.cancelAll();}}catch (Exception e){}
			}
			bShowVolume = storedPreferences.getPreferenceBooleanVariable(context, "bShowVolume", bShowVolume);
			bTabsVisible = storedPreferences.getPreferenceBooleanVariable(context, "bTabsVisible", bTabsVisible);
			bHorizontalMode = storedPreferences.getPreferenceBooleanVariable(context, "bHorizontalMode", bHorizontalMode);

			exclusionslist= storedPreferences.getPreferenceStringVariable(context, "exclusionslist", exclusionslist);
			bdonotremoveautoenable = storedPreferences.getPreferenceBooleanVariable(context, "bdonotremoveautoenable", bdonotremoveautoenable);
			bsleep_override_mode= storedPreferences.getPreferenceBooleanVariable(context, "bsleep_override_mode", bsleep_override_mode);
			bsleep_override_connection_mode= storedPreferences.getPreferenceBooleanVariable(context, "bsleep_override_connection_mode", bsleep_override_connection_mode);
			bautoenableOnHeadset = storedPreferences.getPreferenceBooleanVariable(context, "bautoenableOnHeadset", bautoenableOnHeadset);
			// The key is "sequenceToRemoveNew". The field name lacks the suffix.
			sequenceToRemove = storedPreferences.getPreferenceStringVariable(context, "sequenceToRemoveNew", sequenceToRemove);
			appsToAdd = storedPreferences.getPreferenceStringVariable(context, "appsToAdd", appsToAdd);
			bURLremoval = storedPreferences.getPreferenceBooleanVariable(context, "bURLremoval", bURLremoval);
			bSpecialsremoval = storedPreferences.getPreferenceBooleanVariable(context, "bSpecialsremoval", bSpecialsremoval);
			bSubstitution = storedPreferences.getPreferenceBooleanVariable(context, "bSubstitution", bSubstitution);
			substitutionDictionary = storedPreferences.getPreferenceStringVariable(context, "substitutionDictionary", substitutionDictionary);
			bVocalizeInLowercase= storedPreferences.getPreferenceBooleanVariable(context, "bVocalizeInLowercase", bVocalizeInLowercase);
			// The default depends on the device locale, not on the current field. For example,
			// language "en" gives false (12-hour) and "it" gives true (24-hour). A stored value
			// always wins.
			bTimeFormat24H= storedPreferences.getPreferenceBooleanVariable(context, "bTimeFormat24H", !Locale.getDefault().getLanguage().equals("en"));
			bWakeupScreenOnNotification= storedPreferences.getPreferenceBooleanVariable(context, "bWakeupScreenOnNotification", bWakeupScreenOnNotification);
			storedversion = storedPreferences.getPreferenceStringVariable(context, "storedversion", storedversion);
			appendLog("NotificationService::getPreferences():storedversion:"+storedversion);
			bForcedMultimediaMode = storedPreferences.getPreferenceBooleanVariable(context, "bForcedMultimediaMode", bForcedMultimediaMode);
			bForcedCarStereoMode = storedPreferences.getPreferenceBooleanVariable(context, "bForcedCarStereoMode", bForcedCarStereoMode);
			bVocalCommandMode = storedPreferences.getPreferenceBooleanVariable(context, "bVocalCommandMode", bVocalCommandMode);
			bWhatsappBusiness = storedPreferences.getPreferenceBooleanVariable(context, "bWhatsappBusiness", bWhatsappBusiness);
			curStorageDir = storedPreferences.getPreferenceStringVariable(context, "curStorageDir", curStorageDir);
			changeVolumeMethod = storedPreferences.getPreferenceIntVariable(context, "changeVolumeMethod", changeVolumeMethod);
			SMS_default_app = storedPreferences.getPreferenceStringVariable(context, "SMS_default_app", SMS_default_app);
			bNoMoreWarnings= storedPreferences.getPreferenceBooleanVariable(context, "bNoMoreWarnings", bNoMoreWarnings);

			// Runs after the flags and strings above are loaded but before the numeric settings
			// below are read. At this point those numeric fields still hold their earlier values.
			upgradeConfigurationFiles(context);

			activateShakeDetection(context,bshake_mode);

			riposo_starttime = storedPreferences.getPreferenceIntVariable(context, "riposo_starttime", riposo_starttime);
			riposo_endtime = storedPreferences.getPreferenceIntVariable(context, "riposo_endtime", riposo_endtime);
			long_message_length = storedPreferences.getPreferenceIntVariable(context, "long_message_length", long_message_length);
			batteria_soglia = storedPreferences.getPreferenceIntVariable(context, "batteria_soglia", batteria_soglia);
			batteria_soglia_high = storedPreferences.getPreferenceIntVariable(context, "batteria_soglia_high", batteria_soglia_high);
			delayVocalizationTime = storedPreferences.getPreferenceIntVariable(context, "delayVocalizationTime", delayVocalizationTime);
			milliToWaitToConcatenate= storedPreferences.getPreferenceIntVariable(context, "milliToWaitToConcatenate", milliToWaitToConcatenate);
			warning_orario_interval = storedPreferences.getPreferenceIntVariable(context, "warning_orario_interval", warning_orario_interval);
			shake_level = storedPreferences.getPreferenceIntVariable(context, "shake_level", shake_level);
			number_rings_before_reply_to_call = storedPreferences.getPreferenceIntVariable(context, "number_rings_before_reply_to_call", number_rings_before_reply_to_call);
			// The stored key "max_hist_notif" differs from the field name.
			MAXHISTNOTIF = storedPreferences.getPreferenceIntVariable(context, "max_hist_notif", MAXHISTNOTIF);
			donotrepeat_interval= storedPreferences.getPreferenceIntVariable(context, "donotrepeat_interval", donotrepeat_interval);
			passwordMessages=storedPreferences.getPreferenceStringVariable(context, "passwordMessages", passwordMessages);
			number_repeats_call_warning= storedPreferences.getPreferenceIntVariable(context, "number_repeats_call_warning", number_repeats_call_warning);
			number_repeats_notification= storedPreferences.getPreferenceIntVariable(context, "number_repeats_notification", number_repeats_notification);
			time_interval_between_notification = storedPreferences.getPreferenceIntVariable(context, "time_interval_between_notification", time_interval_between_notification);
			max_cycles_for_reply = storedPreferences.getPreferenceIntVariable(context, "max_cycles_for_reply", max_cycles_for_reply);
			activityID = storedPreferences.getPreferenceStringVariable(context, "activityID", activityID);
			activityConfidence = storedPreferences.getPreferenceIntVariable(context, "activityConfidence", activityConfidence);
			timeoutonmove = storedPreferences.getPreferenceIntVariable(context, "timeoutonmove", timeoutonmove);
			TTSService.ttsLanguageCode = storedPreferences.getPreferenceStringVariable(context, "choosenLanguageCode", TTSService.ttsLanguageCode);
			// The key "forcedSpeakerStatus" holds a type code. It falls back to the current
			// profile's type, so a missing key keeps the current profile.
			int type = storedPreferences.getPreferenceIntVariable(context, "forcedSpeakerStatus", audioProfile.type);
			// Maps the stored code to a profile: 0 gives PROFILE1, 1 gives PROFILE2, 2 gives
			// SPEAKER, and any other value, including a negative or unknown code, gives PROFILE3.
			audioProfile= (type==0)? AUDIOPROFILE.PROFILE1 : (type==1)? AUDIOPROFILE.PROFILE2 : (type==2)? AUDIOPROFILE.SPEAKER : AUDIOPROFILE.PROFILE3;
			audioProfileInCallMode = storedPreferences.getPreferenceBooleanVariable(context, "audioProfileInCallMode", audioProfileInCallMode);
			audioProfileVoicecallMode = storedPreferences.getPreferenceBooleanVariable(context, "audioProfileVoicecallMode", audioProfileVoicecallMode);
			audioProfileNoSpeakerManaged = storedPreferences.getPreferenceBooleanVariable(context, "audioProfileNoSpeakerManaged", audioProfileNoSpeakerManaged);
			audioProfileSpeakerMode = storedPreferences.getPreferenceBooleanVariable(context, "audioProfileSpeakerMode", audioProfileSpeakerMode);
			// PROFILE2 overrides three of the four flags just read, whatever was stored. The
			// forced values are not saved.
			if(audioProfile==AUDIOPROFILE.PROFILE2)
			{
				audioProfileInCallMode=true;
				audioProfileVoicecallMode=true;
				audioProfileNoSpeakerManaged=false;
			}
			bluetoothForcedMode = storedPreferences.getPreferenceStringVariable(context, "bluetoothForcedMode", bluetoothForcedMode);
			// Both restart counters default to 0, not to their in-memory values, so a missing key
			// resets them.
			lasttime_RESTART=storedPreferences.getPreferenceLongVariable(context, "lasttime_RESTART", 0);
			number_consecutive_restarts=storedPreferences.getPreferenceIntVariable(context, "number_consecutive_restarts", 0);

			message_format_phone_call = storedPreferences.getPreferenceStringVariable(context, "message_format_phone_call", message_format_phone_call);
			message_format_battery_status = storedPreferences.getPreferenceStringVariable(context, "message_format_battery_status", message_format_battery_status);
			message_format_battery_status_high = storedPreferences.getPreferenceStringVariable(context, "message_format_battery_status_high", message_format_battery_status_high);
			message_is_too_long = storedPreferences.getPreferenceStringVariable(context, "message_too_long", message_is_too_long);
			message_time_signal = storedPreferences.getPreferenceStringVariable(context, "message_time_signal", message_time_signal);
			message_btconnecttext= storedPreferences.getPreferenceStringVariable(context, "message_btconnecttext", message_btconnecttext);
			message_btdisconnecttext= storedPreferences.getPreferenceStringVariable(context, "message_btdisconnecttext", message_btdisconnecttext);
			message_autoenabletext= storedPreferences.getPreferenceStringVariable(context, "message_autoenabletext", message_autoenabletext);
			message_autodisabletext= storedPreferences.getPreferenceStringVariable(context, "message_autodisabletext", message_autodisabletext);
			message_sleepenabletext= storedPreferences.getPreferenceStringVariable(context, "message_sleepenabletext", message_sleepenabletext);
			message_sleepdisabletext= storedPreferences.getPreferenceStringVariable(context, "message_sleepdisabletext", message_sleepdisabletext);
			// Migrate old "{TITLE}" placeholders to the specific ones
			if(message_time_signal.contains("{TITLE}"))
			{
				message_time_signal=message_time_signal.replace("{TITLE}","{TIME}");
				storedPreferences.setPreferenceStringVariable(context, "message_time_signal", message_time_signal);
			}
			// If either battery text has the old placeholder, both are rewritten and both are
			// saved. For example, "Battery {TITLE}%" becomes "Battery {CHARGE}%". Saving back
			// means the migration runs only once per stored value.
			if((message_format_battery_status.contains("{TITLE}")) || (message_format_battery_status_high.contains("{TITLE}")))
			{
				message_format_battery_status=message_format_battery_status.replace("{TITLE}","{CHARGE}");
				message_format_battery_status_high=message_format_battery_status_high.replace("{TITLE}","{CHARGE}");
				storedPreferences.setPreferenceStringVariable(context, "message_format_battery_status", message_format_battery_status);
				storedPreferences.setPreferenceStringVariable(context, "message_format_battery_status_high", message_format_battery_status_high);
			}
			// Same rule for the Bluetooth texts: if either contains "{TITLE}", both are migrated
			// to "{BTDEVICE}" and saved.
			if(message_btconnecttext.contains("{TITLE}") || message_btdisconnecttext.contains("{TITLE}"))
			{
				message_btconnecttext=message_btconnecttext.replace("{TITLE}","{BTDEVICE}");
				message_btdisconnecttext=message_btdisconnecttext.replace("{TITLE}","{BTDEVICE}");
				storedPreferences.setPreferenceStringVariable(context, "message_btconnecttext", message_btconnecttext);
				storedPreferences.setPreferenceStringVariable(context, "message_btdisconnecttext", message_btdisconnecttext);
			}
			optionsDescrSize=storedPreferences.getPreferenceIntVariable(context, "optionsDescrSize", optionsDescrSize);
			TTSService.NotificationAudio =storedPreferences.getPreferenceIntVariable(context, "NotificationAudio", TTSService.NotificationAudio);

			// The notification history and the device list default to "", not to their current
			// values, so a missing key clears the in-memory JSON string.
			jsonStringNotifiche = storedPreferences.getPreferenceStringVariable(context, "jsonNotifiche","");
			jsonConnectableDevices = storedPreferences.getPreferenceStringVariable(context, "jsonDevices","");
			appendLog("NotificationService::getPreferences():jsonDevices:'"+jsonConnectableDevices+"'");
			// The device list is rebuilt from JSON only when it is empty. A repeated call keeps
			// the entries already in memory and ignores the newly read JSON for them.
			if(bluetoothConnectableDevices.size()==0)
				populateBluetoothConnectableDevicesFromJson();
			populatePeriodsFromJson(context, "jsonSleepPeriods", sleepPeriods);
			populatePeriodsFromJson(context, "jsonConfigPeriods", configPeriods);

			ActivityHelpTool.last_choice = storedPreferences.getPreferenceIntVariable(context, "help_item_index", ActivityHelpTool.last_choice);
			// The previous help index is set equal to the restored choice, so the two agree right
			// after loading.
			ActivityHelpTool.prev_index = ActivityHelpTool.last_choice;

			// Reads the sixteen widget slots 0 to 15 from keys "widget0" to "widget15".
			// widgetbutton must have at least 16 elements. A shorter array throws, and the catch
			// below turns that into a false return.
			widgetbutton[0] = storedPreferences.getPreferenceStringVariable(context, "widget0", widgetbutton[0]);
			widgetbutton[1] = storedPreferences.getPreferenceStringVariable(context, "widget1", widgetbutton[1]);
			widgetbutton[2] = storedPreferences.getPreferenceStringVariable(context, "widget2", widgetbutton[2]);
			widgetbutton[3] = storedPreferences.getPreferenceStringVariable(context, "widget3", widgetbutton[3]);
			widgetbutton[4] = storedPreferences.getPreferenceStringVariable(context, "widget4", widgetbutton[4]);
			widgetbutton[5] = storedPreferences.getPreferenceStringVariable(context, "widget5", widgetbutton[5]);
			widgetbutton[6] = storedPreferences.getPreferenceStringVariable(context, "widget6", widgetbutton[6]);
			widgetbutton[7] = storedPreferences.getPreferenceStringVariable(context, "widget7", widgetbutton[7]);
			widgetbutton[8] = storedPreferences.getPreferenceStringVariable(context, "widget8", widgetbutton[8]);
			widgetbutton[9] = storedPreferences.getPreferenceStringVariable(context, "widget9", widgetbutton[9]);
			widgetbutton[10] = storedPreferences.getPreferenceStringVariable(context, "widget10", widgetbutton[10]);
			widgetbutton[11] = storedPreferences.getPreferenceStringVariable(context, "widget11", widgetbutton[11]);
			widgetbutton[12] = storedPreferences.getPreferenceStringVariable(context, "widget12", widgetbutton[12]);
			widgetbutton[13] = storedPreferences.getPreferenceStringVariable(context, "widget13", widgetbutton[13]);
			widgetbutton[14] = storedPreferences.getPreferenceStringVariable(context, "widget14", widgetbutton[14]);
			widgetbutton[15] = storedPreferences.getPreferenceStringVariable(context, "widget15", widgetbutton[15]);
			bWidgetOpaque = storedPreferences.getPreferenceBooleanVariable(context, "bWidgetOpaque", bWidgetOpaque);
			bWidgetInHomePage = storedPreferences.getPreferenceBooleanVariable(context, "bWidgetInHomePage", bWidgetInHomePage);
			nWidgetFrameSize=storedPreferences.getPreferenceIntVariable(context, "nWidgetFrameSize", nWidgetFrameSize);
			bDarkTheme = storedPreferences.getPreferenceBooleanVariable(context, "bDarkTheme", bDarkTheme);
			bRestoreOnCrash = storedPreferences.getPreferenceBooleanVariable(context, "bRestoreOnCrash", bRestoreOnCrash);
			bConfirmRead = storedPreferences.getPreferenceBooleanVariable(context, "bConfirmRead", bConfirmRead);
			bDirectReply = storedPreferences.getPreferenceBooleanVariable(context, "bDirectReply", bDirectReply);
			bCommandMixedMode1 = storedPreferences.getPreferenceBooleanVariable(context, "bCommandMixedMode1", bCommandMixedMode1);
			bCommandMixedMode2 = storedPreferences.getPreferenceBooleanVariable(context, "bCommandMixedMode2", bCommandMixedMode2);
			bAccodaDuranteTelefonata = storedPreferences.getPreferenceBooleanVariable(context, "bAccodaDuranteTelefonata", bAccodaDuranteTelefonata);
			// The prompts and spoken answers fall back to the localized resource strings. A
			// missing key yields the resource text for the current language, not the earlier field
			// value.
			ask_for_command =storedPreferences.getPreferenceStringVariable(context, "ask_for_command", context.getResources().getString(R.string.ask_for_command));
			ask_for_reading =storedPreferences.getPreferenceStringVariable(context, "ask_for_reading", context.getResources().getString(R.string.ask_for_reading));
			ask_for_direct_reply =storedPreferences.getPreferenceStringVariable(context, "ask_for_direct_reply", context.getResources().getString(R.string.ask_for_direct_reply));
			ask_for_confirm_sending =storedPreferences.getPreferenceStringVariable(context, "ask_for_confirm_sending", context.getResources().getString(R.string.ask_for_confirm_sending));
			answer_read =storedPreferences.getPreferenceStringVariable(context, "answer_read", context.getResources().getString(R.string.answer_read));
			answer_read_again =storedPreferences.getPreferenceStringVariable(context, "answer_read_again", context.getResources().getString(R.string.answer_read_again));
			answer_stop =storedPreferences.getPreferenceStringVariable(context, "answer_stop", context.getResources().getString(R.string.answer_stop));
			answer_skip =storedPreferences.getPreferenceStringVariable(context, "answer_skip", context.getResources().getString(R.string.answer_skip));
			answer_send =storedPreferences.getPreferenceStringVariable(context, "answer_send", context.getResources().getString(R.string.answer_send));
			answer_repeat =storedPreferences.getPreferenceStringVariable(context, "answer_repeat", context.getResources().getString(R.string.answer_repeat));
			answer_call =storedPreferences.getPreferenceStringVariable(context, "answer_call", context.getResources().getString(R.string.answer_call));
			answer_wait =storedPreferences.getPreferenceStringVariable(context, "answer_wait", context.getResources().getString(R.string.answer_wait));
			answer_voice_command_enable =storedPreferences.getPreferenceStringVariable(context, "answer_voice_command_enable", context.getResources().getString(R.string.answer_voice_command_enable));
			answer_voice_command_disable =storedPreferences.getPreferenceStringVariable(context, "answer_voice_command_disable", context.getResources().getString(R.string.answer_voice_command_disable));
			answer_voice_command_configure =storedPreferences.getPreferenceStringVariable(context, "answer_voice_command_configure", context.getResources().getString(R.string.answer_voice_command_configure));
			whatsapp_vocal_note_keywords = storedPreferences.getPreferenceStringVariable(context, "whatsapp_vocal_note_keywords", context.getResources().getString(R.string.message_vocal));
			// The default Telegram keyword list is two resource strings joined by a newline. The
			// list is therefore newline-separated.
			telegram_vocal_note_keywords = storedPreferences.getPreferenceStringVariable(context, "telegram_vocal_note_keywords", context.getResources().getString(R.string.message_vocal_telegram1)+"\n"+context.getResources().getString(R.string.message_vocal_telegram2));

			enable_bluetooth_on_movement = storedPreferences.getPreferenceBooleanVariable(context, "enable_bluetooth_on_movement", enable_bluetooth_on_movement);
			disable_bluetooth_on_timeout = storedPreferences.getPreferenceBooleanVariable(context, "disable_bluetooth_on_timeout", disable_bluetooth_on_timeout);

			initial_phase = storedPreferences.getPreferenceIntVariable(context, "initial_phase", initial_phase);
			timerJava = storedPreferences.getPreferenceLongVariable(context, "timerJava", timerJava);
			javaCodeFilename = storedPreferences.getPreferenceStringVariable(context, "javaCodeFilename", javaCodeFilename);
			engineTTS = storedPreferences.getPreferenceStringVariable(context, "engineTTS", engineTTS);
			TTSService.SELFCLOSETIME=storedPreferences.getPreferenceIntVariable(context, "SELFCLOSETIME", TTSService.SELFCLOSETIME);

			listaCaratteriSpuri = storedPreferences.getPreferenceStringVariable(context, "listaCaratteriSpuri", listaCaratteriSpuri);
			messageAutoSaveEnabled = storedPreferences.getPreferenceBooleanVariable(context, "messageAutoSaveEnabled", messageAutoSaveEnabled);
			logEnabled = storedPreferences.getPreferenceBooleanVariable(context, "logEnabled", logEnabled);
			// The log list is read through the log preference store, not the general one.
			listaLog = storedPreferences.getLogPreferenceStringVariable(context, "listaLog", listaLog);
			typeLog = storedPreferences.getPreferenceIntVariable(context, "typeLog", typeLog);

			currentconfigfilename = storedPreferences.getConfigPreferenceStringVariable(context, "currentconfigfilename", currentconfigfilename);
			currentconfiglasttime = storedPreferences.getConfigPreferenceLongVariable(context, "currentconfiglasttime", currentconfiglasttime);
			isConfigurationChanged = storedPreferences.getPreferenceBooleanVariable(context, "isConfigurationChanged", isConfigurationChanged);
			// Runs last among the loads, after javaCodeFilename and the configuration name and
			// time above are in place.
			resyncJavaFiles(context);

			// Written only when every read above succeeded.
			StoredPreferences.writeLogData(context,"AUTO-INITIALIZE","GETPREFERENCES");
 		} catch (Exception e) {
			appendLog("NotificationService::getPreferences:ERROR:"+e.getMessage());
			// The error is shown to the user as well as logged. The return value is the only
			// signal to the caller that loading stopped early.
			Toast.makeText(context,"ERROR: READ CONFIGURATION",Toast.LENGTH_SHORT).show();
			StoredPreferences.writeLogData(context,"ERROR5","GETPREFERENCES");
			return false;
		}
		return true;
	}
}
