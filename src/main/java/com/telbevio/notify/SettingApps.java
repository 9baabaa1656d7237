/*
 * Android activity that shows installed apps in two lists, apps NotificationService treats as
 * notifying (upper list) and all the others, and lets the user filter, re-sort, add hand-written
 * packages and edit per-app settings. Settings are stored as preferences keyed by
 * "<package>.<SUFFIX>" and read back with defaults when a dialog opens. scanInstalledApps refills
 * the static installedApps list, from PackageManager or from NotificationService's cached name
 * map, on the main-thread handler. updatePackages then sorts it and splits it into the two model
 * lists shown by the adapters. updatePackages is static and uses the lists and adapters created in
 * onCreate, so it must only run after onCreate.
 */
package com.telbevio.notify;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class SettingApps extends Activity {

	/**
	 * One selectable app: display label and package name, both defaulting to empty strings so the
	 * comparator and the name filter do not start from null.
	 */
	public static class PInfo {
		public String appname = "";
		public String pname = "";
	}

    /**
     * Static, so it outlives the activity instance; onResume treats an empty list as "never
     * scanned". scanInstalledApps refills it and updatePackages sorts it in place.
     */
    public static ArrayList<PInfo> installedApps = new ArrayList<PInfo>();
	ListView list;
	ListView listenabled;
	/**
	 * Model lists and adapters are static so the static updatePackages can rebuild them; onCreate
	 * replaces all four, so a new activity instance drops the previous instance's lists.
	 */
	private static ArrayList<Model> modelList;
	private static ArrayList<Model> modelListEnabled;
	private static CustomListAdapter adapter;
	private static CustomListAdapter adapterenabled;
	/**
	 * Sort key for updatePackages: true sorts by label, false by package name. The reorder button
	 * only flips this flag and its icon, so the new order appears the next time updatePackages
	 * runs (filter change, resume, reload).
	 */
	private static boolean bOrderByAppName = true;
	/**
	 * Package of the app whose settings dialog was opened last; onActivityResult uses it as the
	 * preference key for the picked tone.
	 */
	private static String appnameglobal = "";
	/**
	 * Lower-cased filter text matched against app labels; empty matches every app because
	 * contains("") is true.
	 */
	private static String lookfor_text = "";
	/**
	 * The activity instance, stored in onCreate and used as the Context for dialogs, preferences
	 * and resources, including by other classes through getCustomAppContext.
	 */
	private static Context context;

	String TAG = "NOTIFY";

	/**
	 * Edge length in pixels of the square icons that scanInstalledApps caches.
	 */
	public static int appiconsize = 48;

     Handler handlerReloadApps = new Handler(Looper.getMainLooper());

	/**
	 * Spinner shown by scanInstalledApps; closed either by the scan runnable or by a "reloadapps"
	 * broadcast.
	 */
	ProgressDialog pd = null;

    /**
     * Returns the most recently created instance of this activity, or null if onCreate has not run
     * yet.
     */
    public static Context getCustomAppContext() {
		return SettingApps.context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NotificationService.appendLog("SettingApps::onCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setapps);
		
		SettingApps.context = this;

		modelListEnabled = new ArrayList<Model>();
		modelList = new ArrayList<Model>();

		// The last argument tells the shared adapter class which list it is drawing: 1 for enabled
		// apps, 2 for the rest.
		adapterenabled = new CustomListAdapter(this, getApplicationContext(), modelListEnabled,1);
		adapter = new CustomListAdapter(this, getApplicationContext(), modelList,2);
		
		listenabled = (ListView) findViewById(R.id.listenabled);
		listenabled.setAdapter(adapterenabled);

		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);

		// Must come after the lists and adapters are created: with the filter box hidden,
		// fix_layout clears the filter and calls updatePackages, which clears and fills these
		// lists and notifies both adapters.
		fix_layout();



		final View root = findViewById(R.id.activity_setapps);
		final View ba = findViewById(R.id.listenabledtitle);
		final View bb = findViewById(R.id.listtitle);
		
		// Light or dark colours for the background, both section titles and both lists, chosen
		// from the service-wide theme flag.
		if (!NotificationService.bDarkTheme) {
			root.setBackgroundColor(getResources().getColor(R.color.backTabColorL));
			ba.setBackgroundColor(getResources().getColor(R.color.appSepColorL));
			((TextView) ba).setTextColor(getResources().getColor(R.color.listTxtColorL));
			bb.setBackgroundColor(getResources().getColor(R.color.appSepColorL));
			((TextView) bb).setTextColor(getResources().getColor(R.color.listTxtColorL));
			list.setBackgroundColor(getResources().getColor(R.color.listBgColorL));
			listenabled.setBackgroundColor(getResources().getColor(R.color.listBgColorL));
		} else {
			root.setBackgroundColor(getResources().getColor(R.color.backTabColorD));
			ba.setBackgroundColor(getResources().getColor(R.color.appSepColorD));
			((TextView) ba).setTextColor(getResources().getColor(R.color.listTxtColorD));
			bb.setBackgroundColor(getResources().getColor(R.color.appSepColorD));
			((TextView) bb).setTextColor(getResources().getColor(R.color.listTxtColorD));
  			list.setBackgroundColor(getResources().getColor(R.color.listBgColorD));
			listenabled.setBackgroundColor(getResources().getColor(R.color.listBgColorD));
		}


        final EditText lf = (EditText) findViewById(R.id.editFilter);
        lf.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            	// Each keystroke stores the lower-cased text and rebuilds both lists, so the
            	// filter works on the cached installedApps without rescanning.
            	lookfor_text = String.valueOf(lf.getText().toString().toLowerCase());
           		updatePackages();
            }
        });




		// Only the enabled list has a settings dialog; the position indexes modelListEnabled, the
		// list that adapterenabled draws. Returning true consumes the long press so no normal
		// click follows.
		listenabled.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					int position, long id) {

				try {

					String currentCNState = modelListEnabled.get(position).getCNState();
					NotificationService.appendLog("SettingApps::OnLongClickListener("+position+"):"+currentCNState);

					appdialog(modelListEnabled.get(position).getPkgName(), currentCNState, position);

				} catch (Exception e) {
					NotificationService.appendLog("SettingApps::onCreate:setOnItemLongClickListener:ERROR:"+e.getMessage());
				}

				return true;
			}
		});

		
		
		try {
			NotificationService.appendLog("SettingApps::registerReceiver()");
		    // Local broadcasts with action "Msg" are handled by onNotice ("reloadapps" or
		    // "appdialog"); the matching unregister is in onDestroy.
		    LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, new IntentFilter("Msg"));
		} catch (Exception e) {
		    NotificationService.appendLog("SettingApps::onCreate:registerReceiver:ERROR:"+e.getMessage());
		} 

		
		final ImageButton cancel = (ImageButton) findViewById(R.id.butcancellapp);
		final ImageButton help = (ImageButton) findViewById(R.id.buthelp);

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(SettingApps.this)
				.setTitle(getResources().getString(R.string.restore_apps_list_title))
				.setMessage(getResources().getString(R.string.restore_apps_list_text))
				.setPositiveButton(getResources().getString(R.string.yyes), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// notify_apps is passed through InitializeNotifyingApps before being
						// persisted, so what gets stored is whatever that call leaves in the
						// field.
						NotificationService.notify_apps = "xxx";
						NotificationService.InitializeNotifyingApps(context);
						NotificationService.storedPreferences.setPreferenceStringVariable(context, "notify_apps", NotificationService.notify_apps);

						// Rebuilds installedApps from the cached names without querying
						// PackageManager again, so the lists show the new enabled set.
						scanInstalledApps(true,false);
	
						StoredPreferences.writeLogData(context, "SETOPTION", "DELETEALLAPPS"+";"+context.getResources().getString(R.string.opt_gotoapps));				
					}
				}).setNegativeButton(getResources().getString(R.string.nno), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();

			}
		});

		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TabHostActivity.goToYouTubePage(context, "vid4_apps");
			}
		});

		
		
		final ImageButton reloadpackages = (ImageButton) findViewById(R.id.butrefresh);
		reloadpackages.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// rescan=true clears the icon cache and re-reads every installed package, which is
				// slower than the cached path used elsewhere.
				scanInstalledApps(true,true);

				StoredPreferences.writeLogData(context, "SETOPTION", "REFRESHAPPS"+";"+context.getResources().getString(R.string.opt_gotoapps));

			}
		});
		
		
		final ImageButton reorder = (ImageButton) findViewById(R.id.butreorder);
		reorder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				bOrderByAppName = !bOrderByAppName;

				if (bOrderByAppName) {
					reorder.setImageResource(R.drawable.iconreorder);
				} else {
					reorder.setImageResource(R.drawable.iconreorderpkg);
				}

				StoredPreferences.writeLogData(context, "SETOPTION", "REORDERAPPS"+";"+context.getResources().getString(R.string.opt_gotoapps));

			}
		});
		
		
		final ImageButton aggiungiapps = (ImageButton) findViewById(R.id.butaggiungiapp);
		aggiungiapps.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Shows the current hand-written app list for editing; nothing is saved unless
				// every line passes the check in the OK handler.
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingApps.context);

				final View viewMultiLineInput =  getLayoutInflater().inflate(R.layout.option_multiline_input, null);
				builder.setView(viewMultiLineInput);

				((TextView) viewMultiLineInput.findViewById(R.id.textTitle)).setText(getResources().getString(R.string.opt_appsToAdd));
				((TextView) viewMultiLineInput.findViewById(R.id.textValue)).setText("Apps: ");
				((EditText) viewMultiLineInput.findViewById(R.id.editValue)).setText(NotificationService.appsToAdd);
				((TextView) viewMultiLineInput.findViewById(R.id.textLegend)).setText(getResources().getString(R.string.opt_appsToAdd_example));

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						String sapps = "";

			   			EditText capp = (EditText) viewMultiLineInput.findViewById(R.id.editValue);
						try {
							sapps = capp.getText().toString();

							StoredPreferences.writeLogData(context, "SETOPTION", "ADDEXTAPP"+":"+sapps+";"+context.getResources().getString(R.string.opt_gotoapps));

						} catch (Exception e) {
							NotificationService.appendLog("SettingsApps::onCreate:AGGIUNGIAPPS:ERROR:"+e.getMessage());
						}

						// Each line must be "<app name> <package.name>"
						Boolean bOk = true;
						// StringTokenizer skips blank lines. Each line is split at its last space:
						// "My App com.example.app" gives name "My App" and package
						// "com.example.app". "MyApp" has no space, so p is -1, both parts stay
						// empty and the line fails. Empty input has no tokens, so it passes and
						// stores an empty list. The check also protects the parse in
						// scanInstalledApps, where substring(0, -1) would throw.
						StringTokenizer st = new StringTokenizer(sapps, "\n");
						while (st.hasMoreTokens()) {
							String s = st.nextToken();
							int p = s.lastIndexOf(" ");
							String appname = "";
							String packagename = "";
							if (p>=0) {
								appname = s.substring(0,p);
								packagename = s.substring(p+1);								
							}
							if (appname.equals("") || !(packagename.contains("."))) {
								bOk = false;
								// The first bad line plays the error sound and stops the loop;
								// appsToAdd and its preference are left unchanged.
								NotificationService.playErrorSound(NotificationService.bleepsound);
								break;
							}
						}
						
						if (bOk) {
							NotificationService.appsToAdd = sapps;
							NotificationService.appendLog("SettingsApps::onCreate:AGGIUNGIAPPS:"+NotificationService.appsToAdd);
							NotificationService.storedPreferences.setPreferenceStringVariable(context, "appsToAdd", NotificationService.appsToAdd);
							// Rescans from the cached names so the added entries appear in the
							// lists.
							scanInstalledApps(true, false);
						} else {
							Toast.makeText(SettingApps.context, "Sintax Error!", Toast.LENGTH_SHORT).show();
						}
					}
				});

				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();

			}
		});
		
		final ImageButton findapp = (ImageButton) findViewById(R.id.butfindapp);
		findapp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Toggles the filter box; fix_layout then resizes the enabled list and, when
					// the box is hidden, clears the filter. toggleSoftInput shows or hides the
					// keyboard to match.
					lf.setVisibility(lf.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
					fix_layout();
					if (lf.getVisibility()==View.VISIBLE) {
						lf.requestFocus();
					} else {
						root.requestFocus();
					}
					InputMethodManager imm =  (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				} catch (Exception e) {
					NotificationService.appendLog("SettingsApps::butfindapp.setOnClickListener:ERROR:"+e.getMessage());
				}
				
				
				
			}
		});	
		
		
		
	}

	@Override
	protected void onPause() {
		NotificationService.appendLog("SettingApps::onPause()");
		super.onPause();
	}


    @Override
    public void onResume()
    {
		NotificationService.appendLog("SettingApps::onResume()");

		ImageButton aggiungiapp = (ImageButton) findViewById(R.id.butaggiungiapp);
		// The add-apps button is only offered when the expert level is above zero.
		if (NotificationService.nExpertLevel > 0) {
			aggiungiapp.setVisibility(View.VISIBLE);
		} else {
			aggiungiapp.setVisibility(View.GONE);
		}

        // The first visit runs a full scan. Later visits only rebuild the lists from the cached
        // installedApps, which picks up changes to enabled state, sort order or filter.
        if (SettingApps.installedApps.size()==0) {
            scanInstalledApps(true,false);
        } else {
            updatePackages();
        }

        super.onResume();
    }

    /**
     * appname is the package name (callers pass getPkgName()) and is the prefix of every
     * preference key read and written here; cnState is the row's cancel-notification state and pos
     * its index in modelListEnabled. The view is kept in viewDialog so onActivityResult can update
     * the tone label after the ringtone picker returns.
     */
    private void appdialog(final String appname, String cnState, final int pos) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final View view =  getLayoutInflater().inflate(R.layout.app_dialog, null);
		builder.setView(view);
		viewDialog = view;

        appnameglobal = appname;

        Boolean bOpen = NotificationService.storedPreferences.getPreferenceBooleanVariable(context, appname+".APPOPEN", false);
        Boolean bTelefono = NotificationService.storedPreferences.getPreferenceBooleanVariable(context, appname+".APPCALLWARNING", false);

		Boolean bReadingConfirmation = NotificationService.storedPreferences.getPreferenceBooleanVariable(context, appname+".READINGCONFIRMATION", false);
		Boolean bDirectReply = NotificationService.storedPreferences.getPreferenceBooleanVariable(context, appname+".DIRECTREPLY", false);


		String currentHdr = context.getResources().getString(R.string.message_generic_header);
		String currentCnt = context.getResources().getString(R.string.message_generic_content);
		String currentVoc = context.getResources().getString(R.string.message_generic_vocalization);

		Boolean bNot = false;
		// indexOf is a substring match, so any package whose name contains one of these four ids
		// defaults to skipping messages. A stored APPSKIPMESSAGE value always overrides this
		// default.
		if (appname.indexOf(NotificationService.app_gmail) !=-1 || appname.indexOf(NotificationService.app_whatsapp) !=-1 || appname.indexOf(NotificationService.app_telegram) !=-1 || appname.indexOf(NotificationService.app_whatsapp_business) !=-1) {
			bNot = true;
		}
		Boolean bSkipMessages = NotificationService.storedPreferences.getPreferenceBooleanVariable(context, appname+".APPSKIPMESSAGE", bNot);

		Boolean bPrivateMode = NotificationService.storedPreferences.getPreferenceBooleanVariable(context, appname+".PRIVATEMODE", true);

		Boolean bConcatenate = NotificationService.storedPreferences.getPreferenceBooleanVariable(context, appname+".APPCONCATENATE", true);
		
		// Header, content and vocalization templates fall back to the generic string resources
		// when the app has no stored value.
		currentHdr = NotificationService.storedPreferences.getPreferenceStringVariable(context, appname+".HDR", currentHdr);
		currentCnt = NotificationService.storedPreferences.getPreferenceStringVariable(context, appname+".CNT", currentCnt);
		currentVoc = NotificationService.storedPreferences.getPreferenceStringVariable(context, appname+".VOC", currentVoc);
		

		((EditText) view.findViewById(R.id.editHDR)).setText(currentHdr);
		((EditText) view.findViewById(R.id.editCNT)).setText(currentCnt);
		((EditText) view.findViewById(R.id.editVOC)).setText(currentVoc);


		((TextView) view.findViewById(R.id.textDBG)).setText(appname);

		((CheckBox) view.findViewById(R.id.chkCancelNotif)).setChecked(cnState.contains("C") ? true : false);
		((CheckBox) view.findViewById(R.id.chkAppOpen)).setChecked(bOpen);
		((CheckBox) view.findViewById(R.id.chkAppTelefono)).setChecked(bTelefono);

		((CheckBox) view.findViewById(R.id.chkAppReadingConfirmation)).setChecked(bReadingConfirmation);
		((CheckBox) view.findViewById(R.id.chkAppDirectReply)).setChecked(bDirectReply);

		((CheckBox) view.findViewById(R.id.chkAppPrivateMode)).setChecked(bPrivateMode);
		((CheckBox) view.findViewById(R.id.chkAppSkipNotReplyableMessages)).setChecked(bSkipMessages);
		
		((CheckBox) view.findViewById(R.id.chkConcatenate)).setChecked(bConcatenate);

		TextView textDING = (TextView) view.findViewById(R.id.TextDING);
		String TONEFILE = NotificationService.storedPreferences.getPreferenceStringVariable(context, appname+".TONEFILE", "");
		// An empty TONEFILE means no per-app tone and is shown as "\default".
		textDING.setText(TONEFILE.equals("") ? "\\default" : TONEFILE);

		((CheckBox) view.findViewById(R.id.chkAppTelefono)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking the phone-call box writes the phone-call vocalization to the
				// preferences at once, so it stays saved even if the dialog is later cancelled.
				// Unchecking leaves VOC as it is.
				final CheckBox chk = ((CheckBox) view.findViewById(R.id.chkAppTelefono));
				if (chk.isChecked()) {
					NotificationService.storedPreferences.setPreferenceStringVariable(context, appname+".VOC", NotificationService.message_format_phone_call);
					((EditText) view.findViewById(R.id.editVOC)).setText(NotificationService.message_format_phone_call);					
				}
			}
		});
		
		
		
		((Button) view.findViewById(R.id.buttonINCLUDE)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Include and exclude filters share one dialog layout; the boolean selects which
				// keys it edits.
				filterdialog(appname, true);

			}
		});

		((Button) view.findViewById(R.id.buttonEXCLUDE)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				filterdialog(appname, false);

			}
		});
		
		
		((Button) view.findViewById(R.id.buttonPACK)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each placeholder button inserts its token into whichever template field has
				// focus.
				addVariableBlockToEditbox(view, "{PACKAGE}");

			}
		});
		
		((Button) view.findViewById(R.id.buttonTITLE)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				addVariableBlockToEditbox(view, "{TITLE}");

			}
		});
		
		((Button) view.findViewById(R.id.buttonTICKER)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				addVariableBlockToEditbox(view, "{TICKER}");

			}
		});
		
		((Button) view.findViewById(R.id.buttonOBJECT)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				addVariableBlockToEditbox(view, "{OBJECT}");

			}
		});
		
		((Button) view.findViewById(R.id.buttonTEXT)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				addVariableBlockToEditbox(view, "{TEXT}");

			}
		});
		
		((Button) view.findViewById(R.id.buttonWTITLE)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				addVariableBlockToEditbox(view, "{WTITLE}");

			}
		});
		
		((Button) view.findViewById(R.id.buttonWOBJECT)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				addVariableBlockToEditbox(view, "{WOBJECT}");

			}
		});
		
		((Button) view.findViewById(R.id.buttonDING)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                            // Ringtone picker limited to notification tones. The preselected tone
                            // is the global chosenAdvicetone, not this app's TONEFILE. Request
                            // code 5 is the one onActivityResult accepts, and it keys the result
                            // by appnameglobal, not by the "appname" extra.
                            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                            RingtoneManager.TYPE_NOTIFICATION);
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, (Uri) null);
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, NotificationService.chosenAdvicetone.equals("") ? null : Uri.parse(NotificationService.chosenAdvicetone));
							intent.putExtra("appname", appname);
                            ((Activity) context).startActivityForResult(intent, 5);
			}
		});
		
		
		

		
		((Button) view.findViewById(R.id.buttonrestore)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Template defaults are chosen by exact package match (Gmail, MMS, WhatsApp,
				// Telegram, else generic) and only put into the edit fields, so they are saved
				// only if OK is pressed.
				String currentHdr = context.getResources().getString(R.string.message_generic_header);
				String currentCnt = context.getResources().getString(R.string.message_generic_content);
				String currentVoc = context.getResources().getString(R.string.message_generic_vocalization);

				if(appname.equals(NotificationService.app_gmail)) {
					currentHdr = context.getResources().getString(R.string.message_gmail_header);
					currentCnt = context.getResources().getString(R.string.message_gmail_content);
					currentVoc = context.getResources().getString(R.string.message_gmail_vocalization);
				} else if (appname.equals(NotificationService.app_mms)) {
					currentHdr = context.getResources().getString(R.string.message_sms_header);
					currentCnt = context.getResources().getString(R.string.message_sms_content);
					currentVoc = context.getResources().getString(R.string.message_sms_vocalization);
				} else if(appname.equals(NotificationService.app_whatsapp)) {
					currentHdr = context.getResources().getString(R.string.message_whatsapp_header);
					currentCnt = context.getResources().getString(R.string.message_whatsapp_content);
					currentVoc = context.getResources().getString(R.string.message_whatsapp_vocalization);
				} else if(appname.equals(NotificationService.app_telegram)) {
					currentHdr = context.getResources().getString(R.string.message_telegram_header2);
					currentCnt = context.getResources().getString(R.string.message_telegram_content2);
					currentVoc = context.getResources().getString(R.string.message_telegram_vocalization2);
				}
				((EditText) view.findViewById(R.id.editHDR)).setText(currentHdr);
				((EditText) view.findViewById(R.id.editCNT)).setText(currentCnt);
				((EditText) view.findViewById(R.id.editVOC)).setText(currentVoc);
				
				Boolean bNot = false;
				// This default uses three ids with substring matching, unlike the four used when
				// the dialog opened.
				if (appname.indexOf(NotificationService.app_gmail) !=-1 || appname.indexOf(NotificationService.app_whatsapp) !=-1 || appname.indexOf(NotificationService.app_telegram) !=-1) {
					bNot = true;
				}
				// Unlike the templates, the filters and flags below are written to the preferences
				// at once and stay reset even if the dialog is cancelled.
				NotificationService.storedPreferences.setPreferenceStringVariable(getApplicationContext(), appname+".FLTINCLUDEHDR", "");
				NotificationService.storedPreferences.setPreferenceStringVariable(getApplicationContext(), appname+".FLTINCLUDECNT", "");
				NotificationService.storedPreferences.setPreferenceStringVariable(getApplicationContext(), appname+".FLTEXCLUDEHEADER", "");
				NotificationService.storedPreferences.setPreferenceStringVariable(getApplicationContext(), appname+".FLTEXCLUDECNT", "");

				modelListEnabled.get(pos).setCNState("C");
				((CheckBox) view.findViewById(R.id.chkCancelNotif)).setChecked(false);
				NotificationService.storedPreferences.setPreferenceBooleanVariable(getApplicationContext(), appname+".APPOPEN", false);
				((CheckBox) view.findViewById(R.id.chkAppOpen)).setChecked(false);
				NotificationService.storedPreferences.setPreferenceBooleanVariable(getApplicationContext(), appname+".APPCALLWARNING", false);
				((CheckBox) view.findViewById(R.id.chkAppTelefono)).setChecked(false);
				NotificationService.storedPreferences.setPreferenceBooleanVariable(getApplicationContext(), appname+".PRIVATEMODE", true);
				((CheckBox) view.findViewById(R.id.chkAppPrivateMode)).setChecked(true);
				NotificationService.storedPreferences.setPreferenceBooleanVariable(getApplicationContext(), appname+".APPSKIPMESSAGE", bNot);
				((CheckBox) view.findViewById(R.id.chkAppSkipNotReplyableMessages)).setChecked(bNot);
				
				NotificationService.storedPreferences.setPreferenceBooleanVariable(getApplicationContext(), appname+".APPCONCATENATE", true);
				((CheckBox) view.findViewById(R.id.chkConcatenate)).setChecked(true);
				
				// Empty TONEFILE returns the app to the default tone.
				NotificationService.storedPreferences.setPreferenceStringVariable(getApplicationContext(), appname+".TONEFILE", "");				
				textDING.setText("\\default");
			}
		});
		

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// "C" when the box is checked, "N" otherwise. The model and adapter are updated
				// first so the row redraws, then the state is persisted through
				// NotificationService.
				Boolean bCancelNotif = ((CheckBox) view.findViewById(R.id.chkCancelNotif)).isChecked();
				String scancelnotif = bCancelNotif ? "C" : "N";
				modelListEnabled.get(pos).setCNState(scancelnotif);
                adapterenabled.notifyDataSetChanged();
				NotificationService.setCancelNotificationAppState(context, appname, scancelnotif);

				NotificationService.storedPreferences.setPreferenceBooleanVariable(context, appname+".APPOPEN", ((CheckBox) view.findViewById(R.id.chkAppOpen)).isChecked());
				NotificationService.storedPreferences.setPreferenceBooleanVariable(context, appname+".APPCALLWARNING", ((CheckBox) view.findViewById(R.id.chkAppTelefono)).isChecked());

				NotificationService.storedPreferences.setPreferenceBooleanVariable(context, appname+".READINGCONFIRMATION", ((CheckBox) view.findViewById(R.id.chkAppReadingConfirmation)).isChecked());
				NotificationService.storedPreferences.setPreferenceBooleanVariable(context, appname+".DIRECTREPLY", ((CheckBox) view.findViewById(R.id.chkAppDirectReply)).isChecked());

				NotificationService.storedPreferences.setPreferenceBooleanVariable(context, appname+".PRIVATEMODE", ((CheckBox) view.findViewById(R.id.chkAppPrivateMode)).isChecked());
				
				NotificationService.storedPreferences.setPreferenceBooleanVariable(context, appname+".APPSKIPMESSAGE", ((CheckBox) view.findViewById(R.id.chkAppSkipNotReplyableMessages)).isChecked());

				NotificationService.storedPreferences.setPreferenceBooleanVariable(context, appname+".APPCONCATENATE", ((CheckBox) view.findViewById(R.id.chkConcatenate)).isChecked());
				
				// The edited templates are stored as typed; placeholders such as {TITLE} are kept
				// literally.
				NotificationService.storedPreferences.setPreferenceStringVariable(context, appname+".HDR", ((EditText) view.findViewById(R.id.editHDR)).getText().toString());
				NotificationService.storedPreferences.setPreferenceStringVariable(context, appname+".CNT", ((EditText) view.findViewById(R.id.editCNT)).getText().toString());
				String vocface = ((EditText) view.findViewById(R.id.editVOC)).getText().toString();
				NotificationService.storedPreferences.setPreferenceStringVariable(context, appname+".VOC", vocface);

				StoredPreferences.writeLogData(context, "SETOPTION", "CHANGEAPPDIALOG:"+appname+";"+context.getResources().getString(R.string.opt_gotoapps));
				
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel discards only edits still held in the dialog. Values already written by
				// the restore button or the phone-call box stay stored.
				dialog.cancel();
			}
		});

		builder.setNeutralButton(context.getResources().getString(R.string.tab_help), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// ActivityNotFoundException is caught so a missing viewer does not close the
					// app.
					TabHostActivity.goToYouTubePage(context, "vid4_apps");
				} catch (ActivityNotFoundException e) {
					NotificationService.appendLog("SettingApps::appdialog:setNeutralButton:" + e.getMessage());
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
    }

	/**
	 * Last settings dialog view built by appdialog.
	 */
	private View viewDialog = null;

	/**
	 * Works only when one of the three template fields has focus; otherwise nothing happens. The
	 * token goes in at the selection start and the cursor moves just past it. Example: text "Hi "
	 * with the cursor at 3 and block "{TITLE}" gives "Hi {TITLE}" with the cursor at 10. Any
	 * selected text is kept, and the token is inserted before it.
	 */
	private void addVariableBlockToEditbox(View view, String sBlock){
	
		//Obtain the reference to the current focused view in the current layout
		View currentFocusedView = view.findFocus();

		//If the current focus is set to the edit text box
		if(currentFocusedView == view.findViewById(R.id.editHDR) || currentFocusedView == view.findViewById(R.id.editCNT) || currentFocusedView == view.findViewById(R.id.editVOC)) {

			// Get the current selected cursor (edit text box)
			final EditText inputEditText = (EditText) currentFocusedView;
			// Get the starting position of the text selection
			final int start;
			start = inputEditText.getSelectionStart();
			String sinput = inputEditText.getText().toString();
			String swow = sinput.substring(0, start) + sBlock + sinput.substring(start);
			inputEditText.setText(swow);
			inputEditText.setSelection(start+sBlock.length());

		}
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only results from the ringtone picker (code 5) are handled. A missing URI (for example
		// "silent") or missing data throws inside the try and falls back to "", which stores and
		// shows the default tone.
		if (resultCode == Activity.RESULT_OK && requestCode == 5) {

			String tonefile = "";
			try {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				tonefile = uri.toString();
			} catch (Exception e) {
				tonefile = "";
				NotificationService.appendLog("OptionsActivity::onActivityResult:ERROR:"+e.getMessage());
			}
			// Keyed by appnameglobal, the app whose dialog opened the picker; the label goes into
			// that dialog's view.
			NotificationService.storedPreferences.setPreferenceStringVariable(context, appnameglobal+".TONEFILE", tonefile);

			((TextView) viewDialog.findViewById(R.id.TextDING)).setText(tonefile.equals("") ? "\\default" : tonefile);

		}
		
	}

	
	/**
	 * Include mode edits FLTINCLUDEHDR/FLTINCLUDECNT and hides the empty-text checkbox. Exclude
	 * mode edits FLTEXCLUDEHEADER/FLTEXCLUDECNT and shows it. Key names must match those read
	 * elsewhere exactly. NOCASE is one flag shared by both modes.
	 */
	private void filterdialog(final String appname, final boolean isinclude) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final View view =  getLayoutInflater().inflate(R.layout.app_filter, null);
		builder.setView(view);

		if (!isinclude) {
			((TextView) view.findViewById(R.id.textTITLE)).setText(context.getResources().getString(R.string.app_dialog_exclude));
		} else {
			(view.findViewById(R.id.chkEMPTY)).setVisibility(View.GONE);
		}

		String sinclude1 = NotificationService.storedPreferences.getPreferenceStringVariable(context, appname+".FLTINCLUDEHDR", "");
		String sinclude2 = NotificationService.storedPreferences.getPreferenceStringVariable(context, appname+".FLTINCLUDECNT", "");

		String sexclude1 = NotificationService.storedPreferences.getPreferenceStringVariable(context, appname+".FLTEXCLUDEHEADER", "");
		String sexclude2 = NotificationService.storedPreferences.getPreferenceStringVariable(context, appname+".FLTEXCLUDECNT", "");

	   	Boolean bNOCASE = NotificationService.storedPreferences.getPreferenceBooleanVariable(context, appname+".NOCASE", false);
		Boolean bEMPTY = NotificationService.storedPreferences.getPreferenceBooleanVariable(context, appname+".NUL", false);

		((EditText) view.findViewById(R.id.editHDR)).setText(!isinclude ? sexclude1 : sinclude1);
		((EditText) view.findViewById(R.id.editCNT)).setText(!isinclude ? sexclude2 : sinclude2);
		
		((CheckBox) view.findViewById(R.id.chkNOCASE)).setChecked(bNOCASE);
		((CheckBox) view.findViewById(R.id.chkEMPTY)).setChecked(bEMPTY);
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				NotificationService.storedPreferences.setPreferenceStringVariable(context, appname+(isinclude ? ".FLTINCLUDEHDR" : ".FLTEXCLUDEHEADER"), ((EditText) view.findViewById(R.id.editHDR)).getText().toString());
				NotificationService.storedPreferences.setPreferenceStringVariable(context, appname+(isinclude ? ".FLTINCLUDECNT" : ".FLTEXCLUDECNT"), ((EditText) view.findViewById(R.id.editCNT)).getText().toString());
				
				NotificationService.storedPreferences.setPreferenceBooleanVariable(context, appname+".NOCASE", ((CheckBox) view.findViewById(R.id.chkNOCASE)).isChecked());
				// NUL is written only from the exclude dialog, the only mode where its checkbox is
				// visible.
				if (!isinclude) {
					NotificationService.storedPreferences.setPreferenceBooleanVariable(context, appname+".NUL", ((CheckBox) view.findViewById(R.id.chkEMPTY)).isChecked());
				}

				dialog.dismiss();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();

	}
	

	/**
	 * Rebuilds both lists from installedApps. The sort is case-insensitive, so "alpha" (ALPHA)
	 * comes before "Beta" (BETA). A sort failure is logged and the list keeps its current order.
	 * Each entry gets its icon from the cache, goes to the enabled list if NotificationService
	 * says the package notifies, and is kept only if its label (not its package) contains the
	 * filter text.
	 */
	private static void updatePackages() {

		modelListEnabled.clear();
		modelList.clear();

	    try {
	    	Collections.sort(installedApps, new Comparator<PInfo>() {
				@Override
				public int compare(PInfo p1, PInfo p2) {
					String s1 = SettingApps.bOrderByAppName ? p1.appname : p1.pname;
					String s2 = SettingApps.bOrderByAppName ? p2.appname : p2.pname;
					return s1.toUpperCase().compareTo(s2.toUpperCase());
				}
			});
	    } catch (Exception e) {
			NotificationService.appendLog("SettingApps::updatePackages:Collections.sort:"+e.getMessage());
	    }
		
		for (int j=0; j<installedApps.size(); j++) {

			String appname = installedApps.get(j).appname;
			String packagename = installedApps.get(j).pname;

			Model m = new Model();

			m.setName(appname);
			m.setPkgName(packagename);

		    // Errors, including OutOfMemoryError, are caught per icon, so one bad icon leaves that
		    // row without an image and the loop goes on.
		    try {
				Drawable appicon = NotificationService.installedPackagesIcons.get(packagename);
				if (appicon != null) {
					m.setImage(NotificationService.drawableToBitmap(appicon));
				}
		    } catch (Exception e) {
				NotificationService.appendLog("MessageActivity::updatePackages:ERROR:("+packagename+"):"+e.getMessage());
		    } catch (OutOfMemoryError e) {
				NotificationService.appendLog("MessageActivity::updatePackages:MEMORYERROR:("+packagename+"):"+e.getMessage());
		    }
			
			if (NotificationService.isNotifyingApp(packagename)) {
				m.setNotifyStatus(true);
				// Enabled rows carry their stored cancel-notification state for the dialog; other
				// rows get "".
				m.setCNState(NotificationService.getCancelNotificationAppState(packagename));
				if (m.getName().toLowerCase().contains(lookfor_text.toLowerCase())) {
					modelListEnabled.add(m);
				}
			} else {
				m.setNotifyStatus(false);
				m.setCNState("");
				if (m.getName().toLowerCase().contains(lookfor_text.toLowerCase())) {
					modelList.add(m);
				}
			}

		}
  		
  		// Both adapters are notified after the loop so each list redraws once with its final
  		// content.
  		adapterenabled.notifyDataSetChanged();
		adapter.notifyDataSetChanged();
		
	}



	@Override
	protected void onDestroy() {
		NotificationService.appendLog("SettingApps::onDestroy()");

		NotificationService.appendLog("- SettingApps::unregisterReceiver()");
		// Pairs with the register in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);

		super.onDestroy();
	}


	/**
	 * Created on the thread that builds the activity, so both runnables below run on that thread's
	 * looper and the package scan runs there too.
	 */
	final Handler handler = new Handler();
	/**
	 * ispd shows a progress spinner; rescan re-reads PackageManager instead of using the cached
	 * names. The spinner is posted after 50 ms and the scan after 500 ms, so the spinner is drawn
	 * before the scan takes over the thread.
	 */
	private void scanInstalledApps(final boolean ispd, final boolean rescan) {
		
		NotificationService.appendLog("SettingApps::scanInstalledApps()");

        if (ispd) {
            final Runnable r = new Runnable() {
                public void run() {
                    try {
                        pd = new ProgressDialog(context);
                        // The count shown is the size of the cached name map before this scan.
                        pd.setMessage(context.getResources().getString(R.string.wait_message)+"\n("+NotificationService.installedPackagesNames.size()+" apps to load)");
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.setCancelable(false);
                        pd.show();
                    } catch (Exception e){
                        NotificationService.appendLog("SettingApps::scanInstalledApps:ERROR:"+e.getMessage());
                        pd = null;
                    }
                }
            };

            handler.postDelayed(r, 50);
        }

        final Runnable exec = new Runnable() {
            public void run() {

                try {

                    // Filled again from scratch each time: hand-written entries first, then every
                    // cached package. The order does not matter because updatePackages sorts.
                    SettingApps.installedApps.clear();

                    if (rescan) {

                        // Only icons are cleared. Names are added or overwritten per package,
                        // never removed here.
                        NotificationService.installedPackagesIcons.clear();

                        try {

                            final List<PackageInfo> appList = context.getPackageManager().getInstalledPackages(0);

                            for (int i = 0; i < appList.size(); i++) {

                                PackageInfo pi = appList.get(i);

                                NotificationService.installedPackagesNames.put(pi.packageName, pi.applicationInfo.loadLabel(context.getPackageManager()).toString());

                                try {

                                    Drawable appIcon = pi.applicationInfo.loadIcon(context.getPackageManager());
                                    if (appIcon != null) {

                                        Drawable resizedIcon;

                                        // BitmapDrawables are scaled directly. Other drawables are
                                        // first drawn onto an ARGB bitmap at their intrinsic size,
                                        // then scaled to appiconsize square. A drawable with no
                                        // intrinsic size makes createBitmap throw; the inner catch
                                        // then skips that icon only.
                                        if (appIcon instanceof BitmapDrawable)
                                            resizedIcon = resize(appIcon,appiconsize);
                                        else {
                                            // Render non-bitmap icons onto a bitmap before scaling
                                            Bitmap bm = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(bm);
                                            appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                            appIcon.draw(canvas);
                                            Bitmap bitmapImage = bm;
                                            Bitmap scaled = Bitmap.createScaledBitmap(bitmapImage, appiconsize, appiconsize, false);
                                            resizedIcon = new BitmapDrawable(context.getResources(), scaled);
                                        }

                                        if (resizedIcon != null) {
                                            NotificationService.installedPackagesIcons.put(pi.packageName, resizedIcon);
                                        }

                                    }
                                } catch (OutOfMemoryError e) {
                                    NotificationService.appendLog("GetInstalledPackages::doInBackground:ERRORMEM(" + i + "):" + e.getMessage());
                                    System.gc();
                                } catch (Exception e) {
                                    NotificationService.appendLog("GetInstalledPackages::doInBackground:ERROREXC(" + i + "):" + e.getMessage());
                                }

                            }

                            Log.d(TAG, "GetInstalledPackages::doInBackground:packages:" + appList.size());

                        } catch (Exception e) {
                            Log.d(TAG, "GetInstalledPackages::doInBackground:packages:ERROR:" + e.getMessage());
                        }
                    }

                    //Aggiunge alla lista i package personalizzati
                    StringTokenizer st = new StringTokenizer(NotificationService.appsToAdd,"\n");
                    while(st.hasMoreTokens()) {

                        String s = st.nextToken();
                        // Same last-space split as in the add dialog, whose check makes sure every
                        // stored line has a space.
                        int p = s.lastIndexOf(" ");
                        String appname  = s.substring(0,p);
                        String packagename = s.substring(p+1);

                        PInfo p1 = new PInfo();
                        p1.appname = appname;
                        p1.pname = packagename;
                        SettingApps.installedApps.add(p1);

                    }

                    // Adds one entry per cached package, label as the name and package as the key.
                    for (Map.Entry<String, String> entry : NotificationService.installedPackagesNames.entrySet()) {

                        if (entry==null) break;

                        try {
                            PInfo p = new PInfo();
                            p.pname = entry.getKey().toString();
                            p.appname = entry.getValue().toString();
                            SettingApps.installedApps.add(p);
                            NotificationService.appendLog("SettingApps::scanInstalledApps:app:"+p.appname+" ("+p.pname+")");
                        } catch (Exception e) {
                            NotificationService.appendLog("SettingApps::scanInstalledApps:ERRORADDINGAPP:"+e.getMessage());
                            System.gc();
                        }
                    }

                } catch (Exception e) {
                    NotificationService.appendLog("SettingApps::getInstalledApps:ERROR:" + e.getMessage());
                } catch (OutOfMemoryError e) {
                    NotificationService.appendLog("SettingApps::getInstalledApps:OUTOFMEMORYERROR:" + e.getMessage());
                    System.gc();
				}

                if (ispd) pd.cancel();

                // Runs even when the scan failed, so the lists always show whatever installedApps
                // holds.
                updatePackages();

            }
        };

		handler.postDelayed(exec, 500);

	}

	
    /**
     * Scales to nsize by nsize without keeping the aspect ratio; filter=false means no bilinear
     * smoothing.
     */
    private Drawable resize(Drawable image, int nsize) {
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, nsize, nsize, false);
        return new BitmapDrawable(context.getResources(),bitmapResized);
    }
	
	
	/**
	 * Handles "Msg" broadcasts by their "type" extra. "reloadapps" rebuilds the lists and closes
	 * the spinner. "appdialog" opens the settings dialog for the enabled-list row in "position",
	 * which defaults to 0.
	 */
	private BroadcastReceiver onNotice = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getStringExtra("type");

			if (s.equals("reloadapps")) {

				NotificationService.appendLog("-SettingApps::onNotice():reloadapps:"+s);
				updatePackages();

				try {
					if (pd != null) pd.dismiss();
				} catch (Exception e) {
					NotificationService.appendLog("SettingApps::onClickRefreshApps(pd.dismiss):ERROR:"+e.getMessage());
				}

			} else if (s.equals("appdialog")) {
				int position = intent.getIntExtra("position", 0);					
				String currentCNState =  modelListEnabled.get(position).getCNState();
				NotificationService.appendLog("SettingApps::onReceive(APPDIALOG:"+position+"):"+currentCNState);
				appdialog(modelListEnabled.get(position).getPkgName(), currentCNState, position);
			}
		}
	};



	/**
	 * Sets the enabled list's height to a share of the display height: a third in portrait, a
	 * quarter in landscape, halved while the filter box is visible. Example: a 1920-pixel portrait
	 * display gives 640, or 320 with the filter open. Hiding the filter also clears it, rebuilds
	 * the lists and restores the tab bar per bTabsVisible; showing it hides the tab bar.
	 */
	private void fix_layout() {

		try {
			EditText lf = (EditText) findViewById(R.id.editFilter);
			int v = lf.getVisibility();

			int denom = 1;
			if (v == View.GONE) {

				lookfor_text = "";
				lf.setText("");
				SettingApps.updatePackages();

				// Assumes the shared context from TabHostActivity is a TabHostActivity; any
				// failure here is caught by the outer handler and logs the error, leaving the
				// height unchanged.
				Activity mActivity = (Activity) TabHostActivity.getCustomAppContext();
				TabWidget tabWidget = ((TabHostActivity) mActivity).getTabWidget();
				tabWidget.setVisibility(NotificationService.bTabsVisible ? View.VISIBLE : View.GONE);

				denom = 1;
			} else {

				Activity mActivity = (Activity) TabHostActivity.getCustomAppContext();
				TabWidget tabWidget = ((TabHostActivity) mActivity).getTabWidget();
				tabWidget.setVisibility(View.GONE);

				denom = 2;
			}

			// obtain default Display object from WindowManager
			Display mDisplay = getWindowManager().getDefaultDisplay();

			int nheight = mDisplay.getHeight();
	
			ViewGroup.LayoutParams layoutParams = listenabled.getLayoutParams();

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    			layoutParams.height = nheight/(3*denom);
			} else {
				layoutParams.height = nheight/(4*denom);
			}
	
			listenabled.setLayoutParams(layoutParams);
			listenabled.requestLayout();
		} catch (Exception e) {
			NotificationService.appendLog("SettingApps::fix_layout:ERROR:"+e.getMessage());
		}

	}
	

	/**
	 * Back closes the filter and clears it, then changes tab instead of calling super, so the
	 * activity is not finished by the back key. With tabs hidden it goes to tab 1; otherwise it
	 * goes to tab 0 and shows a toast.
	 */
	@Override
	public void onBackPressed() {
		NotificationService.appendLog("SettingApps::onBackPressed()");

		EditText lf = (EditText) findViewById(R.id.editFilter);
		lf.setVisibility(View.GONE);
		
		lookfor_text = "";
		lf.setText("");
		SettingApps.updatePackages();

		fix_layout();

		if (!NotificationService.bTabsVisible) {
			TabHostActivity.switchTab(1);
		} else {
			try {
				TabHostActivity.switchTab(0);
				String s = getResources().getString(R.string.home_request);
				Toast.makeText(SettingApps.context, s, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				NotificationService.appendLog("SettingApps::onBackPressed:ERRORONCLOSE:"+e.getMessage());
			}
		}
	}



}
