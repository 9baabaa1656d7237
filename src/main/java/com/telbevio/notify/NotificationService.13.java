package com.telbevio.notify;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.view.View;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Listener service whose static fields hold the live copy of every user option. Each option is
 * kept in two places, the static field and a stored preference, and setOption keeps the two in
 * step.
 */
public class NotificationService extends NotificationListenerService implements SensorEventListener
{
	public static StoredPreferences storedPreferences=new StoredPreferences();
	
	/**
	 * Set to 0 when expert mode is turned off or option lookup ends, and to -1 while option lookup
	 * is active.
	 */
	public static int nOptionStack=0;
	/**
	 * Set to 1 or 0 by the EXPERT option; it starts at -1 until that option is set.
	 */
	public static int nExpertLevel=-1;
	
	public static boolean bVocalCommandMode=false;
	public static boolean bVocalCommandPrivateMode=false;
	
	public static boolean bDeclareMsgSizeMode=false;
	
	public static boolean benabled=true; 
	
	public static boolean bprivate_mode=false;
	
	/**
	 * 0 means all messages, 1 is set by SHORTMESSAGEENABLE and 2 by SHORTMESSAGEMAILENABLE. Both
	 * options write this same field and key.
	 */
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
	
	//shake and media button modes
	public static boolean bshake_mode=false;
	public static boolean bheadset_mode=false;
	
	public static boolean bSilenceONScreenOn_mode=false;
	
	public static boolean bConfigurationCalendar=false;
	public static boolean bLogicAndOnAutoEnable=true;
	public static boolean bAutoenableoncharge_mode=false;
	public static boolean bcheck_if_locked=false;
	public static boolean bConnectAndStart_mode=false;
	
	public static boolean bAutoenableonmovement_mode=false;
	
	public static boolean bsleep_mode=false;
	public static boolean bsleep_override_mode=false;
	public static boolean bsleep_override_connection_mode=false;
	
	public static boolean bdonotrepeat=true;
	public static boolean bdonotchangevolumes=true;
	public static boolean bdonotchangevolumeNotification=false;
	public static boolean bWhatsappGroups=true;
	public static boolean bStatusIcon=true;
	public static boolean bFullStatusText=false;
	public static boolean bVocalizeInLowercase=false;
	
	public static boolean bTabsVisible=true;
	
	public static boolean bdonotremoveautoenable=false;
	public static boolean bautoenableOnHeadset=true;
	public static boolean bURLremoval=false;
	public static boolean bSpecialsremoval=false;
	public static boolean bSubstitution=false;
	public static boolean bConfirmRead=false;
	public static boolean bDirectReply=false;
	
	public static boolean bCommandMixedMode1=false;
	public static boolean bCommandMixedMode2=false;
	
	static boolean bWakeupScreenOnNotification=false;
	
	public static boolean bBeepBeforeSpeaking=false;
	
	public static boolean bRestoreOnCrash=false;
	
	public static boolean bHorizontalMode=false;
	
	public static boolean bAutoReplyToCall=false;
	public static boolean bCallWarningForcedOnSpeaker=false;
	public static boolean bAccodaDuranteTelefonata=true;
	
	public static AssetFileDescriptor bleepsound=null;
	public static String notificationText="";
	
	public static String currentconfigfilename="";
	
	static String chosenAdvicetone="";
	
	/**
	 * Each profile carries an AudioManager mode value in type.
	 */
	static enum AUDIOPROFILE
	{
		PROFILE1(AudioManager.MODE_NORMAL),
		PROFILE2(AudioManager.MODE_RINGTONE),
		PROFILE3(10),
		SPEAKER(AudioManager.MODE_IN_CALL);
		
		public int type;
		private AUDIOPROFILE(int type_val) {this.type=type_val;}
	}
	
	static AUDIOPROFILE audioProfile=AUDIOPROFILE.PROFILE1;
	static boolean audioProfileInCallMode=true;
	static boolean audioProfileVoicecallMode=true;
	static boolean audioProfileNoSpeakerManaged=true;
	static boolean audioProfileSpeakerMode=false;
	
	public static int optionsDescrSizeNorm=10;
	public static int optionsDescrSizeBig=13;
	
	/**
	 * The sign and the size are stored together. The magnitude is the description size, and a
	 * negative value means OPTIONSICON is on.
	 */
	public static int optionsDescrSize=optionsDescrSizeNorm;
	
	public static boolean bDarkTheme=false;
	
	public static boolean bSelfTestAtStartup=true;
	
