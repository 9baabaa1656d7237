package com.telbevio.notify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Locale;

public class OptionsActivity extends Activity {

	private static CustomOptionsAdapter adapter;
	private static Context context;
	private static boolean isPaused = true;
	public static String lookfor_text = "";
	private static ArrayList<Model> modelList;
	private static Handler handlerDelayButton = new Handler(Looper.getMainLooper());

	ListView list;

	private int listOriginalIndex = 0;
	private int listOriginalTop = 0;

	Boolean tmpaudioProfileInCallMode=true; 	        
	Boolean tmpaudioProfileVoicecallMode=true; 	        
	Boolean tmpaudioProfileNoSpeakerManaged=true;    	        
	Boolean tmpaudioProfileSpeakerMode=false;

	String lastcommandphoneemulation="ON";
	public String defaultconffilename="default";

	private boolean spinnermodeText=false;

	String TAG = "NOTIFY";

	private BroadcastReceiver onNotice= new BroadcastReceiver() {
		@Override
		public void onReceive(final Context ctxt, Intent i) {
			// Broadcasts are ignored while isPaused is set, and it starts out true.
			if (isPaused)
				return;

			String type=i.getStringExtra("type");
			// Every broadcast must carry a "type" extra, or equals throws here.
			if (type.equals("updatemedia")) {
				refresh();
			} else if (type.equals("setlanguage")) {
				try {
					int j = 0;
					// The items are built in localeList order, so the dialog index also selects
					// from localeList.
					String[] items1 = new String[NotificationService.localeList.size()];
					for (Locale loc : NotificationService.localeList) {
						items1[j] = loc.getDisplayName();
						j++;						
					}

					new AlertDialog.Builder(getCustomAppContext())
					.setSingleChoiceItems(items1, NotificationService.localeListSelected, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int idx) {
							NotificationService.appendLog("OptionsActivity::optiondialog("+idx+")");

							// The code joins the ISO3 language and country with "_", e.g. English
							// (United States) gives "eng_USA".
							TTSService.ttsLanguageCode=NotificationService.localeList.get(idx).getISO3Language().toString()+"_"+NotificationService.localeList.get(idx).getISO3Country().toString();
							NotificationService.doCheckLanguage(ctxt);

							// The choice is saved on each tap, before OK is pressed.
							NotificationService.storedPreferences.setPreferenceStringVariable(ctxt, "choosenLanguageCode", TTSService.ttsLanguageCode);
							
						};
					})                                
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int whichButton) {                                                   

							StoredPreferences.writeLogData(ctxt,"SETOPTION", NotificationService.OPTIONS.TTSLANG +":"+TTSService.ttsLanguageCode+";"+ctxt.getResources().getString(NotificationService.OPTIONS.TTSLANG.option_text));
							
							// The options are rebuilt so the list shows the new language.
							populateOptions();
						}
					})
					.setCancelable(false)
					.setTitle(getCustomAppContext().getResources().getString(R.string.set_language))
					.create().show();
				} catch (Exception e)
				{
					// Any failure while building or showing the dialog is only logged.
					NotificationService.appendLog("OptionsActivity::onNotice(setlanguage):ERROR:"+e.getMessage());
				}  			
			} else if (type.equals("managevolumes")) {
				manageVolumesDialog();			
			} else if (type.equals("setwriteoverotherapps")){

				// The overlay permission screen exists only from API 23; on older versions this
				// does nothing.
				if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) {
					Intent permit = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
					startActivityForResult(permit, ActivityHelpTool.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
				}


			}   
		} 


	};


	public static Context getCustomAppContext()
	{ return (Context) context; }

}
