/*
 * Shows one full-screen help or warning page and turns its buttons into app actions. Callers use
 * checkHelpDialogue, which maps an index into items, or an out-of-range code such as 10002, to a
 * text, button labels, command strings and an image, and passes them to openHelpDialog.
 * openHelpDialog holds back repeats through static state and starts this activity with every value
 * packed into Intent extras. onCreate reads the extras, styles the page by its id and calls
 * setHelp to lay it out. Tapping a button or the figure runs its command string through
 * execute_command and closes the page; static fields carry state from one launch to the next
 * within the process.
 */
package com.telbevio.notify;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One instance shows one page, and all of its content arrives through Intent extras; each of the
 * three buttons and a clickable figure finish it after running their command.
 */
public class ActivityHelpTool extends Activity {
	private static String TAG = "NOTIFY";

	/**
	 * Set to the newest instance in onCreate; execute_command and doSetDefaultLanguage use it to
	 * start intents, send broadcasts and write preferences, so both rely on onCreate having run
	 * first.
	 */
	static Context context;

	//									!!!!!!!!!! REMEMBER TO UPDATE ITEMS_TEXT when changed !!!!!!!!!!
	//					0
	public static int[] items = {	R.string.stop_help					// < REMEMBER 0 MUST NOT BE CHANGED
			
							// INTRODUCTION AND GENERAL
							,R.string.help_item_INTRO					// 1 INTRO - ALWAYS FIRST
							,R.string.help_item_header
							,R.string.help_item_YOUTUBE
							,R.string.help_item_10MINS

							// PRELIMINARY STEPS
							,R.string.help_item_NOTIF_ACCESS			// 5 ENABLE ACCESS TO NOTIFICATIONS (N.B.: ALWAYS AFTER R.string.help_item_INTRO)
							,R.string.help_item_NOTIF_ACCESS_MISSING
							,R.string.help_item_NOTIF_ACCESS_ANDROID10
							,R.string.help_item_DOZE
							,R.string.help_item_PERMESSI					// 9  INITIAL PERMISSIONS
							,R.string.help_item_PERMESSI_TELEFONO
							,R.string.help_item_PERMESSI_CONTATTI
							,R.string.help_item_PERMESSI_MICROFONO
							,R.string.help_item_PERMESSI_READ_WRITE
							,R.string.help_item_PERMESSI_READ_ATTIVITA

							,R.string.help_item_LIMITIANDROID10
							,R.string.help_item_ANDROID10RUNAPPS
							,R.string.help_item_ANDROID11RUNAPPS

							,R.string.help_item_error_AUTOTEST			// 18
							
							// DIFFERENTES PACCAGES
							,R.string.help_item_beginner
							,R.string.help_item_speech
							,R.string.help_item_silence
							,R.string.help_item_mail
							,R.string.help_item_sms
							,R.string.help_item_whatsapp
							,R.string.help_item_WA_vocals
							,R.string.help_item_otherapps
							,R.string.help_item_RIPETIZIONE_MESSAGGI
							,R.string.help_item_CONFIGFILES
							,R.string.help_item_CALENDAR	

							,R.string.opt_warncallbutton
							,R.string.opt_warncallbutton_android9

							// OPTIONAL PACCAGES
							,R.string.help_item_widget
							,R.string.help_item_headset
							,R.string.help_item_bluetooth
							,R.string.help_item_bluetoothconf
							,R.string.help_item_bluetooth_BT_device_not_connected
							,R.string.help_item_bluetooth_double_audio
							,R.string.help_item_bluetooth_phone_calls
							,R.string.help_item_BtCarMono
							,R.string.help_item_cancel_notification

							// COMMANDS AND VOICE COMMANDS
							,R.string.help_item_filter
							,R.string.help_item_vocalcommands
							,R.string.help_item_readingconfirmation
							,R.string.help_item_vocalcommanderrors
							,R.string.help_item_vocalcommanderror3
							,R.string.help_item_directreply
							,R.string.help_item_tasker
							,R.string.help_item_java
							,R.string.help_item_upgrade
			
							};
 
	/**
	 * Parallel to items by position: entry k here is the body text for the title items[k]. Index 0
	 * holds stop_help in both arrays and has no branch in checkHelpDialogue, so m == 0 opens
	 * nothing. checkHelpDialogue dispatches by comparing items[m] with resource ids, not by
	 * position, so inserting an entry shifts the index every caller must pass, but not which page
	 * a given id produces.
	 */
	public static int[] items_text = {R.string.stop_help					// < REMEMBER 0 MUST NOT BE CHANGED

							// INTRODUCTION AND GENERAL
							,R.string.help_item_INTRO_text				// 1 INTRO - ALWAYS FIRST
							,R.string.help_item_header_text 
							,R.string.help_item_YOUTUBE_text
							,R.string.help_item_10MINS
							
							// PRELIMINARY STEPS
							,R.string.help_item_NOTIF_ACCESS_text		// 5 ENABLE ACCESS TO NOTIFICATIONS (N.B.: ALWAYS AFTER R.string.help_item_INTRO)
							,R.string.help_item_NOTIF_ACCESS_MISSING_text
							,R.string.help_item_NOTIF_ACCESS_ANDROID10_text
							,R.string.help_item_DOZE_text				
							,R.string.help_item_PERMESSI_text_nolocal	// 9 INITIAL PERMISSIONS
							,R.string.help_item_PERMESSI_TELEFONO_text	// OPTIONAL PHONE
							,R.string.help_item_PERMESSI_CONTATTI_text	// OPTIONAL CONTACTS
							,R.string.help_item_PERMESSI_MICROFONO_text	// OPTIONAL MICROPHONE
							,R.string.help_item_PERMESSI_READ_WRITE_text// READ/WRITE
							,R.string.help_item_PERMESSI_READ_ATTIVITA_text 

							,R.string.help_item_LIMITIANDROID10_text
							,R.string.help_item_ANDROID10RUNAPPS_text
							,R.string.help_item_ANDROID11RUNAPPS_text

							,R.string.help_item_error_AUTOTEST_text		// 18

							// DIFFERENTES PACCAGES
							,R.string.askconfirmationadvancedsettings
							,R.string.help_item_speech_text
							,R.string.help_item_silence_text
							,R.string.help_item_mail_text
							,R.string.help_item_sms_text
							,R.string.help_item_whatsapp_text
							,R.string.help_item_WA_vocals_text
							,R.string.help_item_otherapps_text
							,R.string.help_item_RIPETIZIONE_MESSAGGI_text
							,R.string.help_item_CONFIGFILES_text
							,R.string.help_item_CALENDAR_text
							
							,R.string.opt_warncallenable_message
							,R.string.no_call_warning_if_android9

							// OPTIONAL PACCAGES
							,R.string.help_item_widget_text
							,R.string.help_item_headset_text
							,R.string.help_item_bluetooth_text
							,R.string.help_item_bluetoothconf_text
							,R.string.help_item_bluetooth_BT_device_not_connected_text
							,R.string.help_item_bluetooth_double_audio_text
							,R.string.help_item_bluetooth_phone_calls_text
							,R.string.help_item_BtCarMono_text
							,R.string.help_item_cancel_notification_text

							// COMMANDS AND VOICE COMMAND
							,R.string.help_item_filter_text
							,R.string.help_item_vocalcommands_text
							,R.string.help_item_readingconfirmation_text
							,R.string.help_item_vocalcommanderrors_text
							,R.string.help_item_vocalcommanderror3_text
							,R.string.help_item_directreply_text
							,R.string.help_item_tasker_text
							,R.string.help_item_java_text
							,R.string.help_item_upgrade_text

							}; 
	