	/**
	 * Applies one boolean option, persists it and refreshes the dependent UI. Returns false only
	 * when a required runtime permission is missing and the help dialog was shown instead. Every
	 * other path returns true, including when the change is refused or still waits on a
	 * confirmation dialog. bValueSet and contextloc are captured by the dialog listeners, so
	 * neither may be reassigned here.
	 */
	public static boolean setOption(final Context contextloc,OPTIONS option,boolean bValueSet)
	{
		appendLog( "NotificationService::setOption("+option+"="+bValueSet+", context:"+contextloc+")" );
		
		// getString throws on an invalid resource id, so every OPTIONS value needs a valid
		// option_text.
		StoredPreferences.writeLogData(contextloc,"SETOPTION",option+":"+bValueSet+";"+contextloc.getResources().getString(option.option_text));
		
		//*******************
		if( option==OPTIONS.ENABLE )
        {
        	// While any automatic-enable mode owns the enabled state, a manual toggle is refused.
        	// The method still returns true so the caller does not treat the refusal as an error.
        	if( bAutoenableoncharge_mode==true )
        	{
        		Toast.makeText(contextloc,contextloc.getResources().getString(R.string.warning_autoenableoncharge_on),Toast.LENGTH_LONG).show();
        		playErrorSound(bleepsound);
        		
        		return true;
        	}
        	
        	if( bcheck_if_locked==true )
        	{
        		Toast.makeText(contextloc,contextloc.getResources().getString(R.string.warning_autoenablescrnoff_on),Toast.LENGTH_LONG).show();
        		playErrorSound(bleepsound);
        		
        		return true;
        	}
        	
        	if( bAutoenableonmovement_mode==true )
        	{
        		Toast.makeText(contextloc,contextloc.getResources().getString(R.string.warning_autoenablemovement_on),Toast.LENGTH_LONG).show();
        		playErrorSound(bleepsound);
        		
        		return true;
        	}
        	
        	// The auto-enable-on-connect mode only blocks a manual toggle when it is marked as not
        	// removable. Otherwise the next block switches it off and lets the manual change
        	// through.
        	if( (bConnectAndStart_mode==true)&&(bdonotremoveautoenable==true) )
        	{
        		Toast.makeText(contextloc,contextloc.getResources().getString(R.string.warning_autoenable_on),Toast.LENGTH_LONG).show();
        		playErrorSound(bleepsound);
        		
        		return true;
        	}
        	
        	if( bConnectAndStart_mode==true )
    		{
    			bConnectAndStart_mode=false;
    			
    			// The key is lowercase and differs from the field name. AUTOENABLEENABLE writes
    			// the same key.
    			storedPreferences.setPreferenceBooleanVariable(contextloc,"bconnectandstart_mode",false);
    			
    			Toast.makeText(contextloc,contextloc.getResources().getString(R.string.warning_autoenable_off),Toast.LENGTH_LONG).show();
    			playErrorSound(bleepsound);
    		}
        	
        	//stop the current reading when disabling
        	if( ((benabled==true)&&(bValueSet==false)) )
    			stopCurrentVocalization(contextloc);
        	
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"benabled",bValueSet);
        	
            benabled=bValueSet;
            
            updateSoundMedia(contextloc);
        }
        else
        if( option==OPTIONS.EXPERT )
        {
        	nExpertLevel=((bValueSet==true)?1:0);
    		
    		storedPreferences.setPreferenceIntVariable(contextloc,"nExpertLevel",(bValueSet==true)?1:0);
        	
        	// Leaving expert mode also ends any option lookup in progress.
        	if( bValueSet==false )
        	{
        		nOptionStack=0;
	        	
	        	Intent msgIntent=new Intent("Msg");
				msgIntent.putExtra("type","updatemedia");
				LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);
        	}
        }
        else
        if( option==OPTIONS.AUTOENABLEMOVEMENT )
        {
        	//check user gives the right to access activity recognition
        	if( (TabHostActivity.hasPermission(contextloc,"android.permission.ACTIVITY_RECOGNITION")==false)&&(Build.VERSION.SDK_INT>=29) )
			{
	    		//index of the help item (items.length when missing)
	    		int nTitResourceId=0;
	    		// Linear search for the help item. If it is absent, nTitResourceId ends at
	    		// items.length, and that value is passed on as is.
	    		while( nTitResourceId<ActivityHelpTool.items.length&&ActivityHelpTool.items[nTitResourceId]!=R.string.help_item_PERMESSI_READ_ATTIVITA )
	    			nTitResourceId++;
	    		
	    		// Resets the help position so the dialog opens on the chosen item.
	    		ActivityHelpTool.prev_index=0;
	    		ActivityHelpTool.checkHelpDialogue(contextloc, nTitResourceId, true);
	    		
	    		return false;
			}
        	
        	// Turning the option off needs no confirmation. Turning it on is applied only from the
        	// dialog's positive button.
        	if( bValueSet==false )
            {
        		storedPreferences.setPreferenceBooleanVariable(contextloc,"bAutoenableonmovement_mode",bValueSet);
        		 
        		bAutoenableonmovement_mode=bValueSet;
        		
        		Intent msgIntent=new Intent("Msg");
    			// bAutoenableonmovement_mode was just set to false, so this always sends
    			// stopActivityUpdates.
    			msgIntent.putExtra("type",((bAutoenableonmovement_mode==true)?"startActivityUpdates":"stopActivityUpdates"));
    			LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);
        		
            	updateSoundMedia(contextloc);
        	}
        	else
        	{
        		String s=contextloc.getResources().getString(R.string.askconfirmationautomovement);
              		
        		String button_si=contextloc.getResources().getString(R.string.yyes),button_no=contextloc.getResources().getString(R.string.nno);
        		
        		try
        		{
	        		// setCancelable(false) forces an explicit yes or no. "No" leaves both the
	        		// field and the stored value untouched.
	        		new AlertDialog.Builder(contextloc).setMessage(s)
	       		           .setCancelable(false)
	       		           .setPositiveButton(button_si,new DialogInterface.OnClickListener()
	       		           		{
	       		               		public void onClick(DialogInterface dialog,int id)
	       		               		{
	       		               			bAutoenableonmovement_mode=bValueSet;
	       		               			
	       		               			storedPreferences.setPreferenceBooleanVariable(contextloc,"bAutoenableonmovement_mode",bValueSet);
	       		               			
	       		               			Intent msgIntent=new Intent("Msg");
	       		               			msgIntent.putExtra("type",((bAutoenableonmovement_mode==true)?"startActivityUpdates":"stopActivityUpdates"));
	       		               			LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);
	       		               			
	       		               			updateSoundMedia(contextloc);
	       		               		}
	       		           		})
	       		           .setNegativeButton(button_no,new DialogInterface.OnClickListener()
	       		           		{
	       		        	   		public void onClick(DialogInterface dialog, int id)
	       		        	   		{
	       		        	   			//do nothing
	       		        	   		}
	       		           		}).show();
        		}catch( Exception e ) {
        			// If the dialog cannot be shown, the movement option stays as it was and only
        			// the media state is refreshed.
        			appendLog( "NotificationService::setOption(AUTOENABLEMOVEMENT,"+contextloc+"):ERROR:"+e.getMessage() );
        			
        			updateSoundMedia(contextloc);
		        }
        	}
        }        
        else
    	if( option==OPTIONS.AUTOENABLEONCHARGEBUTTON )
	    {        	
		    // Turning the option off is immediate. Turning it on is applied only after
		    // confirmation.
		    if( bValueSet==false )
		    {
		    	storedPreferences.setPreferenceBooleanVariable(contextloc,"bAutoenableoncharge_mode",bValueSet);
		    	
		    	bAutoenableoncharge_mode=bValueSet;
	        	
	        	updateSoundMedia(contextloc);
		    }
		    else
		    {
		    	String s=contextloc.getResources().getString(R.string.askconfirmationautocharge);
	          		
		    	String button_si=contextloc.getResources().getString(R.string.yyes),button_no=contextloc.getResources().getString(R.string.nno);
	    		
		    	try
		    	{
	        		// The method returns before the user answers. The field, the preference and
	        		// the media state change only inside the positive-button handler.
	        		new AlertDialog.Builder(contextloc).setMessage(s)
	       		           .setCancelable(false)
	       		           .setPositiveButton(button_si,new DialogInterface.OnClickListener()
	       		           		{
	       		               		public void onClick(DialogInterface dialog, int id)
	       		               		{
	       		            			bAutoenableoncharge_mode=bValueSet;
	       		            			
	       		            			storedPreferences.setPreferenceBooleanVariable(contextloc,"bAutoenableoncharge_mode",bValueSet);
	       		            			
	       		            			updateSoundMedia(contextloc);
	       		               		}
	       		           		})
	       		           .setNegativeButton(button_no,new DialogInterface.OnClickListener()
	       		           		{
	       		        	   		public void onClick(DialogInterface dialog, int id)
	       		        	   		{
	       		        	   			//do nothing
	       		        	   		}
	       		           		}).show();
		    	}catch( Exception e ) {						
					// If the dialog cannot be shown (for example with a non-activity context), the
					// value is applied without confirmation.
					appendLog( "NotificationService::setOption(AUTOENABLEONCHARGEBUTTON,"+contextloc+"):ERROR:"+e.getMessage() );
					
					storedPreferences.setPreferenceBooleanVariable(contextloc,"bAutoenableoncharge_mode",bValueSet);
			    	
			    	bAutoenableoncharge_mode=bValueSet;
		        	
		        	updateSoundMedia(contextloc);
		    	}
		    }
	    }
        else
        if( option==OPTIONS.BLKSCRN )
        {
        	// Same confirm-on-enable pattern as the charge option.
        	if( bValueSet==false )
        	{
        		storedPreferences.setPreferenceBooleanVariable(contextloc,"bcheck_if_locked",bValueSet);
        		
        		bcheck_if_locked=bValueSet;
            	
            	updateSoundMedia(contextloc);
        	}
        	else
        	{
        		String s=contextloc.getResources().getString(R.string.askconfirmationautoblkscrn);
          		
        		String button_si=contextloc.getResources().getString(R.string.yyes),button_no=contextloc.getResources().getString(R.string.nno);
        		
        		try
        		{
	        		new AlertDialog.Builder(contextloc).setMessage(s)
	       		           .setCancelable(false)
	       		           .setPositiveButton(button_si,new DialogInterface.OnClickListener()
	       		           		{
	       		               		public void onClick(DialogInterface dialog, int id)
	       		               		{
	       		               			bcheck_if_locked=bValueSet;
	       		               			
	       		               			storedPreferences.setPreferenceBooleanVariable(contextloc,"bcheck_if_locked",bValueSet);
	       		               			
	       		               			appendLog( "NotificationService::setOption(BLKSCRN,bcheck_if_locked:"+bcheck_if_locked+")" );
	       		               			
	       		               			updateSoundMedia(contextloc);
	       		               		}
	       		           		})
	       		           .setNegativeButton(button_no,new DialogInterface.OnClickListener()
	       		           		{
	       		        	   		public void onClick(DialogInterface dialog, int id)
	       		        	   		{
	       		        	   			//do nothing
	       		        	   		}
	       		           		}).show();
        		}catch( Exception e ) {						
					// As with the charge option, a failed dialog applies the value directly.
					appendLog( "NotificationService::setOption(BLKSCRN,"+contextloc+"):ERROR:"+e.getMessage() );
					
					storedPreferences.setPreferenceBooleanVariable(contextloc,"bcheck_if_locked",bValueSet);
			    	
			    	bcheck_if_locked=bValueSet;
		        	
		        	updateSoundMedia(contextloc);
		    	}
        	}
        }
        else
        if( option==OPTIONS.SELFTESTATSTARTUP )
        {
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bSelfTestAtStartup",bValueSet);
        	
        	bSelfTestAtStartup=bValueSet;
        }
        else
        if( option==OPTIONS.ANDORAUTOENABLE )
        {
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bLogicAndOnAutoEnable",bValueSet);
        	
        	bLogicAndOnAutoEnable=bValueSet;
        }
        else
        if( option==OPTIONS.SLEEPENABLE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bsleep_mode",bValueSet);
        	
        	bsleep_mode=bValueSet;
        }
        else
        if( option==OPTIONS.SLEEPOVERRIDEMODE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bsleep_override_mode",bValueSet);
            	
        	bsleep_override_mode=bValueSet;
        }
        else
        if( option==OPTIONS.SLEEPOVERRIDECONNMODE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bsleep_override_connection_mode",bValueSet);
            	
        	bsleep_override_connection_mode=bValueSet;
        }
        else
        if( option==OPTIONS.CHANGECONFIGENABLE )
        {        	
        	// This flag goes to the configuration preference store, not the main one.
        	storedPreferences.setConfigPreferenceBooleanVariable(contextloc,"bConfigurationCalendar",bValueSet);
        	
        	bConfigurationCalendar=bValueSet;
        	
        	// Clears the active configuration file name so that no named configuration counts as
        	// loaded after the calendar mode changes.
        	currentconfigfilename="";
        	
        	StoredPreferences.savePreferencesToFile(contextloc,"CALENDAR",1);
        	StoredPreferences.writeLogData(contextloc,"CALENDARCONFIG",((bConfigurationCalendar==true)?"START CALENDAR":"STOP CALENDAR"));
        }
        else
	    if( option==OPTIONS.PRIVATA )
        {
            // Disabling private mode is immediate and skips updateSoundMedia. Enabling it asks for
            // confirmation first.
            if( bValueSet==false )
            {
            	storedPreferences.setPreferenceBooleanVariable(contextloc,"bprivate_mode",bValueSet);
            	
                bprivate_mode=bValueSet;
            }
            else
			{
                String s=contextloc.getResources().getString(R.string.askconfirmationprivate);
                
                String button_si=contextloc.getResources().getString(R.string.yyes),button_no=contextloc.getResources().getString(R.string.nno);
                
                try
                {
	                new AlertDialog.Builder(contextloc).setMessage(s)
	                           .setCancelable(false)
	                           .setPositiveButton(button_si,new DialogInterface.OnClickListener()
	                           		{
	                               		public void onClick(DialogInterface dialog, int id)
	                               		{
	                            			bprivate_mode=bValueSet;
	                            			
	                            			storedPreferences.setPreferenceBooleanVariable(contextloc,"bprivate_mode",bValueSet);
	                            			
	                            			updateSoundMedia(contextloc);
	                               		}
	                           		})
	                           .setNegativeButton(button_no,new DialogInterface.OnClickListener()
	                           		{
	                        	   		public void onClick(DialogInterface dialog, int id)
	                        	   		{
	                        	   			//do nothing
	                        	   		}
	                           		}).show();
                }catch( Exception e ) {						
        			// A failed dialog applies private mode without confirmation.
        			appendLog( "NotificationService::setOption(PRIVATE,"+contextloc+"):ERROR:"+e.getMessage() );
        			
        			storedPreferences.setPreferenceBooleanVariable(contextloc,"bprivate_mode",bValueSet);
                	
                	bprivate_mode=bValueSet;
                	
                	updateSoundMedia(contextloc);
    	    	}
			}
        }
        else
        if( option==OPTIONS.CONFIRMPRIVATEENABLE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bVocalCommandPrivateMode",bValueSet);
    		
        	bVocalCommandPrivateMode=bValueSet;
        }
        else
        if( option==OPTIONS.BIPTOSPEAK )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bBeepBeforeSpeaking",bValueSet);
    		
        	bBeepBeforeSpeaking=bValueSet;
        }
        else
        if( option==OPTIONS.DECLAREMSGSIZE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bDeclareMsgSizeMode",bValueSet);
    		
        	bDeclareMsgSizeMode=bValueSet;
        }
        else
        if( option==OPTIONS.AUTOREPLYTOPHONECALL )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bAutoReplyToCall",bValueSet);
    		
        	bAutoReplyToCall=bValueSet;
        }
        else
        if( option==OPTIONS.SHORTMESSAGEENABLE )
        {
        	// Writes the key shared with SHORTMESSAGEMAILENABLE. Turning this off sets 0 even when
        	// mode 2 was active.
        	storedPreferences.setPreferenceIntVariable(contextloc,"nOnly_short_messages",(bValueSet==true)?1:0);
    		
        	nOnly_short_messages=((bValueSet==true)?1:0);
        }
        else
        if( option==OPTIONS.SHORTMESSAGEMAILENABLE )
        {
        	// Writes the key shared with SHORTMESSAGEENABLE. Turning this off sets 0 even when
        	// mode 1 was active.
        	storedPreferences.setPreferenceIntVariable(contextloc,"nOnly_short_messages",(bValueSet==true)?2:0);
    		
        	nOnly_short_messages=((bValueSet==true)?2:0);
        }
        else
        if( option==OPTIONS.WARNCALLENABLE )
        {
        	// The first entry of the contacts permission list must be granted before call warnings
        	// can be turned on.
        	if( TabHostActivity.hasPermission(contextloc,TabHostActivity.permissions_contacts_list[0])==false )
            {
        		//index of the help item (items.length when missing)
        		int nTitResourceId=0;
        		while( nTitResourceId<ActivityHelpTool.items.length&&ActivityHelpTool.items[nTitResourceId]!=R.string.help_item_PERMESSI_CONTATTI )
        			nTitResourceId++;
        		
        		ActivityHelpTool.prev_index=0;
        		ActivityHelpTool.checkHelpDialogue(contextloc, nTitResourceId, true);
        		
        		return false;
            }
        	
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bwarning_if_phone_call",bValueSet);
    		
        	bwarning_if_phone_call=bValueSet;
        }
        else
        if( option==OPTIONS.WARNCALLFORCESPEAKER )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bCallWarningForcedOnSpeaker",bValueSet);
    		
        	bCallWarningForcedOnSpeaker=bValueSet;
        }
        else
        if( option==OPTIONS.WARNBTCONNECTENABLE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bwarning_if_BT_connection",bValueSet);
    		
        	bwarning_if_BT_connection=bValueSet;
        }
        else
        if( option==OPTIONS.WARNBTCONNECTIFENABLED )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bwarning_if_BT_enabled",bValueSet);
    		
        	bwarning_if_BT_enabled=bValueSet;
        }
        else
        if( option==OPTIONS.WARNAUTOENABLEENABLE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bwarning_if_AUTOENABLE",bValueSet);
    		
        	bwarning_if_AUTOENABLE=bValueSet;
        }
        else
        if( option==OPTIONS.LITSCREENONNOTIFICATION )
    	{
        	// VERSION_CODES.Q is 29, so this runs only on API 30 and later; the >=23 test is
        	// always true there. Only a request for overlay permission is broadcast. The option is
        	// stored whether or not that permission is granted.
        	if( (Build.VERSION.SDK_INT>=23)&&(bValueSet==true)&&(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.Q) )
        	{
	        	if( Settings.canDrawOverlays(contextloc)==false )
        		{
	        		Intent msgIntent=new Intent("Msg");
        			msgIntent.putExtra("type","setwriteoverotherapps");
        			LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);
        		}
        	}
			
        	// The value is saved even if overlay permission is still missing.
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bWakeupScreenOnNotification",bValueSet);
    		
        	bWakeupScreenOnNotification=bValueSet;
        	
        	//notify updates in LocalManager (broadcast messages)
			Intent msgIntent=new Intent("Msg");
    		msgIntent.putExtra("type","updatemedia");
    		LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);
    	}
        else
        if( option==OPTIONS.DONOTREMOVEAUTOENABLE )
        {  
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bdonotremoveautoenable",bValueSet);
        		
    		bdonotremoveautoenable=bValueSet;
        }
        else
        if( option==OPTIONS.AUTOENABLEHEADSETENABLE )
        {  
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bautoenableOnHeadset",bValueSet);
        		
    		bautoenableOnHeadset=bValueSet;
        }
        else
        if( option==OPTIONS.WARNBATTERYENABLE )
    	{        	
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bwarning_if_battery_low",bValueSet);
    		
        	bwarning_if_battery_low=bValueSet;
    	}
    	else
        if( option==OPTIONS.WARNTIMEENABLE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bwarning_orario",bValueSet);
    		
        	bwarning_orario=bValueSet;
        }
        else
        if( option==OPTIONS.WARNTONEENABLE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bwarningsound",bValueSet);
    		
        	bwarningsound=bValueSet;
        	
        	// Turning the warning tone off also forgets the chosen tone, so re-enabling it starts
        	// with no selection.
        	if( bwarningsound==false )
    		{
        		chosenAdvicetone="";
		    	
        		storedPreferences.setPreferenceStringVariable(contextloc,"chosenAdvicetone",chosenAdvicetone);
    		}
        }
        else
	    if( option==OPTIONS.ANTISILENCE )
	    {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"banti_silent_mode",bValueSet);
        	
            banti_silent_mode=bValueSet;
        }
        else
        if( option==OPTIONS.ENQUEUEWHENMUTED )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"benqueue_when_muted",bValueSet);
        	
        	benqueue_when_muted=bValueSet;
        }
        else
        if( option==OPTIONS.ENQUEUEWHENDISABLED )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"benqueue_when_disabled",bValueSet);
        	
        	benqueue_when_disabled=bValueSet;
        }
        else
        if( option==OPTIONS.WHATSAPPGROUPSENABLE )
        {
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bWhatsappGroups",bValueSet);
        		
    		bWhatsappGroups=bValueSet;
        }
        else
        if( option==OPTIONS.REMOVEURLENABLE )
        {
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bURLremoval",bValueSet);
        		
    		bURLremoval=bValueSet;
        }
        else
        if( option==OPTIONS.REMOVESPECIALSENABLE )
        {
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bSpecialsremoval",bValueSet);
        		
    		bSpecialsremoval=bValueSet;
        }
        else
        if( option==OPTIONS.SUBSTITUTEENABLE )
        {
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bSubstitution",bValueSet);
        		
    		bSubstitution=bValueSet;
        }
        else
        if( option==OPTIONS.VOCALIZEINLOWERCASE )
        {
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bVocalizeInLowercase",bValueSet);
        	
    		bVocalizeInLowercase=bValueSet;
        }
        else
        if( option==OPTIONS.STATUSICON )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bStatusIcon",bValueSet);
        	
        	bStatusIcon=bValueSet;
        	
        	// Enabling clears the cached status text so that updateSoundMedia rebuilds the
        	// notification. Disabling cancels every notification this app has posted.
        	if( bStatusIcon==true )
        	{
        		notificationText="";
        		
        		updateSoundMedia(contextloc);
        	}
        	else
        	{
        		NotificationManager nm=(NotificationManager)contextloc.getSystemService(Context.NOTIFICATION_SERVICE);
        		if( nm!=null ) nm.cancelAll();
        	}
        }
        else
        if( option==OPTIONS.FULLSTATUSTEXT )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bFullStatusText",bValueSet);
        	
        	bFullStatusText=bValueSet;
        }
        else
        if( option==OPTIONS.ASPECT )
        {
        	// The value is persisted before the activity call, so it survives if that call fails.
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bTabsVisible",bValueSet);
        	
        	bTabsVisible=bValueSet;
        	
        	((TabHostActivity)TabHostActivity.getCustomAppContext()).getTabWidget().setVisibility(!bTabsVisible?View.GONE:View.VISIBLE);
        }
        else
        if( option==OPTIONS.HORIZONTAL )
        {
        	// recreate() rebuilds the activity so the new orientation mode takes effect. The value
        	// is stored first so it is read back after the rebuild.
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bHorizontalMode",bValueSet);
        	
        	bHorizontalMode=bValueSet;
        	
        	((TabHostActivity)TabHostActivity.getCustomAppContext()).recreate();
        }
        else
        if( option==OPTIONS.DARKTHEME )
        {
        	// The value is stored before reload, so the reloaded activity sees the new theme.
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bDarkTheme",bValueSet);
        	
        	bDarkTheme=bValueSet;
        	
        	((TabHostActivity)TabHostActivity.getCustomAppContext()).reload(0);
        }
        else
        if( option==OPTIONS.RESTARTONCRASH )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bRestoreOnCrash",bValueSet);
        	
        	bRestoreOnCrash=bValueSet;
        }
        else
	    if( option==OPTIONS.LOOKFOROPTIONS )
        {
        	// -1 starts option lookup and 0 ends it. This value is not persisted.
        	nOptionStack=((bValueSet==true)?-1:0);
        	
        	//notify updates in LocalManager (broadcast messages)
			Intent msgIntent=new Intent("Msg");
    		msgIntent.putExtra("type","updatemedia");
    		LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);
        }
        else
        if( option==OPTIONS.ENQUEUEWHENCALLING )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bAccodaDuranteTelefonata",bValueSet);
    		
        	bAccodaDuranteTelefonata=bValueSet;
        }
        else
        if( option==OPTIONS.CONFIRMREADENABLE )
        {
        	// Both the confirm-read and direct-reply options need the first permission in
        	// permissions_record_list.
        	if( TabHostActivity.hasPermission(contextloc,TabHostActivity.permissions_record_list[0])==false )
            {
        		//index of the help item (items.length when missing)
        		int nTitResourceId=0;
        		while( nTitResourceId<ActivityHelpTool.items.length&&ActivityHelpTool.items[nTitResourceId]!=R.string.help_item_PERMESSI_MICROFONO )
        			nTitResourceId++;
        		
        		ActivityHelpTool.prev_index=0;
        		ActivityHelpTool.checkHelpDialogue(contextloc, nTitResourceId, true);
        		
        		return false;
            }
        	
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bConfirmRead",bValueSet);
    		
        	bConfirmRead=bValueSet;
        	
            //notify updates in LocalManager (broadcast messages)
			Intent msgIntent=new Intent("Msg");
    		msgIntent.putExtra("type","updatemedia");
    		LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);  		
        }
        else
        if( option==OPTIONS.DIRECTREPLYENABLE )
        {
        	if( TabHostActivity.hasPermission(contextloc,TabHostActivity.permissions_record_list[0])==false )
            {
        		//index of the help item (items.length when missing)
        		int nTitResourceId=0;
        		while( nTitResourceId<ActivityHelpTool.items.length&&ActivityHelpTool.items[nTitResourceId]!=R.string.help_item_PERMESSI_MICROFONO )
        			nTitResourceId++;
        		
        		ActivityHelpTool.prev_index=0;
        		ActivityHelpTool.checkHelpDialogue(contextloc, nTitResourceId, true);
        		
        		return false;
            }
        	
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bDirectReply",bValueSet);
    		
        	bDirectReply=bValueSet;
        	
            //notify updates in LocalManager (broadcast messages)
			Intent msgIntent=new Intent("Msg");
    		msgIntent.putExtra("type","updatemedia");
    		LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);  		
        }
        else
        if( option==OPTIONS.MIXEDMODE1ENABLE )
        {
        	// The two mixed command modes are mutually exclusive. Turning one on clears the other,
        	// and turning one off leaves the other as it was. Both keys are rewritten so the
        	// stored pair matches the fields.
        	bCommandMixedMode1=bValueSet;
        	if(bValueSet==true) bCommandMixedMode2=!bValueSet;
        	
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bCommandMixedMode1",bValueSet);
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bCommandMixedMode2",bCommandMixedMode2);
        }
        else
        if( option==OPTIONS.MIXEDMODE2ENABLE )
        {
        	// Mirror of MIXEDMODE1ENABLE with the roles swapped.
        	bCommandMixedMode2=bValueSet;
        	if(bValueSet==true) bCommandMixedMode1=!bValueSet;
        	
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bCommandMixedMode1",bCommandMixedMode1);
    		storedPreferences.setPreferenceBooleanVariable(contextloc,"bCommandMixedMode2",bCommandMixedMode2);
        }
        else
        if( option==OPTIONS.SHAKEENABLE )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bshake_mode",bValueSet);
        		
        	bshake_mode=bValueSet;
        
        	// Shake detection is started or stopped at once, not just recorded.
        	activateShakeDetection(contextloc,bshake_mode);
        }
        else
        if( option==OPTIONS.MEDIABUTTON )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bheadset_mode",bValueSet);
        		
        	bheadset_mode=bValueSet;
        }
        else
        if( option==OPTIONS.SILENCEONSCREENON )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bSilenceONScreenOn_mode",bValueSet);
        		
        	bSilenceONScreenOn_mode=bValueSet;
        }
        else
        if( option==OPTIONS.AUTOENABLEENABLE )
        {
        	// Setting this to false also removes the block that this mode puts on manual ENABLE
        	// changes.
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bconnectandstart_mode",bValueSet);
        		
        	bConnectAndStart_mode=bValueSet;
        	
        	// Errors from the refresh are logged and ignored. The new value is already stored.
        	try
        	{        	
        		updateSoundMedia(contextloc);
        		
                ((OptionsActivity)OptionsActivity.getCustomAppContext()).populateOptions();
        	}catch( Exception e ) {						
				appendLog( "NotificationService::setOption(AUTOENABLE):"+e.getMessage() );
	    	}
        }
        else
        if( option==OPTIONS.FORCESPEAKER )
        {
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"audioProfileSpeakerMode",bValueSet);
    		
        	audioProfileSpeakerMode=bValueSet;
        	
        	// Speaker mode takes precedence over the in-call, voice-call and speaker-managed
        	// flags.
        	if( audioProfileSpeakerMode==true ) audioProfile=AUDIOPROFILE.SPEAKER;
        	else if( audioProfileInCallMode==true&&audioProfileVoicecallMode==true&&audioProfileNoSpeakerManaged==true ) audioProfile=AUDIOPROFILE.PROFILE1;
        	else if( audioProfileInCallMode==true&&audioProfileVoicecallMode==true&&audioProfileNoSpeakerManaged==true ) audioProfile=AUDIOPROFILE.PROFILE2;
        	else audioProfile=AUDIOPROFILE.PROFILE3;
        	
        	try
        	{        	
        		updateSoundMedia(contextloc);
        		
        		((OptionsActivity)OptionsActivity.getCustomAppContext()).populateOptions();
        	}catch( Exception e ) {						
				appendLog( "NotificationService::setOption(FORCESPEAKER):"+e.getMessage() );
	    	}
        }
        else
        if( option==OPTIONS.DONOTREPEATENABLE )
        {  
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bdonotrepeat",bValueSet);
        		
    		bdonotrepeat=bValueSet;
        }
    	else
        if( option==OPTIONS.MODIFYVOLUMES )
        {  
        	// The stored flag is the inverse of the option. bValueSet true means volumes may be
        	// changed, so "do not change" is stored as false.
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bdonotchangevolumes",!bValueSet);
        		
    		bdonotchangevolumes=!bValueSet;
        }
        else
        if( option==OPTIONS.MODIFYVOLUMENOTIFICATION )
        {  
        	// Stored inverted, as for MODIFYVOLUMES.
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bdonotchangevolumeNotification",!bValueSet);
        		
        	bdonotchangevolumeNotification=!bValueSet;
        }
        else
        if( option==OPTIONS.VOCALCOMMANDMODE )
        {  
        	storedPreferences.setPreferenceBooleanVariable(contextloc,"bVocalCommandMode",bValueSet);
        		
        	bVocalCommandMode=bValueSet;
        	
        	//notify updates in LocalManager (broadcast messages)
			Intent msgIntent=new Intent("Msg");
    		msgIntent.putExtra("type","updatemedia");
    		LocalBroadcastManager.getInstance(contextloc).sendBroadcast(msgIntent);
        }
        else
        if( option==OPTIONS.OPTIONSDESCRSIZE )
        {  
        	// Keeps the current sign and replaces the magnitude. For example, -10 with bValueSet
        	// true gives -13, and 13 with false gives 10. A value of 0 counts as positive.
        	optionsDescrSize=(optionsDescrSize>=0?1:-1)*( (bValueSet==true)?optionsDescrSizeBig:optionsDescrSizeNorm );
        		
        	storedPreferences.setPreferenceIntVariable(contextloc,"optionsDescrSize",optionsDescrSize);
        }
        else
        if( option==OPTIONS.OPTIONSICON )
        {  
        	// Keeps the magnitude and sets the sign. For example, 13 with bValueSet true gives
        	// -13, and -13 with false gives 13.
        	int nOptionsDescrSize=Math.abs(optionsDescrSize);
        	nOptionsDescrSize=bValueSet?-nOptionsDescrSize:nOptionsDescrSize;
        	
        	optionsDescrSize=nOptionsDescrSize;
        	        		
        	storedPreferences.setPreferenceIntVariable(contextloc,"optionsDescrSize",optionsDescrSize);
        }
        else
        {
        	//unhandled option: nothing to log or refresh
        	return true;
        }
        
        // Reached by every handled option that did not return early. Dialog branches reach it
        // before the user has answered.
        appendLog( "NotificationService::setOption(option:"+option+",value:"+bValueSet+")" );
        
        try
    	{        	
    		// A failed widget refresh is logged and does not change the result.
    		NotificationWidgetProvider.updateWidgetViews(contextloc);
    	}catch( Exception e ) {						
			appendLog( "NotificationService::setOption:UpdateWidget(ERROR):"+e.getMessage() );
    	}
        
        return true;
	}
}
