/*
 * Settings screen of the notification reader. It lists the option rows of the current menu level,
 * shows service and device status banners, and opens one dialog per option. Each dialog writes the
 * chosen values into static fields of NotificationService and TTSService, persists them through
 * storedPreferences and logs them with writeLogData. The menu level is
 * NotificationService.nOptionStack, and optionList works as its back stack. populateOptions
 * rebuilds modelList by walking the OPTIONS enum through checkOptionsFilter, and the row click
 * handler repeats that same filtered walk to map a row position back to its option. Because
 * adapter, modelList, context and the paused flag are static, onCreate must assign them before any
 * refresh or populateOptions call; local "Msg" broadcasts drive refreshes and dialogs only while
 * the screen is resumed.
 */
package com.telbevio.notify;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.telbevio.notify.NotificationService.AUDIOPROFILE;
import com.telbevio.notify.NotificationService.OPTIONS;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import org.apache.commons.lang3.StringEscapeUtils;


/**
 * Options screen showing service status, error banners and output icons. On resume it may open
 * help, battery or dictionary dialogs and run the startup self-test.
 
 *
 * Options screen that rebuilds its rows from the current NotificationService settings. Adapter,
 * model list and context are static, so every instance shares them, and they must be assigned
 * before populateOptions runs.
 
 *
 * Activity that shows the per-option settings dialogs. Values live in NotificationService and
 * TTSService static fields, are persisted through storedPreferences, and each change is logged
 * with writeLogData.
 
 */
public class OptionsActivity extends Activity {

	/**
	 * Shared adapter over modelList. It is static so that populateOptions can notify it from any
	 * instance. onCreate creates it, so it stays null until the first onCreate has run.
	 */
	private static CustomOptionsAdapter adapter;
 // Options
	
	
	private static Context context;
	/**
	 * Starts true, so any broadcast that arrives before the first onResume is ignored. onResume
	 * clears it and onPause sets it again, which limits the receiver to the time this screen is in
	 * the foreground.
	 */
	private static boolean isPaused = true;
	/**
	 * Lower-cased text of the filter box. Each keystroke rewrites it and then repopulates the
	 * list. refresh resets it to empty whenever the current level is not the search level -1.
	 */
	public static String lookfor_text = "";
	/**
	 * Rows currently shown, in display order. populateOptions clears and refills it, so a list
	 * position is also an index into this list and into the filtered OPTIONS walk.
	 */
	private static ArrayList<Model> modelList;
	/**
	 * Handler on the main looper. Entering a submenu uses it to postpone populateOptions by 250 ms
	 * instead of rebuilding inside the click callback.
	 */
	private static Handler handlerDelayButton = new Handler(Looper.getMainLooper());

	/**
	 * The options ListView. The back button, the logo and onBackPressed restore its scroll
	 * position from the two fields below.
	 */
	ListView list;

	/**
	 * First visible row, saved just before a submenu is entered. Only one value is kept, so
	 * entering a second submenu overwrites the position saved for the first.
	 */
	private int listOriginalIndex = 0;
	/**
	 * Pixel offset of the first visible child below the list padding, saved together with
	 * listOriginalIndex. It is 0 when the list had no child view.
	 */
	private int listOriginalTop = 0;

	/**
	 * Snapshot of the four audio profile flags. onCreate fills it, and the audio profile dialog's
	 * test button fills it again before it writes the untested choices into NotificationService.
	 */
	Boolean tmpaudioProfileInCallMode=true; 	        
	Boolean tmpaudioProfileVoicecallMode=true; 	        
	Boolean tmpaudioProfileNoSpeakerManaged=true;    	        
	Boolean tmpaudioProfileSpeakerMode=false;

	String lastcommandphoneemulation="ON";
	/**
	 * File name offered when the configuration directory holds no matching file.
	 * reloadFilesListInSpinner shows it for the backup and code editor dialogs only.
	 */
	public String defaultconffilename="default";

	/**
	 * Becomes true once the add button has swapped the file spinner for the name edit box. The
	 * backup and code dialogs then read the file name from the edit box instead of the spinner.
	 * Opening either dialog resets it to false.
	 */
	private boolean spinnermodeText=false;

	String TAG = "NOTIFY";