	/**
	 * Static, so it resets only with the process; once the restart warning 10007 has been offered
	 * it is set, which stops both later direct 10007 requests and the automatic scheduling done
	 * for m == -1.
	 */
	private static boolean warningRestart_stopped = false; // stop from showing more than once in the session
	
	public static int last_choice = -1;
	/**
	 * Index of the last page actually launched by openHelpDialog; a new request for the same index
	 * counts as a repeat. It starts at -1 and changes only when a page is started, never when one
	 * is held back.
	 */
	public static int prev_index = -1;
	/**
	 * One-shot override for the next checkHelpDialogue call: when it is 0 or more it replaces that
	 * call's m and is set back to -1 at once. Only the m == -1 branch sets it, and only to 10007.
	 */
	private static int generated_next_help = -1;
	/**
	 * Counts consecutive held-back requests for prev_index; compared against max_retries and reset
	 * to 0 whenever a page is launched.
	 */
	private static int nHelpRetries = 0;
	public static String message ="";

	/**
	 * Request code passed to startActivityForResult when the draw-over-other-apps setting is
	 * opened.
	 */
	public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 2323; 	// for overlay permissions
	
	// tool parameters
	private double screenwidth = 480;
	/**
	 * Screen size in pixels; the defaults are replaced in onCreate before any layout uses them,
	 * and setHelp scales the arrow margins and figure height from them.
	 */
	private double screenheight = 800;

	/**
	 * Page id from the helpid extra: small values are positions in items, while values above 5000
	 * and above 10000 select the warning and danger styles in onCreate.
	 */
	private int helpid = 0;	
	private String arrow_text = "";
	/**
	 * Button labels; an empty label for but1 or but2 hides that button in setHelp, while
	 * buttonQuit is always shown.
	 */
	private String but0_name = "";
	private String but1_name = "";
	private String but2_name = "";
	/**
	 * Command strings understood by execute_command; an empty one makes the button only close the
	 * page.
	 */
	private String but0_cmd = "";
	private String but1_cmd = "";
	private String but2_cmd = "";
	/**
	 * Arrow position as fractions of the screen width and height, from 0 to 1; together they pick
	 * the hand image and its top-left margin.
	 */
	private double dxarrow = 0;
	private double dyarrow = 0;
	private String arrowtext="";
	/**
	 * Body text, optionally starting with a title followed by the separator ###.
	 */
	private String helptext="";
	/**
	 * Drawable resource of the figure; 0 collapses the figure to zero height.
	 */
	private int helpimage=0;
	/**
	 * Command run when the figure is tapped; empty leaves the figure without a click listener.
	 */
	private String cmdfig="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"ActivityHelpTool::onCreate()");
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below can find its views.
		setContentView(R.layout.activity_helptool);		
		context = this;
		
		// The default display's pixel size feeds the 60% scroll height here and the 80% figure
		// height and arrow margins in setHelp; an 800-pixel-high screen gives a 480-pixel scroll
		// area.
		Display mdisp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    screenwidth = mdisp.getWidth();
	    screenheight = mdisp.getHeight();
	    
		// set scrollview height
		ScrollView sv = (ScrollView) findViewById(R.id.scrollhelp);		
		ViewGroup.LayoutParams params6=sv.getLayoutParams(); 
		params6.height = (int) (screenheight*0.6);          		     
		sv.setLayoutParams(params6);
    	
