package com.telbevio.notify;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class OptionsActivity extends Activity {

	private static CustomOptionsAdapter adapter; // Options
	private static Context context;
	public static String lookfor_text = "";
	private static ArrayList<Model> modelList;
	private static Handler handlerDelayButton = new Handler(Looper.getMainLooper());

	ListView list;
	private int listOriginalIndex = 0;
	private int listOriginalTop = 0;
	Boolean tmpaudioProfileInCallMode;
	Boolean tmpaudioProfileVoicecallMode;
	Boolean tmpaudioProfileNoSpeakerManaged;
	Boolean tmpaudioProfileSpeakerMode;
	private BroadcastReceiver onNotice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NotificationService.appendLog("OptionsActivity::onCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		// The static context refers to this activity and is used by the listeners below.
		context = this;

		// Warning texts open the matching help dialogue when touched
		TextView tes = (TextView) findViewById(R.id.errorservicetext);
		TextView tes1 = (TextView) findViewById(R.id.errorlanguagetext);
		TextView tes2 = (TextView) findViewById(R.id.errorvolumetext);
		TextView tes3 = (TextView) findViewById(R.id.errorbatteryopttext);
		tes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelpTool.prev_index = 0;
				// The choice between the two help items depends on which warning text is
				// displayed.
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
		tes4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored stack trace is removed first, and a failure to delete is ignored, so
				// the warning display refreshes even when the file is absent.
				try {
					deleteFile("stack.trace.txt");
					refresh();
				} catch (Exception e) {
				}
				// Element 1 of the special warnings must hold a decimal integer, or parseInt
				// throws inside this click handler.
				int nWarningIndex = Integer.parseInt(NotificationService.getSpecialWarnings(context)[1]);
				// Map the warning code to its help item index, if listed
				int i;
				// The warning code is matched against the help item list. If it is found at index
				// i, help item i opens. If it is not listed, the code itself is passed on as the
				// help index.
				for (i = 0; i < ActivityHelpTool.items.length && ActivityHelpTool.items[i] != nWarningIndex; i++) {
				}
				int nHelpIndex = (i < ActivityHelpTool.items.length) ? i : nWarningIndex;
				ActivityHelpTool.prev_index = 0;
				ActivityHelpTool.checkHelpDialogue(context, nHelpIndex, true);
				// The counter is reset before the second refresh so the refreshed list reflects
				// the cleared state.
				TTSService.nerrors3or7 = 0;
				refresh();
			}
		});

		final EditText lf = findViewById(R.id.editFilter);

		lf.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The filter is stored in lower case and the list is rebuilt on every keystroke.
				lookfor_text = lf.getText().toString().toLowerCase();
				populateOptions();
			}
			@Override
			public void afterTextChanged(Editable s) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		});

		// The static list and adapter are replaced on each creation, so static users see only the
		// newest instance.
		modelList = new ArrayList<Model>();
		adapter = new CustomOptionsAdapter(getApplicationContext(),modelList, true, context);

		list = (ListView) findViewById(R.id.list);
		// Binds the Adapter to the ListView
		list.setAdapter(adapter);

		View activity_options = findViewById(R.id.activity_options);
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
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NotificationService.appendLog("onItemSelected(" + position + ")");
				NotificationService.OPTIONS[] list1 = NotificationService.OPTIONS.values();
				// The touched row is found by counting only options that pass checkOptionsFilter,
				// in enum order. The list must be built with the same filter and order, or
				// position selects the wrong option.
				int ifltered_position = 0;
				for (NotificationService.OPTIONS op1 : list1) {
					if (NotificationService.checkOptionsFilter(context, op1)) {
						if (position == ifltered_position) {
							if (op1.type == NotificationService.OPTIONTYPE.CHECKBOX) {
								// Checkbox rows flip the stored value and rebuild the list, so the
								// row shows the new state.
								Model model = (Model) modelList.get(position);
								boolean val = !model.getNotifyStatus();
								NotificationService.setOption(context, model.getOption(), val);
								populateOptions();
							} else if ((op1.type == NotificationService.OPTIONTYPE.BUTTON) || (op1.type == NotificationService.OPTIONTYPE.BUTTONWCHK)) {
							// The next_stack values 1000 to 1003 trigger an action in place. Any
							// other value opens that option stack as a sub-menu.
							if (op1.next_stack == 1000) {
								TabHostActivity.switchTab(0);
								String msgtoshow = OptionsActivity.this.getResources().getString(R.string.home_request);
								Toast.makeText(context, msgtoshow, Toast.LENGTH_LONG).show();
							} else if(op1.next_stack == 1001)  {
								// A positive level becomes -10 and any other level becomes -1. The
								// value is stored before the tab host reloads.
								if (NotificationService.nExpertLevel > 0) {
									NotificationService.nExpertLevel = -10;
								} else {
									NotificationService.nExpertLevel = -1;
								}
								NotificationService.storedPreferences.setPreferenceIntVariable(context, "nExpertLevel", NotificationService.nExpertLevel);
								((TabHostActivity) TabHostActivity.getCustomAppContext()).reload(1);
							} else if (op1.next_stack == 1002) {
								TabHostActivity.switchTab(2);
							} else if(op1.next_stack == 1003) {
								((TabHostActivity) TabHostActivity.getCustomAppContext()).checkpassword();
							} else {
								// The current stack is pushed so the back button can pop back to
								// it.
								NotificationService.optionList.add(NotificationService.nOptionStack);
								NotificationService.nOptionStack = op1.next_stack;
								// The scroll position is saved on each descent, and back restores
								// the last one saved.
								listOriginalIndex = list.getFirstVisiblePosition();
								View v = list.getChildAt(0);
								// The padding is subtracted so setSelectionFromTop puts the row
								// back at the same pixel offset. With no visible child the offset
								// is 0.
								listOriginalTop = (v == null) ? 0 : (v.getTop() - list.getPaddingTop());

								// The list is rebuilt 250 ms later on the main looper. Errors are
								// logged rather than thrown out of the handler.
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
							if (  op1.ID == NotificationService.OPTIONS.INSPECTSTACK.ID ) {
								FileInputStream fIn = null;
								InputStreamReader isr = null;
								String data = "";

								try {
									// If the trace file does not exist, the outer catch returns
									// and no report is sent.
									fIn = openFileInput("stack.trace.txt");
									isr = new InputStreamReader(fIn);
									try {
										BufferedReader reader = new BufferedReader(isr);
										String line;
										while ((line = reader.readLine()) != null) {
											// Each line keeps a trailing newline, so the text
											// matches the file layout.
											data = data + line + "\n";
										}
									} catch (FileNotFoundException e) {
										NotificationService.appendLog("OptionsActivity:OPTIONS.INSPECTSTACK:ERROR:" + e.getMessage());
									} catch (IOException e) {
										NotificationService.appendLog("OptionsActivity:OPTIONS.INSPECTSTACK:ERROR:" + e.getMessage());
									}
								} catch (FileNotFoundException e) {
									return;
								}
								final Intent i = new Intent(Intent.ACTION_SEND);
								String aMessage = "Mail this to reports@mail.example: \n" + data + "\n";
								i.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});
								i.putExtra(Intent.EXTRA_TEXT, aMessage);
								i.putExtra(Intent.EXTRA_SUBJECT, "FNR Stack Error report");
								i.setType("message/rfc822");
								// The chooser lets the user pick the sending app. The trace text
								// is already copied into the intent extra.
								startActivity(Intent.createChooser(i, "Title:"));
								try {
									// The file is deleted as soon as the chooser starts, whether
									// or not a message is then sent.
									deleteFile("stack.trace.txt");
								} catch (Exception e) {
									// do nothing
								}
							} else if (  op1.ID == NotificationService.OPTIONS.OTHERSTOMUTE.ID ) {
								// This option only shows its message. No setting changes.
								String msgtoshow = OptionsActivity.this.getResources().getString(op1.option_message);
								Toast.makeText(context, msgtoshow, Toast.LENGTH_LONG).show();
							} else {
								optiondialog(position);
							}
						}
						// Only the first option whose filtered index equals the touched position
						// is handled.
						return;
						} else {
							ifltered_position++;
						}
					}
				}
			}

		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				NotificationService.appendLog("setOnItemLongClickListener(" + position + ")");
					// A long press opens the option dialogue for any row type, including
					// checkboxes and buttons.
					optiondialog(position);
				return true;

			}
		});

		// Display version text
		String strVersion = "";
		try {
			strVersion = "Ver. " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception ee) {
			NotificationService.appendLog("OptionsActivity::OnCreate:getPackageVersion:" + ee.getMessage());
		}
		TextView textVersion = findViewById(R.id.textVersion);
		textVersion.setText(strVersion);

		// Notification volume bar
		SeekBar volumeBar = (SeekBar) findViewById(R.id.volumebar);
		volumeBar.setProgress((int) NotificationService.volumeNotif);
		((TextView) findViewById(R.id.volumeperc)).setText(NotificationService.volumeNotif + "%");
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				NotificationService.volumeNotif = progress;
				TextView volumePerc = (TextView) findViewById(R.id.volumeperc);
				volumePerc.setText(NotificationService.volumeNotif + "%");
				// Progress above 5 is drawn in blue. Progress of 5 or below is drawn in red.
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
				// The volume is saved and applied only when the thumb is released, not on every
				// progress change.
				NotificationService.storedPreferences.setPreferenceLongVariable(context, "volume", NotificationService.volumeNotif);
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
					int streamMaxVolume = audioManager.getStreamMaxVolume(TTSService.NotificationAudio);
					// The percentage is scaled to the stream's steps with truncation. For example,
					// 50% of a 15-step stream gives 7.
					long streamVolume = NotificationService.volumeNotif * streamMaxVolume / 100L;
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

		imageOutput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// This overlays a black tint at 0x40 alpha, about 25%, while the button is
						// pressed.
						imageOutput.setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP);

						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						imageOutput.clearColorFilter();
						break;
					}
				}
				// Returning false leaves the event unconsumed, so the click listener still fires.
				return false;
			}
		});

		imageOutput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This toggles the global enable option, then refreshes the widget and the list so
				// both show the new state.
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
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// This pops the previous stack. With an empty history it returns to stack 0.
				NotificationService.nOptionStack = (NotificationService.optionList.size() > 0)? NotificationService.optionList.get(NotificationService.optionList.size() - 1):0;
				if (NotificationService.optionList.size() > 0) {
					NotificationService.optionList.remove(NotificationService.optionList.size() - 1);
				}
				populateOptions();
				// This restores the scroll position saved when the sub-menu was opened.
				list.setSelectionFromTop(listOriginalIndex, listOriginalTop);
			}
		});
		imageLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageButton buttonBack = (ImageButton) findViewById(R.id.buttonback);
				// The logo acts as a back button only while the back button is visible.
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

		// Speaker mode takes precedence. In-call plus voice-call gives PROFILE1 when no-speaker is
		// managed and PROFILE2 otherwise. Every other combination gives PROFILE3.
		if (NotificationService.audioProfileSpeakerMode) {
			NotificationService.audioProfile = NotificationService.AUDIOPROFILE.SPEAKER;
		} else if (NotificationService.audioProfileInCallMode && NotificationService.audioProfileVoicecallMode && NotificationService.audioProfileNoSpeakerManaged) {
			NotificationService.audioProfile = NotificationService.AUDIOPROFILE.PROFILE1; //profile1 is top
		} else if (NotificationService.audioProfileInCallMode && NotificationService.audioProfileVoicecallMode && (!NotificationService.audioProfileNoSpeakerManaged)) {
				NotificationService.audioProfile = NotificationService.AUDIOPROFILE.PROFILE2;
		} else {
			NotificationService.audioProfile = NotificationService.AUDIOPROFILE.PROFILE3;
		}
		// These are copies of the profile flags as they were on entry to this screen.
		tmpaudioProfileInCallMode = NotificationService.audioProfileInCallMode;
		tmpaudioProfileVoicecallMode =	NotificationService.audioProfileVoicecallMode;
		tmpaudioProfileNoSpeakerManaged = NotificationService.audioProfileNoSpeakerManaged;
		tmpaudioProfileSpeakerMode = NotificationService.audioProfileSpeakerMode;

		NotificationService.appendLog("OptionsActivity::registerReceiver()");
		LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, new IntentFilter("Msg"));
	}

	/**
	 * The activity restarts itself from its own intent. The transition is disabled both before and
	 * after finish so no animation shows.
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
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
		super.onDestroy();
	}

}