	/**
	 * Receiver for local "Msg" broadcasts. It dispatches on the "type" extra to a refresh, the
	 * language picker, the volume dialog, a repopulate, or the overlay permission screen.
	 */
	private BroadcastReceiver onNotice= new BroadcastReceiver() {
		@Override
		public void onReceive(final Context ctxt, Intent i) {
			// Broadcasts that arrive while the screen is paused are dropped, not queued. The
			// screen catches up through the populateOptions and refresh calls in onResume.
			if (isPaused)
				return;

			String type=i.getStringExtra("type");
			// "updatemedia" only redraws. refresh recomputes the output icon, the banners and the
			// status lines, and then repopulates the rows.
			if (type.equals("updatemedia")) {
				refresh();
			} else if (type.equals("setlanguage")) {
				try {
					int j = 0;
					// The display names are built in localeList order, so the index the dialog
					// reports is also the index into localeList.
					String[] items1 = new String[NotificationService.localeList.size()];
					for (Locale loc : NotificationService.localeList) {
						items1[j] = loc.getDisplayName();
						j++;						
					}

					// The dialog uses the static activity context. localeListSelected preselects
					// the current entry.
					new AlertDialog.Builder(getCustomAppContext())
					.setSingleChoiceItems(items1, NotificationService.localeListSelected, new DialogInterface.OnClickListener() {
						// Each tap applies at once and does not wait for OK. The language code is
						// joined from the ISO3 language and country, for example Italian in Italy
						// gives "ita_ITA". It is then checked with doCheckLanguage and persisted
						// as "choosenLanguageCode".
						public void onClick(final DialogInterface dialog, final int idx) {
							NotificationService.appendLog("OptionsActivity::optiondialog("+idx+")");

							TTSService.ttsLanguageCode=NotificationService.localeList.get(idx).getISO3Language().toString()+"_"+NotificationService.localeList.get(idx).getISO3Country().toString();
							NotificationService.doCheckLanguage(ctxt);

							NotificationService.storedPreferences.setPreferenceStringVariable(ctxt, "choosenLanguageCode", TTSService.ttsLanguageCode);
							
						};
					})                                
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						// The choice has already been stored by the tap above, so OK only logs the
						// final code and rebuilds the rows that show it. The dialog is not
						// cancelable and offers no way to undo a tap.
						public void onClick(final DialogInterface dialog, final int whichButton) {                                                   

							StoredPreferences.writeLogData(ctxt,"SETOPTION", NotificationService.OPTIONS.TTSLANG +":"+TTSService.ttsLanguageCode+";"+ctxt.getResources().getString(NotificationService.OPTIONS.TTSLANG.option_text));
							
							populateOptions();
						}
					})
					.setCancelable(false)
					.setTitle(getCustomAppContext().getResources().getString(R.string.set_language))
					.create().show();
				} catch (Exception e)
				{
					NotificationService.appendLog("OptionsActivity::onNotice(setlanguage):ERROR:"+e.getMessage());
				}  			
			} else if (type.equals("managevolumes")) {
				// Opens the same six-stream volume dialog as the volumes image button.
				manageVolumesDialog();			
			} else if (type.equals("refreshoptions")) {
				// Sent when the option set or its values changed elsewhere. The rows are rebuilt
				// without touching the banners.
				populateOptions();
			} else if (type.equals("setwriteoverotherapps")){

				// The overlay permission screen exists only from API 23. On older devices this
				// broadcast does nothing. The request code is shared with ActivityHelpTool.
				if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) {
					Intent permit = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
					startActivityForResult(permit, ActivityHelpTool.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
				}


			}   
		} 


	};


	/**
	 * Returns the last OptionsActivity that ran onCreate. It is used as the dialog context
	 * throughout, and it is null before any onCreate.
	 */
	public static Context getCustomAppContext()
	{ return (Context) context; }

	/**
	 * Builds the screen: it wires the banner and toolbar handlers, the filter box, the list and
	 * its adapter, and the volume bar. It then derives the audio profile and registers the
	 * broadcast receiver. The static fields are assigned here, so this method must run before any
	 * refresh or populateOptions.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NotificationService.appendLog("OptionsActivity::onCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		// context is assigned before every listener below, because those listeners and the dialogs
		// read it.
		context = this;

		// Warning texts open the matching help dialogue when touched
		TextView tes = (TextView) findViewById(R.id.errorservicetext);
		// Each banner opens its own help entry. prev_index is reset to 0 before every
		// checkHelpDialogue call with true, the same pattern used by all help launches in this
		// class.
		TextView tes1 = (TextView) findViewById(R.id.errorlanguagetext);
		TextView tes2 = (TextView) findViewById(R.id.errorvolumetext);
		TextView tes3 = (TextView) findViewById(R.id.errorbatteryopttext);
		tes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelpTool.prev_index = 0;
				// refresh puts one of two strings into this banner, and the click compares the
				// current text to pick the matching help entry.
				if (tes.getText().equals(getResources().getString(R.string.testo_erroraccess_breve))) {
					ActivityHelpTool.checkHelpDialogue(context, 10002, true);
				} else {
					ActivityHelpTool.checkHelpDialogue(context, 10003, true);
				}
			}
		});
		tes1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelpTool.prev_index = 0;
				ActivityHelpTool.checkHelpDialogue(context, 10004, true);
			}
		});
		tes2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelpTool.prev_index = 0;
				ActivityHelpTool.checkHelpDialogue(context, 10005, true);
			}
		});
		tes3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelpTool.prev_index = 0;
				ActivityHelpTool.checkHelpDialogue(context, 10012, true);
			}
		});
		// Menu system level warnings
		TextView tes4 = (TextView) findViewById(R.id.signalspecialmodes);
		// Touching the special-modes banner deletes the saved crash trace and refreshes first. The
		// help shown afterwards is for whatever warning getSpecialWarnings reports after that
		// deletion.
		tes4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					deleteFile("stack.trace.txt");
					refresh();
				} catch (Exception e) {
				}
				// getSpecialWarnings returns an array whose element 0 is the text, element 1 a
				// numeric code and element 2 a kind marker; only the code is used here.
				int nWarningIndex = Integer.parseInt(NotificationService.getSpecialWarnings(context)[1]);
				// Map the warning code to its help item index, if listed
				int i;
				// Linear search for the warning code inside ActivityHelpTool.items. When the loop
				// stops early, i is the position of the code.
				for (i = 0; i < ActivityHelpTool.items.length && ActivityHelpTool.items[i] != nWarningIndex; i++) {
				}
				// A found code is replaced by its position, and an unlisted code is passed on
				// unchanged. With items {X, 700, Y}, code 700 becomes help index 1, while code 900
				// stays 900.
				int nHelpIndex = (i < ActivityHelpTool.items.length) ? i : nWarningIndex;
				ActivityHelpTool.prev_index = 0;
				ActivityHelpTool.checkHelpDialogue(context, nHelpIndex, true);
				// The counter is cleared before the second refresh, so the banner is recomputed
				// without the warnings it fed.
				TTSService.nerrors3or7 = 0;
				refresh();
			}
		});

		final EditText lf = findViewById(R.id.editFilter);

		lf.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The text is read from the field instead of from s, and it is lower-cased before
				// the rows are rebuilt. The field is visible only at level -1.
				lookfor_text = lf.getText().toString().toLowerCase();
				populateOptions();
			}
			@Override
			public void afterTextChanged(Editable s) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		});

		// A new list and adapter replace the static ones, so the most recently created instance
		// owns the rows that populateOptions fills.
		modelList = new ArrayList<Model>();
		// The adapter gets the application context and the activity context. The boolean is passed
		// as it stands.
		adapter = new CustomOptionsAdapter(getApplicationContext(),modelList, true, context);

		list = (ListView) findViewById(R.id.list);
		// Binds the Adapter to the ListView
		list.setAdapter(adapter);

		View activity_options = findViewById(R.id.activity_options);
		// The background colours follow the dark theme flag and are read once here, so a theme
		// change takes effect only when the activity is recreated.
		if (!NotificationService.bDarkTheme) {
			activity_options.setBackgroundColor(getResources().getColor(R.color.backTabColorL));
			list.setBackgroundColor(getResources().getColor(R.color.listBgColorL));
		} else {
			activity_options.setBackgroundColor(getResources().getColor(R.color.backTabColorD));
			list.setBackgroundColor(getResources().getColor(R.color.listBgColorD));
			}

		//
		// Acts on the touched option according to its type
		//
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Maps the tapped position back to an option and acts on it by type: a checkbox
			// toggles, a button either runs a special action or enters a submenu, and a selection
			// opens a dialog or a special handler.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NotificationService.appendLog("onItemSelected(" + position + ")");
				// The walk uses the same enum order and the same checkOptionsFilter test as
				// populateOptions. The n-th option that passes the filter is therefore the n-th
				// row. If only options 0, 3 and 5 pass, position 2 maps to option 5.
				NotificationService.OPTIONS[] list1 = NotificationService.OPTIONS.values();
				int ifltered_position = 0;
				for (NotificationService.OPTIONS op1 : list1) {
					if (NotificationService.checkOptionsFilter(context, op1)) {
						if (position == ifltered_position) {
							// For a checkbox row, the current state is read from the model built
							// by populateOptions. It is inverted, applied through setOption, and
							// the rows are rebuilt to show the new state.
							if (op1.type == NotificationService.OPTIONTYPE.CHECKBOX) {
								Model model = (Model) modelList.get(position);
								boolean val = !model.getNotifyStatus();
								NotificationService.setOption(context, model.getOption(), val);
								populateOptions();
							} else if ((op1.type == NotificationService.OPTIONTYPE.BUTTON) || (op1.type == NotificationService.OPTIONTYPE.BUTTONWCHK)) {
							// The next_stack values 1000 to 1003 are actions, not menu levels:
							// 1000 goes to the first tab, 1001 switches the expert level, 1002
							// goes to the third tab, and 1003 asks TabHostActivity for the
							// password. Any other value is a submenu level.
							if (op1.next_stack == 1000) {
								TabHostActivity.switchTab(0);
								String msgtoshow = OptionsActivity.this.getResources().getString(R.string.home_request);
								Toast.makeText(context, msgtoshow, Toast.LENGTH_LONG).show();
							} else if(op1.next_stack == 1001)  {
								// Any positive expert level becomes -10, and any other value
								// becomes -1. The value is stored and the options tab is reloaded
								// through TabHostActivity.reload(1).
								if (NotificationService.nExpertLevel > 0) {
									NotificationService.nExpertLevel = -10;
								} else {
									NotificationService.nExpertLevel = -1;
								}
								NotificationService.storedPreferences.setPreferenceIntVariable(context, "nExpertLevel", NotificationService.nExpertLevel);
								((TabHostActivity) TabHostActivity.getCustomAppContext()).reload(1);
							} else if (op1.next_stack == 1002) {
								// Switches directly to tab index 2.
								TabHostActivity.switchTab(2);
							} else if(op1.next_stack == 1003) {
								((TabHostActivity) TabHostActivity.getCustomAppContext()).checkpassword();
							} else {
								// Pushes the current level before entering the new one. The back
								// button, the logo and onBackPressed pop from this list.
								NotificationService.optionList.add(NotificationService.nOptionStack);
								NotificationService.nOptionStack = op1.next_stack;
								// The scroll position is saved so that the way back can restore it
								// with setSelectionFromTop.
								listOriginalIndex = list.getFirstVisiblePosition();
								View v = list.getChildAt(0);
								// Subtracting the top padding gives the offset that
								// setSelectionFromTop expects. A list without child views falls
								// back to 0.
								listOriginalTop = (v == null) ? 0 : (v.getTop() - list.getPaddingTop());

								// The rebuild is posted 250 ms later on the main handler. An
								// exception in it is logged and does not reach the click dispatch.
								handlerDelayButton.postDelayed(new Runnable() {
									@Override
									public void run() {
									try {
										populateOptions();
									} catch (Exception e) {
										NotificationService.appendLog("OptionsActivity::handlerDelayButton:ERROR:" + e.getMessage());
									}
									}
								}, 250);
							}
						} else if(op1.type == NotificationService.OPTIONTYPE.SELECTION) {
							// For selection rows, two IDs have fixed behaviour (sharing the crash
							// trace and showing a toast). Every other selection goes to
							// optiondialog.
							if (  op1.ID == NotificationService.OPTIONS.INSPECTSTACK.ID ) {
								FileInputStream fIn = null;
								InputStreamReader isr = null;
								String data = "";

								try {
									// A missing trace file throws FileNotFoundException, which the
									// outer catch turns into a plain return with nothing shared.
									fIn = openFileInput("stack.trace.txt");
									isr = new InputStreamReader(fIn);
									try {
										BufferedReader reader = new BufferedReader(isr);
										String line;
										// Every line is appended with "\n", so a file of lines a
										// and b gives "a\nb\n".
										while ((line = reader.readLine()) != null) {
											data = data + line + "\n";
										}
									} catch (FileNotFoundException e) {
										NotificationService.appendLog("OptionsActivity:OPTIONS.INSPECTSTACK:ERROR:" + e.getMessage());
									} catch (IOException e) {
										NotificationService.appendLog("OptionsActivity:OPTIONS.INSPECTSTACK:ERROR:" + e.getMessage());
									}
									// Closing the reader also closes the underlying
									// FileInputStream. A failure to close is ignored.
									try { isr.close(); } catch (IOException e) { }
								} catch (FileNotFoundException e) {
									return;
								}
								// ACTION_SEND with the message/rfc822 type is the usual way to
								// offer mail apps only. A chooser is always shown.
								final Intent i = new Intent(Intent.ACTION_SEND);
								String aMessage = "Mail this to reports@mail.example: \n" + data + "\n";
								i.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});
								i.putExtra(Intent.EXTRA_TEXT, aMessage);
								i.putExtra(Intent.EXTRA_SUBJECT, "FNR Stack Error report");
								i.setType("message/rfc822");
								startActivity(Intent.createChooser(i, "Title:"));
								try {
									// The trace is deleted right after the chooser starts. The
									// next populateOptions therefore drops the row back to user
									// level 2.
									deleteFile("stack.trace.txt");
								} catch (Exception e) {
									// do nothing
								}
							} else if (  op1.ID == NotificationService.OPTIONS.OTHERSTOMUTE.ID ) {
								// This row only shows its descriptive message as a long toast.
								String msgtoshow = OptionsActivity.this.getResources().getString(op1.option_message);
								Toast.makeText(context, msgtoshow, Toast.LENGTH_LONG).show();
							} else {
								// Passes the row position. optiondialog compares its argument with
								// the OPTIONS ID fields, which populateOptions refreshes through
								// OPTIONS.refreshID before it builds the rows.
								optiondialog(position);
							}
						}
						// Only one option can match the position, so the walk stops here.
						return;
						} else {
							// Only options that pass the filter advance the row counter, which
							// keeps it aligned with the rows in modelList.
							ifltered_position++;
						}
					}
				}
			}

		});

		// A long press opens the option dialog for any row type, including checkbox rows, which
		// have no dialog on a normal tap.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				NotificationService.appendLog("setOnItemLongClickListener(" + position + ")");
					optiondialog(position);
				// Returning true consumes the long press, so the normal click handler does not
				// fire for the same touch.
				return true;

			}
		});

		// Display version text
		String strVersion = "";
		// A failed lookup leaves the version label empty and is only logged.
		try {
			strVersion = "Ver. " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception ee) {
			NotificationService.appendLog("OptionsActivity::OnCreate:getPackageVersion:" + ee.getMessage());
		}
		TextView textVersion = findViewById(R.id.textVersion);
		textVersion.setText(strVersion);

		// Notification volume bar
		SeekBar volumeBar = (SeekBar) findViewById(R.id.volumebar);
		// volumeNotif is a percentage from 0 to 100. It is cast to int because the bar's progress
		// is an int.
		volumeBar.setProgress((int) NotificationService.volumeNotif);
		((TextView) findViewById(R.id.volumeperc)).setText(NotificationService.volumeNotif + "%");
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Dragging changes volumeNotif and its label live. Saving and applying the value
				// to the audio stream wait for onStopTrackingTouch.
				NotificationService.volumeNotif = progress;
				TextView volumePerc = (TextView) findViewById(R.id.volumeperc);
				volumePerc.setText(NotificationService.volumeNotif + "%");
				// Progress above 5 draws in the normal blue. Values from 0 to 5 turn the bar, the
				// thumb and the label red.
				if (progress > 5) {
					seekBar.getProgressDrawable().setColorFilter(Color.rgb(45, 181, 231), PorterDuff.Mode.SRC_IN);
					seekBar.getThumb().setColorFilter(Color.rgb(45, 181, 231), PorterDuff.Mode.SRC_IN);
					volumePerc.setTextColor(Color.BLACK);
				} else {
					// very low volume is shown in red
					seekBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
					seekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
					volumePerc.setTextColor(Color.rgb(255, 80, 80));
				}
				NotificationService.appendLog("OptionsActivity::onProgressChanged:volume:" + NotificationService.volumeNotif);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				NotificationService.appendLog("OptionsActivity::onStopTrackingTouch:volume:" + NotificationService.volumeNotif);
				// The percentage is persisted as a long under "volume" when the finger lifts.
				NotificationService.storedPreferences.setPreferenceLongVariable(context, "volume", NotificationService.volumeNotif);
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
					int streamMaxVolume = audioManager.getStreamMaxVolume(TTSService.NotificationAudio);
					// The percentage is scaled to the stream's own step count with integer maths.
					// 70% of a 15-step stream gives 70 * 15 / 100 = 10.
					long streamVolume = NotificationService.volumeNotif * streamMaxVolume / 100L;
					// Flag 0 changes the volume without showing the system volume panel.
					audioManager.setStreamVolume(TTSService.NotificationAudio, (int) streamVolume, 0);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
		});

		ImageButton imageOutput = (ImageButton)findViewById(R.id.imageOutput);
		ImageButton imageBluetoothButton = (ImageButton)findViewById(R.id.imageBluetoothButton);
		ImageButton imageVolumesButton = (ImageButton)findViewById(R.id.imageVolumesButton);
		ImageButton imageHelp =  (ImageButton)findViewById(R.id.imageHelp);
		ImageButton imageHelpToolbar = (ImageButton)findViewById(R.id.imageHelpToolbar);
		ImageButton imageHelpVideo =  (ImageButton)findViewById(R.id.imageHelpVideo);
		ImageButton buttonBack = (ImageButton)findViewById(R.id.buttonback);
		ImageButton imageLogo = (ImageButton)findViewById(R.id.imagelogo);

		// Press feedback only. ACTION_DOWN tints the icon and ACTION_UP or ACTION_CANCEL clears
		// it. Returning false lets the click listener still run. The other toolbar buttons repeat
		// this handler.
		imageOutput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						imageOutput.setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP);

						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						imageOutput.clearColorFilter();
						break;
					}
				}
				return false;
			}
		});

		imageOutput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles ENABLE through setOption, redraws the home-screen widget and then
				// rebuilds the rows, so all three show the same state.
				boolean val = !NotificationService.benabled;
				NotificationService.setOption(context, NotificationService.OPTIONS.ENABLE, val);
				NotificationService.appendLog("OptionsActivity::imageOutput.setOnClickListener:updateWidgetViews()");
				NotificationWidgetProvider.updateWidgetViews(context);
				populateOptions();
			}
		});
		imageBluetoothButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						imageBluetoothButton.setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						imageBluetoothButton.clearColorFilter();
						break;
					}

				}
				return false;
			}
		});
		imageBluetoothButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system Bluetooth settings and logs the visit.
				Intent i = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(i);
				StoredPreferences.writeLogData(context, "SETOPTION", "BLUETOOTH DIALOG" + ";" + context.getResources().getString(R.string.tab_options));
			}
		});
		imageVolumesButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						imageVolumesButton.setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						imageVolumesButton.clearColorFilter();
						break;
					}
				}
				return false;
			}
		});

		// Same volume dialog that a "managevolumes" broadcast opens.
		imageVolumesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manageVolumesDialog();
			}
		});

		imageHelp.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						imageHelp.setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						imageHelp.clearColorFilter();
						break;
					}
				}
				return false;
			}
		});
		imageHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help choice dialog is opened on the TabHostActivity context rather than on
				// this activity.
				TabHostActivity.openHelpChoiceDialog(TabHostActivity.getCustomAppContext());
			}
		});
		imageHelpToolbar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						imageHelpToolbar.setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						imageHelpToolbar.clearColorFilter();
						break;
					}
				}
				return false;
			}
		});
		imageHelpToolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The string argument is a page key that TabHostActivity.goToYouTubePage resolves.
				TabHostActivity.goToYouTubePage(context, "vid3a");
			}
		});

		imageHelpVideo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						imageHelpVideo.setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						imageHelpVideo.clearColorFilter();
						break;
					}
				}
				return false;
			}
		});
		imageHelpVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TabHostActivity.goToYouTubePage(context, "vid3_advanced");
			}
		});
		// Pops one level: the top of optionList becomes the current level, or 0 when the list is
		// empty. The top entry is then removed, the rows are rebuilt and the saved scroll position
		// is restored.
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				NotificationService.nOptionStack = (NotificationService.optionList.size() > 0)? NotificationService.optionList.get(NotificationService.optionList.size() - 1):0;
				if (NotificationService.optionList.size() > 0) {
					NotificationService.optionList.remove(NotificationService.optionList.size() - 1);
				}
				populateOptions();
				list.setSelectionFromTop(listOriginalIndex, listOriginalTop);
			}
		});
		imageLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageButton buttonBack = (ImageButton) findViewById(R.id.buttonback);
				// The logo acts as a back button only while the back button is visible, which
				// populateOptions limits to levels above 0.
				if (buttonBack.getVisibility() == View.VISIBLE) {
					NotificationService.nOptionStack = (NotificationService.optionList.size() > 0) ? NotificationService.optionList.get(NotificationService.optionList.size() - 1) : 0;
					if (NotificationService.optionList.size() > 0) {
						NotificationService.optionList.remove(NotificationService.optionList.size() - 1);
					}
					populateOptions();
					list.setSelectionFromTop(listOriginalIndex, listOriginalTop);
				}
			}
		});

		// Derives the profile from the four stored flags. Speaker mode wins. In-call plus voice
		// plus no-speaker-managed gives PROFILE1, in-call plus voice without it gives PROFILE2,
		// and anything else gives PROFILE3. The audio profile dialog's OK handler uses the same
		// mapping.
		if (NotificationService.audioProfileSpeakerMode) {
			NotificationService.audioProfile = NotificationService.AUDIOPROFILE.SPEAKER;
		} else if (NotificationService.audioProfileInCallMode && NotificationService.audioProfileVoicecallMode && NotificationService.audioProfileNoSpeakerManaged) {
			NotificationService.audioProfile = NotificationService.AUDIOPROFILE.PROFILE1; //profile1 is top
		} else if (NotificationService.audioProfileInCallMode && NotificationService.audioProfileVoicecallMode && (!NotificationService.audioProfileNoSpeakerManaged)) {
				NotificationService.audioProfile = NotificationService.AUDIOPROFILE.PROFILE2;
		} else {
			NotificationService.audioProfile = NotificationService.AUDIOPROFILE.PROFILE3;
		}
		// These copies match the live flags here. The audio profile test button refreshes them
		// later.
		tmpaudioProfileInCallMode = NotificationService.audioProfileInCallMode;
		tmpaudioProfileVoicecallMode =	NotificationService.audioProfileVoicecallMode;
		tmpaudioProfileNoSpeakerManaged = NotificationService.audioProfileNoSpeakerManaged;
		tmpaudioProfileSpeakerMode = NotificationService.audioProfileSpeakerMode;

		NotificationService.appendLog("OptionsActivity::registerReceiver()");
		// Registered here and removed in onDestroy, so the receiver lives as long as the activity
		// even while paused. isPaused filters those paused deliveries.
		LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, new IntentFilter("Msg"));
	}

	/**
	 * Restarts this activity with its original intent. finish comes first, then startActivity, and
	 * both are framed by overridePendingTransition(0, 0) plus the no-animation flag so that no
	 * transition is drawn.
	 */
	public void reload() {
		final Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	// On destroy we must unregister
	@Override
	protected void onDestroy() {
		NotificationService.appendLog("OptionsActivity::onDestroy()");
		NotificationService.appendLog("- MessageActivity::unregisterReceiver()");
		// Matches the registration in onCreate. Without it the LocalBroadcastManager would keep a
		// reference to the destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
		super.onDestroy();
	}

    @Override
    protected void onPause() {
        NotificationService.appendLog("OptionsActivity::onPause()");
        // From now on the receiver ignores broadcasts until onResume.
        isPaused = true;
        super.onPause();
    }
    @Override
    protected void onResume() {
        NotificationService.appendLog("OptionsActivity::onResume()");
        // Order matters here. The screen is unpaused, the rows and status are rebuilt, and then at
        // most several dialogs may stack: the options help, the permission or battery prompt, the
        // dictionary conversion and the self-test toast.
        isPaused = false;
        populateOptions();
        refresh();

        // Help on Options Started
        ActivityHelpTool.checkHelpDialogue(context, -1, false);

        // Battery Options
        if (TabHostActivity.hasNotificationAccess()) {
            // The permission and battery checks run only once notification access exists and on
            // API 23 or newer.
            PowerManager Battery_pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if ((Battery_pw != null) && (android.os.Build.VERSION.SDK_INT >= 23)) {
                // A missing phone-state permission takes precedence. Its help entry is opened
                // forcibly, and the battery prompt waits for a later resume.
                if (!TabHostActivity.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                    int i=0;
                    // Finds the help index of the phone permission entry. If it is not listed, i
                    // ends at items.length and that value is passed on.
                    for (i=0; i<ActivityHelpTool.items.length; i++) {
                        if (ActivityHelpTool.items[i] == R.string.help_item_PERMESSI_TELEFONO) { break; }}
                    ActivityHelpTool.prev_index = 0;
                    ActivityHelpTool.checkHelpDialogue(context, i, true);
                } else
                 if (!Battery_pw.isIgnoringBatteryOptimizations(NotificationService.app_local)) {
                    // Unlike the banner click, this call passes false as the last argument.
                    ActivityHelpTool.checkHelpDialogue(context, 10012, false);
                }
            }
        }

        // Adjust Dictionary: move pending sequences to remove into the substitution dictionary
        if (!NotificationService.sequenceToRemove.equals("")) {
            // Substitution is switched off and persisted before the dialog appears, so it stays
            // off even if the dialog is dismissed.
            NotificationService.bSubstitution = false;
            NotificationService.storedPreferences.setPreferenceBooleanVariable(context, "bSubstitution", NotificationService.bSubstitution);
            final AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(getResources().getString(R.string.opt_rimuovisequenzebutton));
            alert.setMessage(getResources().getString(R.string.opt_rimuovisequenze_warning));
            // Only a continue button is offered. Dismissing the dialog leaves sequenceToRemove
            // untouched, so the next onResume asks again.
            alert.setPositiveButton(R.string.tab_continuehelp, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Before appending, the dictionary's runs of carriage returns
                                    // and line feeds collapse into single "\n". "a\r\n\r\nb"
                                    // becomes "a\nb".
                                    String sequenceToRemove = "";
                                    // convert to INCORPORATE IN DICTIONARY
                                    NotificationService.substitutionDictionary = NotificationService.substitutionDictionary.replaceAll("[\r\n]+", "\n");
                                    // Every "$" becomes "\$" and every "^" becomes "\^" across the
                                    // whole existing dictionary, each time this conversion is
                                    // accepted.
                                    NotificationService.substitutionDictionary = NotificationService.substitutionDictionary.replace("$","\\$");
                                    NotificationService.substitutionDictionary = NotificationService.substitutionDictionary.replace("^","\\^");
                                    // Blank lines are skipped because StringTokenizer returns no
                                    // empty tokens.
                                    StringTokenizer parts = new StringTokenizer(NotificationService.sequenceToRemove, "\n");
                                    while (parts.hasMoreTokens()) {
                                        sequenceToRemove = parts.nextToken();
                                        // Each pending sequence becomes its own dictionary line
                                        // ending in ">" with nothing after it. A pending
                                        // "abc\nxyz" appends "\nabc>\nxyz>".
                                        NotificationService.substitutionDictionary = NotificationService.substitutionDictionary + "\n" + sequenceToRemove + ">";
                                    }
                                    // The pending list is cleared and both strings are persisted,
                                    // so the conversion runs only once per accumulated list.
                                    NotificationService.sequenceToRemove = "";
                                    NotificationService.storedPreferences.setPreferenceStringVariable(context, "sequenceToRemoveNew", NotificationService.sequenceToRemove);
                                    NotificationService.storedPreferences.setPreferenceStringVariable(context, "substitutionDictionary", NotificationService.substitutionDictionary);
                                } catch (Exception e) {
                                    NotificationService.appendLog("OptionsActivity::onResume(AdjustDictionary):ERROR:" + e.getMessage());
                                }
                        }
            });
            alert.show();
        }

        // SELF-TEST
        if ((NotificationService.bFirstRun) && (NotificationService.initial_phase>=8)) {
            // bFirstRun is cleared before anything that may throw, so a failing self-test is not
            // retried on the next resume. It runs only when initial_phase has reached 8.
            try {
                NotificationService.bFirstRun = false;
                if (NotificationService.bSelfTestAtStartup) {
                    Toast.makeText(context, "SELF-TEST in progress...", Toast.LENGTH_SHORT).show();
                    // The ticker is built from the current time and a fixed tag, and it is passed
                    // as the notification text to sendNotification.
                    String ticker = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()) + " (com.telbevio.notify) SELF-TEST";
                    NotificationService.sendNotification(context, NotificationService.notificationTitle, ticker);
                    // The sent counter is reset, then set to 1 with the current time, so the
                    // self-test counts as one sent notification.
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

        // super.onResume runs last, after all the work above.
        super.onResume();
    } // onResume

    /**
     * Recomputes the status area: the output and Bluetooth icons, the banners, the status,
     * Bluetooth and position lines, and the filter field. It then rebuilds the rows, so calling
     * refresh also covers populateOptions.
     */
    protected void refresh() {
        NotificationService.appendLog("OptionsActivity::refresh()");
        final ImageButton outputimage = (ImageButton) findViewById(R.id.imageOutput);
        // Headset, music over Bluetooth, Bluetooth, speaker, and anything else (shown as off) each
        // get their own output icon.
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
        // The icon background shows the overall app state. The muted case below may replace it.
        outputimage.setBackgroundColor(NotificationService.GetAppStatusColor(context));
        TextView errorservicetext = (TextView) findViewById(R.id.errorservicetext);
        TextView errorlanguagetext = (TextView) findViewById(R.id.errorlanguagetext);
        TextView signalspecialmodes = (TextView) findViewById(R.id.signalspecialmodes);
        TextView errorvolumetext = (TextView) findViewById(R.id.errorvolumetext);
        // Only the access, service and language banners set this flag. The special-warnings banner
        // below is shown only when none of them was reported.
        boolean error_reported = false;

        // check battery list

        PowerManager Battery_pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        TextView errorbatteryopt = (TextView) findViewById(R.id.errorbatteryopttext);
        // All five banners are hidden first. The else-if chain then shows at most one of them in
        // priority order: access, service running, language, muted while enabled, battery
        // optimisation.
        errorservicetext.setVisibility(View.GONE);
        errorlanguagetext.setVisibility(View.GONE);
        signalspecialmodes.setVisibility(View.GONE);
        errorvolumetext.setVisibility(View.GONE);
        errorbatteryopt.setVisibility(View.GONE);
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
            // A languageAvailability of -1 or -2 shows the language banner without changing its
            // text.
            errorlanguagetext.setVisibility(View.VISIBLE);
            error_reported = true;
        } else if ((NotificationService.benabled) && (NotificationService.currentSoundMedia==NotificationService.SOUNDMEDIA.MUTE)) {
            // An enabled service that is muted gets a highlighted icon background in place of the
            // status colour, plus the volume banner. It does not count as a reported error.
            outputimage.setBackgroundColor(0xFFFF8000);
            errorvolumetext.setVisibility(View.VISIBLE);
        } else if ((Battery_pw != null) && (android.os.Build.VERSION.SDK_INT >= 23) && (!Battery_pw.isIgnoringBatteryOptimizations(NotificationService.app_local))) {
            // Shown only on API 23 or newer, when the app is not exempt from battery optimisation.
            errorbatteryopt.setVisibility(View.VISIBLE);
        }
        try {
            String[] warning = NotificationService.getSpecialWarnings(context);
            // The special warning needs non-empty text, no reported error and an initial_phase of
            // at least 8.
            if ((!warning[0].equals("")) && (!error_reported) && (NotificationService.initial_phase >= 8)) {
                signalspecialmodes.setText(getResources().getString(R.string.warning) + ":" + warning[0]);
                signalspecialmodes.setVisibility(View.VISIBLE);
                // The text size comes from the absolute value of optionsDescrSize minus one. A
                // setting of -14 or 14 gives 13 sp. Elsewhere the sign of optionsDescrSize marks
                // icon mode.
                signalspecialmodes.setTextSize(TypedValue.COMPLEX_UNIT_SP,Math.abs(NotificationService.optionsDescrSize) - 1);
                // A kind marker of "E" paints the banner light red. Any other marker paints it
                // light green.
                if (warning[2].equals("E")) { signalspecialmodes.setBackgroundColor(0xFFFFC0C0);} // LIGHT RED
                else signalspecialmodes.setBackgroundColor(0xFFC0FFC0); // LIGHT GREEN

            }
        } catch (Exception e) {
            NotificationService.appendLog("OptionsActivity::refreshSignalspecialmodes:ERROR:" + e.getMessage());
        }

        boolean bluetoothEnabled = false;
        // getDefaultAdapter returns null on a device without Bluetooth. The resulting exception is
        // caught and treated as disabled.
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter.isEnabled()) bluetoothEnabled = true;
        } catch (Exception e) {
            bluetoothEnabled = false;
            NotificationService.appendLog("OptionsActivity::refresh:checkBluetooth:ERROR:" + e.getMessage());
        }

        ImageButton bluetoothimage = (ImageButton) findViewById(R.id.imageBluetoothButton);
        // Icon priority: the forced mode, then music-forced mode, then a Bluetooth media route in
        // use, then an adapter that is on, then the plain icon.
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
        // While the package scan is incomplete, the status line gets a progress tail such as "
        // ⧉12/80".
        if (NotificationService.gotAllPackages==true) { txt_pkg = ""; }
        else
        { txt_pkg = "  ⧉" + GetInstalledPackages.loadingapp + "/" + GetInstalledPackages.numapps; }
        String txt_status = "";
        if (NotificationService.benabled) { txt_status = context.getResources().getString(R.string.app_activated); } else { txt_status = context.getResources().getString(R.string.app_deactivated); }
        String txt_sleep = "";
        if (NotificationService.isAppSleeping(context)) { txt_sleep = " -SLEEP"; }
        // The status line joins the time, the on or off text, sMedia, the sleep marker, the
        // Bluetooth connection text and the scan progress, in that order.
        statustext.setText(ticker + " " + txt_status + NotificationService.sMedia + txt_sleep + NotificationService.isBluetoothConnected(context) + txt_pkg );
        // An empty connectedBTs shows the no-device string, and "?" shows the unknown-device
        // string. Any other value is shown as it is.
        tick += (NotificationService.connectedBTs).equals("")?getResources().getString(R.string.nobtconnected):(!NotificationService.connectedBTs.equals("?")?NotificationService.connectedBTs:getResources().getString(R.string.unknownbtconnected));
        tick += " " + NotificationService.isBluetoothConnected(context);
        BTtext.setText(tick);
        String strPosition = "";
        // The position lines appear only with movement auto-enable on and at least one recorded
        // activity time. Otherwise both lines are hidden.
        if ((NotificationService.bAutoenableonmovement_mode) && (NotificationService.lastactivitytime > 0)) {
            DecimalFormat df = new DecimalFormat("##.#######");
            // The tail shows the activity status and confidence, followed by whatever
            // check_TIMEOUT_onMovement(1) returns.
            strPosition = " [" + ServiceActivityRecognized.activityStatus + ":" + ServiceActivityRecognized.activityConfidence + "] " + ServiceActivityRecognized.check_TIMEOUT_onMovement(1);
            postext.setVisibility(View.VISIBLE);
            // The last activity time is formatted as HH:mm:ss.
            tick = sdf.format(NotificationService.lastactivitytime);
            posvalues.setText(tick + strPosition);
            posvalues.setVisibility(View.VISIBLE);
        } else {
            postext.setVisibility(View.GONE);
            posvalues.setVisibility(View.GONE);
        }

        // The filter box exists only at level -1.
        if (NotificationService.nOptionStack == -1) {
            Filterfield.setVisibility(View.VISIBLE);
        } else {
            // Leaving level -1 clears the filter text. setText("") also fires the TextWatcher,
            // which rebuilds the rows once more.
            Filterfield.setVisibility(View.GONE);
            lookfor_text = "";
            Filterfield.setText("");
        }
        // Rebuild errors are logged so that a failing row cannot break the status refresh.
        try {
            populateOptions();
        } catch (Exception e) {
            NotificationService.appendLog("OptionsActivity::refresh:" + e.getMessage());
        }
    }

    /**
     * Dialog with six sliders for the ring, music, alarm, notification, voice call and Bluetooth
     * SCO streams. Each slider works in the stream's raw steps, not in percent. Moves apply live.
     * OK recomputes the app's notification percentage from the stream that TTSService uses.
     */
    public void manageVolumesDialog() {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without the audio service the dialog is not shown at all.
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

        // The maximum is the stream's own step count, so progress and label show raw volume steps,
        // for example 0 to 7 on a 7-step ring stream.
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
            // Holds the last dragged value for the release handler. It starts at 0 for each new
            // dialog.
            int volumeR = 0;

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                // On release, the same value is applied again, with the system volume panel shown
                // when checkVolume is ticked. Each of the other five sliders repeats this handler.
                boolean bCheck = ((CheckBox) viewVolumes.findViewById(R.id.checkVolume)).isChecked();
                int volume_flag = (bCheck) ? AudioManager.FLAG_SHOW_UI : 0;
                audioManager.setStreamVolume(AudioManager.STREAM_RING, volumeR, volume_flag);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volumeR = progress;
                volumeRperc.setText("" + volumeR);
                // During the drag the stream changes live and silently, because the flags are 0.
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

        // OK converts the notification stream back to the app's percentage, updates the main bar
        // and its label, saves the value and logs all six stream volumes.
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Integer percentage of the stream in use. Step 7 of 15 gives 700 / 15 = 46.
                NotificationService.volumeNotif = audioManager.getStreamVolume(TTSService.NotificationAudio)*100 / audioManager.getStreamMaxVolume(TTSService.NotificationAudio);
                SeekBar volumebar = (SeekBar) findViewById(R.id.volumebar);
                volumebar.setProgress((int)NotificationService.volumeNotif);
                TextView volumeperc = (TextView) findViewById(R.id.volumeperc);
                volumeperc.setText(NotificationService.volumeNotif + "%");
                NotificationService.storedPreferences.setPreferenceLongVariable(context, "volume", NotificationService.volumeNotif);
                StoredPreferences.writeLogData(context, "SETOPTION", "VOLUMES(R:" + audioManager.getStreamVolume(AudioManager.STREAM_RING) + ",M:" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + ",A:" + audioManager.getStreamVolume(AudioManager.STREAM_ALARM) + ",N:" + audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) + ",C:" + audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + ",BT:" + audioManager.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO) + ");" + context.getResources().getString((R.string.hint_button_opts_volumes)));
                // The changes are already live. Closing the dialog is all that remains.
                dialog.cancel();
            }
        });
        alert.create().show();
    }

    /**
     * Rebuilds modelList from OPTIONS at the current level and filter. It also updates the back
     * button and the volume bar state, then notifies the shared adapter.
     */
    public void populateOptions() {
        // Option IDs are refreshed before anything reads them, so optiondialog and the click
        // handler compare against the current values.
        NotificationService.OPTIONS.refreshID(context);
        ImageButton b = ((ImageButton) findViewById(R.id.buttonback));

        // The back button appears only at levels above 0. Level 0 and the search level -1 hide it.
        if (NotificationService.nOptionStack > 0) b.setVisibility(View.VISIBLE);
        else b.setVisibility(View.GONE);

        SeekBar seekBar = ((SeekBar) findViewById(R.id.volumebar));
        TextView tv = ((TextView) findViewById(R.id.volumeperc));
        // When the app must leave the notification volume alone, the bar mirrors the system stream
        // and is disabled. Step 7 of 15 gives (7 / 15) * 100 = 46.67, which shows as 46%.
        if (NotificationService.bdonotchangevolumeNotification) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int streamMaxV = audioManager.getStreamMaxVolume(TTSService.NotificationAudio);
            int streamV = (int) ((double) audioManager.getStreamVolume(TTSService.NotificationAudio) / streamMaxV * 100);
            seekBar.setProgress(streamV);
            tv.setText(streamV + "%");
            seekBar.setEnabled(false);
            tv.setEnabled(false);
        } else {
            // Otherwise the bar is editable and shows the stored percentage.
            seekBar.setEnabled(true);
            tv.setEnabled(true);
            seekBar.setProgress((int) NotificationService.volumeNotif);
            tv.setText(NotificationService.volumeNotif + "%");
        }

        // The list is emptied first, so every call yields exactly the rows that pass the filter
        // now.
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
                // The row's user level is changed before the filter test below, so the filter
                // already sees whether a trace exists: level 0 with a trace, level 2 without one.
                if (fileIn != null) option.user_level = 0;
                else option.user_level = 2;
                if (fileIn != null) try { fileIn.close(); } catch (IOException e) { }
            }

            // Options that fail the filter get no row. The click handler skips them the same way,
            // which keeps positions aligned.
            if (!NotificationService.checkOptionsFilter(context, option)) continue;

            // Defaults for every row: the option_text name, or "---" when it is 0, the message
            // text, an unchecked state and the option's colour. The branches below override only
            // what differs.
            model = new Model();
            model.setOption(option);
            model.setIcon(option.iconOption);
            model.setName(option.option_text != 0 ? context.getResources().getString(option.option_text) : "---");
            model.setPkgName(context.getResources().getString(option.option_message));
            model.setNotifyStatus(false);
            model.setImportance(option.colorOption);

            // Each branch either copies a live flag into the check state or appends the current
            // value in brackets to the name. Options without a branch keep the defaults.
            if (option == NotificationService.OPTIONS.ENABLE) {
                model.setNotifyStatus(NotificationService.benabled);
            } else if (option == NotificationService.OPTIONS.AUTOENABLEENABLE ||
                       option == NotificationService.OPTIONS.AUTOENABLEBUTTON ||
                       option == NotificationService.OPTIONS.BTHEADSETBUTTON) {
                // Three rows share the connect-and-start flag, so they always show the same state.
                model.setNotifyStatus(NotificationService.bConnectAndStart_mode);
            } else if (option == NotificationService.OPTIONS.FORCESPEAKER) {
                model.setNotifyStatus(NotificationService.audioProfileSpeakerMode);
            } else if (option == NotificationService.OPTIONS.INSPECTSTACK) {
                FileInputStream fileIn = null;
                try {
                    fileIn = openFileInput("stack.trace.txt");
                } catch (FileNotFoundException e) {
                }
                // A second line "[stack.trace.txt]" is added while the trace exists.
                model.setName(context.getResources().getString(option.option_text) + (fileIn != null ? "\n[stack.trace.txt]" : ""));
                if (fileIn != null) try { fileIn.close(); } catch (IOException e) { }
            } else if (option == NotificationService.OPTIONS.AUTOENABLEONCHARGEBUTTON) {
                model.setNotifyStatus(NotificationService.bAutoenableoncharge_mode);
            } else if (option == NotificationService.OPTIONS.AUTOENABLEMOVEMENT ||
                       option == NotificationService.OPTIONS.AUTOENABLEONMOVEMENT) {
                model.setNotifyStatus(NotificationService.bAutoenableonmovement_mode);
            } else if (option == NotificationService.OPTIONS.AUTOENABLEACTIVITY) {
                model.setName(context.getResources().getString(option.option_text) +
                        "  [" + NotificationService.activityID + ":" + NotificationService.activityConfidence + "]");
            } else if (option == NotificationService.OPTIONS.AUTOENABLETIMEOUT) {
                // The timeout is appended only when it is non-zero, for example "  [5 min]".
                model.setName(context.getResources().getString(option.option_text) + (NotificationService.timeoutonmove != 0 ?
                        "  [" + NotificationService.timeoutonmove + " min]" : ""));
            } else if (option == NotificationService.OPTIONS.EXPERT) {
                model.setNotifyStatus(NotificationService.nExpertLevel > 0);
            } else if (option == NotificationService.OPTIONS.AUDIOPROFILE) {
                // Maps the profile enum to its label. Any value other than the three profiles
                // reads as "SPEAKER".
                String sProfile =
                        (NotificationService.audioProfile == NotificationService.AUDIOPROFILE.PROFILE1 ? "PROFILE 1" :
                                (NotificationService.audioProfile == NotificationService.AUDIOPROFILE.PROFILE2 ? "PROFILE 2" :
                                        (NotificationService.audioProfile == NotificationService.AUDIOPROFILE.PROFILE3 ? "PROFILE 3" : "SPEAKER")));
                model.setName(context.getResources().getString(option.option_text) + "  [" + sProfile + "]");
            } else if (option == NotificationService.OPTIONS.AUDIOPROFILESTREAM) {
                try {
                    // The stream name is looked up by the NotificationAudio number. A failed
                    // lookup is logged and the row keeps its plain name.
                    model.setName(context.getResources().getString(option.option_text) + "  [" + TTSService.AudioStream[TTSService.NotificationAudio] + "]");
                } catch (Exception e) {
                    NotificationService.appendLog("OptionsActivity::populateOptions:AUDIOPROFILESTREAM:ERROR:" + e.getMessage());
                }
            } else if (option == NotificationService.OPTIONS.FORCEBT) {
                // The pipes are stripped from the forced mode, so "|FORCED|" shows as "[FORCED]".
                // An empty mode keeps the plain name.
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
                // This row's checkbox is enabled only while connect-and-start is on. It is
                // excluded from the generic enable rule at the end of the loop.
                model.setNotifyStatus(NotificationService.bautoenableOnHeadset);
                if (NotificationService.bConnectAndStart_mode) {
                    model.setCheckEnabled(true);
                } else
                    model.setCheckEnabled(false);
            } else if (option == NotificationService.OPTIONS.AUTOENABLEONCHARGEBUTTON) {
                model.setNotifyStatus(NotificationService.bAutoenableoncharge_mode);
            } else if (option == NotificationService.OPTIONS.AUTOENABLESELECTION) {
                String deviceList = "";
                // Enabled devices are joined with ", " on a second line, for example "\n[Car,
                // Headset]". Without any, the plain name stays.
                for (int i = 0; i < NotificationService.bluetoothConnectableDevices.size(); i++) {
                    if (NotificationService.bluetoothConnectableDevices.get(i).enabled == true)
                        deviceList = deviceList + (deviceList.equals("") ? "" : ", ") +
                                NotificationService.bluetoothConnectableDevices.get(i).name;
                }
                model.setName(context.getResources().getString(option.option_text) +
                        (!deviceList.equals("") ? "\n[" + deviceList + "]" : ""));
            } else if (option == NotificationService.OPTIONS.BTNOAUDIOSELECTION) {
                String deviceList = "";
                for (int i = 0; i < NotificationService.bluetoothConnectableDevices.size(); i++)
                    if (NotificationService.bluetoothConnectableDevices.get(i).noaudiocapability) {
                        deviceList = deviceList + (deviceList.equals("") ? "" : ", ") +
                                NotificationService.bluetoothConnectableDevices.get(i).name;
                    }
                model.setName(context.getResources().getString(option.option_text) +
                        (!deviceList.equals("") ? "\n[" + deviceList + "]" : ""));
            } else if (option == NotificationService.OPTIONS.BTPHONEEMULATION) {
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
                // The tone line appears only with warning sounds on. An empty chosen tone reads
                // "[default]".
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
                // Both battery thresholds are shown, but only while battery warnings are on, for
                // example "  [15%,90%]".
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
                // The interval is stored in milliseconds and shown in minutes. 900000 shows as
                // "15'", followed by the 24H or 12H format.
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
                // The history size is shown together with the repeat window in hours. 21600000 ms
                // shows as "6H".
                if (NotificationService.bdonotrepeat)
                    model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.MAXHISTNOTIF + "," + NotificationService.donotrepeat_interval / 3600000 + "H]");
            } else if (option == NotificationService.OPTIONS.DONOTREPEATEXCLUSION) {
                // The exclusion row counts as ticked whenever the exclusion list is non-empty.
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
                // nOnly_short_messages is 0 for off, 1 for the short-message mode and 2 for the
                // mail mode. The parent button shows ticked for any non-zero value.
                model.setNotifyStatus(1 == NotificationService.nOnly_short_messages);
            } else if (option == NotificationService.OPTIONS.SHORTMESSAGEMAILENABLE) {
                model.setNotifyStatus(2 == NotificationService.nOnly_short_messages);
            } else if (option == NotificationService.OPTIONS.SHORTMESSAGEBUTTON) {
                model.setNotifyStatus(0 != NotificationService.nOnly_short_messages);
            } else if (option == NotificationService.OPTIONS.SHORTMESSAGESELECTION) {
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
                // The rule count gets the singular or plural resource, for example "  [1 rule]"
                // against "  [3 rules]".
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
                // Delays are stored in milliseconds. The suffix appears only when positive and
                // shows whole seconds, so 2500 shows as "2 sec".
                if (NotificationService.delayVocalizationTime > 0)
                    model.setName(context.getResources().getString(option.option_text) + "  [" + NotificationService.delayVocalizationTime / 1000 + " sec]");
            } else if (option == NotificationService.OPTIONS.CONCATENATEMESSAGES) {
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
                model.setNotifyStatus(!NotificationService.bdonotchangevolumes);
            } else if (option == NotificationService.OPTIONS.MODIFYVOLUMEMODE) {
                // Method 0 and 1 have their own labels. Every other value shows the third label.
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
                // The parent row is ticked when any one of the three text clean-up features is on.
                model.setNotifyStatus(NotificationService.bSpecialsremoval || NotificationService.bURLremoval || NotificationService.bSubstitution);
            } else if (option == NotificationService.OPTIONS.REMOVESPECIALSENABLE) {
                model.setNotifyStatus(NotificationService.bSpecialsremoval);
            } else if (option == NotificationService.OPTIONS.REMOVEURLENABLE) {
                model.setNotifyStatus(NotificationService.bURLremoval);
            } else if (option == NotificationService.OPTIONS.SUBSTITUTEENABLE || option == NotificationService.OPTIONS.SUBSTITUTEBUTTON) {
                model.setNotifyStatus(NotificationService.bSubstitution);
            } else if (option == NotificationService.OPTIONS.SUBSTITUTESELECTION) {
                model.setNotifyStatus(NotificationService.bSubstitution);
                if (!NotificationService.substitutionDictionary.equals(""))
                    model.setName(context.getResources().getString(option.option_text) + "  [...]");
            } else if (option == NotificationService.OPTIONS.VOCALIZEINLOWERCASE) {
                model.setNotifyStatus(NotificationService.bVocalizeInLowercase);
            } else if (option == NotificationService.OPTIONS.WHATSAPPGROUPSENABLE) {
                model.setNotifyStatus(NotificationService.bWhatsappGroups);
            } else if (option == NotificationService.OPTIONS.WAVOCALMESSAGESSELECTION) {
                // Mode 0, 1 and any other value map to the three labels shown.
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
                    // Levels 0 to 6 pick the labels chk1 to chk7, and any other level picks chk8.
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
                // The engine line is added only for an engine other than "default".
                if (!NotificationService.engineTTS.equals("default"))
                    model.setName(context.getResources().getString(option.option_text) + "\n[" + NotificationService.engineTTS + "]");
            } else if (option == NotificationService.OPTIONS.SELFCLOSETIME) {
                // The self-close time is stored in milliseconds and shown in seconds, so 60000
                // shows as "60s".
                model.setName(context.getResources().getString(option.option_text) + "  [" + (TTSService.SELFCLOSETIME / 1000) + "s]");
            } else if (option == NotificationService.OPTIONS.ASPECT) {
                model.setNotifyStatus(NotificationService.bTabsVisible);
            } else if (option == NotificationService.OPTIONS.DARKTHEME) {
                model.setNotifyStatus(NotificationService.bDarkTheme);
            } else if (option == NotificationService.OPTIONS.LOOKFOROPTIONS) {
                // The search row reads as ticked while the search level -1 is active.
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
                // The size row is ticked when the absolute size equals the big size. The sign
                // plays no part in it.
                model.setNotifyStatus(Math.abs(NotificationService.optionsDescrSize) == NotificationService.optionsDescrSizeBig);
            } else if (option == NotificationService.OPTIONS.OPTIONSICON) {
                // A size of zero or below means icon mode, which ticks the icon row.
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

            // The check mark is shown for checkbox and button-with-check rows, but it is tappable
            // only on plain checkbox rows. A button-with-check row therefore shows its state
            // without toggling it.
            model.setCheckVisibility(
                    option.type == NotificationService.OPTIONTYPE.CHECKBOX ||
                            option.type == NotificationService.OPTIONTYPE.BUTTONWCHK);

            // The headset row keeps the enable state set in its own branch.
            if (option != NotificationService.OPTIONS.AUTOENABLEHEADSETENABLE)
                model.setCheckEnabled(
                        option.type == NotificationService.OPTIONTYPE.CHECKBOX);

            modelList.add(model);
        }
        // A single notification redraws the whole list after all rows are built.
        adapter.notifyDataSetChanged();
    }

	/**
	 * Opens the dialog for the option whose ID equals the argument. Every layout is inflated up
	 * front. Each branch then either shows its own dialog and returns, or prepares one view for
	 * the shared builder. The shared OK handler at the end reads that same view back, writes the
	 * fields, persists and logs them. Options without a branch return without any dialog.
	 */
	protected void optiondialog(final int option)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 
		LayoutInflater inflater = getLayoutInflater();
		final View audio_view = inflater.inflate(R.layout.option_profileaudio_dialog, null);
		final View audiostream_view = inflater.inflate(R.layout.option_profileaudiostream_dialog, null);
		final View bluetoothforced_view = inflater.inflate(R.layout.option_profileaudiobtforced_dialog, null);
		inflater.inflate(R.layout.option_precision_dialog, null);
	    final View signleinput_view = inflater.inflate(R.layout.option_single_input, null);
	    final View signleinputspinner_view = inflater.inflate(R.layout.option_single_input_spinner, null);
	    final View multiline_view = inflater.inflate(R.layout.option_multiline_input, null);
	    final View textinput_view = inflater.inflate(R.layout.option_notification_text_change, null);
	    final View orario_view = inflater.inflate(R.layout.option_warn_orario_dialog, null);
	    final View shake_view = inflater.inflate(R.layout.option_shake_dialog, null);
	    final View listsize_view = inflater.inflate(R.layout.option_nummessages, null);
	    final View wavocal_view = inflater.inflate(R.layout.option_wa_vocal_dialog, null);
	    inflater.inflate(R.layout.option_phoneemulationforced_dialog, null);
	    final View backup_view = inflater.inflate(R.layout.option_choosefile, null);
	    final View rename_view = inflater.inflate(R.layout.option_renamefile, null);
	    final View java_view = inflater.inflate(R.layout.option_choosefilejava, null);
	    final View shakemode_view = inflater.inflate(R.layout.option_audio_volume_dialog, null);
	    final View voicedecl_view = inflater.inflate(R.layout.option_commands_input, null);
	    final View widget4_view = inflater.inflate(R.layout.option_widget4_dialog, null);
	     
	    //list
	    if(option== NotificationService.OPTIONS.AUTOENABLESELECTION.ID) {
	    	// Called with mode 0 so that bluetoothConnectableDevices is refreshed before the list
	    	// is built.
	    	NotificationService.updateBondedDevices(context,0,"");
	    	String [] items = new String[NotificationService.bluetoothConnectableDevices.size()];
	    	boolean [] itemschecked = new boolean[NotificationService.bluetoothConnectableDevices.size()];
	    	for(int i=0; i < NotificationService.bluetoothConnectableDevices.size();i++) {
	    		// Connected devices get a "(C) " prefix. The checked state comes from each
	    		// device's enabled flag.
	    		items[i]=     	(NotificationService.bluetoothConnectableDevices.get(i).connected ? "(C) " : "")+
	    					  	NotificationService.bluetoothConnectableDevices.get(i).name;
	    		itemschecked[i]=NotificationService.bluetoothConnectableDevices.get(i).enabled;
	    	}
	    	// With at least one device, a multi-choice dialog opens. With none, an information
	    	// dialog opens instead.
	    	if(NotificationService.bluetoothConnectableDevices.size()>0) {
	    		new AlertDialog.Builder(getCustomAppContext())
	    		.setMultiChoiceItems(items, itemschecked, new DialogInterface.OnMultiChoiceClickListener() {
	        	   @Override
	        	   public void onClick(DialogInterface dialogInterface, int item, boolean b) {
	        		   // Each tick writes the flag into the shared list at once, saves the device
	        		   // JSON and re-evaluates the sound route. Cancel does not undo any tick.
	        		   NotificationService.bluetoothConnectableDevices.get(item).enabled=b;
	        		   NotificationService.appendLog("OptionsActivity::bluetoothConnectableDevices("+
	        				   NotificationService.bluetoothConnectableDevices.get(item).name+
	        				   ").enable="+NotificationService.bluetoothConnectableDevices.get(item).enabled);
	        		   NotificationService.updateBluetoothDeviceInJson(context);
	        		   NotificationService.updateSoundMedia(context);
	        	   }
	    	    }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
	           	   	public void onClick(DialogInterface dialogInterface, int i) {
	           		    // OK only logs the resulting device names, joined with ", " or empty, and
	           		    // rebuilds the rows.
	           		    boolean bfound=false;
	                	//for saving the log items
	               		String tmp="";
	               		for(int k=0; k < NotificationService.bluetoothConnectableDevices.size();k++) {
		                	if(NotificationService.bluetoothConnectableDevices.get(k).enabled) {
		                		tmp=tmp+(tmp.equals("")?"":", ")+NotificationService.bluetoothConnectableDevices.get(k).name;
		                		bfound=true;
		                	}
	               		}
                		StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.AUTOENABLESELECTION+":"+
			                		(bfound?tmp:"")+";"+context.getResources().getString(OPTIONS.AUTOENABLESELECTION.option_text));
                		//update display of settings
                		populateOptions();
	            	}
					
				}).setNeutralButton("RESET", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// RESET empties the list and rebuilds it through updateBondedDevices in
						// mode 1, which drops the ticks made in this dialog.
						NotificationService.bluetoothConnectableDevices.clear();
						NotificationService.updateBondedDevices(context,1,"");
						StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.AUTOENABLESELECTION+":RESET;"+
								context.getResources().getString(OPTIONS.AUTOENABLESELECTION.option_text));
						populateOptions();
					}
				}).setNegativeButton(getResources().getString(R.string.cancel_setting),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//cancel
					}
	    		}).setCancelable(false)
				  .setTitle(getResources().getString(R.string.autoenable_devices))
				  .create().show();
	    	} else {
	    		AlertDialog.Builder builder1 = new AlertDialog.Builder(getCustomAppContext());
	    		final TextView inputText=new TextView(this);
	    		inputText.setText(getResources().getString(R.string.warning_no_BT_devices));
	    		inputText.setPadding(16, 16, 8, 0);
	    		builder1.setView(inputText);
	    		builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
	           	   public void onClick(DialogInterface dialogInterface, int i) {
	           		    populateOptions();
	            	}
	    		}).setCancelable(false)
				  .setTitle(getResources().getString(R.string.autoenable_devices))
				  .create().show();
	    	}
	    	return;
	    }
	    else if(option== NotificationService.OPTIONS.BTNOAUDIOSELECTION.ID) {
	    	// Same dialog shape as the auto-enable device list, but it edits each device's
	    	// noaudiocapability flag.
	    	NotificationService.updateBondedDevices(context,0,"");
	    	String [] items = new String[NotificationService.bluetoothConnectableDevices.size()];
	    	boolean [] itemschecked = new boolean[NotificationService.bluetoothConnectableDevices.size()];
	    	for(int i=0; i < NotificationService.bluetoothConnectableDevices.size();i++) {
	    		items[i]=     	(NotificationService.bluetoothConnectableDevices.get(i).connected ? "(C) " : "")+
	    					  	NotificationService.bluetoothConnectableDevices.get(i).name;
	    		itemschecked[i]=NotificationService.bluetoothConnectableDevices.get(i).noaudiocapability;
	    	}
	    	if(NotificationService.bluetoothConnectableDevices.size()>0) {
	    		new AlertDialog.Builder(getCustomAppContext())
	    		.setMultiChoiceItems(items, itemschecked, new DialogInterface.OnMultiChoiceClickListener() {
	        	   @Override
	        	   public void onClick(DialogInterface dialogInterface, int item, boolean b) {
	        		   // The flag is saved to JSON and the sound route re-evaluated on every tick,
	        		   // as in the auto-enable list.
	        		   NotificationService.bluetoothConnectableDevices.get(item).noaudiocapability=b;
	        		   NotificationService.appendLog("OptionsActivity::bluetoothConnectableDevices("+
	        				   NotificationService.bluetoothConnectableDevices.get(item).name+
	        				   ").noaudiocapability="+NotificationService.bluetoothConnectableDevices.get(item).noaudiocapability);
	        		   NotificationService.updateBluetoothDeviceInJson(context);
	        		   NotificationService.updateSoundMedia(context);
	        	   }
	    	    }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
	           	   	public void onClick(DialogInterface dialogInterface, int i) {
	           		    boolean bfound=false;
	                	//for saving the log items
	               		String tmp="";
	               		for(int k=0; k < NotificationService.bluetoothConnectableDevices.size();k++) {
		                	if(NotificationService.bluetoothConnectableDevices.get(k).noaudiocapability) {
		                		tmp=tmp+(tmp.equals("")?"":", ")+NotificationService.bluetoothConnectableDevices.get(k).name;
		                		bfound=true;
		                	}
	               		}
                		StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.BTNOAUDIOSELECTION+":"+
			                		(bfound?tmp:"")+";"+context.getResources().getString(OPTIONS.BTNOAUDIOSELECTION.option_text));
                		//update display of settings
                		populateOptions();
	            	}
					
				}).setNeutralButton("RESET", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						NotificationService.bluetoothConnectableDevices.clear();
						NotificationService.updateBondedDevices(context,1,"");
						StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.BTNOAUDIOSELECTION+":RESET;"+
								context.getResources().getString(OPTIONS.BTNOAUDIOSELECTION.option_text));
						populateOptions();
					}
				}).setNegativeButton(getResources().getString(R.string.cancel_setting),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//cancel
					}
	    		}).setCancelable(false)
				  .setTitle(getResources().getString(R.string.opt_autoenablenoaudioselection))
				  .create().show();
	    	} else {
	    		AlertDialog.Builder builder1 = new AlertDialog.Builder(getCustomAppContext());
	    		final TextView inputText=new TextView(this);
	    		inputText.setText(getResources().getString(R.string.warning_no_BT_devices));
	    		inputText.setPadding(16, 16, 8, 0);
	    		builder1.setView(inputText);
	    		builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
	           	   public void onClick(DialogInterface dialogInterface, int i) {
	           		    populateOptions();
	            	}
	    		}).setCancelable(false)
				  .setTitle(getResources().getString(R.string.opt_autoenablenoaudioselection))
				  .create().show();
	    	}
	    	return;
	    }
	    else if(option== NotificationService.OPTIONS.BTPHONEEMULATION.ID) {
	    	// Same dialog shape again, editing onlyphonemode. Here no sound route update follows a
	    	// tick.
	    	NotificationService.updateBondedDevices(context,0,"");
	    	String [] items = new String[NotificationService.bluetoothConnectableDevices.size()];
	    	boolean [] itemschecked = new boolean[NotificationService.bluetoothConnectableDevices.size()];
	    	for(int i=0; i < NotificationService.bluetoothConnectableDevices.size();i++) {
	    		items[i]=     	(NotificationService.bluetoothConnectableDevices.get(i).connected ? "(C) " : "")+
	    					  	NotificationService.bluetoothConnectableDevices.get(i).name;
	    		itemschecked[i]=NotificationService.bluetoothConnectableDevices.get(i).onlyphonemode;
	    	}
	    	if(NotificationService.bluetoothConnectableDevices.size()>0) {
	    		new AlertDialog.Builder(getCustomAppContext())
	    		.setMultiChoiceItems(items, itemschecked, new DialogInterface.OnMultiChoiceClickListener() {
	        	   @Override
	        	   public void onClick(DialogInterface dialogInterface, int item, boolean b) {
	        		   // Saved on every tick. Unlike the other two device dialogs, Cancel here
	        		   // rebuilds the rows.
	        		   NotificationService.bluetoothConnectableDevices.get(item).onlyphonemode=b;
	        		   NotificationService.appendLog("OptionsActivity::bluetoothConnectableDevices("+
	        				   NotificationService.bluetoothConnectableDevices.get(item).name+
	        				   ").onlyphonemode="+NotificationService.bluetoothConnectableDevices.get(item).onlyphonemode);
	        		   NotificationService.updateBluetoothDeviceInJson(context);
	        	   }
	    	    }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
	           	   	public void onClick(DialogInterface dialogInterface, int i) {
	           		    boolean bfound=false;
	                	//for saving the log items
	               		String tmp="";
	               		for(int k=0; k < NotificationService.bluetoothConnectableDevices.size();k++) {
		                	if(NotificationService.bluetoothConnectableDevices.get(k).onlyphonemode) {
		                		tmp=tmp+(tmp.equals("")?"":", ")+NotificationService.bluetoothConnectableDevices.get(k).name;
		                		bfound=true;
		                	}
	               		}
                		StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.BTPHONEEMULATION+":"+
			                		(bfound?tmp:"")+";"+context.getResources().getString(OPTIONS.BTPHONEEMULATION.option_text));
                		//update display of settings
                		populateOptions();
	            	}
					
				}).setNeutralButton("RESET", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						NotificationService.bluetoothConnectableDevices.clear();
						NotificationService.updateBondedDevices(context,1,"");
						StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.BTPHONEEMULATION+":RESET;"+
								context.getResources().getString(OPTIONS.BTPHONEEMULATION.option_text));
						populateOptions();
					}
				}).setNegativeButton(getResources().getString(R.string.cancel_setting),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						populateOptions();
					}
	    		}).setCancelable(false)
				  .setTitle(getResources().getString(R.string.phone_emulation_devices))
				  .create().show();
	    	} else {
	    		AlertDialog.Builder builder1 = new AlertDialog.Builder(getCustomAppContext());
	    		final TextView inputText=new TextView(this);
	    		inputText.setText(getResources().getString(R.string.warning_no_BT_devices));
	    		inputText.setPadding(16, 16, 8, 0);
	    		builder1.setView(inputText);
	    		builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
	           	   public void onClick(DialogInterface dialogInterface, int i) {
	           		    populateOptions();
	            	}
	    		}).setCancelable(false)
				  .setTitle(getResources().getString(R.string.autoenable_devices))
				  .create().show();
	    	}
	    	return;
	    }
	    else if(option== NotificationService.OPTIONS.AUDIOPROFILE.ID) {
	    	// Each pair of radios mirrors one boolean. The six radios are disabled while speaker
	    	// mode is on, because speaker mode overrides the profile.
	    	builder.setView(audio_view);
	    	((RadioButton)audio_view.findViewById(R.id.radioModeInCall)).setChecked(NotificationService.audioProfileInCallMode);
	    	((RadioButton)audio_view.findViewById(R.id.radioModeNormal)).setChecked(!NotificationService.audioProfileInCallMode);
	    	((RadioButton)audio_view.findViewById(R.id.radioVoice)).setChecked(NotificationService.audioProfileVoicecallMode);
	    	((RadioButton)audio_view.findViewById(R.id.radioMusic)).setChecked(!NotificationService.audioProfileVoicecallMode);
	    	((RadioButton)audio_view.findViewById(R.id.radioSpeakerNA)).setChecked(NotificationService.audioProfileNoSpeakerManaged);
	    	((RadioButton)audio_view.findViewById(R.id.radioSpeakerOff)).setChecked(!NotificationService.audioProfileNoSpeakerManaged);
	    	//disable controls if speaker is set  	
	    	((RadioButton)audio_view.findViewById(R.id.radioModeInCall)).setEnabled(!NotificationService.audioProfileSpeakerMode);
	    	((RadioButton)audio_view.findViewById(R.id.radioModeNormal)).setEnabled(!NotificationService.audioProfileSpeakerMode);
	    	((RadioButton)audio_view.findViewById(R.id.radioVoice)).setEnabled(!NotificationService.audioProfileSpeakerMode);
	    	((RadioButton)audio_view.findViewById(R.id.radioMusic)).setEnabled(!NotificationService.audioProfileSpeakerMode);
	    	((RadioButton)audio_view.findViewById(R.id.radioSpeakerNA)).setEnabled(!NotificationService.audioProfileSpeakerMode);
	    	((RadioButton)audio_view.findViewById(R.id.radioSpeakerOff)).setEnabled(!NotificationService.audioProfileSpeakerMode);
	    	 
	    	//add actions for speaker tick
	    	final CheckBox cbSPK=(CheckBox)audio_view.findViewById(R.id.checkSPEAKER);
	    	cbSPK.setChecked(NotificationService.audioProfileSpeakerMode);
	    	// Ticking the speaker box enables or disables the six radios live, matching the state
	    	// that OK will store.
	    	cbSPK.setOnClickListener(new OnClickListener() {
	        	@Override
	            public void onClick(View v) {
	        		//enable or disable controls according to the speaker tick
	        		((RadioButton)audio_view.findViewById(R.id.radioModeInCall)).setEnabled(!cbSPK.isChecked());
	        		((RadioButton)audio_view.findViewById(R.id.radioModeNormal)).setEnabled(!cbSPK.isChecked());
	        		((RadioButton)audio_view.findViewById(R.id.radioVoice)).setEnabled(!cbSPK.isChecked());
	        		((RadioButton)audio_view.findViewById(R.id.radioMusic)).setEnabled(!cbSPK.isChecked());
	        		((RadioButton)audio_view.findViewById(R.id.radioSpeakerNA)).setEnabled(!cbSPK.isChecked());
	        		((RadioButton)audio_view.findViewById(R.id.radioSpeakerOff)).setEnabled(!cbSPK.isChecked());
	        	}
	        });
	    	
	    	//add action for test button
	    	final Button btvoctest = (Button)audio_view.findViewById(R.id.buttonVOC);
	    	// The test speaks with the dialog's current choices. The present flags go into the tmp
	    	// fields first, then the dialog values are written into the live NotificationService
	    	// fields, where they stay in effect after the test.
	    	btvoctest.setOnClickListener(new OnClickListener() {
	        	@Override
	            public void onClick(View v) {
	        		RadioButton r0 = (RadioButton)audio_view.findViewById(R.id.radioModeInCall);
	        		RadioButton r1 = (RadioButton)audio_view.findViewById(R.id.radioVoice);
	        		RadioButton r2 = (RadioButton)audio_view.findViewById(R.id.radioSpeakerNA);
	        		final CheckBox cbt = (CheckBox)audio_view.findViewById(R.id.checkSPEAKER);
		        	//store in case of recovery is needed
		        	tmpaudioProfileInCallMode = NotificationService.audioProfileInCallMode;
		        	tmpaudioProfileVoicecallMode = NotificationService.audioProfileVoicecallMode;
		        	tmpaudioProfileNoSpeakerManaged = NotificationService.audioProfileNoSpeakerManaged;
		        	tmpaudioProfileSpeakerMode = NotificationService.audioProfileSpeakerMode;
		        	//update to be tested
		        	NotificationService.audioProfileInCallMode = r0.isChecked();
	                NotificationService.audioProfileVoicecallMode = r1.isChecked();
	                NotificationService.audioProfileNoSpeakerManaged = r2.isChecked();
	                NotificationService.audioProfileSpeakerMode = cbt.isChecked();
	        		NotificationService.vocalizeSelf(context, 0, 0, "", 0);
	            }
	        });
	    	
	     }
	    else if(option== NotificationService.OPTIONS.AUDIOPROFILESTREAM.ID) {
	    	builder.setView(audiostream_view);
	    	// The radios stand for the platform's AudioManager stream numbers: 2 ring, 3 music, 4
	    	// alarm and 5 notification. Any other stored number leaves all four unchecked.
	    	if(TTSService.NotificationAudio==2)
	    		((RadioButton)audiostream_view.findViewById(R.id.radiostream2)).setChecked(true);
	    	else if(TTSService.NotificationAudio==3)
	    		((RadioButton)audiostream_view.findViewById(R.id.radiostream3)).setChecked(true);
	    	else if(TTSService.NotificationAudio==4)
	    		((RadioButton)audiostream_view.findViewById(R.id.radiostream4)).setChecked(true);
	    	else if(TTSService.NotificationAudio==5)
	    		((RadioButton)audiostream_view.findViewById(R.id.radiostream5)).setChecked(true);
	    	if(NotificationService.bShowVolume)
	    		((CheckBox)audiostream_view.findViewById(R.id.checkBox)).setChecked(true);
	    			
	    	
	    }
	    else if(option== NotificationService.OPTIONS.FORCEBT.ID) {
	    	builder.setView(bluetoothforced_view);
	    	// Empty, "|FORCED|" and "|MUSIC|" select one radio each. Any other string leaves them
	    	// all unchecked.
	    	if(NotificationService.bluetoothForcedMode.equals(""))
	    		((RadioButton)bluetoothforced_view.findViewById(R.id.radioprofilebt0)).setChecked(true);
	    	else if(NotificationService.bluetoothForcedMode.equals("|FORCED|"))   		
	    		((RadioButton)bluetoothforced_view.findViewById(R.id.radioprofilebt1)).setChecked(true);
	    	else if(NotificationService.bluetoothForcedMode.equals("|MUSIC|"))   		
	    		((RadioButton)bluetoothforced_view.findViewById(R.id.radioprofilebt2)).setChecked(true);
	    	
	    }
	    else if(option== NotificationService.OPTIONS.SLEEPSELECTION.ID) {
	    	// Sleep periods use their own list dialog, backed by the "jsonSleepPeriods" key, and
	    	// never reach the shared OK handler.
	    	showPeriodsListDialog(NotificationService.sleepPeriods,"jsonSleepPeriods");
	    	return;
	    }
	    else if(option== NotificationService.OPTIONS.CHANGECONFIGSELECTION.ID) {
	    	// Configuration periods use the same list dialog with the "jsonConfigPeriods" key.
	    	showPeriodsListDialog(NotificationService.configPeriods,"jsonConfigPeriods");
	    	return;
	    }
	    else if(option== NotificationService.OPTIONS.VOCALCOMMANDITERATE.ID) {
	    	builder.setView(signleinputspinner_view);
	    	((TextView)signleinputspinner_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_vocalcommanditerate));
	    	((TextView)signleinputspinner_view.findViewById(R.id.textValue)).setText(getResources().getString(R.string.opt_sm_dialog_threshold)+": ");
	    	// Items "0" to "100", so the spinner index equals the value. Stored values above 100
	    	// select 100.
	    	String[] items = new String[101];
	    	for( int k=0;k<101;k++)  {
				items[k]=""+k;
			}
		    Spinner spinner = (Spinner)signleinputspinner_view.findViewById(R.id.spinnerText);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner.setAdapter(adapter);
		    spinner.setSelection(NotificationService.max_cycles_for_reply<101 ? NotificationService.max_cycles_for_reply: 100);
	    }
	    else if(option== NotificationService.OPTIONS.SHORTMESSAGESELECTION.ID) {
			builder.setView(signleinput_view);
	    	((TextView)signleinput_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_SMbutton));
	    	((TextView)signleinput_view.findViewById(R.id.textValue)).setText(getResources().getString(R.string.opt_sm_dialog_threshold)+": ");
			// Free numeric text. OK accepts only 20 to 2000, the range the hint shows.
			EditText input = (EditText) signleinput_view.findViewById(R.id.editValue);
			input.setText(""+NotificationService.long_message_length);
	    	input.setHint("20-2000");
		}
	    else if(option== NotificationService.OPTIONS.VOCALCOMMANDSELECTION.ID) {
			// One edit box per spoken keyword, prefilled with the current strings. OK lower-cases
			// all of them before storing.
			builder.setView(voicedecl_view);
	    	((TextView)voicedecl_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_vocalcommandselection));
				
			((EditText) voicedecl_view.findViewById(R.id.edit_ask_for_reading)).setText(NotificationService.ask_for_reading);
			((EditText) voicedecl_view.findViewById(R.id.edit_ask_for_direct_reply)).setText(NotificationService.ask_for_direct_reply);
			((EditText) voicedecl_view.findViewById(R.id.edit_ask_for_confirm_sending)).setText(NotificationService.ask_for_confirm_sending);
			((EditText) voicedecl_view.findViewById(R.id.edit_ask_for_command)).setText(NotificationService.ask_for_command);
			((EditText) voicedecl_view.findViewById(R.id.edit_answer_read)).setText(NotificationService.answer_read);
			((EditText) voicedecl_view.findViewById(R.id.edit_answer_skip)).setText(NotificationService.answer_skip);
			((EditText) voicedecl_view.findViewById(R.id.edit_answer_send)).setText(NotificationService.answer_send);
			((EditText) voicedecl_view.findViewById(R.id.edit_answer_repeat)).setText(NotificationService.answer_repeat);
			((EditText) voicedecl_view.findViewById(R.id.edit_answer_wait)).setText(NotificationService.answer_wait);
			((EditText) voicedecl_view.findViewById(R.id.edit_answer_call)).setText(NotificationService.answer_call);
			((EditText) voicedecl_view.findViewById(R.id.edit_answer_read_again)).setText(NotificationService.answer_read_again);
			((EditText) voicedecl_view.findViewById(R.id.edit_answer_voice_command_enable)).setText(NotificationService.answer_voice_command_enable);
			((EditText) voicedecl_view.findViewById(R.id.edit_answer_voice_command_disable)).setText(NotificationService.answer_voice_command_disable);
			((EditText) voicedecl_view.findViewById(R.id.edit_answer_voice_command_configure)).setText(NotificationService.answer_voice_command_configure);
			
			
			((CheckBox)voicedecl_view.findViewById(R.id.checkboxtest)).setChecked(NotificationService.bVocalCommandsTest);
			
			 
		}
	    else if(option== NotificationService.OPTIONS.WARNCALLNUMREP.ID) {
	    	builder.setView(signleinputspinner_view);
	    	((TextView)signleinputspinner_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_warncallnumrep));
	    	((TextView)signleinputspinner_view.findViewById(R.id.textValue)).setText(getResources().getString(R.string.repeat_num)+": ");
	    	// Items "1" to "10", so the index is the count minus one. A stored 3 selects index 2.
	    	String[] items = new String[10];
	    	for( int k=0;k<10;k++)  {
				items[k]=""+(k+1);
			}
		    Spinner spinner = (Spinner)signleinputspinner_view.findViewById(R.id.spinnerText);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner.setAdapter(adapter);
		    spinner.setSelection(NotificationService.number_repeats_call_warning-1);
	    }
	    else if(option== NotificationService.OPTIONS.AUTOENABLEACTIVITY.ID) {
	    	builder.setView(signleinputspinner_view);
	    	((TextView)signleinputspinner_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_autoenableactivity));
	    	((TextView)signleinputspinner_view.findViewById(R.id.textValue)).setText(getResources().getString(R.string.opt_sm_dialog_threshold)+": ");
	    			
	    	// This layout's optional checkbox is reused here for the Bluetooth-on-movement flag
	    	// and made visible.
	    	CheckBox checkbox = (CheckBox)signleinputspinner_view.findViewById(R.id.checkbox);
		    checkbox.setText(getResources().getString(R.string.opt_enable_bluetooth));
		    checkbox.setChecked(NotificationService.enable_bluetooth_on_movement);
		    checkbox.setVisibility(View.VISIBLE);
		    
	    	//Spinner per attivita'
		    Spinner spinner = (Spinner)signleinputspinner_view.findViewById(R.id.spinnerText);
		    // Lists the NotificationService.activities names. The stored activityID is matched by
		    // exact name, and no match selects index 0.
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, NotificationService.activities);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner.setAdapter(adapter);
		    //cerco posizione in spinner della scelta attivita
		    int selection=0;
		    for(int h=0;h<NotificationService.activities.length;h++)
		    	if(NotificationService.activityID.equals(NotificationService.activities[h])) {
		    		selection=h;
		    		break;
		    	}	
		    spinner.setSelection(selection<NotificationService.activities.length?selection:0);
		    //ora spinner per la confidenza
		    String[] itemsconf = {"0","1","2","3","4","5"};
		    // Confidence items "0" to "5", so the index equals the stored value.
		    Spinner spinnerconf = (Spinner)signleinputspinner_view.findViewById(R.id.spinnerConf);
		    ArrayAdapter<String> adapterconf = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, itemsconf);
		    adapterconf.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinnerconf.setAdapter(adapterconf);
		    spinnerconf.setSelection(NotificationService.activityConfidence);
		    spinnerconf.setVisibility(View.VISIBLE);
		}
	    else if(option== NotificationService.OPTIONS.AUTOENABLETIMEOUT.ID) {
	    	builder.setView(signleinputspinner_view);
	    	((TextView)signleinputspinner_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_autoenabletimeout));
	    	((TextView)signleinputspinner_view.findViewById(R.id.textValue)).setText(getResources().getString(R.string.opt_sm_dialog_threshold)+": ");
	    	
	    	// The same optional checkbox, here bound to disabling Bluetooth on timeout.
	    	CheckBox checkbox = (CheckBox)signleinputspinner_view.findViewById(R.id.checkbox);
		    checkbox.setText(getResources().getString(R.string.opt_disable_bluetooth));
		    checkbox.setChecked(NotificationService.disable_bluetooth_on_timeout);
		    checkbox.setVisibility(View.VISIBLE);
		    
	    	// Items "0 min." to "30 min.", so the index equals the minutes.
	    	String[] items = new String[31];
	    	for( int k=0;k<31;k++)  {
				items[k]=""+k+" min.";
			}
		    Spinner spinner = (Spinner)signleinputspinner_view.findViewById(R.id.spinnerText);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner.setAdapter(adapter);
		    spinner.setSelection(NotificationService.timeoutonmove);
	    }
	    else if(option== NotificationService.OPTIONS.AUTOREPLYTOPHONECALLDELAY.ID) {
	    	builder.setView(signleinputspinner_view);
	    	((TextView)signleinputspinner_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_autoeplytophonecalldelay));
	    	((TextView)signleinputspinner_view.findViewById(R.id.textValue)).setText(getResources().getString(R.string.opt_sm_dialog_threshold)+": ");
	    	// Items "1" to "10", so a stored count of rings n selects index n - 1.
	    	String[] items = new String[10];
	    	for( int k=0;k<10;k++)  {
				items[k]=""+(k+1);
			}
		    Spinner spinner = (Spinner)signleinputspinner_view.findViewById(R.id.spinnerText);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner.setAdapter(adapter);
		    spinner.setSelection(NotificationService.number_rings_before_reply_to_call-1);
	    }
	    else if(option== NotificationService.OPTIONS.REPETITIONS.ID) {
	    	builder.setView(signleinputspinner_view);
	    	((TextView)signleinputspinner_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_warncallnumrep));
	    	((TextView)signleinputspinner_view.findViewById(R.id.textValue)).setText(getResources().getString(R.string.repeat_num)+": ");
	    	String[] items = new String[10];
	    	for( int k=0;k<10;k++)  {
				items[k]=""+(k+1);
			}
		    Spinner spinner = (Spinner)signleinputspinner_view.findViewById(R.id.spinnerText);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner.setAdapter(adapter);
		    spinner.setSelection(NotificationService.number_repeats_notification-1);
	    }
	    else if(option== NotificationService.OPTIONS.PAUSEBETWEENREPETITIONS.ID) {
	    	builder.setView(signleinputspinner_view);
	    	((TextView)signleinputspinner_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_pausebwrepetitions));
	    	((TextView)signleinputspinner_view.findViewById(R.id.textValue)).setText("sec: ");
	    	// Items "0" to "10" seconds, so the index equals the pause.
	    	String[] items = new String[11];
	    	for( int k=0;k<=10;k++)  {
				items[k]=""+k;
			}
		    Spinner spinner = (Spinner)signleinputspinner_view.findViewById(R.id.spinnerText);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner.setAdapter(adapter);
		    spinner.setSelection(NotificationService.time_interval_between_notification);
	    }
	    else if(option== NotificationService.OPTIONS.WARNCALLCHANGETEXT.ID) {
	    	builder.setView(textinput_view);
	    	((TextView)textinput_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_warncalltext));
	    	((TextView)textinput_view.findViewById(R.id.textValue)).setText("Text: ");
			EditText text = (EditText) textinput_view.findViewById(R.id.editValue);
			text.setText(NotificationService.message_format_phone_call);
	    	// The hint lists the placeholders that the two extra buttons insert.
	    	text.setHint("text... {TITLE}/{NONUMBER}");
	    	// Buttons are added to this layout at run time. The layout is inflated fresh on every
	    	// optiondialog call, so they do not pile up.
	    	ViewGroup layout = (ViewGroup) textinput_view.findViewById(R.id.linearLayoutButtons);
	    	//aggiungo pulsante
	    	Button btvar1 = new Button(this);
	    	btvar1.setText("CONTACT/NUMBER");
	    	btvar1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
			                                                  ViewGroup.LayoutParams.WRAP_CONTENT));
	    	layout.addView(btvar1);
	    	//aggiungo pulsante
	    	Button btvar2 = new Button(this);
	    	btvar2.setText("NO-NUMBER");
	    	btvar2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
			                                                  ViewGroup.LayoutParams.WRAP_CONTENT));
	    	layout.addView(btvar2);
	    	// Inserts {TITLE} at the cursor. The second button inserts {NONUMBER}.
	    	btvar1.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		           addVariableBlockToEditbox(textinput_view,"{TITLE}");
		        }
		    });
	    	btvar2.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	addVariableBlockToEditbox(textinput_view,"{NONUMBER}");
		        }
		    });    
	    }
	    else if(option== NotificationService.OPTIONS.WARNBATTERYSELECTION.ID) {
	    	builder.setView(signleinputspinner_view);
	    	((TextView)signleinputspinner_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_warnbattselection));
	    	((TextView)signleinputspinner_view.findViewById(R.id.textValue)).setText(getResources().getString(R.string.opt_sm_dialog_threshold)+"(%): ");
	    	// Items "1" to "100" percent, so a threshold of 15 selects index 14.
	    	String[] items = new String[100];
	    	for( int k=0;k<100;k++)  {
				items[k]=""+(k+1);
			}
		    Spinner spinner = (Spinner)signleinputspinner_view.findViewById(R.id.spinnerText);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner.setAdapter(adapter);
		    spinner.setSelection(NotificationService.batteria_soglia-1);
	    }
	    else if(option== NotificationService.OPTIONS.WARNBATTERYSELECTIONHIGH.ID) {
	    	builder.setView(signleinputspinner_view);
	    	((TextView)signleinputspinner_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_warnbattselectionhigh));
	    	((TextView)signleinputspinner_view.findViewById(R.id.textValue)).setText(getResources().getString(R.string.opt_sm_dialog_threshold)+"(%): ");
	    	String[] items = new String[100];
	    	for( int k=0;k<100;k++)  {
				items[k]=""+(k+1);
			}
		    Spinner spinner = (Spinner)signleinputspinner_view.findViewById(R.id.spinnerText);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner.setAdapter(adapter);
		    spinner.setSelection(NotificationService.batteria_soglia_high-1);
	    }
	    else if(option== NotificationService.OPTIONS.WARNBATTERYCHANGETEXT.ID || 
	    		option== NotificationService.OPTIONS.WARNBATTERYCHANGETEXTHIGH.ID) {
	    	builder.setView(textinput_view);
	    	((TextView)textinput_view.findViewById(R.id.textTitle)).setText(getResources().getString(
	    			(option== NotificationService.OPTIONS.WARNBATTERYCHANGETEXTHIGH.ID)?
	    			R.string.opt_warnbatttexthigh:R.string.opt_warnbatttext));
	    	((TextView)textinput_view.findViewById(R.id.textValue)).setText("Text: ");
			EditText text = (EditText) textinput_view.findViewById(R.id.editValue);
			// Both battery text options share this view and differ only in title and source
			// string.
			text.setText(option== NotificationService.OPTIONS.WARNBATTERYCHANGETEXTHIGH.ID?
					NotificationService.message_format_battery_status_high:
					NotificationService.message_format_battery_status
					);
	    	text.setHint("text... {CHARGE}");
	    	// Three placeholder buttons go on the first row: {CHARGE}, {TEMPC} and {TEMPF}.
	    	ViewGroup layout = (ViewGroup) textinput_view.findViewById(R.id.linearLayoutButtons);
	    	//aggiungo pulsante
	    	Button btvar1 = new Button(this);
	    	btvar1.setText("CHARGE[%]");
	    	btvar1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
			                                                  ViewGroup.LayoutParams.WRAP_CONTENT));
	    	layout.addView(btvar1);
	    	btvar1.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	addVariableBlockToEditbox(textinput_view,"{CHARGE}");
		        }
		    });
	    	//aggiungo pulsante
	    	Button btvar2 = new Button(this);
	    	btvar2.setText("TEMPC[°C]");
	    	btvar2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
			                                                  ViewGroup.LayoutParams.WRAP_CONTENT));
	    	layout.addView(btvar2);
	    	btvar2.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	addVariableBlockToEditbox(textinput_view,"{TEMPC}");
		        }
		    });    
	    	//aggiungo pulsante
	    	Button btvar4 = new Button(this);
	    	btvar4.setText("TEMPF[°F]");
	    	btvar4.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
			                                                  ViewGroup.LayoutParams.WRAP_CONTENT));
	    	layout.addView(btvar4);
	    	btvar4.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	addVariableBlockToEditbox(textinput_view,"{TEMPF}");
		        }
		    });   
	    	
	    	/*secondo livello tasti*/
	    	ViewGroup layout2 = (ViewGroup) textinput_view.findViewById(R.id.linearLayoutButtons2);
	    	//aggiungo pulsante
	    	Button btvar5 = new Button(this);
	    	// The second row holds {VOLTAGE}, {VOLTAGENOV} and {STATUS}.
	    	btvar5.setText("VOLTAGE[V]");
	    	btvar5.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
			                                                  ViewGroup.LayoutParams.WRAP_CONTENT));
	    	layout2.addView(btvar5);
	    	btvar5.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	addVariableBlockToEditbox(textinput_view,"{VOLTAGE}");
		        }
		    });   
	    	
	    	Button btvar6 = new Button(this);
	    	btvar6.setText(" VOLTAGE ");
	    	btvar6.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
			                                                  ViewGroup.LayoutParams.WRAP_CONTENT));
	    	layout2.addView(btvar6);
	    	btvar6.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	addVariableBlockToEditbox(textinput_view,"{VOLTAGENOV}");
		        }
		    });   
	    	
	    	Button btvar7 = new Button(this);
	    	btvar7.setText("  STATUS   ");
	    	btvar7.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
			                                                  ViewGroup.LayoutParams.WRAP_CONTENT));
	    	layout2.addView(btvar7);
	    	btvar7.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	addVariableBlockToEditbox(textinput_view,"{STATUS}");
		        }
		    });
	    }
	    
	    else if(option== NotificationService.OPTIONS.WARNTIMECHANGETEXT.ID) {
	    	// The time-signal text offers {TIME} and {DATE} buttons.
	    	builder.setView(textinput_view);
	    	((TextView)textinput_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_warnorariotext));
	    	((TextView)textinput_view.findViewById(R.id.textValue)).setText("Text: ");
			EditText text = (EditText) textinput_view.findViewById(R.id.editValue);
			text.setText(NotificationService.message_time_signal);
	    	text.setHint("text... {TIME}/{DATE}");
	    	ViewGroup layout = (ViewGroup) textinput_view.findViewById(R.id.linearLayoutButtons);
	    	//aggiungo pulsante
	    	Button btvar3 = new Button(this);
	    	btvar3.setText("TIME");
	    	btvar3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
			                                                  ViewGroup.LayoutParams.WRAP_CONTENT));
	    	layout.addView(btvar3);
	    	//aggiungo pulsante
	    	Button btvar4 = new Button(this);
	    	btvar4.setText("DATE");
	    	btvar4.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
			                                                  ViewGroup.LayoutParams.WRAP_CONTENT));
	    	layout.addView(btvar4);
	    	btvar3.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	addVariableBlockToEditbox(textinput_view,"{TIME}");
		        }
		    });
	    	btvar4.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	addVariableBlockToEditbox(textinput_view,"{DATE}");
		        }
		    });   
	    }
	    
	    else if(option== NotificationService.OPTIONS.WARNTIMESELECTION.ID) {
	    	//mostro schermo settaggio orario: tipologia di bottone che mostro a seconda dello stato di partenza
	    	builder.setView(orario_view);
			// Selects the radio whose interval matches the stored milliseconds exactly. Any other
			// value leaves all six unchecked, and OK then falls back to 20 minutes.
			if(NotificationService.warning_orario_interval==5*60000)
				((RadioButton)orario_view.findViewById(R.id.radioorario0)).setChecked(true);
			else if(NotificationService.warning_orario_interval==15*60000)
				((RadioButton)orario_view.findViewById(R.id.radioorario1)).setChecked(true);
			else if(NotificationService.warning_orario_interval==30*60000)
				((RadioButton)orario_view.findViewById(R.id.radioorario2)).setChecked(true);
			else if(NotificationService.warning_orario_interval==60*60000)
				((RadioButton)orario_view.findViewById(R.id.radioorario3)).setChecked(true);
			else if(NotificationService.warning_orario_interval==10*60000)
				((RadioButton)orario_view.findViewById(R.id.radioorario4)).setChecked(true);
			else if(NotificationService.warning_orario_interval==20*60000)
				((RadioButton)orario_view.findViewById(R.id.radioorario5)).setChecked(true);
			//type del tempo
			if(NotificationService.bTimeFormat24H)
				((RadioButton)orario_view.findViewById(R.id.radioorarioHourType1)).setChecked(true);
	    }
	    
	    else if(option== NotificationService.OPTIONS.WARNBTCONNECTCHANGETEXT.ID) {
	    	// The connect and disconnect texts both offer a {BTDEVICE} button. The hint shows the
	    	// name in square brackets.
	    	builder.setView(textinput_view);
	    	((TextView)textinput_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_warn_btconnecttext));
	    	((TextView)textinput_view.findViewById(R.id.textValue)).setText("Text: ");
			EditText text = (EditText) textinput_view.findViewById(R.id.editValue);
			text.setText(NotificationService.message_btconnecttext);
	    	text.setHint("text... [BTDEVICE]");
	    	ViewGroup layout = (ViewGroup) textinput_view.findViewById(R.id.linearLayoutButtons);
	    	//aggiungo pulsante
	    	Button btvar4 = new Button(this);
	    	btvar4.setText("BTDEVICE");
	    	btvar4.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
			                                                  ViewGroup.LayoutParams.WRAP_CONTENT));
	    	layout.addView(btvar4);
	    	btvar4.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	addVariableBlockToEditbox(textinput_view,"{BTDEVICE}");
		        }
		    });   
	    }
	    
	    else if(option== NotificationService.OPTIONS.WARNBTDISCONNECTCHANGETEXT.ID) {
	    	builder.setView(textinput_view);
	    	((TextView)textinput_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_warn_btdisconnecttext));
	    	((TextView)textinput_view.findViewById(R.id.textValue)).setText("Text: ");
			EditText text = (EditText) textinput_view.findViewById(R.id.editValue);
			text.setText(NotificationService.message_btdisconnecttext);
	    	text.setHint("text... [BTDEVICE]");
	    	ViewGroup layout = (ViewGroup) textinput_view.findViewById(R.id.linearLayoutButtons);
	    	//aggiungo pulsante
	    	Button btvar4 = new Button(this);
	    	btvar4.setText("BTDEVICE");
	    	btvar4.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
			                                                  ViewGroup.LayoutParams.WRAP_CONTENT));
	    	layout.addView(btvar4);
	    	btvar4.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	addVariableBlockToEditbox(textinput_view,"{BTDEVICE}");
		        }
		    });   
	    }	    
	    
	    else if(option== NotificationService.OPTIONS.WARNAUTOENABLECHANGETEXT.ID) {
	    	// Auto-enable, auto-disable, sleep-enable and sleep-disable texts are plain fields
	    	// without placeholder buttons.
	    	builder.setView(textinput_view);
	    	((TextView)textinput_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_warn_autoenabletext));
	    	((TextView)textinput_view.findViewById(R.id.textValue)).setText("Text: ");
			EditText text = (EditText) textinput_view.findViewById(R.id.editValue);
			text.setText(NotificationService.message_autoenabletext);
	    	text.setHint("text...");	    	
	    }
	    
	    else if(option== NotificationService.OPTIONS.WARNAUTODISABLECHANGETEXT.ID) {
	    	builder.setView(textinput_view);
	    	((TextView)textinput_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_warn_autodisabletext));
	    	((TextView)textinput_view.findViewById(R.id.textValue)).setText("Text: ");
			EditText text = (EditText) textinput_view.findViewById(R.id.editValue);
			text.setText(NotificationService.message_autodisabletext);
	    	text.setHint("text...");	    	
	    }
	    
	    else if(option== NotificationService.OPTIONS.WARNAUTODISABLECHANGETEXT.ID) {
	    	builder.setView(textinput_view);
	    	((TextView)textinput_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_warn_autodisabletext));
	    	((TextView)textinput_view.findViewById(R.id.textValue)).setText("Text: ");
			EditText text = (EditText) textinput_view.findViewById(R.id.editValue);
			text.setText(NotificationService.message_autodisabletext);
	    	text.setHint("text...");	    	
	    }
	    
	    else if(option== NotificationService.OPTIONS.WARNSLEEPENABLECHANGETEXT.ID) {
	    	builder.setView(textinput_view);
	    	((TextView)textinput_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_warn_sleepenabletext));
	    	((TextView)textinput_view.findViewById(R.id.textValue)).setText("Text: ");
			EditText text = (EditText) textinput_view.findViewById(R.id.editValue);
			text.setText(NotificationService.message_sleepenabletext);
	    	text.setHint("text...");	    	
	    }
	    
	    else if(option== NotificationService.OPTIONS.WARNSLEEPDISABLECHANGETEXT.ID) {
	    	builder.setView(textinput_view);
	    	((TextView)textinput_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_warn_sleepdisabletext));
	    	((TextView)textinput_view.findViewById(R.id.textValue)).setText("Text: ");
			EditText text = (EditText) textinput_view.findViewById(R.id.editValue);
			text.setText(NotificationService.message_sleepdisabletext);
	    	text.setHint("text...");	    	
	    }	    
	    
	    
	    else if(option== NotificationService.OPTIONS.SHORTMESSAGETEXT.ID) {
	    	builder.setView(textinput_view);
	    	((TextView)textinput_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_SMchangetext));
	    	((TextView)textinput_view.findViewById(R.id.textValue)).setText("Text: ");
			EditText text = (EditText) textinput_view.findViewById(R.id.editValue);
			text.setText(NotificationService.message_is_too_long);
	    	text.setHint("text...");
	    	
	    }
	    
	    else if(option== NotificationService.OPTIONS.DELAYTIME.ID) {
	    	builder.setView(signleinputspinner_view);
	    	((TextView)signleinputspinner_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_delaytimeselection));
	    	((TextView)signleinputspinner_view.findViewById(R.id.textValue)).setText(getResources().getString(R.string.opt_sm_dialog_threshold)+": ");
	    	// Items "0 sec." to "30 sec."; the stored milliseconds divided by 1000 give the index,
	    	// so 3000 selects index 3.
	    	String[] items = new String[31];
	    	for( int k=0;k<31;k++)  {
				items[k]=""+k+" sec.";
			}
		    Spinner spinner = (Spinner)signleinputspinner_view.findViewById(R.id.spinnerText);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner.setAdapter(adapter);
		    spinner.setSelection(NotificationService.delayVocalizationTime/1000);
	    }
	    
	    else if(option== NotificationService.OPTIONS.SELFCLOSETIME.ID) {
	    	builder.setView(signleinputspinner_view);
	    	((TextView)signleinputspinner_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_selfclosetime));
	    	((TextView)signleinputspinner_view.findViewById(R.id.textValue)).setText(getResources().getString(R.string.opt_sm_dialog_threshold)+": ");
	    	// Items run from 30 to 180 seconds in steps of 10. The index is (ms - 30000) / 10000,
	    	// so 60000 selects index 3.
	    	String[] items = new String[16];
	    	for( int k=0;k<16;k++)  {
				items[k]=""+(10*k+30)+" sec.";
			}
		    Spinner spinner = (Spinner)signleinputspinner_view.findViewById(R.id.spinnerText);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner.setAdapter(adapter);
		    spinner.setSelection((TTSService.SELFCLOSETIME-30000)/10000);
	    }
	    
	    else if(option== NotificationService.OPTIONS.CONCATENATEMESSAGES.ID) {
	    	// Same 0 to 30 second spinner as DELAYTIME, bound to the concatenation wait.
	    	builder.setView(signleinputspinner_view);
	    	((TextView)signleinputspinner_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_delaytimeselection));
	    	((TextView)signleinputspinner_view.findViewById(R.id.textValue)).setText(getResources().getString(R.string.opt_sm_dialog_threshold)+": ");
	    	String[] items = new String[31];
	    	for( int k=0;k<31;k++)  {
				items[k]=""+k+" sec.";
			}
		    Spinner spinner = (Spinner)signleinputspinner_view.findViewById(R.id.spinnerText);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner.setAdapter(adapter);
		    spinner.setSelection(NotificationService.milliToWaitToConcatenate/1000);
	    }
	    
	    else if(option== NotificationService.OPTIONS.WARNTONESELECTION.ID) {
	    	// Opens the system ringtone picker with request code 5. onActivityResult matches that
	    	// code and stores the picked tone.
	    	final int choosetone_req=5;
	    	Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
	    	// An empty chosen tone is passed as no existing URI, so the picker starts without a
	    	// preselection.
	    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, NotificationService.chosenAdvicetone.equals("") ? null : Uri.parse(NotificationService.chosenAdvicetone));
	    	((Activity)context).startActivityForResult(intent, choosetone_req);
	    	return;
	    }
	    
	    else if(option== NotificationService.OPTIONS.DONOTREPEATSELECTION.ID) {
	    	//mostro schermo dimensione lista e periodo di non ripetizione
	    	builder.setView(listsize_view);
	    	((EditText) listsize_view.findViewById(R.id.editThreshold)).setText(""+NotificationService.MAXHISTNOTIF);
	    	// Selects the radio whose window matches exactly: 1, 3, 6, 12 or 24 hours.
	    	if(NotificationService.donotrepeat_interval==60*60000)
				((RadioButton)listsize_view.findViewById(R.id.period0)).setChecked(true);
			else if(NotificationService.donotrepeat_interval==180*60000)
				((RadioButton)listsize_view.findViewById(R.id.period1)).setChecked(true);
			else if(NotificationService.donotrepeat_interval==360*60000)
				((RadioButton)listsize_view.findViewById(R.id.period2)).setChecked(true);
			else if(NotificationService.donotrepeat_interval==720*60000)
				((RadioButton)listsize_view.findViewById(R.id.period3)).setChecked(true);
			else if(NotificationService.donotrepeat_interval==24*60*60000)
				((RadioButton)listsize_view.findViewById(R.id.period4)).setChecked(true);
	    	((EditText) listsize_view.findViewById(R.id.editExclude)).setText(StringEscapeUtils.escapeJava(NotificationService.listaCaratteriSpuri));
	    }
	    
	    else if(option== NotificationService.OPTIONS.DONOTREPEATEXCLUSION.ID) {
	    	// A multi-line edit of the exclusion list, with a legend example below it.
	    	builder.setView(multiline_view);
	    	((TextView)multiline_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_donotrepeatexclusion));
	    	((TextView)multiline_view.findViewById(R.id.textValue)).setText("Excl: ");
			((EditText) multiline_view.findViewById(R.id.editValue)).setText(NotificationService.exclusionslist);
			((TextView)multiline_view.findViewById(R.id.textLegend)).setText(getResources().getString(R.string.example_exclusions));
	    }
	    else if(option== NotificationService.OPTIONS.SUBSTITUTESELECTION.ID) {
	    	// A multi-line edit of the substitution dictionary. A link button opens the patterns
	    	// page.
	    	builder.setView(multiline_view);
	    	((TextView)multiline_view.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_substituteselection));
	    	((TextView)multiline_view.findViewById(R.id.textValue)).setText("Diz: ");
			((EditText) multiline_view.findViewById(R.id.editValue)).setText(NotificationService.substitutionDictionary);
			((TextView)multiline_view.findViewById(R.id.textLegend)).setText(getResources().getString(R.string.example_substitution));
			//bottone per pagina di patterns
			Button buttonlink= (Button) multiline_view.findViewById(R.id.buttonLink);
			buttonlink.setVisibility(View.VISIBLE);
			buttonlink.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	TabHostActivity.goToYouTubePage(context,"site_patterns");
	            }
	        }); 
			// The last substitution error is shown under the editor, but only when one exists.
			if(!NotificationService.lastErrorSubstitution.equals("")) {
				TextView text=(TextView)multiline_view.findViewById(R.id.textError);
				text.setText(NotificationService.lastErrorSubstitution);
				text.setVisibility(View.VISIBLE);
			}
	    }
	    else if(option== NotificationService.OPTIONS.EDITJAVACODE.ID) {
	    	// With external saving on API 23 or newer, both storage permissions must be granted
	    	// first. Otherwise the permission flow starts and the dialog does not open.
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(NotificationService.bConfigurationsAreSavedExternally && 
						(	!TabHostActivity.hasPermission(context,TabHostActivity.permissions_readwrite_list[0]) ||
							!TabHostActivity.hasPermission(context,TabHostActivity.permissions_readwrite_list[1])
						)
				) {
					//provo a dare il permesso ma se non lo do' non procedo
					checkForExternalConfigSaving(context);
					return;
				}
			}
	    	
	    	//title
	    	builder.setView(java_view);
	    	// The file spinner is the name source until the add button switches to the text box.
	    	spinnermodeText = false;
	    	//default position for spinner
	    	final Spinner spinnerTimer = (Spinner)java_view.findViewById(R.id.spinnerTimer);
	    	final Spinner spinnerFile = (Spinner)java_view.findViewById(R.id.spinnerFile);
	    	final CheckBox checkOnMessage = (CheckBox)java_view.findViewById(R.id.checkOnMessage);
	    	final ImageButton buttonAdd = (ImageButton)java_view.findViewById(R.id.buttonAdd);
	    	final ImageButton buttonDel = (ImageButton)java_view.findViewById(R.id.buttonDel);
	    	final Button buttonRun = (Button)java_view.findViewById(R.id.buttonRun);
	    	final EditText editname = (EditText)java_view.findViewById(R.id.editText);
	    	final EditText editcode = (EditText)java_view.findViewById(R.id.editCode);
	    	final TextView tvError = (TextView)java_view.findViewById(R.id.errorJavaCode);
	    	final TextView tvDebug = (TextView)java_view.findViewById(R.id.debugMessages);
	    	
	    	//reset edit field
	    	editname.setVisibility(View.GONE);
	    	//set listener for file choice that reloads plain text and flags
	    	spinnerFile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int pos,long id)
				{
					// Choosing a file loads its code and ticks the trigger boxes from its
					// javaCodeFilename entry. A "default" file without content gets a two-line
					// sample script.
					String title=spinnerFile.getItemAtPosition(pos).toString();
					//load the code inside the spinner file
					String content=NotificationService.loadJavaFile(context,title);
					//title "default" as new gets and pre-gets the base example 
					if(title.equals("default") && content.equals("")) {
						content="FNR.printOnToast(\"hello world!\");\n"+
								"FNR.beep();";
					}
					editcode.setText(content);
					//load the file properties related to the chosen file
					String filename="";
					//exists?
					int posl=(";"+NotificationService.javaCodeFilename).indexOf(";"+title+":");
					// The lookup prepends ";" so that the first entry matches too, and posl lands
					// on the name's first character in the unprefixed string. With
					// "a:enabled:;b:disabled:;" and title "b", posl is 11 and the entry read is
					// "b:disabled:".
					if(posl>=0) {
						//find the end of the line
						int posr=NotificationService.javaCodeFilename.indexOf(";",posl);
						// The entry stops before its terminating ";". The flags are then tested
						// with contains on that substring.
						filename=NotificationService.javaCodeFilename.substring(posl,posr);
					}
					((CheckBox)java_view.findViewById(R.id.checkEnabled)).setChecked(filename.contains("enabled"));
					((CheckBox)java_view.findViewById(R.id.checkOnTimer)).setChecked(filename.contains("onTimer"));
					((CheckBox)java_view.findViewById(R.id.checkOnMessage)).setChecked(filename.contains("onMessage"));
					((CheckBox)java_view.findViewById(R.id.checkOnPhoneCall)).setChecked(filename.contains("onPhoneCall"));
					((CheckBox)java_view.findViewById(R.id.checkOnBluetooth)).setChecked(filename.contains("onBluetooth"));
					((CheckBox)java_view.findViewById(R.id.checkOnActivity)).setChecked(filename.contains("onActivity"));
				}	
				@Override
		        public void onNothingSelected(AdapterView<?> parent)  {
			        // Do nothing.
				}
			});
	    	//set onclick for changing spinner into text
	    	buttonAdd.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	// Switches to naming a new file: the spinner is hidden and the text box is
	            	// shown and focused.
	            	spinnerFile.setVisibility(View.GONE);
	            	editname.setVisibility(View.VISIBLE);
	            	editname.requestFocus();
	            	spinnermodeText=true;
	            }
	        });
	    	//set onclick for deleting the selected file
	    	buttonDel.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	//cancello solo se ok
	            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        		// Deletion needs a confirmation. It then removes the chosen name plus ".java"
	        		// from the configuration directory and reloads the spinner.
	        		builder.setMessage(R.string.opt_askcancelsettings);
	        		builder.setPositiveButton(android.R.string.ok,
	        				new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {        				    
	        				//delete the file
	        				try {
	        					String fname=((Spinner)java_view.findViewById(R.id.spinnerFile)).getSelectedItem().toString();
	        					File sdDir = NotificationService.getConfigurationDirectory(context,NotificationService.backupDirName);
	        					File file = new File(sdDir, fname+".java");
	        					file.delete(); 
	        				} catch (Exception e) {
	        					NotificationService.appendLog("OptionsActivity::optiondialog:delbutton:ERROR:"+e.getMessage());
	        					StoredPreferences.writeLogData(context,"ERROR3",option+":"+e.getMessage());
	        				}
	        				//alla fine reset view
	        				reloadFilesListInSpinner(option,spinnerFile);	        				
	        				dialog.dismiss();
	        			}
	        			});
	        		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {
	        			dialog.cancel();
	        			}
	        		});
	        		builder.create().show(); 
	            }
	        });
	    	
	    	buttonRun.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	//namefile and path
	            	try {
	            		// Run first saves the editor content and trigger flags exactly as OK
	            		// would, then reloads the file from disk and executes it with
	            		// RhinoMachine.
	            		tvError.setText("...");
	            		tvError.setTextColor(Color.BLACK);
	        			String fname="";
	        			if(!spinnermodeText)
	        				fname=((Spinner)java_view.findViewById(R.id.spinnerFile)).getSelectedItem().toString();
	        			else 
	        				fname=((EditText)java_view.findViewById(R.id.editText)).getText().toString();
	                	//recupero le altre info della view
	                	//flags
	                	boolean enabled=((CheckBox)java_view.findViewById(R.id.checkEnabled)).isChecked();
	                	boolean onMessage=((CheckBox)java_view.findViewById(R.id.checkOnMessage)).isChecked();
	                	boolean onTimer=((CheckBox)java_view.findViewById(R.id.checkOnTimer)).isChecked();	                	
	                	boolean onPhoneCall=((CheckBox)java_view.findViewById(R.id.checkOnPhoneCall)).isChecked();
	                	boolean onBluetooth=((CheckBox)java_view.findViewById(R.id.checkOnBluetooth)).isChecked();
	                	boolean onActivity=((CheckBox)java_view.findViewById(R.id.checkOnActivity)).isChecked();
	                	//content
	                	String content=((EditText)java_view.findViewById(R.id.editCode)).getText().toString();
	                	saveJavaFileAndOptionsFromEditView(fname,enabled,onTimer,
                									onMessage,onPhoneCall,
                									onBluetooth,onActivity,
                									content);
	                	//carico il contenuto da eseguire
	                	RhinoMachine rhino = new RhinoMachine();
						rhino.setContext(context,null);
	                	// Element 0 carries the script text and element 1 the file name.
	                	String [] params=new String[2]; 
	                	params[0]=NotificationService.loadJavaFile(context,fname);
	                	params[1]=fname;
						rhino.execute(params);
	            	} catch (Exception e) {
	            		NotificationService.appendLog("OptionsActivity::RHINO():ERROR:"+e.getMessage());
	    				StoredPreferences.writeLogData(context,"ERROR3",option+":"+e.getMessage());
	            	} catch (Throwable e) {
	            		//cattura tutto anche il javascript exeption
	            		NotificationService.appendLog("OptionsActivity::RHINO():ERRORT:"+e.getMessage());
	    				StoredPreferences.writeLogData(context,"ERROR3",option+":"+e.getMessage());
	            	}
	        		//cerca di leggere il messaggio di debug aggiornato
	            	for(int i=0;i<10;i++)
	            		new Handler().postDelayed(new Runnable(){
	            			// The debug and error texts are polled from RhinoMachine's static
	            			// fields ten times, every 500 ms from 0.5 to 5 s. Text containing
	            			// "EXEC OK" turns green and anything else red.
	            			public void run() {
	            				//set timeout for retriving message
			            		tvDebug.setText(RhinoMachine.rhinoDebugMessages);
			            		tvError.setText(RhinoMachine.rhinoError);
			            		if(RhinoMachine.rhinoError.contains("EXEC OK"))
			            			tvError.setTextColor(Color.rgb(0, 128, 0));
			            		else
			            			tvError.setTextColor(Color.RED);
	            			}
	            		
	            				
			            }, 500+i*500);
		            		
	            }
	        });
	    	
	    	
	    	//spinner del timer
	    	final String [] items = {"5 sec.","10 sec.","15 sec.","30 sec.","1 min."};
		    // Timer choices map 5000, 10000, 15000 and 30000 ms to indexes 0 to 3. Any other
		    // stored value selects "1 min.", which OK saves as 60000.
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinnerTimer.setAdapter(adapter);
		    spinnerTimer.setSelection(NotificationService.timerJava==5000 ? 0:(NotificationService.timerJava==10000 ? 1:(NotificationService.timerJava==15000 ? 2:(NotificationService.timerJava==30000 ? 3:4))));

		
	    	//populate spinner
	    	reloadFilesListInSpinner(option,spinnerFile);
	    	//load contents and props
			String [] sm=NotificationService.javaCodeFilename.split(";");
			// Saving prepends the saved file's entry, so the first entry of javaCodeFilename is
			// the file saved most recently. It is preselected when it appears in the spinner.
			String selected="";
			if(sm.length>0)
				selected=sm[0].split(":")[0];
			//select which
			for(int n=0;n<spinnerFile.getCount();n++) {
				if(spinnerFile.getItemAtPosition(n).toString().equals(selected)) {
					spinnerFile.setSelection(n);
					break;
				}
			}
			//write file in code
			String fname=spinnerFile.getSelectedItem().toString();
			// The initial content and trigger boxes are filled in directly, using the same lookup
			// as the selection listener.
			editcode.setText(NotificationService.loadJavaFile(context,fname));
			//check properties of spinner
			String filename="";
			int posl=(";"+NotificationService.javaCodeFilename).indexOf(";"+fname+":");
			if(posl>=0) {
				//find the end of the line
				int posr=NotificationService.javaCodeFilename.indexOf(";",posl);
				filename=NotificationService.javaCodeFilename.substring(posl,posr);
			}
			((CheckBox)java_view.findViewById(R.id.checkEnabled)).setChecked(filename.contains("enabled"));
			((CheckBox)java_view.findViewById(R.id.checkOnTimer)).setChecked(filename.contains("onTimer"));
			((CheckBox)java_view.findViewById(R.id.checkOnMessage)).setChecked(filename.contains("onMessage"));
			((CheckBox)java_view.findViewById(R.id.checkOnPhoneCall)).setChecked(filename.contains("onPhoneCall"));
			((CheckBox)java_view.findViewById(R.id.checkOnBluetooth)).setChecked(filename.contains("onBluetooth"));
			((CheckBox)java_view.findViewById(R.id.checkOnActivity)).setChecked(filename.contains("onActivity"));

	    	((TextView)java_view.findViewById(R.id.textTitle)).setText(R.string.opt_editjavacode);
	    	//in this case I can work with text....
	    	buttonAdd.setVisibility(View.VISIBLE);
	    	// Both add and delete are offered in the code editor.
	    	buttonDel.setVisibility(View.VISIBLE);
	    }
	    
	    else if(option== NotificationService.OPTIONS.WAVOCALMESSAGESSELECTION.ID) {
	    	//mostro finestra
	    	builder.setView(wavocal_view);
	    	//bottone per la documentazione
			ImageButton imageHelp = (ImageButton) wavocal_view.findViewById(R.id.imageHelp);
			// The help button opens the page keyed "vid3f2".
			imageHelp.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// open browser with tutorial
					TabHostActivity.goToYouTubePage(context,"vid3f2");
				}
			});
	    	//set radios initial
			if(NotificationService.modeWAvocal==0) //N.A
				((RadioButton)wavocal_view.findViewById(R.id.radiotestogg0)).setChecked(true);
			else if(NotificationService.modeWAvocal==1) //A
				((RadioButton)wavocal_view.findViewById(R.id.radiotestogg1)).setChecked(true);
			else if(NotificationService.modeWAvocal==2)//MXP
				((RadioButton)wavocal_view.findViewById(R.id.radiotestogg2)).setChecked(true);
			
			final Button bta=(Button) wavocal_view.findViewById(R.id.buttonTestAndroid);
			final Button btm=(Button) wavocal_view.findViewById(R.id.buttonTestMxPlayer);
			final RadioButton rba=(RadioButton) wavocal_view.findViewById(R.id.radiotestogg0); //N.A
			final RadioButton rbm=(RadioButton) wavocal_view.findViewById(R.id.radiotestogg1); //A
			final RadioButton rbn=(RadioButton) wavocal_view.findViewById(R.id.radiotestogg2); //MXP
			final CheckBox cbb =(CheckBox) wavocal_view.findViewById(R.id.checkWAB);
			// Both test buttons start disabled. The mode radios enable the one that matches.
			btm.setEnabled(false);
			bta.setEnabled(false);
			
			//recupero stato business
			if(NotificationService.bWhatsappBusiness)
				cbb.setChecked(true);
			final EditText waedit=(EditText) wavocal_view.findViewById(R.id.editWA);
			final EditText teledit=(EditText) wavocal_view.findViewById(R.id.editTEL);
			waedit.setText(NotificationService.whatsapp_vocal_note_keywords);
			teledit.setText(NotificationService.telegram_vocal_note_keywords);
			
			//recupero directory con multimedia
			String dirs[]=NotificationService.getStorageDirectories(context);
			// The spinner lists the storage directories from getStorageDirectories. The stored
			// directory is reselected below when it is still present.
			final Spinner spinnerdir = (Spinner)wavocal_view.findViewById(R.id.spinnerdir);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dirs);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinnerdir.setAdapter(adapter);
		    
		    //con api 30 e target 30 disabilito i controlli
		    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && NotificationService.targetSdkVersion>=30) {
		    	// On API levels above Q with a target SDK of at least 30, every control is
		    	// disabled and a note replaces the warning text.
		    	rba.setEnabled(false);
		    	rbm.setEnabled(false);
		    	rbn.setEnabled(false);
				cbb.setEnabled(false);
				spinnerdir.setEnabled(false);
				waedit.setEnabled(false);
				teledit.setEnabled(false);
				((TextView)wavocal_view.findViewById(R.id.textWarnTLG)).setText(getResources().getString(R.string.note_WA_vocal_ANDROID11));
		    }

		    //set current item based on system dir selected for WA vocal search
			spinnerdir.setSelection(0); //0 e' il default
			// Index 0 is the fallback when no directory is stored or the stored one is not listed.
			if(!NotificationService.curStorageDir.equals("")) {
				int k = 0;
				for(k=0;k<dirs.length;k++)
					if(dirs[k].equals(NotificationService.curStorageDir)) {
						break;
					}
				//copio la corrente 
				if(k<dirs.length) {
					spinnerdir.setSelection(k);
				}
			}
			
			//per facilitare logging
			NotificationService.appendLog("NotificationService::OptionsActivity:"+
					 "WAVOCALMESSAGESSELECTION(dir:"+NotificationService.curStorageDir+
					 ")");
			
			
			// The MX mode enables its own test button. The Android mode enables the other, and
			// N.A. leaves both disabled.
			if(rbn.isChecked()){ 
				((TextView)wavocal_view.findViewById(R.id.textView1)).setText(getResources().getString(R.string.note_wa_vocal_mxplayer_enabled));
				btm.setEnabled(true);
				bta.setEnabled(false);
			} else if(rbm.isChecked()) {
				btm.setEnabled(false);
				bta.setEnabled(true);
			}
			// The test first copies the business tick and the directory into the globals, then
			// asks TTSService to speak through the Android path. These values are used right away
			// but persisted only by OK.
			bta.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View view) {
		          	//speak
		    		//copio lo stato business nella variabile globale
		    		NotificationService.bWhatsappBusiness=cbb.isChecked();
		    		//set WARecordDir
		    		NotificationService.curStorageDir = spinnerdir.getSelectedItem().toString();
		    		//attivo TTSService
		    		Intent i = new Intent(context, TTSService.class);
		       		i.putExtra("idcmd", TTSService.TTSCOMMAND.SPEAK_VOCMSG_ANDROID.ID);
		       		i.putExtra("idmsg", -1);
		       		i.putExtra("vocmsg","");
		       		i.putExtra("appname",NotificationService.bWhatsappBusiness ? NotificationService.app_whatsapp_business : NotificationService.app_whatsapp); //qui invio il nome dell'app
		            context.startService(i);   
		        }
		    });
			// Same as the Android test, but with the SPEAK_VOCMSG_MXPLAYER command.
			btm.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View view) {
		          	//speak
		    		//copio lo stato business nella variabile globale
		    		NotificationService.bWhatsappBusiness=cbb.isChecked();
		    		//set WARecordDir
		    		NotificationService.curStorageDir = spinnerdir.getSelectedItem().toString();
		    		//attivo TTSService
		    		Intent i = new Intent(context, TTSService.class);
		       		i.putExtra("idcmd", TTSService.TTSCOMMAND.SPEAK_VOCMSG_MXPLAYER.ID);
		       		i.putExtra("idmsg", -1);
		       		i.putExtra("vocmsg","");
		       		i.putExtra("appname",NotificationService.bWhatsappBusiness ? NotificationService.app_whatsapp_business : NotificationService.app_whatsapp); //qui invio il nome dell'app
		            context.startService(i);   
		        }
		    });
			// Each radio updates the note text and the two test buttons as soon as it is tapped.
			rba.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View view) {
		            ((TextView)wavocal_view.findViewById(R.id.textView1)).setText(getResources().getString(R.string.note_wa_vocal_mxplayer));
					btm.setEnabled(false);
					bta.setEnabled(false);
		        }
		    });
			rbm.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View view) {
		            ((TextView)wavocal_view.findViewById(R.id.textView1)).setText(getResources().getString(R.string.note_wa_vocal_mxplayer));
					btm.setEnabled(false);
					bta.setEnabled(true);
		        }
		    });
			rbn.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View view) {
		        	((TextView)wavocal_view.findViewById(R.id.textView1)).setText(getResources().getString(R.string.note_wa_vocal_mxplayer_enabled));
					btm.setEnabled(true);
					bta.setEnabled(false);
		        }
		    });
			
	    }
		
	    else if(option== NotificationService.OPTIONS.MODIFYVOLUMEMODE.ID) {
	    	// Methods 0, 1 and 2 select one radio each.
	    	builder.setView(shakemode_view);
	    	//set right value for the three values
	    	if(NotificationService.changeVolumeMethod==0)
				((RadioButton)shakemode_view.findViewById(R.id.radiovolume0)).setChecked(true);
			else if(NotificationService.changeVolumeMethod==1)
				((RadioButton)shakemode_view.findViewById(R.id.radiovolume1)).setChecked(true);
			else if(NotificationService.changeVolumeMethod==2)
				((RadioButton)shakemode_view.findViewById(R.id.radiovolume2)).setChecked(true);
	    }
	    
	    else if(option== NotificationService.OPTIONS.SHAKESELECTION.ID) {
	    	// Shake levels 0 to 7 select one of the eight radios.
	    	builder.setView(shake_view);
	    	//set right value for the eight values
	    	if(NotificationService.shake_level==0)
	    		((RadioButton)shake_view.findViewById(R.id.radioshake0)).setChecked(true);
	    	else if(NotificationService.shake_level==1)
	    		((RadioButton)shake_view.findViewById(R.id.radioshake1)).setChecked(true);
	    	else if(NotificationService.shake_level==2)
	    		((RadioButton)shake_view.findViewById(R.id.radioshake2)).setChecked(true);
	    	else if(NotificationService.shake_level==3)
	    		((RadioButton)shake_view.findViewById(R.id.radioshake3)).setChecked(true);
	    	else if(NotificationService.shake_level==4)
	    		((RadioButton)shake_view.findViewById(R.id.radioshake4)).setChecked(true);
	    	else if(NotificationService.shake_level==5)
	    		((RadioButton)shake_view.findViewById(R.id.radioshake5)).setChecked(true);
	    	else if(NotificationService.shake_level==6)
	    		((RadioButton)shake_view.findViewById(R.id.radioshake6)).setChecked(true);
	    	else if(NotificationService.shake_level==7)
	    		((RadioButton)shake_view.findViewById(R.id.radioshake7)).setChecked(true);
	    }
	   
	    else if(option== NotificationService.OPTIONS.TTSLANG.ID) {
	    	Intent i = new Intent(context, TTSService.class);
       		// Only asks TTSService to load the locale list. The language picker itself opens in
       		// onNotice when a "setlanguage" broadcast arrives.
       		i.putExtra("idcmd", TTSService.TTSCOMMAND.LOAD_LOCAL_LIST.ID);
       		i.putExtra("idmsg", -1);
       		i.putExtra("vocmsg","");
            context.startService(i);
	    	return; //chiudo
	    }
	    
	    else if(option== NotificationService.OPTIONS.MOVEMENT.ID) {
	    	//cerco di avviare l'app
	    	try {
		    	// When the package is not installed, the launch intent is null and startActivity
		    	// throws. That falls back to a market: URI, and as a last resort to a toast.
		    	startActivity(this.getPackageManager().getLaunchIntentForPackage("com.telbevio.carmoveapp"));
	    	}
	    	catch(Exception e) {
	    		//error on launch try the market
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.telbevio.carmoveapp")));
				}
				catch (Exception e1) {
					//error on launch
					Toast.makeText(context,"Can't find CarMoveApp!", Toast.LENGTH_SHORT).show();
				}
	    	}
	    	return; //chiudo
	    }
	    
	    else if(option== NotificationService.OPTIONS.TTSSETTINGS.ID) {
	    	//open ttssettings
	    	Intent i = new Intent();
	       	// Opens the platform's TTS settings screen by its action string.
	       	i.setAction("com.android.settings.TTS_SETTINGS");
	       	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	       	((Activity)context).startActivity(i);
	       	//write log information about the fact that settings was settled via external engine
	       	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.TTSSETTINGS+";"+
	       				context.getResources().getString(OPTIONS.TTSSETTINGS.option_text));
	       	return; //chiudo
	    }
	    
	    else if(option== NotificationService.OPTIONS.TTSENGINE.ID) {
	       	//open engines for choice
	    	AlertDialog.Builder builder1 = new AlertDialog.Builder(getCustomAppContext());
	    	//cerco valore corrente
	    	int selectedenginenumber=TTSService.listInstalledEnginesName.length;
	    	// Searches for the stored engine by name. When it is missing, the engine resets to
	    	// "default" in memory and the first entry is preselected.
	    	for(int i=0;i<TTSService.listInstalledEnginesName.length;i++) {
	    		if(TTSService.listInstalledEnginesName[i].equals(NotificationService.engineTTS)) {
	    			selectedenginenumber=i;
	    			break;
	    		}
	    	}
	    	if(selectedenginenumber>=TTSService.listInstalledEnginesName.length) {
	    		NotificationService.engineTTS="default";
	    		selectedenginenumber=0;
	    	}
	    	
	    	builder1
	    	.setSingleChoiceItems(TTSService.listInstalledEnginesName, selectedenginenumber, new DialogInterface.OnClickListener() {
           	   @Override
           	   public void onClick(DialogInterface dialogInterface, int item) {
	        	    NotificationService.appendLog("OptionsActivity::optiondialog(TTSENGINE:"+
	        	    									item+")");
	        	    // Every tap stores and persists the engine at once. OK only rebuilds the rows.
	        	    NotificationService.engineTTS = TTSService.listInstalledEnginesName[item];
	        	    NotificationService.storedPreferences.setPreferenceStringVariable(getCustomAppContext(),"engineTTS", NotificationService.engineTTS);
	        	    //write log information about the fact that settings was settled via external engine
					StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.TTSENGINE+":"+
								NotificationService.engineTTS+";"+
								context.getResources().getString(OPTIONS.TTSENGINE.option_text));
				}	
	    	}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
               	public void onClick(DialogInterface dialogInterface, int i) {
					populateOptions();
				}
			}).setCancelable(false)
			  .setTitle(getCustomAppContext().getResources().getString(R.string.opt_TTSEngine))
			  .create().show(); 
	       	
	       	return; //chiudo
	    }
	    
	    //scelta delle icone widget, cornice e opacita'
	    else if(option== NotificationService.OPTIONS.SETWIDGET.ID) {
	    	//mostro finestra per scelta widget preview 
	    	builder.setView(widget4_view);
	    	//bottone per la documentazione
			ImageButton imageHelp = (ImageButton) widget4_view.findViewById(R.id.imageHelp);
			// The help button opens the page keyed "vid3h1".
			imageHelp.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// open browser with tutorial
					TabHostActivity.goToYouTubePage(context,"vid3h1");
				}
			});
	    	//creo array con le spinner
			Spinner[] sp=new Spinner[NotificationService.widgetbutton.length];
			sp[0]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget0);
			sp[1]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget1);
			sp[2]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget2);
			sp[3]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget3);
			sp[4]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget4);
			sp[5]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget5);
			sp[6]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget6);
			sp[7]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget7);
			sp[8]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget8);
			sp[9]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget9);
			sp[10]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget10);
			sp[11]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget11);
			sp[12]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget12);
			sp[13]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget13);
			sp[14]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget14);
			sp[15]=(Spinner)widget4_view.findViewById(R.id.spinnerwidget15);
			Spinner fsp=(Spinner)widget4_view.findViewById(R.id.spinnerframesize);
			//nome del primo
			String[] WCommandName=new String[NotificationService.commandwholenames.length+1];
			// The first button's list starts with the extra CMD_EASY entry, so position p there
			// stands for widgetCommands[p].
			WCommandName[0]=getResources().getString(R.string.CMD_EASY);
			for(int k=0;k<NotificationService.commandwholenames.length;k++)
				WCommandName[k+1]=getResources().getString(NotificationService.commandwholenames[k]);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, WCommandName);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp[0].setAdapter(adapter);
			// A stored command that is not found leaves the spinner at its own default position.
			int index=NotificationService.widgetCommands.length;
			for(int i=0;i<NotificationService.widgetCommands.length;i++) {
				if(NotificationService.widgetbutton[0].equals(NotificationService.widgetCommands[i])) {
					index=i;
					break;
				}
			}
			if(index<NotificationService.widgetCommands.length)
	    		sp[0].setSelection(index); 
			
			//genero lista di comandi veri e propri
			String[] WCommandName2=new String[NotificationService.commandwholenames.length];
			// Buttons 1 to 15 use lists without that extra entry. Position p stands for
			// widgetCommands[p + 1], and the search starts at command 1.
			for(int k=0;k<NotificationService.commandwholenames.length;k++)
				WCommandName2[k]=getResources().getString(NotificationService.commandwholenames[k]);
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.spinner_item, WCommandName2);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for(int j=1;j<NotificationService.widgetbutton.length;j++){
				sp[j].setAdapter(adapter2);
				index=NotificationService.widgetCommands.length;
				for(int i=1;i<NotificationService.widgetCommands.length;i++) {
					if(NotificationService.widgetbutton[j].equals(NotificationService.widgetCommands[i])) {
						index=i;
						break;
					}
				}
				// The found command index is shifted down by one. widgetbutton equal to
				// widgetCommands[4] selects position 3.
				if(index<NotificationService.widgetCommands.length)
					sp[j].setSelection(index-1); 
			}
			//frame size
			{
				// The frame sizes are 0, 2, ... 48, so the index is the size divided by 2. A size
				// of 10 selects index 5.
				String[] frame_size_array = new String[25];
				for(int i=0;i<=24;i++)
					frame_size_array[i]=(i*2)+""; //multipli di 2 da 0 a 48
				ArrayAdapter<String> adapterfs = new ArrayAdapter<String>(this, R.layout.spinner_item, frame_size_array);
				adapterfs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				fsp.setAdapter(adapterfs);
				fsp.setSelection(NotificationService.nWidgetFrameSize/2);
			}
			//setto checkbox background
			((CheckBox)widget4_view.findViewById(R.id.checkBoxOpaque)).setChecked(NotificationService.bWidgetOpaque);
			((CheckBox)widget4_view.findViewById(R.id.checkBoxWidgetInHome)).setChecked(NotificationService.bWidgetInHomePage);
	    	
	    }
	    
	    else if( option== NotificationService.OPTIONS.BACKUPSETTINGS.ID || 
	    		 option== NotificationService.OPTIONS.RELOADSETTINGS.ID) {
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Reloading needs only the read permission, while backing up needs both read and
				// write. In either case a missing permission starts the permission flow and stops
				// here.
				if(option== NotificationService.OPTIONS.RELOADSETTINGS.ID &&
				   NotificationService.bConfigurationsAreSavedExternally && 
					!TabHostActivity.hasPermission(context,TabHostActivity.permissions_readwrite_list[0])
				) {
					//provo a dare il permesso ma se non lo do' non procedo
					checkForExternalConfigSaving(context);
					return;
				}
				else if(option== NotificationService.OPTIONS.BACKUPSETTINGS.ID &&
					NotificationService.bConfigurationsAreSavedExternally && 
					(	!TabHostActivity.hasPermission(context,TabHostActivity.permissions_readwrite_list[0]) ||
						!TabHostActivity.hasPermission(context,TabHostActivity.permissions_readwrite_list[1])
					)
				) {
					//provo a dare il permesso ma se non lo do' non procedo
					checkForExternalConfigSaving(context);
					return;
				}
			}
	    	//title
	    	builder.setView(backup_view);
	    	// The backup name comes from the spinner until the add button switches to free text.
	    	spinnermodeText = false;
	    	//default position for spinner
	    	final Spinner spinner = (Spinner) backup_view.findViewById(R.id.spinnerFile);
	    	final ImageButton buttonAdd = (ImageButton) backup_view.findViewById(R.id.buttonAdd);
	    	final ImageButton buttonDel = (ImageButton) backup_view.findViewById(R.id.buttonDel);
	    	final EditText editname = (EditText) backup_view.findViewById(R.id.editText);
	    	//reset edit field
	    	editname.setVisibility(View.GONE);
	    	//set onclick for changing spinner into text
	    	buttonAdd.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	spinner.setVisibility(View.GONE);
	            	editname.setVisibility(View.VISIBLE);
	            	editname.requestFocus();
	            	spinnermodeText=true;
	            }
	        });
	    	//set different actions based on backup or reload
	    	if(option== NotificationService.OPTIONS.BACKUPSETTINGS.ID) {
	    		((TextView) backup_view.findViewById(R.id.textTitle)).setText(R.string.opt_backupsettings);
	    		// Backup may create a new name but cannot delete. Reload can delete but cannot
	    		// create.
	    		buttonAdd.setVisibility(View.VISIBLE);
	    		buttonDel.setVisibility(View.GONE);
	    	}
	    	else { //reload settings
	    		((TextView) backup_view.findViewById(R.id.textTitle)).setText(R.string.opt_reloadsettings);
	    		buttonAdd.setVisibility(View.GONE);
	    		buttonDel.setVisibility(View.VISIBLE);
	    		//set onclick for deleting the selected file
		    	buttonDel.setOnClickListener(new OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	//cancello solo se ok
		            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        		builder.setMessage(getResources().getString(R.string.opt_askcancelsettings));
		        		builder.setPositiveButton(android.R.string.ok,
		        				new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int id) {        				    
		        				//delete the file
		        				try{
		        					// Deletes the chosen name plus ".txt", then resyncs the code
		        					// files and reloads the spinner.
		        					String fname=((Spinner) backup_view.findViewById(R.id.spinnerFile)).getSelectedItem().toString();
		        					File sdDir = NotificationService.getConfigurationDirectory(context,NotificationService.backupDirName);
		        					File file = new File(sdDir, fname+".txt");
		        					file.delete(); 
		        					//aggiorno anche i files java
		        					NotificationService.resyncJavaFiles(context);
		        				} catch (Exception e) { //Catch exception
		        					NotificationService.appendLog("OptionsActivity::optiondialog:delbutton:ERROR:"+e.getMessage());
		        				}
		        				//alla fine reset view
		        				reloadFilesListInSpinner(option,spinner);	        				
		        				dialog.dismiss();
		        			}
		        			});
		        		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int id) {
		        			dialog.cancel();
		        			}
		        		});
		        		builder.create().show(); 
		            }
		        });
	    	}
	    	// Fills the spinner with the ".txt" names. With no file, only the backup shows
	    	// defaultconffilename.
	    	reloadFilesListInSpinner(option,spinner);
	    }
	    
	    else if(option== NotificationService.OPTIONS.RENAMESETTING.ID) {
	    	builder.setView(rename_view);
	    	//default position for spinner
	    	final Spinner spinner = (Spinner) rename_view.findViewById(R.id.spinnerFile);
	    	final EditText editName = (EditText) rename_view.findViewById(R.id.editText);
	    	// The spinner lists the existing ".txt" settings. The edit box supplies the new name,
	    	// which OK reads.
	    	reloadFilesListInSpinner(option,spinner);
	    }
	    
	    else {
	    	// Option IDs without a dialog end here.
	    	return; //opzione senza dialogo
	    }
	    // The final aliases give the OK handler fixed references to the views prepared above.
	    final View finalaudio_view=audio_view;
	    final View finalaudiostream_view=audiostream_view;
	    final View finalbluetoothforced_view=bluetoothforced_view;
	    final View finalsignleinput_view=signleinput_view;
	    final View finalsignleinputspinner_view=signleinputspinner_view;
	    final View finalmultiline_view=multiline_view;
	    final View finaltextinput_view=textinput_view;
	    final View finalorario_view=orario_view;
	    final View finallistsize_view=listsize_view;
	    final View finalwavocal_view=wavocal_view;
	    final View finalbackup_view=backup_view;
	    final View finalrename_view=rename_view;
	    final View finalshake_view=shake_view;
	    final View finalaudiomode_view=shakemode_view;
	    final View finalwidget4_view=widget4_view;
	    final View finaljava_view=java_view;
	    final View finalvoicedecl_view=voicedecl_view;
	    // The shared OK handler branches on the same option ID. Each branch reads the view
	    // prepared above, stores the values, persists and logs them, and usually rebuilds the
	    // rows.
	    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
               	public void onClick(DialogInterface dialogInterface, int i) {
					
					if(option== NotificationService.OPTIONS.FORCEBT.ID) {
						RadioButton r0 = (RadioButton)finalbluetoothforced_view.findViewById(R.id.radioprofilebt0);
						RadioButton r1 = (RadioButton)finalbluetoothforced_view.findViewById(R.id.radioprofilebt1);
						// The unchecked fallback is "|MUSIC|", so a view with no radio checked
						// also stores "|MUSIC|".
						if(r0.isChecked()) NotificationService.bluetoothForcedMode="";
						else if(r1.isChecked()) NotificationService.bluetoothForcedMode="|FORCED|";
						else  NotificationService.bluetoothForcedMode="|MUSIC|";
						NotificationService.appendLog("OptionsActivity::optiondialog:bluetoothForcedMode:"+NotificationService.bluetoothForcedMode);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"bluetoothForcedMode", NotificationService.bluetoothForcedMode);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.FORCEBT+":"+
			                		(!NotificationService.bluetoothForcedMode.equals("")?NotificationService.bluetoothForcedMode:"[N.A]")+";"+
			                		context.getResources().getString(OPTIONS.FORCEBT.option_text));
                		//update display of settings
                		populateOptions();
                		//refresh item
                		refresh();
					}
					
					else if(option== NotificationService.OPTIONS.AUDIOPROFILE.ID) {
						RadioButton r0 = (RadioButton)finalaudio_view.findViewById(R.id.radioModeInCall);
						RadioButton r1 = (RadioButton)finalaudio_view.findViewById(R.id.radioVoice);
						RadioButton r2 = (RadioButton)finalaudio_view.findViewById(R.id.radioSpeakerNA);
						CheckBox cbs = (CheckBox)finalaudio_view.findViewById(R.id.checkSPEAKER);
						//in ogni caso quello che viene scelto si porta dietro l'informazione speaker
						NotificationService.audioProfileInCallMode = r0.isChecked();
						NotificationService.audioProfileVoicecallMode = r1.isChecked();
				    	NotificationService.audioProfileNoSpeakerManaged = r2.isChecked();
				    	NotificationService.audioProfileSpeakerMode = cbs.isChecked();
				    	//set del profilo
				    	if(NotificationService.audioProfileSpeakerMode) NotificationService.audioProfile=AUDIOPROFILE.SPEAKER;
				    	else if(r0.isChecked() && r1.isChecked() && r2.isChecked()) NotificationService.audioProfile=AUDIOPROFILE.PROFILE1;
				    	else if(r0.isChecked() && r1.isChecked() && !r2.isChecked()) NotificationService.audioProfile=AUDIOPROFILE.PROFILE2;
				    	else NotificationService.audioProfile=AUDIOPROFILE.PROFILE3; //r0 oppure r1 non selezionati
				        NotificationService.appendLog("OptionsActivity::optiondialog:audioProfile:"+NotificationService.audioProfile); 
				    	//save setting to file
				    	NotificationService.storedPreferences.setPreferenceIntVariable(context,"forcedSpeakerStatus", NotificationService.audioProfile.type);
						// The profile type goes under "forcedSpeakerStatus" and each flag under
						// its own key, so a reload can rebuild both.
						NotificationService.storedPreferences.setPreferenceBooleanVariable(context,"audioProfileInCallMode", NotificationService.audioProfileInCallMode);
						NotificationService.storedPreferences.setPreferenceBooleanVariable(context,"audioProfileVoicecallMode", NotificationService.audioProfileVoicecallMode);
						NotificationService.storedPreferences.setPreferenceBooleanVariable(context,"audioProfileNoSpeakerManaged", NotificationService.audioProfileNoSpeakerManaged);
						NotificationService.storedPreferences.setPreferenceBooleanVariable(context,"audioProfileSpeakerMode", NotificationService.audioProfileSpeakerMode);
						//write log information about the chosen item
						StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.AUDIOPROFILE+":"+
									NotificationService.audioProfile+";"+
									context.getResources().getString(OPTIONS.AUDIOPROFILE.option_text));
						//update display of settings
    					populateOptions();
                        //refresh item
                  		refresh();
                        
					}
					else if(option== NotificationService.OPTIONS.AUDIOPROFILESTREAM.ID) {
						RadioButton r0 = (RadioButton)finalaudiostream_view.findViewById(R.id.radiostream2);
						RadioButton r1 = (RadioButton)finalaudiostream_view.findViewById(R.id.radiostream3);
						RadioButton r2 = (RadioButton)finalaudiostream_view.findViewById(R.id.radiostream4);
						
						// Streams 2, 3 and 4 come from their radios. When none of them is checked,
						// the result is 5.
						TTSService.NotificationAudio = (r0.isChecked() ? 2: 
							                           (r1.isChecked() ? 3: 
                       										(r2.isChecked() ? 4 : 5)));
				    	//salvo mostra volumi
				    	NotificationService.bShowVolume=((CheckBox)finalaudiostream_view.findViewById(R.id.checkBox)).isChecked();
				    	
				    	NotificationService.appendLog("OptionsActivity::optiondialog:NotificationAudio:"+TTSService.NotificationAudio);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"NotificationAudio", TTSService.NotificationAudio);
						NotificationService.storedPreferences.setPreferenceBooleanVariable(context,"bShowVolume", NotificationService.bShowVolume);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.AUDIOPROFILESTREAM+":"+
			                		TTSService.AudioStream[TTSService.NotificationAudio]+";"+
			                		context.getResources().getString(OPTIONS.AUDIOPROFILESTREAM.option_text));
                		//update display of settings
                		populateOptions();
                		//refresh item
                		refresh();
					}
					
					else if(option== NotificationService.OPTIONS.VOCALCOMMANDITERATE.ID) {
						// The spinner index is the value itself, from 0 to 100.
						NotificationService.max_cycles_for_reply = ((Spinner)finalsignleinputspinner_view.findViewById(R.id.spinnerText)).getSelectedItemPosition();
						NotificationService.appendLog("OptionsActivity::optiondialog:max_cycles_for_reply:"+NotificationService.max_cycles_for_reply);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"max_cycles_for_reply", NotificationService.max_cycles_for_reply);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.VOCALCOMMANDITERATE+":"+
		                		(NotificationService.max_cycles_for_reply)+";"+
		                		context.getResources().getString(OPTIONS.VOCALCOMMANDITERATE.option_text));
						//update display of settings
 						populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.VOCALCOMMANDSELECTION.ID) {
						// Every keyword is lower-cased before it is stored.
						NotificationService.ask_for_reading = ((EditText)finalvoicedecl_view.findViewById(R.id.edit_ask_for_reading)).getText().toString().toLowerCase();
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"ask_for_reading", NotificationService.ask_for_reading);
						NotificationService.ask_for_direct_reply = ((EditText)finalvoicedecl_view.findViewById(R.id.edit_ask_for_direct_reply)).getText().toString().toLowerCase();
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"ask_for_direct_reply", NotificationService.ask_for_direct_reply);
						NotificationService.ask_for_confirm_sending = ((EditText)finalvoicedecl_view.findViewById(R.id.edit_ask_for_confirm_sending)).getText().toString().toLowerCase();
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"ask_for_confirm_sending", NotificationService.ask_for_confirm_sending);
						NotificationService.ask_for_command = ((EditText)finalvoicedecl_view.findViewById(R.id.edit_ask_for_command)).getText().toString().toLowerCase();
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"ask_for_command", NotificationService.ask_for_command);
						NotificationService.answer_read = ((EditText)finalvoicedecl_view.findViewById(R.id.edit_answer_read)).getText().toString().toLowerCase();
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_read", NotificationService.answer_read);
						NotificationService.answer_skip = ((EditText)finalvoicedecl_view.findViewById(R.id.edit_answer_skip)).getText().toString().toLowerCase();
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_skip", NotificationService.answer_skip);
						NotificationService.answer_send = ((EditText)finalvoicedecl_view.findViewById(R.id.edit_answer_send)).getText().toString().toLowerCase();
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_send", NotificationService.answer_send);
						NotificationService.answer_repeat = ((EditText)finalvoicedecl_view.findViewById(R.id.edit_answer_repeat)).getText().toString().toLowerCase();
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_repeat", NotificationService.answer_repeat);
						NotificationService.answer_wait = ((EditText)finalvoicedecl_view.findViewById(R.id.edit_answer_wait)).getText().toString().toLowerCase();
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_wait", NotificationService.answer_wait);
						NotificationService.answer_call = ((EditText)finalvoicedecl_view.findViewById(R.id.edit_answer_call)).getText().toString().toLowerCase();
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_call", NotificationService.answer_call);
						NotificationService.answer_read_again = ((EditText)finalvoicedecl_view.findViewById(R.id.edit_answer_read_again)).getText().toString().toLowerCase();
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_read_again", NotificationService.answer_read_again);
						NotificationService.answer_voice_command_enable = ((EditText)finalvoicedecl_view.findViewById(R.id.edit_answer_voice_command_enable)).getText().toString().toLowerCase();
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_voice_command_enable", NotificationService.answer_voice_command_enable);
						NotificationService.answer_voice_command_disable = ((EditText)finalvoicedecl_view.findViewById(R.id.edit_answer_voice_command_disable)).getText().toString().toLowerCase();
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_voice_command_disable", NotificationService.answer_voice_command_disable);
						NotificationService.answer_voice_command_configure = ((EditText)finalvoicedecl_view.findViewById(R.id.edit_answer_voice_command_configure)).getText().toString().toLowerCase();
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_voice_command_configure", NotificationService.answer_voice_command_configure);
						NotificationService.bVocalCommandsTest=((CheckBox)finalvoicedecl_view.findViewById(R.id.checkboxtest)).isChecked();
						
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.VOCALCOMMANDSELECTION+";"+
		                		context.getResources().getString(OPTIONS.VOCALCOMMANDSELECTION.option_text));
					}

					else if(option== NotificationService.OPTIONS.SHORTMESSAGESELECTION.ID) {
	                	EditText textinput = (EditText)finalsignleinput_view.findViewById(R.id.editValue);
	                	// Non-numeric text keeps the value 100, which falls inside the range, so
	                	// it is stored as 100.
	                	int value=100;
	                	try {
	                		value = Integer.parseInt(textinput.getText().toString());
	                	} catch (Exception e) {
	                		NotificationService.appendLog("OptionsActivity::optionDialog:MESSAGICORTI:ERROR:"+e.getMessage());
	                	}
	                	// Values outside 20 to 2000 are dropped without any message, and the old
	                	// length stays.
	                	if(value>=20 && value<=2000) {
		                	NotificationService.long_message_length = value;
	                		NotificationService.appendLog("OptionsActivity::optiondialog:long_message_length:"+NotificationService.long_message_length);
							NotificationService.storedPreferences.setPreferenceIntVariable(context,"long_message_length", NotificationService.long_message_length);
							//write log information about the chosen item
		                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.SHORTMESSAGESELECTION+":"+
			                		NotificationService.long_message_length+";"+
			                		context.getResources().getString(OPTIONS.SHORTMESSAGESELECTION.option_text));
							//update display of settings
            				populateOptions();
	                	}	
					}
					
					else if(option== NotificationService.OPTIONS.AUTOREPLYTOPHONECALLDELAY.ID) {
						// Index plus one gives the rings, from 1 to 10.
						NotificationService.number_rings_before_reply_to_call = ((Spinner)finalsignleinputspinner_view.findViewById(R.id.spinnerText)).getSelectedItemPosition()+1;
						NotificationService.appendLog("OptionsActivity::optiondialog:number_rings_before_reply_to_call:"+NotificationService.number_rings_before_reply_to_call);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"number_rings_before_reply_to_call", NotificationService.number_rings_before_reply_to_call);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.AUTOREPLYTOPHONECALLDELAY+":"+
		                		(NotificationService.number_rings_before_reply_to_call)+";"+
		                		context.getResources().getString(OPTIONS.AUTOREPLYTOPHONECALLDELAY.option_text));
						//update display of settings
    					populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.WARNCALLNUMREP.ID) {
						NotificationService.number_repeats_call_warning = ((Spinner)finalsignleinputspinner_view.findViewById(R.id.spinnerText)).getSelectedItemPosition()+1;
						NotificationService.appendLog("OptionsActivity::optiondialog:number_repeats_call_warning:"+NotificationService.number_repeats_call_warning);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"number_repeats_call_warning", NotificationService.number_repeats_call_warning);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.WARNCALLNUMREP+":"+
		                		(NotificationService.number_repeats_call_warning)+";"+
		                		context.getResources().getString(OPTIONS.WARNCALLNUMREP.option_text));
						//update display of settings
    					populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.AUTOENABLEACTIVITY.ID) {
						Spinner spinact=(Spinner)finalsignleinputspinner_view.findViewById(R.id.spinnerText);
	                	Spinner spinconfid=(Spinner)finalsignleinputspinner_view.findViewById(R.id.spinnerConf);
	                	CheckBox checkbox=(CheckBox)finalsignleinputspinner_view.findViewById(R.id.checkbox);
	                	// The activity name is taken from the spinner text, and the confidence
	                	// from the index from 0 to 5.
	                	NotificationService.activityID=spinact.getSelectedItem().toString();
	                	NotificationService.activityConfidence=spinconfid.getSelectedItemPosition();
	                	NotificationService.enable_bluetooth_on_movement=checkbox.isChecked();
						NotificationService.appendLog("OptionsActivity::optiondialog:activitythreshold:"+NotificationService.activityID);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"activityID", NotificationService.activityID);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"activityConfidence", NotificationService.activityConfidence);
						NotificationService.storedPreferences.setPreferenceBooleanVariable(context,"enable_bluetooth_on_movement", NotificationService.enable_bluetooth_on_movement);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.AUTOENABLEACTIVITY+":"+
		                		NotificationService.activityID+":"+NotificationService.activityConfidence+","+
		                		NotificationService.enable_bluetooth_on_movement+";"+
		                		context.getResources().getString(OPTIONS.AUTOENABLEACTIVITY.option_text));
						//update display of settings
						populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.AUTOENABLETIMEOUT.ID) {
						Spinner spin=(Spinner)finalsignleinputspinner_view.findViewById(R.id.spinnerText);
	                	CheckBox checkbox=(CheckBox)finalsignleinputspinner_view.findViewById(R.id.checkbox);
	                	// The index is the timeout in minutes, from 0 to 30.
	                	NotificationService.timeoutonmove=spin.getSelectedItemPosition();
	                	NotificationService.disable_bluetooth_on_timeout=checkbox.isChecked();
						NotificationService.appendLog("OptionsActivity::optiondialog:timeoutonmove:"+NotificationService.timeoutonmove);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"timeoutonmove", NotificationService.timeoutonmove);
						NotificationService.storedPreferences.setPreferenceBooleanVariable(context,"disable_bluetooth_on_timeout", NotificationService.disable_bluetooth_on_timeout);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.AUTOENABLETIMEOUT+":"+
		                		NotificationService.timeoutonmove+"min,"+
		                		NotificationService.disable_bluetooth_on_timeout+";"+
		                		context.getResources().getString(OPTIONS.AUTOENABLETIMEOUT.option_text));
						//update display of settings
						populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.REPETITIONS.ID) {
						NotificationService.number_repeats_notification = ((Spinner)finalsignleinputspinner_view.findViewById(R.id.spinnerText)).getSelectedItemPosition()+1;
						NotificationService.appendLog("OptionsActivity::optiondialog:number_repeats_notification:"+NotificationService.number_repeats_notification);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"number_repeats_notification", NotificationService.number_repeats_notification);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.REPETITIONS+":"+
		                		(NotificationService.number_repeats_notification)+";"+
		                		context.getResources().getString(OPTIONS.REPETITIONS.option_text));
						//update display of settings
						populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.PAUSEBETWEENREPETITIONS.ID) {
						// The index is the pause in seconds, from 0 to 10.
						NotificationService.time_interval_between_notification = ((Spinner)finalsignleinputspinner_view.findViewById(R.id.spinnerText)).getSelectedItemPosition();
						NotificationService.appendLog("OptionsActivity::optiondialog:time_interval_between_notification:"+NotificationService.time_interval_between_notification);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"time_interval_between_notification", NotificationService.time_interval_between_notification);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.PAUSEBETWEENREPETITIONS+":"+
		                		(NotificationService.time_interval_between_notification)+";"+
		                		context.getResources().getString(OPTIONS.PAUSEBETWEENREPETITIONS.option_text));
						//update display of settings
    					populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.WARNCALLCHANGETEXT.ID) {
						// The text is stored as typed. Any placeholders are left unchecked.
						NotificationService.message_format_phone_call =((EditText) finaltextinput_view.findViewById(R.id.editValue)).getText().toString();
						NotificationService.appendLog("OptionsActivity::optiondialog:message_format_phone_call:"+NotificationService.message_format_phone_call);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"message_format_phone_call", NotificationService.message_format_phone_call);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.WARNCALLCHANGETEXT+":"+
		                		NotificationService.message_format_phone_call+";"+
		                		context.getResources().getString(OPTIONS.WARNCALLCHANGETEXT.option_text));
					}
					
					else if(option== NotificationService.OPTIONS.WARNBATTERYSELECTION.ID) {
						// Index plus one gives the percentage, from 1 to 100.
						NotificationService.batteria_soglia = ((Spinner)finalsignleinputspinner_view.findViewById(R.id.spinnerText)).getSelectedItemPosition()+1;
						NotificationService.appendLog("OptionsActivity::optiondialog:batteria_soglia:"+NotificationService.batteria_soglia);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"batteria_soglia", NotificationService.batteria_soglia);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.WARNBATTERYSELECTION+":"+
		                		(NotificationService.batteria_soglia)+";"+
		                		context.getResources().getString(OPTIONS.WARNBATTERYSELECTION.option_text));
						//update display of settings
    					populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.WARNBATTERYSELECTIONHIGH.ID) {
						NotificationService.batteria_soglia_high = ((Spinner)finalsignleinputspinner_view.findViewById(R.id.spinnerText)).getSelectedItemPosition()+1;
						NotificationService.appendLog("OptionsActivity::optiondialog:batteria_soglia_high:"+NotificationService.batteria_soglia_high);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"batteria_soglia_high", NotificationService.batteria_soglia_high);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.WARNBATTERYSELECTIONHIGH+":"+
		                		(NotificationService.batteria_soglia_high)+";"+
		                		context.getResources().getString(OPTIONS.WARNBATTERYSELECTIONHIGH.option_text));
						//update display of settings
    					populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.WARNBATTERYCHANGETEXT.ID ||
					        option== NotificationService.OPTIONS.WARNBATTERYCHANGETEXTHIGH.ID) {
						String tmp = ((EditText) finaltextinput_view.findViewById(R.id.editValue)).getText().toString();
						// The same view serves both thresholds. The option ID decides which field
						// and key receive the text.
						if(option== NotificationService.OPTIONS.WARNBATTERYCHANGETEXT.ID) {
							NotificationService.message_format_battery_status = tmp;
							NotificationService.appendLog("OptionsActivity::optiondialog:message_format_battery_status:"+NotificationService.message_format_battery_status);
							NotificationService.storedPreferences.setPreferenceStringVariable(context,"message_format_battery_status", NotificationService.message_format_battery_status);
							//write log information about the chosen item
		                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.WARNBATTERYCHANGETEXT+":"+
			                		(NotificationService.message_format_battery_status)+";"+
			                		context.getResources().getString(OPTIONS.WARNBATTERYCHANGETEXT.option_text));
						} else {
							NotificationService.message_format_battery_status_high = tmp;
							NotificationService.appendLog("OptionsActivity::optiondialog:message_format_battery_status_high:"+NotificationService.message_format_battery_status_high);
							NotificationService.storedPreferences.setPreferenceStringVariable(context,"message_format_battery_status_high", NotificationService.message_format_battery_status_high);
							//write log information about the chosen item
		                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.WARNBATTERYCHANGETEXTHIGH+":"+
			                		(NotificationService.message_format_battery_status_high)+";"+
			                		context.getResources().getString(OPTIONS.WARNBATTERYCHANGETEXTHIGH.option_text));
						}
					}
					
					else if(option== NotificationService.OPTIONS.DELAYTIME.ID) {
						// Index times 1000, so index 3 stores 3000 ms.
						NotificationService.delayVocalizationTime = ((Spinner)finalsignleinputspinner_view.findViewById(R.id.spinnerText)).getSelectedItemPosition()*1000;
						NotificationService.appendLog("OptionsActivity::optiondialog:delayVocalizationTime:"+NotificationService.delayVocalizationTime);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"delayVocalizationTime", NotificationService.delayVocalizationTime);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.DELAYTIME+":"+
		                		(NotificationService.delayVocalizationTime/1000)+"sec;"+
		                		context.getResources().getString(OPTIONS.DELAYTIME.option_text));
						//update display of settings
    					populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.SELFCLOSETIME.ID) {
						// 30000 plus index times 10000, so index 3 stores 60000 ms.
						TTSService.SELFCLOSETIME= 30000+((Spinner)finalsignleinputspinner_view.findViewById(R.id.spinnerText)).getSelectedItemPosition()*10000;
						NotificationService.appendLog("OptionsActivity::optiondialog:SELFCLOSETIME:"+TTSService.SELFCLOSETIME);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"SELFCLOSETIME", TTSService.SELFCLOSETIME);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.SELFCLOSETIME+":"+
		                		(TTSService.SELFCLOSETIME/1000)+"sec;"+
		                		context.getResources().getString(OPTIONS.SELFCLOSETIME.option_text));
						//update display of settings
    					populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.CONCATENATEMESSAGES.ID) {
						// Index times 1000 milliseconds, the same as the delay time.
						NotificationService.milliToWaitToConcatenate= ((Spinner)finalsignleinputspinner_view.findViewById(R.id.spinnerText)).getSelectedItemPosition()*1000;
						NotificationService.appendLog("OptionsActivity::optiondialog:milliToWaitToConcatenate:"+NotificationService.milliToWaitToConcatenate);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"milliToWaitToConcatenate", NotificationService.milliToWaitToConcatenate);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.CONCATENATEMESSAGES+":"+
		                		(NotificationService.milliToWaitToConcatenate/1000)+"sec;"+
		                		context.getResources().getString(OPTIONS.CONCATENATEMESSAGES.option_text));
						//update display of settings
    					populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.WARNTIMESELECTION.ID) {
						RadioButton r0 = (RadioButton)finalorario_view.findViewById(R.id.radioorario0);
						RadioButton r1 = (RadioButton)finalorario_view.findViewById(R.id.radioorario1);
						RadioButton r2 = (RadioButton)finalorario_view.findViewById(R.id.radioorario2);
						RadioButton r3 = (RadioButton)finalorario_view.findViewById(R.id.radioorario3);
						RadioButton r4 = (RadioButton)finalorario_view.findViewById(R.id.radioorario4);
						// r5 is the 24-hour radio, not a sixth interval. The interval fallback is
						// 20 minutes.
						RadioButton r5 = (RadioButton)finalorario_view.findViewById(R.id.radioorarioHourType1);
						
						NotificationService.warning_orario_interval = (r0.isChecked() ? 5*60000 : 
							                           (r1.isChecked() ? 15*60000: 
                       										(r2.isChecked() ? 30*60000 : 
                       											(r3.isChecked() ? 60*60000 : 
                       												(r4.isChecked() ? 10*60000 : 
                       													(20*60000)))))); //20 min
						
						// Selecting anything other than the 24-hour radio stores the 12-hour
						// format.
						NotificationService.bTimeFormat24H=r5.isChecked();
	                	
						NotificationService.appendLog("OptionsActivity::optiondialog:warning_orario_interval:"+NotificationService.warning_orario_interval+", bTimeFormat24H:"+NotificationService.bTimeFormat24H);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"warning_orario_interval", NotificationService.warning_orario_interval);
						NotificationService.storedPreferences.setPreferenceBooleanVariable(context,"bTimeFormat24H", NotificationService.bTimeFormat24H);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.WARNTIMESELECTION+":"+
		                		(NotificationService.warning_orario_interval/60000)+"min,"+
		                		(NotificationService.bTimeFormat24H?"24H":"12H")+";"+
		                		context.getResources().getString(OPTIONS.WARNTIMESELECTION.option_text));
						//update display of settings
    					populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.WARNTIMECHANGETEXT.ID) {
						NotificationService.message_time_signal =((EditText) finaltextinput_view.findViewById(R.id.editValue)).getText().toString();
						NotificationService.appendLog("OptionsActivity::optiondialog:message_time_signal:"+NotificationService.message_time_signal);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"message_time_signal", NotificationService.message_time_signal);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.WARNTIMECHANGETEXT+":"+
		                		NotificationService.message_time_signal+";"+
		                		context.getResources().getString(OPTIONS.WARNTIMECHANGETEXT.option_text));
					}
					
					else if(option== NotificationService.OPTIONS.WARNBTCONNECTCHANGETEXT.ID) {
						NotificationService.message_btconnecttext =((EditText) finaltextinput_view.findViewById(R.id.editValue)).getText().toString();
						NotificationService.appendLog("OptionsActivity::optiondialog:message_btconnecttext:"+NotificationService.message_btconnecttext);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"message_btconnecttext", NotificationService.message_btconnecttext);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.WARNBTCONNECTCHANGETEXT+":"+
		                		NotificationService.message_btconnecttext+";"+
		                		context.getResources().getString(OPTIONS.WARNBTCONNECTCHANGETEXT.option_text));
					}
					
					else if(option== NotificationService.OPTIONS.WARNBTDISCONNECTCHANGETEXT.ID) {
						NotificationService.message_btdisconnecttext =((EditText) finaltextinput_view.findViewById(R.id.editValue)).getText().toString();
						NotificationService.appendLog("OptionsActivity::optiondialog:message_btdisconnecttext:"+NotificationService.message_btdisconnecttext);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"message_btdisconnecttext", NotificationService.message_btdisconnecttext);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.WARNBTDISCONNECTCHANGETEXT+":"+
		                		NotificationService.message_btdisconnecttext+";"+
		                		context.getResources().getString(OPTIONS.WARNBTDISCONNECTCHANGETEXT.option_text));
					}
					
					else if(option== NotificationService.OPTIONS.WARNAUTOENABLECHANGETEXT.ID) {
						NotificationService.message_autoenabletext =((EditText) finaltextinput_view.findViewById(R.id.editValue)).getText().toString();
						NotificationService.appendLog("OptionsActivity::optiondialog:message_autoenabletext:"+NotificationService.message_autoenabletext);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"message_autoenabletext", NotificationService.message_autoenabletext);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.WARNAUTOENABLECHANGETEXT+":"+
		                		NotificationService.message_autoenabletext+";"+
		                		context.getResources().getString(OPTIONS.WARNAUTOENABLECHANGETEXT.option_text));
					}
					
					else if(option== NotificationService.OPTIONS.WARNAUTODISABLECHANGETEXT.ID) {
						NotificationService.message_autodisabletext =((EditText) finaltextinput_view.findViewById(R.id.editValue)).getText().toString();
						NotificationService.appendLog("OptionsActivity::optiondialog:message_autodisabletext:"+NotificationService.message_autodisabletext);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"message_autodisabletext", NotificationService.message_autodisabletext);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.WARNAUTODISABLECHANGETEXT+":"+
		                		NotificationService.message_autodisabletext+";"+
		                		context.getResources().getString(OPTIONS.WARNAUTODISABLECHANGETEXT.option_text));
					}
					
					else if(option== NotificationService.OPTIONS.WARNSLEEPENABLECHANGETEXT.ID) {
						NotificationService.message_sleepenabletext =((EditText) finaltextinput_view.findViewById(R.id.editValue)).getText().toString();
						NotificationService.appendLog("OptionsActivity::optiondialog:message_sleepenabletext:"+NotificationService.message_sleepenabletext);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"message_sleepenabletext", NotificationService.message_sleepenabletext);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.WARNSLEEPENABLECHANGETEXT+":"+
		                		NotificationService.message_sleepenabletext+";"+
		                		context.getResources().getString(OPTIONS.WARNSLEEPENABLECHANGETEXT.option_text));
					}
					
					else if(option== NotificationService.OPTIONS.WARNSLEEPDISABLECHANGETEXT.ID) {
						NotificationService.message_sleepdisabletext =((EditText) finaltextinput_view.findViewById(R.id.editValue)).getText().toString();
						NotificationService.appendLog("OptionsActivity::optiondialog:message_sleepdisabletext:"+NotificationService.message_sleepdisabletext);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"message_sleepdisabletext", NotificationService.message_sleepdisabletext);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.WARNSLEEPDISABLECHANGETEXT+":"+
		                		NotificationService.message_sleepdisabletext+";"+
		                		context.getResources().getString(OPTIONS.WARNSLEEPDISABLECHANGETEXT.option_text));
					}
					
					else if(option== NotificationService.OPTIONS.SHAKESELECTION.ID) {
						RadioButton r0 = (RadioButton)finalshake_view.findViewById(R.id.radioshake0);
						RadioButton r1 = (RadioButton)finalshake_view.findViewById(R.id.radioshake1);
						RadioButton r2 = (RadioButton)finalshake_view.findViewById(R.id.radioshake2);				
						RadioButton r3 = (RadioButton)finalshake_view.findViewById(R.id.radioshake3);				
						RadioButton r4 = (RadioButton)finalshake_view.findViewById(R.id.radioshake4);				
						RadioButton r5 = (RadioButton)finalshake_view.findViewById(R.id.radioshake5);				
						RadioButton r6 = (RadioButton)finalshake_view.findViewById(R.id.radioshake6);
						// Radios 0 to 6 give levels 0 to 6. Otherwise the level is 7.
						NotificationService.shake_level=(r0.isChecked() ? 0: 
							                           (r1.isChecked() ? 1:
							                           (r2.isChecked() ? 2: 
							                           (r3.isChecked() ? 3: 
							                           (r4.isChecked() ? 4: 
								                       (r5.isChecked() ? 5: 
								                       (r6.isChecked() ? 6: 
								                    7)))))));
				    	
				    	//save setting to file
				    	NotificationService.appendLog("OptionsActivity::optiondialog:shake_level:"+NotificationService.shake_level);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"shake_level", NotificationService.shake_level);
						
						String shakestatus=NotificationService.shake_level==0 ? context.getResources().getString(R.string.opt_shake_dialog_chk1):
							(NotificationService.shake_level==1 ? context.getResources().getString(R.string.opt_shake_dialog_chk2):
							(NotificationService.shake_level==2 ? context.getResources().getString(R.string.opt_shake_dialog_chk3):
							(NotificationService.shake_level==3 ? context.getResources().getString(R.string.opt_shake_dialog_chk4):	
							(NotificationService.shake_level==4 ? context.getResources().getString(R.string.opt_shake_dialog_chk5):
						    (NotificationService.shake_level==5 ? context.getResources().getString(R.string.opt_shake_dialog_chk6):
							(NotificationService.shake_level==6 ? context.getResources().getString(R.string.opt_shake_dialog_chk7):
								context.getResources().getString(R.string.opt_shake_dialog_chk8)))))));
					//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.SHAKESELECTION+":"+
		                		shakestatus+";"+
		                		context.getResources().getString(OPTIONS.SHAKESELECTION.option_text));
						//update display of settings
    					populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.MODIFYVOLUMEMODE.ID) {
						RadioButton r0 = (RadioButton)finalaudiomode_view.findViewById(R.id.radiovolume0);
						RadioButton r1 = (RadioButton)finalaudiomode_view.findViewById(R.id.radiovolume1);
						// Radios 0 and 1 give methods 0 and 1. Otherwise the method is 2.
						NotificationService.changeVolumeMethod=(r0.isChecked() ? 0: 
							                           (r1.isChecked() ? 1:2));
				    	
				    	//save setting to file
				    	NotificationService.appendLog("OptionsActivity::optiondialog:changeVolumeMethod:"+NotificationService.changeVolumeMethod);
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"changeVolumeMethod", NotificationService.changeVolumeMethod);
					
						String text=getResources().getString((NotificationService.changeVolumeMethod==0) ?
									  R.string.lower_audio:(
									 (NotificationService.changeVolumeMethod==1) ?	
									  R.string.focus_audio:
									  R.string.stop_audio));
						
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.MODIFYVOLUMEMODE+":"+
		                		text+";"+
		                		context.getResources().getString(OPTIONS.MODIFYVOLUMEMODE.option_text));
						//update display of settings
    					populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.SHORTMESSAGETEXT.ID) {
						NotificationService.message_is_too_long =((EditText) finaltextinput_view.findViewById(R.id.editValue)).getText().toString();
						NotificationService.appendLog("OptionsActivity::optiondialog:message_is_too_long:"+NotificationService.message_is_too_long);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"message_too_long", NotificationService.message_is_too_long);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.SHORTMESSAGETEXT+":"+
		                		NotificationService.message_is_too_long+";"+
		                		context.getResources().getString(OPTIONS.SHORTMESSAGETEXT.option_text));
					}
					
					else if(option== NotificationService.OPTIONS.DONOTREPEATSELECTION.ID) {
						RadioButton r0 = (RadioButton)finallistsize_view.findViewById(R.id.period0);
						RadioButton r1 = (RadioButton)finallistsize_view.findViewById(R.id.period1);
						RadioButton r2 = (RadioButton)finallistsize_view.findViewById(R.id.period2);	
						// The window is 1, 3, 6 or 12 hours from the first four radios, and 24
						// hours otherwise.
						RadioButton r3 = (RadioButton)finallistsize_view.findViewById(R.id.period3);	
						//the following is 86400000, the last period
						NotificationService.donotrepeat_interval = (r0.isChecked() ? 60*60000 : 
							                                       (r1.isChecked() ? 180*60000: 
				                       										(r2.isChecked() ? 360*60000 : 
				                       											(r3.isChecked() ? 720*60000 : 24*60*60000)))); 
  				    	
						//salvo i valori
						int lista_soglia=50;
						// Non-numeric input falls back to 50. Only 1 to 200 is accepted, and only
						// then are the size and the window saved and logged.
						try {
							lista_soglia = Integer.parseInt(((EditText) finallistsize_view.findViewById(R.id.editThreshold)).getText().toString());
                		} catch (Exception e) {
                			NotificationService.appendLog("OptionsActivity::optionDialog:DONOTREPEAT:ERROR:"+e.getMessage());
                		}
                		//da 1 a 200
                		if(lista_soglia>=1 && lista_soglia<=200) {
                			// A smaller history also drops entries from the start of msgInfoList
                			// until it fits.
                			NotificationService.MAXHISTNOTIF=lista_soglia;
                    		NotificationService.appendLog("OptionsActivity::optiondialog:lista_soglia:"+NotificationService.MAXHISTNOTIF);
							NotificationService.storedPreferences.setPreferenceIntVariable(context,"max_hist_notif", NotificationService.MAXHISTNOTIF);
							//salvo intervallo
							NotificationService.storedPreferences.setPreferenceIntVariable(context,"donotrepeat_interval", NotificationService.donotrepeat_interval);
							//write log information about the chosen item
		                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.DONOTREPEATSELECTION+":"+
			                		NotificationService.MAXHISTNOTIF+","+
			                		NotificationService.donotrepeat_interval/(60*60000)+";"+
			                		context.getResources().getString(OPTIONS.DONOTREPEATSELECTION.option_text));
							//accorcio la lista in caso
							while(NotificationService.msgInfoList.size()>NotificationService.MAXHISTNOTIF)
								NotificationService.msgInfoList.remove(0);
							//update display of settings
        					populateOptions();
                		}
                		//salvo caratteri spuri
						NotificationService.listaCaratteriSpuri = StringEscapeUtils.unescapeJava(((EditText) finallistsize_view.findViewById(R.id.editExclude)).getText().toString());
						// The excluded characters are saved whether or not the size was accepted.
						// Java unescaping turns the typed "\n" back into a line break.
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"listaCaratteriSpuri", NotificationService.listaCaratteriSpuri);
					}
					
					else if(option== NotificationService.OPTIONS.DONOTREPEATEXCLUSION.ID) {
						EditText text = (EditText)finalmultiline_view.findViewById(R.id.editValue);
						String tmp="";
						try {
							tmp = text.getText().toString();
						} catch (Exception e) {
                			NotificationService.appendLog("OptionsActivity::optionDialog:DONOTREPEATEXCLUSION:ERROR:"+e.getMessage());
                			tmp="";
                		}
                		// Any read failure stores an empty list.
                		NotificationService.exclusionslist=tmp;
                		NotificationService.appendLog("OptionsActivity::optiondialog:DONOTREPEATEXCLUSION:"+NotificationService.exclusionslist);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"exclusionslist", NotificationService.exclusionslist);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.DONOTREPEATEXCLUSION+":"+
		                		(NotificationService.exclusionslist.replace("\n",",")+";"+
		                		context.getResources().getString(OPTIONS.DONOTREPEATEXCLUSION.option_text)));
						//update display of settings
    					populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.SUBSTITUTESELECTION.ID) {
						EditText text = (EditText)finalmultiline_view.findViewById(R.id.editValue);
						String tmp="";
						try {
							tmp = text.getText().toString();
						} catch (Exception e) {
                			NotificationService.appendLog("OptionsActivity::optionDialog:SUBSTITUTESELECTION:ERROR:"+e.getMessage());
                			tmp="";
                		}
                		// The dictionary is stored as typed. Errors in its patterns show up later
                		// through lastErrorSubstitution.
                		NotificationService.substitutionDictionary=tmp;
                		NotificationService.appendLog("OptionsActivity::optiondialog:SUBSTITUTESELECTION:"+NotificationService.substitutionDictionary);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"substitutionDictionary", NotificationService.substitutionDictionary);
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.SUBSTITUTESELECTION+":"+
		                		(NotificationService.substitutionDictionary.replace("\n",",")+";"+
		                		context.getResources().getString(OPTIONS.SUBSTITUTESELECTION.option_text)));
						//update display of settings
    					populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.WAVOCALMESSAGESSELECTION.ID) {
						//copio lo stato business nella variabile globale
						NotificationService.bWhatsappBusiness=((CheckBox)finalwavocal_view.findViewById(R.id.checkWAB)).isChecked();
						
						//recupero dir storage corrente
						Spinner spin = (Spinner)finalwavocal_view.findViewById(R.id.spinnerdir);
						// The selected directory replaces curStorageDir even when the controls
						// were disabled.
						NotificationService.curStorageDir = spin.getSelectedItem().toString();
						
						//recupero cosa vuol dire il bottone spuntato
						RadioButton r0=(RadioButton) finalwavocal_view.findViewById(R.id.radiotestogg0);//N.A.
						RadioButton r1=(RadioButton) finalwavocal_view.findViewById(R.id.radiotestogg1);//Android
						//setto variabile e salvo stato propieta' nel telefono
						NotificationService.modeWAvocal = r0.isChecked() ? 0 : (r1.isChecked()? 1 : 2);
						
						//recupero le chiavi di testo
						EditText waedit=(EditText) finalwavocal_view.findViewById(R.id.editWA);
						// Both keyword texts are stored as typed, including their line breaks.
						EditText teledit=(EditText) finalwavocal_view.findViewById(R.id.editTEL);
						
						//salvo i testi chiave
						NotificationService.whatsapp_vocal_note_keywords=waedit.getText().toString();
						NotificationService.telegram_vocal_note_keywords=teledit.getText().toString();
						
						//salvataggio file settaggi
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"modeWAvocal", NotificationService.modeWAvocal);
						// Mode, business flag, directory and both keyword texts are persisted
						// together.
						NotificationService.storedPreferences.setPreferenceBooleanVariable(context,"bWhatsappBusiness", NotificationService.bWhatsappBusiness);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"curStorageDir", NotificationService.curStorageDir);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"whatsapp_vocal_note_keywords", NotificationService.whatsapp_vocal_note_keywords);
						NotificationService.storedPreferences.setPreferenceStringVariable(context,"telegram_vocal_note_keywords", NotificationService.telegram_vocal_note_keywords);
						
						String vocalsta=NotificationService.modeWAvocal==0 ? "[N.A.]" : (NotificationService.modeWAvocal==1 ? "[Android]" : "[MXPlayer]");
						//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.WAVOCALMESSAGESSELECTION+":"+
		                		vocalsta+";"+
		                		context.getResources().getString(OPTIONS.WAVOCALMESSAGESSELECTION.option_text));
    					//per facilitare logging
    					NotificationService.appendLog("NotificationService::OptionsActivity:"+
    								 "WAVOCALMESSAGESSELECTION(mode:"+NotificationService.modeWAvocal+
    								 ", bWAB:"+NotificationService.bWhatsappBusiness+
    								 ", dir:"+NotificationService.curStorageDir+
    								 ")");
						//update display of settings
    					populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.BACKUPSETTINGS.ID) {
						String fname = "";
			            try {
							// The backup name comes from the spinner or from the typed name,
							// following spinnermodeText.
							if(!spinnermodeText)
								fname=((Spinner) finalbackup_view.findViewById(R.id.spinnerFile)).getSelectedItem().toString();
							else 
								fname=((EditText) finalbackup_view.findViewById(R.id.editText)).getText().toString();
			            } catch (Exception e) {
			            	NotificationService.appendLog("OptionsActivity::BACKUPSETTINGS:ERROR:"+e.getMessage());
							StoredPreferences.writeLogData(context,"ERROR3",option+":"+e.getMessage());
			            }
			            final String finalname=fname;
	                	//save solo se ok
		            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        		// A second confirmation asks before savePreferencesToFile writes. A toast
		        		// reports success or failure.
		        		builder.setMessage(getResources().getString(R.string.opt_asksavesettings)+" "+finalname+"?");
		        		builder.setPositiveButton(android.R.string.ok,
		        				new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int id) {
		        				if(StoredPreferences.savePreferencesToFile(context, finalname,0))
			        				Toast.makeText(context,context.getResources().getString(R.string.settings_file_saved_text)+" "+finalname, Toast.LENGTH_SHORT).show();
			        			else
			        				Toast.makeText(context,context.getResources().getString(R.string.error_saving_settings_file_text)+" "+finalname, Toast.LENGTH_SHORT).show();
			                	dialog.dismiss();
		        			}
		        			});
		        		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int id) {
		        			dialog.cancel();
		        			}
		        		});
		        		builder.create().show();
					}
					
					else if(option== NotificationService.OPTIONS.RELOADSETTINGS.ID) {
						String fname = "";
			            try {
			            	// A failed name lookup leaves fname empty, and that name is still
			            	// passed to loadPreferencesFromFile.
			            	fname=((Spinner) finalbackup_view.findViewById(R.id.spinnerFile)).getSelectedItem().toString();
			            } catch (Exception e) {
			            	NotificationService.appendLog("OptionsActivity::optiondialog(RELOADSETTINGS):ERROR0:"+e.getMessage());
							StoredPreferences.writeLogData(context,"ERROR3.0",option+":"+e.getMessage());
			            }
	                	try {
	                		//read setting from file
	                		if(StoredPreferences.loadPreferencesFromFile(context, fname,0)) {
	                			// After a successful load, the rows are rebuilt and
	                			// TabHostActivity reloads with argument 0.
	                			populateOptions();
	                			((TabHostActivity)TabHostActivity.getCustomAppContext()).reload(0);
	                			Toast.makeText(context,context.getResources().getString(R.string.settings_file_restored_text)+" "+fname, Toast.LENGTH_SHORT).show();
	                		} else
	                			Toast.makeText(context,context.getResources().getString(R.string.no_settings_file_warning_text)+" "+fname, Toast.LENGTH_SHORT).show();
	                	} catch (Exception e) {
	                		// The code file list is resynced whether or not the load worked.
	                		NotificationService.appendLog("OptionsActivity::optiondialog(RELOADSETTINGS):ERROR1:"+e.getMessage());
							StoredPreferences.writeLogData(context,"ERROR3.1",option+":"+e.getMessage());
	                	}
	                	//aggiorno anche i files java
        				NotificationService.resyncJavaFiles(context);
			        }
					
					else if(option== NotificationService.OPTIONS.RENAMESETTING.ID) {
						try {
							String fname=((Spinner) finalrename_view.findViewById(R.id.spinnerFile)).getSelectedItem().toString();
	        				String fnamenew=((EditText) finalrename_view.findViewById(R.id.editText)).getText().toString();
	        				
	        				// The rename is logged before the file moves.
	        				StoredPreferences.writeLogData(context,"RENAMECONFIG",fname+" > "+fnamenew);
	        				
	        				//rename file associato
	        				File sdDir = NotificationService.getConfigurationDirectory(context,NotificationService.backupDirName);
	        				File myFile = new File(sdDir, fname+".txt");
	    					File dest = new File(sdDir, fnamenew+".txt");
	    					// Renames only the ".txt" file inside the configuration directory.
	    					myFile.renameTo(dest);
		    				
	    					//aggiorno i json
		    				String data = NotificationService.storedPreferences.getConfigPreferenceStringVariable(context,"jsonConfigPeriods","");
		    				// The stored configuration periods are rewritten only when the JSON is
		    				// non-empty.
		    				if(!data.equals("")) {
								// The periods are reloaded from the stored JSON and only those whose
								// name equals the old file name are renamed before it is written back.
								NotificationService.populatePeriodsFromJson(context,"jsonConfigPeriods", NotificationService.configPeriods);
								for (NotificationService.CALENDAR c : NotificationService.configPeriods)
									if (fname.equals(c.name)) c.name = fnamenew;
								// updatePeriodsInJson also saves the CALENDAR backup.
								NotificationService.updatePeriodsInJson(context, NotificationService.configPeriods, "jsonConfigPeriods");
		    				}
		        			
	    	            } catch (Exception e) { //Catch exception
	    	            	NotificationService.appendLog("OptionsActivity::RENAMESETTING:ERROR:"+e.getMessage());
	    					StoredPreferences.writeLogData(context,"ERROR3",option+":"+e.getMessage());
	    	            }
					}
					
					else if(option== NotificationService.OPTIONS.SETWIDGET.ID) {
						Spinner[] sp = new Spinner[NotificationService.widgetbutton.length];
						sp[0]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget0);
						sp[1]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget1);
						sp[2]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget2);
						sp[3]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget3);
						sp[4]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget4);
						sp[5]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget5);
						sp[6]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget6);
						sp[7]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget7);
						sp[8]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget8);
						sp[9]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget9);
						sp[10]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget10);
						sp[11]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget11);
						sp[12]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget12);
						sp[13]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget13);
						sp[14]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget14);
						sp[15]=(Spinner)finalwidget4_view.findViewById(R.id.spinnerwidget15);
						Spinner fsp=(Spinner)finalwidget4_view.findViewById(R.id.spinnerframesize);
						
						//choose size first spinner as menu
						NotificationService.bWidgetBig = (sp[0].getSelectedItemPosition()==0); 
						// bWidgetBig is true when the first button's spinner sits at its extra
						// first entry, position 0.
						NotificationService.storedPreferences.setPreferenceBooleanVariable(context,"bWidgetBig", NotificationService.bWidgetBig);
						
						int spostamento;
						for(int k=0;k<NotificationService.widgetbutton.length;k++) {
							// Button 0 has no offset. All other buttons add one, undoing the
							// missing first entry of their list.
							spostamento=k==0 ? 0 : 1;
							NotificationService.widgetbutton[k]=NotificationService.widgetCommands[sp[k].getSelectedItemPosition()+spostamento];
							NotificationService.storedPreferences.setPreferenceStringVariable(context,"widget"+k, NotificationService.widgetbutton[k]);
							NotificationService.appendLog("OptionsActivity::optiondialog:WIDGET4:widget"+k+":"+NotificationService.widgetbutton[k]);
	        			}
						//frame size
						NotificationService.nWidgetFrameSize=2*fsp.getSelectedItemPosition();
						// Index times 2 gives the frame size, so index 5 stores 10.
						NotificationService.storedPreferences.setPreferenceIntVariable(context,"nWidgetFrameSize", NotificationService.nWidgetFrameSize);
				    	
						//background
						NotificationService.bWidgetOpaque=((CheckBox)finalwidget4_view.findViewById(R.id.checkBoxOpaque)).isChecked();
				    	
				    	//save setting to file
						NotificationService.storedPreferences.setPreferenceBooleanVariable(context,"bWidgetOpaque", NotificationService.bWidgetOpaque);
				    	
						//widget in homepage
						NotificationService.bWidgetInHomePage=((CheckBox)finalwidget4_view.findViewById(R.id.checkBoxWidgetInHome)).isChecked();
				    	
				    	//save setting to file
						NotificationService.storedPreferences.setPreferenceBooleanVariable(context,"bWidgetInHomePage", NotificationService.bWidgetInHomePage);
				    	
				    	//write log information about the chosen item
	                	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.SETWIDGET+";"+
		                		context.getResources().getString(OPTIONS.SETWIDGET.option_text));
						
						//aggiorno il widget
						try {
    						// A widget redraw that fails is logged and does not stop the row
    						// rebuild.
    						NotificationWidgetProvider.updateWidgetViews(context);
    					} catch (Exception e) {
    						NotificationService.appendLog("OptionsActivity::WIDGET4:UpdateWidget(ERROR):"+e.getMessage());
    					}
						//aggiorno tutto
						populateOptions();
					}
					
					else if(option== NotificationService.OPTIONS.EDITJAVACODE.ID) {
						//scelgo il timer
						final Spinner spinnerTimer = (Spinner)finaljava_view.findViewById(R.id.spinnerTimer);
						int timerPos =spinnerTimer.getSelectedItemPosition();
						// Positions 0 to 3 map to 5, 10, 15 and 30 s, and anything else maps to 60
						// s.
						NotificationService.timerJava = ((timerPos==0 ) ? 5000  : 
														(timerPos==1 ) ? 10000 : 
														(timerPos==2 ) ? 15000 :
														(timerPos==3 ) ? 30000 : 60000);
						NotificationService.storedPreferences.setPreferenceLongVariable(context,"timerJava", NotificationService.timerJava);
				    	
			        	//save the new content
						String fname = "";
			            // The name follows spinnermodeText, as in Run. An empty name on failure is
			            // still saved.
			            try {
							if(!spinnermodeText)
								fname=((Spinner) finaljava_view.findViewById(R.id.spinnerFile)).getSelectedItem().toString();
							else 
								fname=((EditText) finaljava_view.findViewById(R.id.editText)).getText().toString();
			            } catch (Exception e) {
			            	NotificationService.appendLog("OptionsActivity::EDITJAVACODE:ERROR:"+e.getMessage());
							StoredPreferences.writeLogData(context,"ERROR3",option+":"+e.getMessage());
			            }
			            final String finalname=fname;
			            					
						boolean enabled= ((CheckBox)finaljava_view.findViewById(R.id.checkEnabled)).isChecked();
						boolean onTimer= ((CheckBox)finaljava_view.findViewById(R.id.checkOnTimer)).isChecked();
						boolean onMessage=((CheckBox)finaljava_view.findViewById(R.id.checkOnMessage)).isChecked();
						boolean onPhoneCall=((CheckBox)finaljava_view.findViewById(R.id.checkOnPhoneCall)).isChecked();
						boolean onBluetooth=((CheckBox)finaljava_view.findViewById(R.id.checkOnBluetooth)).isChecked();
						boolean onActivity=((CheckBox)finaljava_view.findViewById(R.id.checkOnActivity)).isChecked();						
					 	String content=((EditText)finaljava_view.findViewById(R.id.editCode)).getText().toString();
					 	// The file and its trigger entry are saved even when the editor was left
					 	// unchanged.
					 	saveJavaFileAndOptionsFromEditView(finalname,enabled,onTimer,
					 										onMessage,onPhoneCall,
					 										onBluetooth,onActivity,
					 										content);
					 	//write log information about the chosen item
                    	StoredPreferences.writeLogData(context,"SETOPTION",OPTIONS.EDITJAVACODE+":"+
                        		finalname+";"+
                        		context.getResources().getString(OPTIONS.EDITJAVACODE.option_text));
					}
					
					// Every branch ends by dismissing the dialog.
					dialogInterface.dismiss();
                 }
	     });
	    
	    //cancel per tutti tranne il profilo audio
	    if(option!= NotificationService.OPTIONS.AUDIOPROFILE.ID) {
	    	// The audio profile dialog gets no Cancel button.
	    	builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
		             dialog.cancel();
		         }
		     });
	    }
	    //set setupbutton in case of warning notes
	    if(option== NotificationService.OPTIONS.WARNCALLCHANGETEXT.ID ||
	       option== NotificationService.OPTIONS.WARNBATTERYCHANGETEXTHIGH.ID ||
	       option== NotificationService.OPTIONS.WARNBATTERYCHANGETEXT.ID ||
	       option== NotificationService.OPTIONS.WARNTIMECHANGETEXT.ID ||
	       option== NotificationService.OPTIONS.WARNBTCONNECTCHANGETEXT.ID ||
	       option== NotificationService.OPTIONS.WARNBTDISCONNECTCHANGETEXT.ID ||
	       option== NotificationService.OPTIONS.WARNAUTOENABLECHANGETEXT.ID || 
	       option== NotificationService.OPTIONS.WARNAUTODISABLECHANGETEXT.ID ||
	       option== NotificationService.OPTIONS.WARNSLEEPENABLECHANGETEXT.ID || 
	       option== NotificationService.OPTIONS.WARNSLEEPDISABLECHANGETEXT.ID ||
	       	  
	       (option== NotificationService.OPTIONS.WAVOCALMESSAGESSELECTION.ID &&   Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) ||
	       option== NotificationService.OPTIONS.EDITJAVACODE.ID ||
	       option== NotificationService.OPTIONS.VOCALCOMMANDSELECTION.ID
	    ) {
	    	// The neutral button resets the field to its default text. For the code editor it
	    	// opens the help instead. It is offered for the warning texts, the vocal keywords, the
	    	// voice-note dialog on Q or lower, and the code editor.
	    	builder.setNeutralButton(option!= NotificationService.OPTIONS.EDITJAVACODE.ID ? R.string.predefined : R.string.tab_help, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
		    		if(option== NotificationService.OPTIONS.WARNCALLCHANGETEXT.ID) {
		    			// Defaults are written and persisted at once. The dialog closes, so the
		    			// new text appears the next time it is opened.
		    			NotificationService.message_format_phone_call =context.getResources().getString(R.string.message_phone_call)+" {TITLE}";
		    			NotificationService.storedPreferences.setPreferenceStringVariable(context,"message_format_phone_call", NotificationService.message_format_phone_call);
		    		}
		    		else if(option== NotificationService.OPTIONS.WARNBATTERYCHANGETEXTHIGH.ID) {
		    			NotificationService.message_format_battery_status_high =context.getResources().getString(R.string.message_battery_status)+" {CHARGE}";
		    			NotificationService.storedPreferences.setPreferenceStringVariable(context,"message_format_battery_status_high", NotificationService.message_format_battery_status_high);
		    		}
		    		else if(option== NotificationService.OPTIONS.WARNBATTERYCHANGETEXT.ID) {
		    			NotificationService.message_format_battery_status =context.getResources().getString(R.string.message_battery_status)+" {CHARGE}";
		    			NotificationService.storedPreferences.setPreferenceStringVariable(context,"message_format_battery_status", NotificationService.message_format_battery_status);
		    		}
		    		else if(option== NotificationService.OPTIONS.WARNTIMECHANGETEXT.ID) {
		    			NotificationService.message_time_signal =context.getResources().getString(R.string.message_time_signal)+" {TIME}";
		    			NotificationService.storedPreferences.setPreferenceStringVariable(context, "message_time_signal", NotificationService.message_time_signal);
		    		}
		    		else if(option== NotificationService.OPTIONS.WARNBTCONNECTCHANGETEXT.ID) {
		    			NotificationService.message_btconnecttext ="{BTDEVICE} "+context.getResources().getString(R.string.device_connected);
		    			NotificationService.storedPreferences.setPreferenceStringVariable(context, "message_btconnecttext", NotificationService.message_btconnecttext);
		    		}
		    		else if(option== NotificationService.OPTIONS.WARNBTDISCONNECTCHANGETEXT.ID) {
		    			NotificationService.message_btdisconnecttext ="{BTDEVICE} "+context.getResources().getString(R.string.device_disconnected);
		    			NotificationService.storedPreferences.setPreferenceStringVariable(context, "message_btdisconnecttext", NotificationService.message_btdisconnecttext);
		    		}
		    		else if(option== NotificationService.OPTIONS.WARNAUTOENABLECHANGETEXT.ID) {
		    			NotificationService.message_autoenabletext =context.getResources().getString(R.string.warning_autoenabletext);
		    			NotificationService.storedPreferences.setPreferenceStringVariable(context, "message_autoenabletext", NotificationService.message_autoenabletext);
		    		}
		    		else if(option== NotificationService.OPTIONS.WARNAUTODISABLECHANGETEXT.ID) {
		    			NotificationService.message_autodisabletext =context.getResources().getString(R.string.warning_autodisabletext);
		    			NotificationService.storedPreferences.setPreferenceStringVariable(context, "message_autodisabletext", NotificationService.message_autodisabletext);
		    		}
		    		else if(option== NotificationService.OPTIONS.WARNSLEEPENABLECHANGETEXT.ID) {
		    			NotificationService.message_sleepenabletext =context.getResources().getString(R.string.warning_sleepenabletext);
		    			NotificationService.storedPreferences.setPreferenceStringVariable(context, "message_sleepenabletext", NotificationService.message_sleepenabletext);
		    		}
		    		else if(option== NotificationService.OPTIONS.WARNSLEEPDISABLECHANGETEXT.ID) {
		    			NotificationService.message_sleepdisabletext =context.getResources().getString(R.string.warning_sleepdisabletext);
		    			NotificationService.storedPreferences.setPreferenceStringVariable(context, "message_sleepdisabletext", NotificationService.message_sleepdisabletext);
		    		}
		    		else if(option== NotificationService.OPTIONS.WAVOCALMESSAGESSELECTION.ID) {
		    			NotificationService.whatsapp_vocal_note_keywords =context.getResources().getString(R.string.message_vocal);
		    			// The two keyword defaults are joined with a line break.
		    			NotificationService.telegram_vocal_note_keywords =context.getResources().getString(R.string.message_vocal_telegram1)+"\n"+
		    															  context.getResources().getString(R.string.message_vocal_telegram2);
		    			NotificationService.storedPreferences.setPreferenceStringVariable(context, "whatsapp_vocal_note_keywords", NotificationService.whatsapp_vocal_note_keywords);
		    			NotificationService.storedPreferences.setPreferenceStringVariable(context, "telegram_vocal_note_keywords", NotificationService.telegram_vocal_note_keywords);
		    		}
		    		else if (option== NotificationService.OPTIONS.VOCALCOMMANDSELECTION.ID) {
		    			// The listed keywords go back to their resource defaults.
		    			NotificationService.ask_for_command = context.getResources().getString(R.string.ask_for_command);
		    			NotificationService.storedPreferences.setPreferenceStringVariable(context,"ask_for_command", NotificationService.ask_for_command);
		    			NotificationService.ask_for_reading = context.getResources().getString(R.string.ask_for_reading);
	    				NotificationService.storedPreferences.setPreferenceStringVariable(context,"ask_for_reading", NotificationService.ask_for_reading);
	    				NotificationService.ask_for_direct_reply = context.getResources().getString(R.string.ask_for_direct_reply);
	    				NotificationService.storedPreferences.setPreferenceStringVariable(context,"ask_for_direct_reply", NotificationService.ask_for_direct_reply);
	    				NotificationService.ask_for_confirm_sending = context.getResources().getString(R.string.ask_for_confirm_sending);
	    				NotificationService.storedPreferences.setPreferenceStringVariable(context,"ask_for_confirm_sending", NotificationService.ask_for_confirm_sending);
	    				NotificationService.answer_read = context.getResources().getString(R.string.answer_read);
	    				NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_read", NotificationService.answer_read);
	    				NotificationService.answer_skip = context.getResources().getString(R.string.answer_skip);
	    				NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_skip", NotificationService.answer_skip);
	    				NotificationService.answer_send = context.getResources().getString(R.string.answer_send);
	    				NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_send", NotificationService.answer_send);
	    				NotificationService.answer_repeat = context.getResources().getString(R.string.answer_repeat);
	    				NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_repeat", NotificationService.answer_repeat);
	    				NotificationService.answer_read_again = context.getResources().getString(R.string.answer_read_again);
	    				NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_read_again", NotificationService.answer_read_again);
	    				NotificationService.answer_voice_command_enable = context.getResources().getString(R.string.answer_voice_command_enable);
	    				NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_voice_command_enable", NotificationService.answer_voice_command_enable);
	    				NotificationService.answer_voice_command_disable = context.getResources().getString(R.string.answer_voice_command_disable);
	    				NotificationService.storedPreferences.setPreferenceStringVariable(context,"answer_voice_command_disable", NotificationService.answer_voice_command_disable);
		    		}
		    		
	    			else if(option== NotificationService.OPTIONS.EDITJAVACODE.ID) {
	    				//help dialog for rhino
	    				int helppos=ActivityHelpTool.items.length;
	    				// Searches for the code help entry. A missing entry opens no help at all.
	    				for(int i=0;i<ActivityHelpTool.items.length;i++) if(ActivityHelpTool.items[i]==R.string.help_item_java) {
	    					helppos=i;
		    				break;
		    			}	
	    				if(helppos<ActivityHelpTool.items.length) {
	    					ActivityHelpTool.prev_index=0;
	    					ActivityHelpTool.checkHelpDialogue(context,helppos,true);
	    				}
		    		}
	    		}
    	    });
     	}
	    
	    AlertDialog alert = builder.create();
	    alert.show(); 
	}

    /**
     * Stores newWarningText under the ".VOC" key of the first installed notifying app whose
     * ".APPCALLWARNING" flag is true, then stops. Apps that are not notifying apps, or that lack
     * the flag, are skipped.
     */
    private void changeTextInPhoneApp(Context context, String newWarningText) {
        for (int j = 0; j < SettingApps.installedApps.size(); j++) {
            String pname = SettingApps.installedApps.get(j).pname;
            if (!NotificationService.isNotifyingApp(pname))
                continue;

            if (!NotificationService.storedPreferences.getPreferenceBooleanVariable(context, pname + ".APPCALLWARNING", false)) {
                continue;
            }

            NotificationService.storedPreferences.setPreferenceStringVariable(context, pname + ".VOC", newWarningText);
            break;
        }
    }

    /**
     * Handles a file option that is blocked by permissions. Without external saving, below API 29
     * or below target SDK 30, it opens the read and write permission help. Otherwise it explains
     * the problem, and OK switches to internal storage.
     */
    private void checkForExternalConfigSaving(final Context contextLocal) {
        if (!NotificationService.bConfigurationsAreSavedExternally || Build.VERSION.SDK_INT < 29 || NotificationService.targetSdkVersion < 30) {
            int idx = 0;
            // A missing help entry leaves idx at items.length.
            while (idx < ActivityHelpTool.items.length && ActivityHelpTool.items[idx] != R.string.help_item_PERMESSI_READ_WRITE) {
                idx++;
            }
            ActivityHelpTool.prev_index = 0;
            ActivityHelpTool.checkHelpDialogue(OptionsActivity.context, idx, true);
            return;
        }

        android.app.AlertDialog.Builder oDialog = new android.app.AlertDialog.Builder(getCustomAppContext());
        TextView oTextView = new TextView(this);
        oTextView.setText(getResources().getString(R.string.warning_no_external_saving));
        oTextView.setPadding(16, 16, 8, 0);
        oDialog.setView(oTextView).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK turns external saving off and persists that, so the next attempt
                        // passes the permission check.
                        NotificationService.bConfigurationsAreSavedExternally = false;
                        NotificationService.storedPreferences.setPreferenceBooleanVariable(contextLocal,
                                "bConfigurationsAreSavedExternally", NotificationService.bConfigurationsAreSavedExternally);
                    }
                }).
                setCancelable(false).
                setTitle(getResources().getString(R.string.opt_backupandreload)).
                create().show();
    }

    /**
     * Lists periods as multi-choice rows plus a final "add rule" row. Tapping any row opens the
     * period editor for that index and closes the list, so the ticks show each period's enabled
     * flag but do not toggle it.
     */
    private void showPeriodsListDialog(final ArrayList<NotificationService.CALENDAR> periods,  final String jsonName) {
        android.app.AlertDialog.Builder oDialog = new android.app.AlertDialog.Builder(this);
        oDialog.setTitle(getResources().getString(R.string.opt_ripososelection));
        // One extra slot holds the add row. Its index equals periods.size(), which
        // showPeriodDialog treats as new.
        String[] items = new String[periods.size()+1];
        boolean[] items_checkbox = new boolean[periods.size()+1];
        int n;
        // times are stored as hour*100+minute
        for(n=0; n < periods.size(); n++) {
            DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
            String[] weekDays = dfs.getShortWeekdays();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yy", Locale.getDefault());
            Date date1 = new Date(periods.get(n).dateST);
            Date date2 = new Date(periods.get(n).dateET);
            String dailyperiod = "";
            // d1 to d7 stand for Sunday to Saturday. Each active day adds its upper-cased first
            // letter, so Monday and Friday give "M F ".
            dailyperiod += (periods.get(n).d1 ? weekDays[Calendar.SUNDAY].toUpperCase(Locale.getDefault()).substring(0,1)+" " : "");
            dailyperiod += (periods.get(n).d2 ? weekDays[Calendar.MONDAY].toUpperCase(Locale.getDefault()).substring(0,1)+" " : "");
            dailyperiod += (periods.get(n).d3 ? weekDays[Calendar.TUESDAY].toUpperCase(Locale.getDefault()).substring(0,1)+" " : "");
            dailyperiod += (periods.get(n).d4 ? weekDays[Calendar.WEDNESDAY].toUpperCase(Locale.getDefault()).substring(0,1)+" " : "");
            dailyperiod += (periods.get(n).d5 ? weekDays[Calendar.THURSDAY].toUpperCase(Locale.getDefault()).substring(0,1)+" " : "");
            dailyperiod += (periods.get(n).d6 ? weekDays[Calendar.FRIDAY].toUpperCase(Locale.getDefault()).substring(0,1)+" " : "");
            dailyperiod += (periods.get(n).d7 ? weekDays[Calendar.SATURDAY].toUpperCase(Locale.getDefault()).substring(0,1)+" " : "");
            // Splits hour*100+minute into zero-padded parts, so 2130 prints "21:30" and 700 prints
            // "07:00". The date range and days follow, plus the file name for configuration
            // periods.
            items[n] = String.format(Locale.getDefault(), "%02d", periods.get(n).start/100)+":"+String.format(Locale.getDefault(), "%02d", periods.get(n).start%100) +
                    " - "+
                    String.format(Locale.getDefault(), "%02d", periods.get(n).end/100)+":"+String.format(Locale.getDefault(), "%02d", periods.get(n).end%100)+
                    "\n"+dateFormat.format(date1)+" - "+dateFormat.format(date2)+
                    "\n"+dailyperiod
                    + (jsonName.equals("jsonConfigPeriods") ? "\n"+periods.get(n).name : "")
                    +"\n------------------------------";
            items_checkbox[n] = periods.get(n).enabled;
        }

        items[n] = getResources().getString(R.string.add_rule_message);
        oDialog.setMultiChoiceItems(items, items_checkbox /*checkedItems*/, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // The tapped index goes to the editor, and the list closes. The editor reopens the
                // list when it is done.
                showPeriodDialog(which, jsonName, periods);
                dialog.dismiss();
            }
        });

        // add ok button
        oDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s = periods.size()+" "+
                        ((periods.size() > 1) ? context.getResources().getString(R.string.rules_message):context.getResources().getString(R.string.rule_message));
                // The log entry names the option that matches the JSON key.
                NotificationService.OPTIONS opt = jsonName.equals("jsonConfigPeriods") ? NotificationService.OPTIONS.CHANGECONFIGSELECTION : NotificationService.OPTIONS.SLEEPSELECTION;
                StoredPreferences.writeLogData(context, "SETOPTION",
                        opt+":"+s+";"+context.getResources().getString(opt.option_text));
                dialog.dismiss();
            }
        });
        // create dialog
        oDialog.create().show();
    }

    /**
     * Inserts the placeholder at the cursor of editValue, but only when that field has focus. With
     * "abc", the cursor at 1 and "{TIME}", the result is "a{TIME}bc" with the cursor at 7. A
     * selected range is not replaced; the text goes before it.
     */
    private void addVariableBlockToEditbox(View dialogTimer, String varText) {
        View focused_editText = dialogTimer.findFocus();
        if (focused_editText == dialogTimer.findViewById(R.id.editValue)) {
            EditText edittextObj = (EditText) focused_editText;
            int idx = edittextObj.getSelectionStart();
            String s = edittextObj.getText().toString();
            edittextObj.setText(s.substring(0,idx)+varText+s.substring(idx));
            edittextObj.setSelection(idx + varText.length());
        }
    }

    /**
     * Edits period nItem, or creates one when nItem equals the list size. OK writes the period
     * into the list and saves the JSON. Delete removes it. Every button reopens the list.
     */
    private void showPeriodDialog(final int nItem, final String jsonName, final ArrayList<NotificationService.CALENDAR> periods) {
        NotificationService.CALENDAR calendar = null;
        boolean enabled = true;
        // New periods start from 21:00 to 07:00 over a wide fixed date range with every day
        // ticked. The range starts at midnight and ends at 23:59:59.
        int start  = 2100;
        int end    = 700;
        long dateST = new GregorianCalendar(2018, 0, 1,  0,  0,  0).getTime().getTime();
        long dateET = new GregorianCalendar(2099, 11, 31, 23, 59, 59).getTime().getTime();
        boolean d1 = true;
        boolean d2 = true;
        boolean d3 = true;
        boolean d4 = true;
        boolean d5 = true;
        boolean d6 = true;
        boolean d7 = true;
        String callfile = "";

        // The time pickers always use the 24-hour view.
        boolean b24h = true;

        // an existing period is edited, otherwise a new one is created with the defaults above
        if (nItem < periods.size()) {
            calendar = periods.get(nItem);
            start = calendar.start;
            end   = calendar.end;
            dateST = calendar.dateST;
            dateET = calendar.dateET;
            enabled = calendar.enabled;
            d1 = calendar.d1;
            d2 = calendar.d2;
            d3 = calendar.d3;
            d4 = calendar.d4;
            d5 = calendar.d5;
            d6 = calendar.d6;
            d7 = calendar.d7;
            callfile = calendar.name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View dialogTimer = inflater.inflate(R.layout.option_riposo_dialog, null);
        builder.setView(dialogTimer);

        TextView itemName = (TextView) dialogTimer.findViewById(R.id.textView0);
        TextView iInfoText = (TextView) dialogTimer.findViewById(R.id.textValue);
        Spinner spinner = (Spinner) dialogTimer.findViewById(R.id.spinnerFile);
        // The file spinner lists ".txt" configurations. With no file present, it is left without
        // an adapter.
        reloadFilesListInSpinner(NotificationService.OPTIONS.CHANGECONFIGSELECTION.ID, spinner);
        // Reselects the period's file by name. An unknown name keeps the first entry.
        for(int i=0; i<spinner.getCount();i++) {
            if (spinner.getItemAtPosition(i).toString().equals(callfile)) {
                spinner.setSelection(i);
                break;
            }
        }

        // Configuration periods also show the file spinner and its label. Sleep periods leave them
        // as the layout defines.
        if (!jsonName.equals("jsonSleepPeriods")) {
            itemName.setText(getResources().getString(R.string.opt_configbutton));
            iInfoText.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);
        }

        Switch switchView = (Switch) dialogTimer.findViewById(R.id.checkEnable);
        switchView.setChecked(enabled);

        TimePicker timePicker = (TimePicker) dialogTimer.findViewById(R.id.timeST);
        timePicker.setIs24HourView(b24h);
        // Splits the stored time, so 2130 shows hour 21 and minute 30.
        timePicker.setCurrentHour(start/100);
        timePicker.setCurrentMinute(start%100);

        timePicker = (TimePicker) dialogTimer.findViewById(R.id.timeET);
        timePicker.setIs24HourView(b24h);
        timePicker.setCurrentHour(end/100);
        timePicker.setCurrentMinute(end%100);

        DatePicker datePicker = (DatePicker) dialogTimer.findViewById(R.id.datePickerST);
        DatePicker datePickerET = (DatePicker) dialogTimer.findViewById(R.id.datePickerET);

        // The stored epoch milliseconds are converted into year, month and day for each date
        // picker.
        Calendar my_calendar_selected = Calendar.getInstance();
        my_calendar_selected.setTime(new Date(dateST));
        datePicker.updateDate(my_calendar_selected.get(Calendar.YEAR), my_calendar_selected.get(Calendar.MONTH), my_calendar_selected.get(Calendar.DAY_OF_MONTH));
        my_calendar_selected.setTime(new Date(dateET));
        datePickerET.updateDate(my_calendar_selected.get(Calendar.YEAR), my_calendar_selected.get(Calendar.MONTH), my_calendar_selected.get(Calendar.DAY_OF_MONTH));

        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
        String[] weekDays = dfs.getShortWeekdays();
        int[] ids = {R.id.cbDay1, R.id.cbDay2, R.id.cbDay3, R.id.cbDay4, R.id.cbDay5, R.id.cbDay6, R.id.cbDay7};
        for(int i = 0; i < ids.length; i++) {
            CheckBox cb = (CheckBox) dialogTimer.findViewById(ids[i]);
            // getShortWeekdays is indexed by Calendar's day constants from 1, Sunday, so i+1
            // labels cbDay1 with Sunday's initial.
            cb.setText(weekDays[i+1].toUpperCase(Locale.getDefault()).substring(0,1));
        }
        CheckBox cb = (CheckBox) dialogTimer.findViewById(R.id.cbDay1);
        cb.setChecked(d1);
        cb = (CheckBox) dialogTimer.findViewById(R.id.cbDay2);
        cb.setChecked(d2);
        cb = (CheckBox) dialogTimer.findViewById(R.id.cbDay3);
        cb.setChecked(d3);
        cb = (CheckBox) dialogTimer.findViewById(R.id.cbDay4);
        cb.setChecked(d4);
        cb = (CheckBox) dialogTimer.findViewById(R.id.cbDay5);
        cb.setChecked(d5);
        cb = (CheckBox) dialogTimer.findViewById(R.id.cbDay6);
        cb.setChecked(d6);
        cb = (CheckBox) dialogTimer.findViewById(R.id.cbDay7);
        cb.setChecked(d7);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // read the dialog values into the period
                Spinner spinner = (Spinner) dialogTimer.findViewById(R.id.spinnerFile);
                Switch switchView = (Switch) dialogTimer.findViewById(R.id.checkEnable);
                boolean enabled = switchView.isChecked();
                TimePicker timePicker = (TimePicker) dialogTimer.findViewById(R.id.timeST);
                // Recombines the picker time, so 21:30 becomes 2130.
                int start = timePicker.getCurrentHour()*100+timePicker.getCurrentMinute();
                timePicker = (TimePicker) dialogTimer.findViewById(R.id.timeET);
                int end   = timePicker.getCurrentHour()*100+timePicker.getCurrentMinute();
                NotificationService.appendLog("OptionsActivity::optiondialog:riposo_starttime:"+ start + ", riposo_endtime"+end);

                // Start dates are taken at midnight and end dates at 23:59:59, so the last day is
                // covered in full.
                long dateST = getDateFromDatePicker((DatePicker) dialogTimer.findViewById(R.id.datePickerST), false).getTime();
                long dateET = getDateFromDatePicker((DatePicker) dialogTimer.findViewById(R.id.datePickerET), true).getTime();

                int[] ids = {R.id.cbDay1, R.id.cbDay2, R.id.cbDay3, R.id.cbDay4, R.id.cbDay5, R.id.cbDay6, R.id.cbDay7};
                boolean d1 = ((CheckBox) dialogTimer.findViewById(ids[0])).isChecked();
                boolean d2 = ((CheckBox) dialogTimer.findViewById(ids[1])).isChecked();
                boolean d3 = ((CheckBox) dialogTimer.findViewById(ids[2])).isChecked();
                boolean d4 = ((CheckBox) dialogTimer.findViewById(ids[3])).isChecked();
                boolean d5 = ((CheckBox) dialogTimer.findViewById(ids[4])).isChecked();
                boolean d6 = ((CheckBox) dialogTimer.findViewById(ids[5])).isChecked();
                boolean d7 = ((CheckBox) dialogTimer.findViewById(ids[6])).isChecked();

                NotificationService.CALENDAR calendar;
                // A new period is appended here and then filled by the same assignments as an
                // existing one.
                if (nItem < periods.size()) {
                    calendar = periods.get(nItem);
                }
                else {
                    calendar = new NotificationService.CALENDAR(enabled, start, end, dateST, dateET, d1, d2, d3, d4, d5, d6, d7, "");
                    periods.add(calendar);
                }
                calendar.enabled = enabled;
                calendar.start = start;
                calendar.end   = end;
                calendar.dateST = dateST;
                calendar.dateET = dateET;
                calendar.d1 = d1;
                calendar.d2 = d2;
                calendar.d3 = d3;
                calendar.d4 = d4;
                calendar.d5 = d5;
                calendar.d6 = d6;
                calendar.d7 = d7;
                try {
                    // An empty file spinner has no selected item. The resulting exception is
                    // ignored and the name keeps its old value.
                    calendar.name = spinner.getSelectedItem().toString();
                } catch (Exception ignored) {
                }
                // The JSON is saved before the rows and the reopened list read the new state.
                NotificationService.updatePeriodsInJson(context, periods, jsonName);
                // update list view
                populateOptions();
                showPeriodsListDialog(periods, jsonName);
            }
        });
        // create "negative" button (...the one that closes the dialog)
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                showPeriodsListDialog(periods, jsonName);
            }
        });
        // Delete on a new period, when nItem equals the size, removes nothing. The list is still
        // saved and reopened.
        builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (nItem < periods.size()) {
                    periods.remove(nItem);
                }
                dialog.cancel();
                NotificationService.updatePeriodsInJson(context, periods, jsonName);
                showPeriodsListDialog(periods, jsonName);
            }
        });
        // create dialog
        builder.create().show();
    }

    /**
     * Reads the picker's day, month and year and returns that date at 00:00:00, or at 23:59:59
     * when endOfDay is true. The milliseconds keep whatever Calendar.getInstance held.
     */
    public static Date getDateFromDatePicker(DatePicker datePicker, boolean endOfDay){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, endOfDay ? 23:0, endOfDay ? 59:0, endOfDay ? 59:0);

        return calendar.getTime();
    }

    /**
     * Fills the spinner with file names from the configuration directory that end in ".java" for
     * the code editor and in ".txt" for every other option, with the extension removed.
     */
    private void reloadFilesListInSpinner(final int itemID, Spinner spinner) {
        try {
            final String configFormat;
            String[] files = null;
            if (itemID == NotificationService.OPTIONS.EDITJAVACODE.ID) {
                configFormat = ".java";
            }
            else {
                configFormat = ".txt";
            }
            File f = NotificationService.getConfigurationDirectory(context, NotificationService.backupDirName);
            FileFilter fileFilter = new FileFilter()
            {
                public boolean accept(File file)
                {
                    // The filter matches the extension at the end of the path only.
                    return file.getPath().endsWith(configFormat);
                }
            };
            File[] allfiles = f.listFiles(fileFilter);
            if (allfiles != null && allfiles.length > 0) {
                files = new String[allfiles.length];
                for (int i = 0; i < allfiles.length; i++) {
                    files[i] = allfiles[i].getName().replace(configFormat, "");
                }
            }
            else {
                // With no matching files, backup and the code editor offer defaultconffilename.
                // Every other option returns and keeps the spinner's previous adapter.
                if (itemID == NotificationService.OPTIONS.BACKUPSETTINGS.ID || itemID == NotificationService.OPTIONS.EDITJAVACODE.ID) {
                    files = new String[1];
                    files[0] = defaultconffilename;
                }
                else {
                    return;
                }
            }
            // Creating adapter for spinner
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, files);

            // Drop down layout style - list view with radio button
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            spinner.setAdapter(adapter);

        } catch (Exception e) {
            // Any failure is only logged. The spinner may then keep its previous contents.
            NotificationService.appendLog("OptionsActivity::reloadFilesListInSpinner:ERROR:"+e.getMessage());
        }
    }

    /**
     * Rewrites this file's entry in javaCodeFilename, a ";"-separated list of "name:flags:"
     * entries, with the newest entry first. It then persists the list and writes the code text to
     * name plus ".java".
     */
    private void saveJavaFileAndOptionsFromEditView(
            String itemName,
            boolean enabled,
            boolean enabledOnTimer,
            boolean enabledOnMsg,
            boolean enabledOnCall,
            boolean enabledOnBluetooth,
            boolean enabledOnActivity,
            String itemText) {

        // log
        NotificationService.appendLog("OptionsActivity::saveJavaFileFromEditView("+itemName+" > "+itemText+")");
        try {
            File f = NotificationService.getConfigurationDirectory(context, NotificationService.backupDirName);

            // target java file
            File javafile = new File(f, itemName + ".java");

            // drop the old entry of this item from the ';'-separated list
            if (!NotificationService.javaCodeFilename.contains(";")) {
                // A list without any ";" is discarded and rebuilt from this entry alone.
                NotificationService.javaCodeFilename = "";
            }
            // Locates the old entry the same way as the dialog lookup. i is where the name starts
            // in the unprefixed string.
            int i = (";" + NotificationService.javaCodeFilename).indexOf(";" + itemName + ":");
            if (i >= 0) {
                int e = NotificationService.javaCodeFilename.indexOf(";", i);
                // Cuts the old entry out together with its ";". With "a:enabled:;b:disabled:;" and
                // item "a", i is 0 and e is 10, leaving "b:disabled:;".
                NotificationService.javaCodeFilename = NotificationService.javaCodeFilename.substring(0, i)
                        + NotificationService.javaCodeFilename.substring(e + 1);
            }
            // The new entry goes in front, for example "x:enabled:onTimer:;" followed by the rest.
            // "enabled:" or "disabled:" is always written, and the closing ";" is added whether or
            // not onActivity is set.
            NotificationService.javaCodeFilename =
                    itemName+":"+
                            (enabled ? "enabled:" : "disabled:")+
                            (enabledOnTimer ? "onTimer:" : "")+
                            (enabledOnMsg ? "onMessage:" : "")+
                            (enabledOnCall ? "onPhoneCall:" : "")+
                            (enabledOnBluetooth ? "onBluetooth:" : "")+
                            (enabledOnActivity ? "onActivity:;" : ";")+
                            NotificationService.javaCodeFilename;

            NotificationService.storedPreferences.setPreferenceStringVariable(context, "javaCodeFilename", NotificationService.javaCodeFilename);
            NotificationService.appendLog("OptionsActivity::saveJavaFileFromEditView:javaCodeFilename="+NotificationService.javaCodeFilename);

            try {
                // FileWriter replaces any existing file content. It is closed in finally even when
                // the append fails.
                FileWriter fw = new FileWriter(javafile);
                try {
                    fw.append(itemText);
                    fw.flush();
                } finally {
                    fw.close();
                }
            } catch (Exception e) {
                NotificationService.appendLog("OptionsActivity::saveJavaFileFromEditView():ERROR:" + e.getMessage());
            }
        }
        catch(Exception e) {
            NotificationService.appendLog("OptionsActivity::saveJavaFileFromEditView():ERROR0:" + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with request code 5, from the ringtone picker, is handled.
        if (resultCode == Activity.RESULT_OK) {
            // ringtone picker result
            if (requestCode == 5) {
                try {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // Choosing silence returns no URI. toString then throws, and the tone is reset
                    // to empty.
                    NotificationService.chosenAdvicetone = uri.toString();
                    StoredPreferences.writeLogData(context, "SETOPTION",
                            NotificationService.OPTIONS.WARNTONESELECTION+":"+NotificationService.chosenAdvicetone+";"+context.getResources().getString(NotificationService.OPTIONS.WARNTONESELECTION.option_text));
                } catch (Exception e) {
                    NotificationService.chosenAdvicetone = "";
                    NotificationService.appendLog("OptionsActivity::onActivityResult:ERROR:"+e.getMessage());
                }
                // The tone is persisted in both cases, so an empty value falls back to the default
                // tone.
                NotificationService.storedPreferences.setPreferenceStringVariable(context, "chosenAdvicetone", NotificationService.chosenAdvicetone);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Inside a submenu, back pops one level like the back button and restores the saved scroll
        // position.
        if (NotificationService.nOptionStack > 0) {
            NotificationService.nOptionStack = (NotificationService.optionList.size() > 0) ? NotificationService.optionList.get(NotificationService.optionList.size()- 1) : 0;
            NotificationService.optionList.remove(NotificationService.optionList.size()-1);
            populateOptions();
            list.setSelectionFromTop(listOriginalIndex, listOriginalTop);
        }
        else {
            try {
                // At level 0 or the search level -1, back switches to the first tab and shows the
                // home toast instead of closing the activity.
                TabHostActivity.switchTab(0);
                String HOME_STATUS = getResources().getString(R.string.home_request);
                Toast.makeText(context, HOME_STATUS, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                NotificationService.appendLog("OptionsActivity::onBackPressed:ERRORONCLOSE:" + ex.getMessage());
            }
        }
    }}