		// The listeners read but0_cmd, but1_cmd and but2_cmd when clicked, not when attached, so
		// the values filled in from the extras further down are the ones that run.
		Button buttonQuit = (Button) findViewById(R.id.buttonQuit);
		buttonQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	execute_command(but0_cmd);
                // finish() follows the command in every handler, so the page closes whether or not
                // the command started anything.
                finish();
            }
		});
			// buttonQuit
		Button but1 = (Button) findViewById(R.id.but1);
		but1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	execute_command(but1_cmd);
                finish();
            }             
		});
		
			// but1
		Button but2 = (Button) findViewById(R.id.but2);
		but2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	execute_command(but2_cmd);
                finish();
            }             
		});
		
			// but2
		
		final CheckBox butc = (CheckBox) findViewById(R.id.checknowarnings);
		// The checkbox mirrors NotificationService.bNoMoreWarnings; while it is set,
		// openHelpDialog drops every page not requested with alwaysShow.
		butc.setChecked(NotificationService.bNoMoreWarnings);
		butc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotificationService.bNoMoreWarnings = (butc.isChecked());
				// Persisted under the key bNoMoreWarnings so the choice survives a restart of the
				// app.
				NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bNoMoreWarnings", NotificationService.bNoMoreWarnings);
			}
		});

		// manage intent parameters
		Intent intent=getIntent();  			
		// Each key matches a putExtra in openHelpDialog. A string extra absent from the intent
		// comes back as null; helptext alone is replaced by an empty string here.
		helpid = intent.getIntExtra("helpid", 0);
		arrow_text = intent.getStringExtra("arrow_text");
		but0_name = intent.getStringExtra("but0_name");
		but1_name = intent.getStringExtra("but1_name");
		but2_name = intent.getStringExtra("but2_name");
		but0_cmd = intent.getStringExtra("but0_cmd");
		but1_cmd = intent.getStringExtra("but1_cmd");
		but2_cmd = intent.getStringExtra("but2_cmd");
		dxarrow = intent.getDoubleExtra("dxarrow",0);
		dyarrow = intent.getDoubleExtra("dyarrow", 0);
		// Reads the same extra as arrow_text; setHelp uses arrow_text.
		arrowtext = intent.getStringExtra("arrow_text");
		helptext = intent.getStringExtra("helptext");
		if (helptext == null)
			helptext = "";
		// 0 is the default and means no figure.
		helpimage = intent.getIntExtra("helpimage", 0);
		cmdfig = intent.getStringExtra("cmdfig");

		// Any failure while styling or in setHelp is logged, leaving the page partly set up
		// instead of crashing the activity.
		try {
			// title and colours
			TextView titleCentral = (TextView) findViewById(R.id.titleCentral); 
			TextView textCentral = (TextView) findViewById(R.id.textCentral);
			// Text before the first ### becomes the title: for Title###Body the separator is at 5
			// and the title is Title. With no separator, or one at position 0, the title view is
			// hidden; setHelp strips the same prefix from the body.
			int t = helptext.indexOf("###"); 			if (t>0)	titleCentral.setText(helptext.substring(0,t));
			else titleCentral.setVisibility(View.GONE);
			// Ids above 10000, used for the automatic service and setup warnings, get a dark red
			// background, a danger icon and red buttons; because of the else-if, such ids never
			// also get the 5000 style.
			if (helpid > 10000) {
				RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.rlayout);
				rLayout.setBackgroundColor(Color.parseColor("#FF600000"));
				ImageView imageCentral = (ImageView) findViewById(R.id.imageTC);	// title central image
				imageCentral.setImageResource(R.drawable.ic_danger);				
				buttonQuit.setBackgroundResource(R.drawable.shapebuttonred);
				but1.setBackgroundResource(R.drawable.shapebuttonred);
				but2.setBackgroundResource(R.drawable.shapebuttonred);
			}
			else if (helpid > 5000) {
				// Ids from 5001 to 10000 keep the help icon but get a darker red background and
				// enlarged bold red buttons.
				RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.rlayout);
				rLayout.setBackgroundColor(Color.parseColor("#FF400000"));
				ImageView imageCentral = (ImageView) findViewById(R.id.imageTC);	// title central image
				imageCentral.setImageResource(R.drawable.icon_help2);
				buttonQuit.setTextSize(20);
				buttonQuit.setTypeface(null, Typeface.BOLD);
				buttonQuit.setBackgroundResource(R.drawable.shapebuttonred);
				but1.setTextSize(20);
				but1.setTypeface(null, Typeface.BOLD);				
				but1.setBackgroundResource(R.drawable.shapebuttonred);
				but2.setTextSize(20);
				but2.setTypeface(null, Typeface.BOLD);
				but2.setBackgroundResource(R.drawable.shapebuttonred);
			}
			// A button whose command contains @ (a link or video) switches back to the normal
			// shape, even on a red page; only but1 and but2 are checked.
			if (but1_cmd.contains("@"))	{but1.setBackgroundResource(R.drawable.shapebutton);}
			if (but2_cmd.contains("@"))	{but2.setBackgroundResource(R.drawable.shapebutton);}
			
			ImageView imageFig = (ImageView) findViewById(R.id.imageFIG);
			// Only a non-empty cmdfig makes the figure clickable; setHelp appends the matching
			// press_figure hint to the body in exactly the same case.
			if (!cmdfig.equals("")) {
				imageFig.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            		execute_command(cmdfig);
	                    finish();
	            }             
				});
			}
			
			
			// Must run after the fields are filled from the extras, since it reads all of them.
			setHelp();
		} catch (Exception e) {
			NotificationService.appendLog("ActivityHelpTool::onCreate:ERROR:"+e.getMessage());	
		}		
	} // onCreate
	
	@Override
	protected void onDestroy() {
		Log.d(TAG,"ActivityHelpTool::onDestroy()");
		super.onDestroy();				
	}

	/**
	 * Applies labels, arrow, body text and figure from the fields; visibility is set both ways, so
	 * each element follows the current values.
	 */
	private void setHelp() {
		Log.d(TAG,"ActivityHelpTool::setHelp("+helpid+")");
				
				// BUTTONS	BOTTOM
		Button buttonQuit = (Button) findViewById(R.id.buttonQuit);
		// buttonQuit is never hidden; an empty but0_name only leaves it without a label.
		buttonQuit.setText(but0_name);		 
		
		Button but = (Button) findViewById(R.id.but1);
		// An empty name sets the button to GONE, removing it from the layout rather than leaving a
		// blank gap.
		if (but1_name.equals("")) {but.setVisibility(View.GONE);}
		else {
			but.setVisibility(View.VISIBLE);
			but.setText(but1_name);
		}

		but = (Button) findViewById(R.id.but2);
		if (but2_name.equals("")) {but.setVisibility(View.GONE);}
		else {
			but.setVisibility(View.VISIBLE);
			but.setText(but2_name);	
		}
		
		// ARROW		
		if (arrow_text.equals("")) {
			// no arrow
			ImageView iv = (ImageView) findViewById(R.id.imageArrow); 
			TextView tv = (TextView) findViewById(R.id.textArrow);
			iv.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
		}
		else {  			
			// The hand picks a corner by screen half: dxarrow below 0.5 points from the left and
			// dyarrow below 0.5 from the top. The top and left margins place the image at those
			// fractions of the screen, so dxarrow 0.25 on a 480-pixel width gives a 120-pixel left
			// margin.
			ImageView iv = (ImageView) findViewById(R.id.imageArrow); 
			TextView tv = (TextView) findViewById(R.id.textArrow);
	
			// select type of Pointing Hand
			if (dxarrow < 0.5 && dyarrow < 0.5 ) iv.setImageResource(R.drawable.imagehandupl);	
			else if (dxarrow >= 0.5 && dyarrow < 0.5 ) iv.setImageResource(R.drawable.imagehandupr);
			else if (dxarrow < 0.5 && dyarrow > 0.5 ) iv.setImageResource(R.drawable.imagehanddnl);
			else if (dxarrow >= 0.5 && dyarrow > 0.5 ) iv.setImageResource(R.drawable.imagehanddnr);
		
			iv.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);
			
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
        	marginParams.setMargins((int) (screenwidth*dxarrow), (int) (screenheight*dyarrow), 0, 0);
        	iv.setLayoutParams(marginParams);
        	tv.setText(arrow_text);
		    		
		}

		// CENTRAL MESSAGE TEXT)
		if (helptext.equals("")) {
			// No text
			TextView tv = (TextView) findViewById(R.id.textCentral);
			tv.setVisibility(View.GONE);
		}
		else {
			TextView tv = (TextView) findViewById(R.id.textCentral);
			// Same split as the title in onCreate: for Title###Body the body is Body, skipping the
			// three separator characters; without a separator at position 1 or later the whole
			// text is shown.
			int t = helptext.indexOf("###");
			
			String txt = (t>0) ? helptext.substring(t+3):helptext; 
			// The press_figure hint is appended after a blank line only when the figure has a
			// command.
			txt += (cmdfig.equals("")) ? "":"\n\n"+getResources().getString(R.string.press_figure);
			tv.setText(txt);
			tv.setVisibility(View.VISIBLE);
		}

		
		// HELP IMAGE
		try {
			// scale Figure
			ImageView imageFig = (ImageView) findViewById(R.id.imageFIG);
			// The figure takes 80% of the screen height when an image is set, 640 of 800 pixels
			// for example, and zero height otherwise, so pages without an image leave no gap.
			ViewGroup.LayoutParams q=imageFig.getLayoutParams();
			imageFig.setImageResource(helpimage);
			
			if (helpimage>0) {
				q.height = (int) (screenheight*0.80);			
				imageFig.setLayoutParams(q);
	        }
			else {q.height=0;imageFig.setLayoutParams(q); }
		}catch (Exception e) {
			NotificationService.appendLog("ActivityHelpTool::setHelp():ERROR:"+e.getMessage());	
		}
        
		
}
	
	/**
	 * Interprets one command string. Branches are tested in order and the first match wins, so the
	 * exact >O must stay before the >O prefix test, and any new command starting with >O would be
	 * taken as an options number. An empty string returns at once; any other string, even an
	 * unknown one, reaches the updatemedia broadcast at the bottom.
	 */
	private void execute_command(String but_cmd)
	{
		if (but_cmd.equals("")) return;

		// >O alone only shows tab 1.
		if (but_cmd.equals(">O")) {
			TabHostActivity.switchTab(1);
		}
		else if (but_cmd.length()>2 && but_cmd.substring(0,2).equals(">O")) {
            // >O followed by a number, such as >O14, parses 14, resets optionList to 0 and the
            // current nOptionStack, makes 14 the new nOptionStack and repopulates the options
            // page. That step is skipped when nExpertLevel is negative, and a non-numeric suffix
            // is caught and logged; tab 1 is shown either way.
            if (NotificationService.nExpertLevel>=0) {
				try {
					int m = Integer.parseInt(but_cmd.substring(2));
					NotificationService.optionList.clear();NotificationService.optionList.add(0);NotificationService.optionList.add(NotificationService.nOptionStack);
					NotificationService.nOptionStack = m;
					((OptionsActivity) OptionsActivity.getCustomAppContext()).populateOptions();
				} catch (Exception e) {
					NotificationService.appendLog("ActivityHelpTool::executeHelpCommand(>O30):ERROR:" + e.getMessage());
				}
			}
			TabHostActivity.switchTab(1);
		}
		else if (but_cmd.equals(">A")) {
			// >A switches to tab 2 only when nExpertLevel is 0 or more.
			if (NotificationService.nExpertLevel>=0)
				TabHostActivity.switchTab(2);
		}
		else if (but_cmd.equals(">L")) {
			TabHostActivity.switchTab(3);
		}
		else if (but_cmd.equals(">MKNT")) {
			// >MKNT passes this app's own package to goToMyApp; >MKBT passes a fixed other
			// package.
			TabHostActivity.goToMyApp(context,true, context.getPackageName());
		}
		else if (but_cmd.equals(">MKBT")) {
			TabHostActivity.goToMyApp(context,true,"com.telbevio.loopvideorecorder");
		}
		else if (but_cmd.equals(">TTS")) {				
    		// Opens the text-to-speech settings screen through its action string, adding NEW_TASK
    		// before starting it.
    		Intent intent = new Intent();
    		intent.setAction("com.android.settings.TTS_SETTINGS");
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		((Activity) context).startActivity(intent);
		}
		else if (but_cmd.equals(">P")) {
			// open permissions
    		Intent intent = new Intent();
            // >P and >PERM both open this app's page in the system application details settings,
            // addressed by a package URI built from our own package name.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);							
		}			
		else if (but_cmd.equals(">BO")) {
			// open BATTERY OPTIMIZATION 
			try {
				// Wrapped so that a device lacking this settings screen, where startActivity
				// throws, only logs the error.
				Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
				context.startActivity(intent);					
			} catch (Exception e) {
				NotificationService.appendLog("ActivityHelpTool::execute_command(>BO):ERROR:"+e.getMessage());
			}
		}
		else if (but_cmd.equals(">POVERLAY")) {
			// Handled by RequestPermissionOVERLAY, which does nothing below API level 23.
			RequestPermissionOVERLAY();
		}
		else if (but_cmd.equals(">PERM")) {
			NotificationService.appendLog("ActivityHelpTool::execute_command(>PERM)");			
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(intent);			
		}
		else if (but_cmd.equals(">PERMTEL")) {
			// The permission commands request nothing here; each sends a local Msg broadcast whose
			// type names the request, for a receiver elsewhere in the app. Phone, contacts,
			// microphone and read/write requests are sent only on API level 23 or higher, where
			// permissions are granted at run time.
			NotificationService.appendLog("ActivityHelpTool::execute_command(>PERMTEL)");			
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Intent intent = new Intent("Msg");
                intent.putExtra("type", "ask_phone_permissions");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
		else if (but_cmd.equals(">PERMCONTACTS")) {
			NotificationService.appendLog("ActivityHelpTool::execute_command(>PERMCONTACTS)");			
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Intent intent = new Intent("Msg");
				intent.putExtra("type", "ask_contacts_permissions");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
		else if (but_cmd.equals(">PERMMIC")) {
			NotificationService.appendLog("ActivityHelpTool::execute_command(>PERMMIC)");			
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Intent intent = new Intent("Msg");
				intent.putExtra("type", "ask_record_permissions");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
		else if (but_cmd.equals(">PERMRW")) {
			NotificationService.appendLog("ActivityHelpTool::execute_command(>PERMRW)");			
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Intent intent = new Intent("Msg");
				intent.putExtra("type", "ask_readwrite_permissions");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
		else if (but_cmd.equals(">PERMATT")) {
			// This request is broadcast only on API level 29 or higher.
			NotificationService.appendLog("ActivityHelpTool::execute_command(>PERMATT)");			
			if (android.os.Build.VERSION.SDK_INT >= 29) {
				Intent intent = new Intent("Msg");
				intent.putExtra("type", "ask_activity_permission");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
		else if (but_cmd.equals(">BTPAGE")) {
			// Started from this activity itself, so no NEW_TASK flag is needed.
			startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));			
		}
		else if (but_cmd.equals(">HELPPAGE")) {
			// >HELPPAGE shows tab 1 and then opens the help choice dialog on the tab host's own
			// context.
			TabHostActivity.switchTab(1);
			TabHostActivity.openHelpChoiceDialog(TabHostActivity.getCustomAppContext());
		}
		else if (but_cmd.length()>1 && but_cmd.substring(0, 1).equals("@")) {	
			// Commands made of @ plus at least one character open web content: @YOUTUBE calls
			// goToYouTubeSite, @YP plus a suffix opens that video page (@YPvid3g passes vid3g),
			// and anything else opens the text after @ as a URI with ACTION_VIEW. Only a missing
			// handler is caught here.
			try {
				if (but_cmd.substring(0, 8).equals("@YOUTUBE")) 
					TabHostActivity.goToYouTubeSite(context);
				else if (but_cmd.substring(0, 3).equals("@YP"))
					TabHostActivity.goToYouTubePage(context, but_cmd.substring(3));
				else 				
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(but_cmd.substring(1))));
			}
			catch (ActivityNotFoundException anfe) {
				NotificationService.appendLog("ActivityHelpTool::executeHelpCommand:ERROR:"+anfe.getMessage());
			}
		}
		else if (but_cmd.equals(">RESTORELANG")) 
			doSetDefaultLanguage(context);
		else if (but_cmd.equals(">SELFTEST")) {
				// >SELFTEST speaks through vocalizeSelf and posts a test notification whose text
				// is the current time as HH:mm:ss, the app package and SELF-TEST. The
				// sent-notification counter then restarts at 0, or at 1 with the current time
				// stamped when bSelfTestAtStartup is set, so the test itself counts as one sent
				// notification.
				NotificationService.vocalizeSelf(context, 0, 0, "", 0);
				String selftest_notification = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
				selftest_notification += " (com.telbevio.notify) SELF-TEST";
				NotificationService.sendNotification(context, NotificationService.notificationTitle, selftest_notification);
				NotificationService.nSentNotifications = 0;
				if (NotificationService.bSelfTestAtStartup) {
					NotificationService.nSentNotifications++;
					NotificationService.timeLastSentNotifications = new Date().getTime();
				}
			}
		else if (but_cmd.equals(">ACCESS")) {
			// >ACCESS opens the system list of notification listeners, where access for this app
			// is granted.
			Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
			context.startActivity(intent);
        }
		else if (but_cmd.equals(">VOLUME")) {
			// >VOLUME shows tab 1 and broadcasts managevolumes for a receiver elsewhere.
			TabHostActivity.switchTab(1);
			Intent intent = new Intent("Msg");
	        intent.putExtra("type", "managevolumes");
	        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
		
		// request a media update
		Intent intent = new Intent("Msg");
	    // Sent after every non-empty command, including ones that matched no branch.
	    intent.putExtra("type", "updatemedia");
	    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		
	} // execute_command	
	   
		/**
		 * Picks the help page, if any, to show for m and opens it through openHelpDialog; forced
		 * is passed on as alwaysShow, so the page appears even with further warnings turned off.
		 * Nothing happens until TabHostActivity.isappstarted is true. An m from 0 to items.length
		 * - 1 selects a topic by its title id; any other value runs the automatic checks further
		 * down.
		 */
		public static void checkHelpDialogue(Context context, int m, boolean forced)
		{
			// forced: show even when further warnings are disabled
			
			NotificationService.appendLog("ActivityHelpTool::checkHelpDialogue(showing:"+m+")");
			if (!TabHostActivity.isappstarted) return;
			
			// tNow is used only by the m == -1 branch, to measure the time since the last restart.
			long tNow = new Date().getTime();
			// A value queued by an earlier m == -1 call replaces the caller's m once, so the next
			// call shows the restart warning whatever m it was given.
			if (generated_next_help >= 0) {m = generated_next_help; generated_next_help = -1;}
			
			// Any exception from resources or the helpers is logged and the call then shows
			// nothing.
			try {

				if ( m >=0 && m < ActivityHelpTool.items.length) {   		 	

					// Each branch compares the resource id at items[m] with one topic, and a topic
					// with no branch opens nothing. Arguments follow openHelpDialog's order: text,
					// arrow position and text, three label and command pairs, max_retries, image
					// and figure command.
					if (ActivityHelpTool.items[m] == R.string.help_item_header) {
						TabHostActivity.switchTab(1);
						// The header page first switches to tab 1; its figure opens the help
						// choice dialog through >HELPPAGE.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_header_text), 0, 0, "", context.getResources().getString(R.string.tab_continuehelp), "",
						context.getResources().getString(R.string.tab_suggestions), "@YPvidPRELUDE", "YOUTUBE", "@YOUTUBE", 
						Integer.MAX_VALUE, R.drawable.image_1_help,">HELPPAGE");					
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_YOUTUBE) {
						// Same buttons as the header page; here the figure runs @YOUTUBE.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_YOUTUBE_text), 0, 0, "", context.getResources().getString(R.string.tab_continuehelp), "",
								context.getResources().getString(R.string.tab_suggestions), "@YPvidPRELUDE", "YOUTUBE", "@YOUTUBE", 
								Integer.MAX_VALUE, R.drawable.image_2_youtube,"@YOUTUBE");					
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_NOTIF_ACCESS) {
						// Notification access pages append the service error text and hold back up
						// to 6 repeats; their middle button and figure both open the access
						// settings through >ACCESS.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_NOTIF_ACCESS_text)+"\n\n"+context.getResources().getString(R.string.testo_errorservice), 0, 0, "", 
							"OK", "", context.getResources().getString(R.string.answer_voice_command_enable).toUpperCase(), ">ACCESS", 
								"VIDEO 1", "@YPvid1_inst", 6, R.drawable.image_29_enableaccess,">ACCESS");					
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_NOTIF_ACCESS_MISSING) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_NOTIF_ACCESS_MISSING_text), 0, 0, "", 
								"OK","", context.getResources().getString(R.string.answer_voice_command_enable).toUpperCase(), ">ACCESS", 
								"VIDEO 1", "@YPvid1_inst", 6, R.drawable.image_40_nonotificationaccess, "");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_NOTIF_ACCESS_ANDROID10) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_NOTIF_ACCESS_ANDROID10_text), 0, 0, "", 
							"OK", "", context.getResources().getString(R.string.answer_voice_command_enable).toUpperCase(), ">ACCESS", 
								"VIDEO 1", "@YPvid1_inst", 6, R.drawable.image_29_enableaccess,">ACCESS");					
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_beginner) {
						// Shows the advanced-settings question as its text; the two extra buttons
						// open the advanced and beginner videos, and the figure shows the options
						// tab.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.askconfirmationadvancedsettings), 0, 0, "", context.getResources().getString(R.string.tab_continuehelp), "",
								context.getResources().getString(R.string.advanced), "@YPvid3_advanced", context.getResources().getString(R.string.beginner), "@YPvid3_beginner", 
								Integer.MAX_VALUE, R.drawable.image_4_beginner,">O");					
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_PERMESSI) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_PERMESSI_text_nolocal), 0, 0, "", context.getResources().getString(R.string.tab_continuehelp), "", 
								context.getResources().getString(R.string.tab_permissions), ">PERM", "VIDEO 1", "@YPvid1_inst", 
								Integer.MAX_VALUE, R.drawable.image_20_permessi,"");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_PERMESSI_TELEFONO) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_PERMESSI_TELEFONO_text), 0, 0, "", context.getResources().getString(R.string.tab_continuehelp), 
								">PERMTEL", context.getResources().getString(R.string.tab_permissions), ">PERM", "VIDEO 1", "@YPvid1_inst", Integer.MAX_VALUE, R.drawable.image_20_permessi,"");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_PERMESSI_CONTATTI) {
							openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_PERMESSI_CONTATTI_text), 0, 0, "", context.getResources().getString(R.string.tab_continuehelp), 
									">PERMCONTACTS", context.getResources().getString(R.string.tab_permissions), ">PERM", "VIDEO 1", "@YPvid1_inst", Integer.MAX_VALUE, R.drawable.image_20_permessi,"");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_PERMESSI_MICROFONO) {
							openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_PERMESSI_MICROFONO_text), 0, 0, "", context.getResources().getString(R.string.tab_continuehelp), 
									">PERMMIC", context.getResources().getString(R.string.tab_permissions), ">PERM", "VIDEO 1", "@YPvid1_inst", Integer.MAX_VALUE, R.drawable.image_20_permessi,"");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_PERMESSI_READ_WRITE) {
						openHelpDialog(context, forced,  m, context.getResources().getString(R.string.help_item_PERMESSI_READ_WRITE_text), 0, 0, "", context.getResources().getString(R.string.tab_continuehelp), 
								">PERMRW", context.getResources().getString(R.string.tab_permissions), ">PERM", "VIDEO 1", "@YPvid1_inst", Integer.MAX_VALUE, R.drawable.image_20_permessi,"");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_PERMESSI_READ_ATTIVITA) {
						openHelpDialog(context, forced,  m, context.getResources().getString(R.string.help_item_PERMESSI_READ_ATTIVITA_text), 0, 0, "", context.getResources().getString(R.string.tab_continuehelp), 
							">PERMATT", context.getResources().getString(R.string.tab_permissions), ">PERM", "VIDEO 1", "@YPvid1_inst", Integer.MAX_VALUE, R.drawable.image_20_permessi,"");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_CONFIGFILES) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_CONFIGFILES_text), 0, 0, "", 
								context.getResources().getString(R.string.tab_continuehelp), "",
								"", "", "", "",
								Integer.MAX_VALUE, R.drawable.image_34_dirandroid,"");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_CALENDAR) {
						// The figure runs >O14, opening the options page with nOptionStack 14.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_CALENDAR_text), 0, 0, "", context.getResources().getString(R.string.tab_continuehelp), "",
								"", "", "VIDEO 3b2.a", "@YPvid3b2a", 
								Integer.MAX_VALUE, R.drawable.image_39_calendar,">O14");
					}					
					else if (ActivityHelpTool.items[m] == R.string.help_item_LIMITIANDROID10) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_LIMITIANDROID10_text), 0, 0, "", "OK", "", 
								"", "", "", "",
								Integer.MAX_VALUE, R.drawable.image_35_android1011,"");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_ANDROID10RUNAPPS) {
						// Here the first button, OK, itself opens the overlay setting, while the
						// second, cancel, has no command and only closes the page.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_ANDROID10RUNAPPS_text), 0, 0, "", "OK", ">POVERLAY", 
								context.getResources().getString(R.string.cancel), "", "", "",
								Integer.MAX_VALUE, R.drawable.image_30_runapps, ">POVERLAY");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_ANDROID11RUNAPPS) {	
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_ANDROID11RUNAPPS_text), 0, 0, "", "OK", ">POVERLAY", 
								context.getResources().getString(R.string.cancel), "", "", "",
								Integer.MAX_VALUE, R.drawable.image_30_runapps, ">POVERLAY");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_DOZE) {
						// The battery page holds back up to 5 repeats; the middle button and the
						// figure both open the battery-optimization list.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_DOZE_text), 0, 0, "", context.getResources().getString( R.string.tab_continuehelp), "",
								context.getResources().getString(R.string.tab_removebatteryoptimization), ">BO", "VIDEO 1A", "@YPvid1A", 
								5, R.drawable.image_6_doze, ">BO");					
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_INTRO) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_INTRO_text), 0, 0, "", context.getResources().getString( R.string.tab_continuehelp), "",
								"VIDEO 10MIN", "@YPvid10MINS", context.getResources().getString(R.string.tab_suggestions), "@YPvidPRELUDE", 
								Integer.MAX_VALUE, R.drawable.image_3_important, ">MKNT");
					}
					else if ( ActivityHelpTool.items[m] == R.string.help_item_10MINS) {
						// This topic opens the video page at once and shows no help page, so it
						// leaves prev_index unchanged.
						TabHostActivity.goToYouTubePage(context, "vid10MINS");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_RIPETIZIONE_MESSAGGI) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_RIPETIZIONE_MESSAGGI_text), 0, 0, ""
								, context.getResources().getString(R.string.tab_continuehelp), "", 
								"", "", "VIDEO 3f3", "@YPvid_donotrepeat",
								Integer.MAX_VALUE, R.drawable.image_36_donotrepeat,"");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_speech) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_speech_text), 0, 0, ""
								, context.getResources().getString(R.string.tab_continuehelp), "", 
								"VIDEO 3g", "@YPvid3g", 
								context.getResources().getString(R.string.beginner), "@YPvid3_beginner",
								Integer.MAX_VALUE, R.drawable.image_7_tts, ">TTS");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_mail) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_mail_text), 0, 0, ""
								, context.getResources().getString(R.string.tab_continuehelp), "", "VIDEO 4",
								"@YPvid4_apps", context.getResources().getString(R.string.beginner), "@YPvid3_beginner",
								Integer.MAX_VALUE, R.drawable.image_9a_apps, ">A");
					}				
					else if (ActivityHelpTool.items[m] == R.string.help_item_sms) {
						// "xxx" in the text is replaced by the package name of the default SMS
						// app.
						// Without a default SMS app, "xxx" is replaced by an empty string.
						String smsPackage = Telephony.Sms.getDefaultSmsPackage(context);
						String s = context.getResources().getString(R.string.help_item_sms_text_nolocal).replace("xxx", smsPackage != null ? smsPackage : "");
						openHelpDialog(context, forced, m, s, 0, 0, "", 
								context.getResources().getString( R.string.tab_continuehelp), "", "VIDEO 4",
								"@YPvid4_apps", context.getResources().getString(R.string.beginner), "@YPvid3_beginner", 
								Integer.MAX_VALUE, R.drawable.image_9b_apps, ">A");
					}				
					else if (ActivityHelpTool.items[m] == R.string.help_item_whatsapp) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_whatsapp_text), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "", "VIDEO 4",
								"@YPvid4_apps", context.getResources().getString(R.string.beginner), "@YPvid3_beginner",
								Integer.MAX_VALUE, R.drawable.image_9c_apps, ">A");					
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_WA_vocals) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_WA_vocals_text)+"\n\n"+context.getResources().getString(R.string.note_WA_vocal_ANDROID11), 0, 0, "",
								context.getResources().getString(R.string.tab_continuehelp), "",
								"VIDEO 3f2", "@YPvid3f2", context.getResources().getString(R.string.beginner), "@YPvid3_beginner", 
								Integer.MAX_VALUE, R.drawable.image_10_wavocals,">O");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_otherapps) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_otherapps_text), 0, 0, ""
								, context.getResources().getString(R.string.tab_continuehelp), "", "VIDEO 4",
								"@YPvid4_apps",context.getResources().getString(R.string.beginner), "@YPvid3_beginner",
								Integer.MAX_VALUE, R.drawable.image_9_apps, ">A");
					}
					else if (ActivityHelpTool.items[m] == R.string.opt_warncallbutton) {
						// The text is the topic's own label in upper case, a blank line and the
						// explanation; the figure opens options page 50.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.opt_warncallbutton).toUpperCase()+"\n\n"+
								context.getResources().getString(R.string.opt_warncallenable_message), 0, 0, "",
								context.getResources().getString(R.string.tab_continuehelp), "", "VIDEO A1", "@YPvidA1", "VIDEO 3d", "@YPvid3d",
								Integer.MAX_VALUE, R.drawable.image_11_warncall, ">O50"); 
					}
					else if (ActivityHelpTool.items[m] == R.string.opt_warncallbutton_android9) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.opt_warncallbutton_android9).toUpperCase()+"\n\n"+
								context.getResources().getString(R.string.no_call_warning_if_android9), 0, 0, "",
								context.getResources().getString(R.string.tab_continuehelp), "", "VIDEO 3d", "@YPvid3d", "VIDEO A1", "@YPvidA1",
								Integer.MAX_VALUE, R.drawable.image_38_warncallandroid9, ">A"); 
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_widget) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_widget_text), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "", "VIDEO 3h1",
								"@YPvid3h1", context.getResources().getString(R.string.beginner), "@YPvid3_beginner",
								Integer.MAX_VALUE, R.drawable.image_12_widget, "");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_headset) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_headset_text), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "",						
								"VIDEO demo", "@YPvid3b3demo", "VIDEO 3b3", "@YPvid3b3",
								Integer.MAX_VALUE, R.drawable.image_14_headset,">O31");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_bluetooth) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_bluetooth_text), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "",						
								"VIDEO demo", "@YPvid3b3demo", "VIDEO 3b3", "@YPvid3b3",
								Integer.MAX_VALUE, R.drawable.image_15_bt,">O31");
					}				
					else if (ActivityHelpTool.items[m] == R.string.help_item_bluetoothconf) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_bluetoothconf_text), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "",						
								"VIDEO demo", "@YPvid3b3demo", "VIDEO 3b3", "@YPvid3b3",
								Integer.MAX_VALUE, R.drawable.image_16_btaudio,">O30");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_bluetooth_double_audio) {
						// The Bluetooth pages hold back only up to 3 repeats, and the figure opens
						// the Bluetooth settings.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_bluetooth_double_audio_text), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "",						
								"VIDEO demo", "@YPvid3b3demo", "VIDEO 3b3", "@YPvid3b3",
								3, R.drawable.image_18_btdoppio,">BTPAGE");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_bluetooth_BT_device_not_connected) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_bluetooth_BT_device_not_connected_text), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "",						
								"VIDEO demo", "@YPvid3b3demo", "VIDEO 3b3", "@YPvid3b3",
								3, R.drawable.image_18_btdoppio,">BTPAGE");
					}				
					else if (ActivityHelpTool.items[m] == R.string.help_item_bluetooth_phone_calls) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_bluetooth_phone_calls_text), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "",						
								"VIDEO demo", "@YPvid3b3demo", "VIDEO 3b3", "@YPvid3b3",
								3, R.drawable.image_19_btemul,">O");
					}				
					else if (ActivityHelpTool.items[m] == R.string.help_item_BtCarMono) {
						// The first extra button and the figure both run >MKBT.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_BtCarMono_text), 0, 0, ""
								, context.getResources().getString(R.string.tab_continuehelp), "",						
								"BTCARMONO", ">MKBT", "VIDEO 3b3", "@YPvid3b3",
								Integer.MAX_VALUE, R.drawable.image_21_btcarmono, ">MKBT");
					}				
					else if (ActivityHelpTool.items[m] == R.string.help_item_cancel_notification) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_cancel_notification_text), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "", 
								"VIDEO 3h", "@YPvid3h",  "VIDEO 4", "@YPvid4_apps",
								Integer.MAX_VALUE, R.drawable.image_21_cancelnotif, "");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_silence) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_silence_text), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "", "VIDEO 3b",
								"@YPvid3b", context.getResources().getString(R.string.beginner), "@YPvid3_beginner",
								Integer.MAX_VALUE, R.drawable.image_8_shake, ">O11");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_filter) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_filter_text), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "", 
								"", "", "VIDEO 4", "@YPvid4_apps",
								Integer.MAX_VALUE, R.drawable.image_27_filter,"");
					}				
					else if (ActivityHelpTool.items[m] == R.string.help_item_Arabic) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_Arabic_text), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "", 
								"", "", "YOUTUBE", "@YOUTUBE", 
								Integer.MAX_VALUE, 0,"");
					}				
					else if (ActivityHelpTool.items[m] == R.string.help_item_vocalcommands) {
						// Text and option message are joined with a space; the options button and
						// the figure both open options page 74.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_vocalcommands_text)+" "+
								context.getResources().getString(R.string.opt_vocalcommandmode_message), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "", 
								context.getResources().getString(R.string.tab_options),">O74", "VIDEO 3f1", "@YPvid3f1",
								Integer.MAX_VALUE, R.drawable.image_28_vocals,">O74");
					}				
					else if (ActivityHelpTool.items[m] == R.string.help_item_directreply) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_directreply_text), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "", 
								"VIDEO 3f1", "@YPvid3f1", "VIDEO 3f1.mm", "@YPvid3f1mm",
								Integer.MAX_VALUE, R.drawable.image_25_directreply,">O74");
					}				
					else if (ActivityHelpTool.items[m] == R.string.help_item_readingconfirmation) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_readingconfirmation_text), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "", 
								"VIDEO 3f1", "@YPvid3f1", "VIDEO 3f1.mm", "@YPvid3f1mm", 
								Integer.MAX_VALUE, R.drawable.image_24_readconf,">O74");
					}				
					else if (ActivityHelpTool.items[m] == R.string.help_item_vocalcommanderrors) {
						// The ### in the second text is replaced with blank lines, so only the
						// first text's separator, if any, splits off a title.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_vocalcommanderrors_text)+"\n\n"+context.getResources().getString(R.string.help_item_vocalcommanderror3_text).replace("###", "\n\n"), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "", 
								"VIDEO 3f1.mm", "@YPvid3f1mm",
							"VIDEO 3f1", "@YPvid3f1",
								Integer.MAX_VALUE, R.drawable.image_33_mixedmode,">O74");
					}				
					else if (ActivityHelpTool.items[m] == R.string.help_item_vocalcommanderror3) {
						// This page holds back up to 12 repeats.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_vocalcommanderror3_text), 0, 0, ""
								, context.getResources().getString( R.string.tab_continuehelp), "", 
								"VIDEO 3f1.mm", "@YPvid3f1mm",
							"VIDEO 3f1", "@YPvid3f1",
								12, R.drawable.image_33_mixedmode,">O74");
					}				
					else if (ActivityHelpTool.items[m] == R.string.help_item_java) {
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_java_text)+"\n\n"+
								context.getResources().getString(R.string.manual_java), 0, 0, "",
								context.getResources().getString(R.string.tab_continuehelp), "", "", "", "VIDEO 3j",
								"@YPvid3j", Integer.MAX_VALUE, R.drawable.image_31_java, "");
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_tasker) {
						// With both extra buttons given empty names, only the continue button is
						// shown.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_tasker_text), 0, 0, "",
								context.getResources().getString(R.string.tab_continuehelp), "", "", "",
								"", "",
								Integer.MAX_VALUE, R.drawable.image_32_tasker, "");					
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_error_AUTOTEST) {
						// AutoTest
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_error_AUTOTEST_text)+"\n\n"
								+context.getResources().getString(R.string.testo_errorservice), 0, 0, "", 
								"OK", "", context.getResources().getString(R.string.answer_voice_command_enable).toUpperCase(), ">ACCESS", 
									"SELF-TEST", ">SELFTEST", 6, R.drawable.image_29_enableaccess,">ACCESS");					
					}
					else if (ActivityHelpTool.items[m] == R.string.help_item_upgrade) {
						// Uses the same text and buttons as the automatic page shown after a
						// version change.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_upgrade_text), 0, 0, "", context.getResources().getString( R.string.tab_continuehelp), "",
						context.getResources().getString(R.string.tab_suggestions), "@YPvidPRELUDE", "YOUTUBE", "@YOUTUBE", 
						Integer.MAX_VALUE, R.drawable.image_26_restart,"");
					}

				} // valid help
				else {
					// Out-of-range m: the checks run in order and the first match wins. Missing
					// notification access is tested first, so that warning appears for any m,
					// including -1 or 10005, until access is granted. Each warning passes its
					// fixed id (10002, 10003, 10004), which onCreate gives the danger style.
					if (!TabHostActivity.hasNotificationAccess() || m==10002) {// does not have notification access - invitation to permit it
						openHelpDialog(context, forced, 10002, context.getResources().getString(R.string.testo_erroraccess), 0, 0, 
								"", "OK", ""
								,context.getResources().getString(R.string.answer_voice_command_enable).toUpperCase(), ">ACCESS", 
								"VIDEO 1", "@YPvid1_inst", 6, R.drawable.image_29_enableaccess,">ACCESS");											
					}
					else if (!NotificationService.isNotificationServiceRunning() ||m==10003 ) { // service is not running
						// Service-not-running is reached only once notification access is present.
						openHelpDialog(context, forced, 10003, context.getResources().getString(R.string.testo_errorservice), 0, 0, 
								"", "OK", ""
								,context.getResources().getString(R.string.answer_voice_command_enable).toUpperCase(), ">ACCESS", 
								"VIDEO 1", "@YPvid1_inst", 6, R.drawable.image_29_enableaccess,">ACCESS");											
					}
					else if ( NotificationService.initial_phase >= 2 && ( NotificationService.languageAvailability == -1 || NotificationService.languageAvailability == -2  || m==10004)) { // language not available
						// Requires initial_phase 2 or more plus a languageAvailability of -1 or -2
						// or an explicit 10004; the current ttsLanguageCode follows ERR_LANG so
						// the user sees which code failed.
						openHelpDialog(context, forced, 10004, context.getResources().getString(R.string.testo_errorlanguage)+"\n\nERR_LANG: "+TTSService.ttsLanguageCode, 0, 0, 
								"", "OK", ""
								,"SELF-TEST", ">SELFTEST", 
								"VIDEO 3g", "@YPvid3g", 6, R.drawable.image_7_tts,">TTS");		
					}
					else if (m==10005 && NotificationService.initial_phase >=8) {		
						// The volume warning 10005 appears only from initial_phase 8 on; an
						// earlier request falls through to the checks below.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.testo_errorvolume), 0, 0, "", context.getResources().getString( R.string.tab_continuehelp), "",
								"", "",
								"", "",
								Integer.MAX_VALUE, R.drawable.image_37_antisilent, "");
					}
					else if (m==10011 && NotificationService.initial_phase >=2) {	// TTS failure	
						// The TTS failure page 10011 needs initial_phase 2 or more.
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_TTSFailure_text), 0, 0, "", context.getResources().getString( R.string.tab_continuehelp), "",
								"", "",
								"VIDEO 3g", "@YPvid3g",
								Integer.MAX_VALUE, R.drawable.image_7_tts,">TTS");
					}					
					else if (m==10007 && warningRestart_stopped == false) {
						// avoid subsequent warnings					
						openHelpDialog(context, forced, 10007, context.getResources().getString(R.string.testo_errorrestart), 0, 0, 
								"", "OK", "", ""
								,"", "", "",
								Integer.MAX_VALUE, 0, "");
						// Set after the call whatever openHelpDialog returned, so the restart
						// warning is offered once per process even if it was held back.
						warningRestart_stopped = true;
					}	
					else if (m==10012 ) {
						// battery optimization
						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_DOZE_text), 0, 0, "", context.getResources().getString( R.string.tab_continuehelp), "",
								context.getResources().getString(R.string.tab_removebatteryoptimization), ">BO", "VIDEO 1A", "@YPvid1A", 
								6, R.drawable.image_6_doze, ">BO");	 				
					}

					else if ( !NotificationService.versionName.equals(NotificationService.storedversion) && NotificationService.initial_phase >= 8 ) {	 
						// The stored version is updated and persisted before the page opens, so
						// the upgrade note appears once per version change, and only from
						// initial_phase 8 on.
						NotificationService.storedversion = NotificationService.versionName;
						NotificationService.storedPreferences.setPreferenceStringVariable(context, "storedversion", NotificationService.storedversion);
						NotificationService.appendLog("ActivityHelpTool::checkHelpDialogue():storedversion:"+NotificationService.storedversion+" <> "+NotificationService.versionName);				

						openHelpDialog(context, forced, m, context.getResources().getString(R.string.help_item_upgrade_text), 0, 0, "", context.getResources().getString( R.string.tab_continuehelp), "",
								context.getResources().getString(R.string.tab_suggestions), "@YPvidPRELUDE", "YOUTUBE", "@YOUTUBE", 
								Integer.MAX_VALUE, R.drawable.image_26_restart,"");
					}			
					else if (m == -1) {
						// check for a recent app restart
						generated_next_help = -1;
						// m == -1 is the routine check: if the last restart was less than 300000
						// ms (5 minutes) ago and the warning has not been shown, 10007 is queued
						// for the next call instead of being opened now.
						if (!warningRestart_stopped) {
							if (tNow - NotificationService.lasttime_RESTART < 300000L) generated_next_help = 10007;							
						}
					} 
				}  // help auto generated
			} catch (Exception e) {
				Log.d(TAG,"ActivityHelpTool::checkHelpDialogue:ERROR:"+e.getMessage());
			}
			
		} // checkHelpDialogue

		/**
		 * Starts a help page unless it is held back. A request for the last launched index
		 * increments nHelpRetries and is dropped while the count is at most max_retries: with 6,
		 * the first six repeats are dropped and the seventh opens. Integer.MAX_VALUE thus holds a
		 * repeated page back until another index is launched. Then bNoMoreWarnings drops the
		 * request unless alwaysShow is set; this test comes after the counter, so dropped requests
		 * still count. Returns true once a launch was attempted, even if startActivity threw.
		 */
		public static boolean openHelpDialog(Context context, boolean alwaysShow, int index, String helptext, double dxarrow, double dyarrow, String arrowtext, 
			String but0_name, String but0_cmd, String but1_name, String but1_cmd, String but2_name, String but2_cmd, int max_retries, int helpimage, String cmdfig) {
		
		Log.d(TAG,"ActivityHelpTool::openHelpDialog:index:"+index+",prev_index:"+prev_index+",forced:"+alwaysShow);
		
		// With no context nothing can be started, so the request is dropped before the counters
		// are touched.
		if (context == null ) return false;
		if (index == prev_index) {				
			if (++nHelpRetries <= max_retries) return false; // this is a possible loop, do not repeat ignored help too frequently
		}
		
		if (NotificationService.bNoMoreWarnings && !alwaysShow) return false;

		// Recorded before the launch, so a launch that throws still counts as the last page shown.
		prev_index = index;
		nHelpRetries= 0;

		try {
			// Each parameter travels as an extra whose key matches what onCreate reads, with
			// helpid carrying index.
			Intent intent = new Intent(context, ActivityHelpTool.class);		
			intent.putExtra("helpid", index);				
			intent.putExtra("dxarrow", dxarrow);
			intent.putExtra("dyarrow", dyarrow);
			intent.putExtra("arrow_text", arrowtext);
			intent.putExtra("but0_name", but0_name);
			intent.putExtra("but1_name", but1_name);
			intent.putExtra("but2_name", but2_name);
			intent.putExtra("but0_cmd", but0_cmd);
			intent.putExtra("but1_cmd", but1_cmd);
			intent.putExtra("but2_cmd", but2_cmd);
			intent.putExtra("helptext", helptext);
			intent.putExtra("helpimage", helpimage);
			intent.putExtra("cmdfig", cmdfig);					
			// NEW_TASK lets a context that is not an Activity, such as a service, start the page;
			// CLEAR_TOP clears any activities above an existing instance in that task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} catch (Exception e) {
			Log.d(TAG,"ActivityHelpTool::openHelpDialog:ERROR:"+e.getMessage());
		}
		return true;
	} // openHelpDialog()

	/**
	 * Resets the TTS language to eng_ENG and persists it under choosenLanguageCode through the
	 * static context set in onCreate, then re-runs the language check with the caller's context.
	 */
	public static void doSetDefaultLanguage(Context context) {
		NotificationService.appendLog("NotificationService::doSetDefaultLanguage()");
		TTSService.ttsLanguageCode = "eng_ENG";
		NotificationService.storedPreferences.setPreferenceStringVariable(ActivityHelpTool.context, "choosenLanguageCode", TTSService.ttsLanguageCode);				
		NotificationService.appendLog("NotificationService::doSetDefaultLanguage:doCheckLanguage()");
		NotificationService.doCheckLanguage(context);		
	}
	
	/**
	 * Below API level 23 there is no overlay setting to open, so nothing happens; otherwise the
	 * system overlay page for this package opens with request code 2323.
	 */
	private void RequestPermissionOVERLAY() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName()));
            	startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
        } 
    }


}
